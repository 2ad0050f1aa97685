package com.valvilia.mesmaint;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.valvilia.mesmaint.widget.MesCalendarWidgetProvider;

/**
 * The Capacitor shell. The calendar widget starts it with a date extra; that date is handed to
 * the web app as a window event.
 */
public class MainActivity extends BridgeActivity {
    /** Window event for {@link MesCalendarWidgetProvider#EXTRA_COMPOSE_DATE}: compose on the date. */
    public static final String EVENT_COMPOSE_DATE = "mesWidgetCompose";
    /** Window event for {@link MesCalendarWidgetProvider#EXTRA_VIEW_DATE}: show the date. */
    public static final String EVENT_VIEW_DATE = "mesWidgetView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, because that call builds the bridge
        // that loads them.
        registerPlugin(MesReportPlugin.class);
        // BridgeActivity hands the launch intent to onNewIntent once the bridge is up.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The compose and view extras are checked independently, so an intent that carries both
        // fires both events, compose first.
        sendWidgetDate(intent, MesCalendarWidgetProvider.EXTRA_COMPOSE_DATE, EVENT_COMPOSE_DATE);
        sendWidgetDate(intent, MesCalendarWidgetProvider.EXTRA_VIEW_DATE, EVENT_VIEW_DATE);
    }

    private void sendWidgetDate(Intent intent, String extra, String event) {
        String date = intent == null ? null : intent.getStringExtra(extra);
        // With no bridge there is nothing to deliver to, and the date is dropped.
        if (date == null || bridge == null) {
            return;
        }
        JSObject data = new JSObject();
        data.put("date", date);
        // The web app receives the detail as JSON, e.g. {"date":"2026-06-15"}.
        bridge.triggerWindowJSEvent(event, data.toString());
    }
}
