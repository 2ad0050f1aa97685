/*
 * Empty FileProvider subclass; it adds no behavior beyond FileProvider's own.
 */
package com.valvilia.mesmaint;

import androidx.core.content.FileProvider;

public class ReportFileProvider extends FileProvider {}
