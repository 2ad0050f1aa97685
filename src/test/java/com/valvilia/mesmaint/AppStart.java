package com.valvilia.mesmaint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.valvilia.mesmaint.widget.MesCalendarWidgetProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Robolectric hosts the app. Launches MainActivity through its lifecycle, places one
 * calendar widget as a launcher does, and prints what comes up. Not part of the test run; the
 * README runs it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = BridgeHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The bridge keeps its plugins in a private map and has no public list of them.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("MainActivity " + activity.getLifecycle().getCurrentState()
                + ", bridge plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());

        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(MesCalendarWidgetProvider.class, R.layout.widget_calendar);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        manager.updateAppWidgetOptions(id, size);
        // What the launcher's resize makes the system deliver to the provider.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));

        View widget = widgets.getViewFor(id);
        System.out.println("Widget " + id + ": " + text(widget, R.id.widget_title));
        System.out.println("  status: " + (widget.findViewById(R.id.widget_status).getVisibility() == View.VISIBLE
                ? text(widget, R.id.widget_status) : "(none)"));
        ViewGroup weeks = widget.findViewById(R.id.widget_weeks);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup row = (ViewGroup) weeks.getChildAt(w);
            StringBuilder days = new StringBuilder("  ");
            for (int d = 0; d < row.getChildCount(); d++) {
                days.append(String.format("%3s", text(row.getChildAt(d), R.id.day_number)));
            }
            System.out.println(days);
        }
        System.out.println("  list: " + text(widget, R.id.widget_list_title));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
