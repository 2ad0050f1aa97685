/*
 * Launches MainActivity under Robolectric through BridgeHarness. It checks that the bridge
 * registers MesReportPlugin and that widget date extras reach the web app as window events, both
 * from the launch intent and from a later intent.
 */
package com.valvilia.mesmaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvilia.mesmaint.widget.MesCalendarWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, BridgeHarness.RecordingWebView.class})
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheMesReportPlugin() {
        MainActivity activity = BridgeHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(MesReportPlugin.class,
                activity.getBridge().getPlugin("MesReport").getInstance().getClass());
    }

    @Test
    public void passesTheWidgetsDatesToTheWebApp() {
        ActivityController<MainActivity> controller = BridgeHarness.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra(MesCalendarWidgetProvider.EXTRA_COMPOSE_DATE, "2026-06-15"));
        // Waits for the evaluated script that fires the compose event and checks that it carries
        // the date from the launch intent.
        assertTrue(BridgeHarness.script("triggerEvent(\"mesWidgetCompose\"")
                .contains("\"window\", {\"date\":\"2026-06-15\"}"));

        // A second intent on the running activity takes the onNewIntent path, this time with the
        // view extra.
        controller.newIntent(new Intent().putExtra(MesCalendarWidgetProvider.EXTRA_VIEW_DATE, "2026-06-16"));
        assertTrue(BridgeHarness.script("triggerEvent(\"mesWidgetView\"")
                .contains("\"window\", {\"date\":\"2026-06-16\"}"));
    }
}
