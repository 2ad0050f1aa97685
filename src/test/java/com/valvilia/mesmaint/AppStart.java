package com.valvilia.mesmaint;

import android.content.Intent;
import android.view.View;

import com.getcapacitor.Bridge;
import com.valvilia.mesmaint.widget.WidgetHost;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

        WidgetHost host = new WidgetHost();
        // 320×300 is large enough for the full month grid.
        int id = host.place(320, 300);
        View widget = host.view(id);
        System.out.println("Widget " + id + ": " + WidgetHost.text(widget, R.id.widget_title));
        System.out.println("  status: " + (widget.findViewById(R.id.widget_status).getVisibility() == View.VISIBLE
                ? WidgetHost.text(widget, R.id.widget_status) : "(none)"));
        List<String> days = host.days(id);
        // Prints rows of seven. The grid length is always whole weeks: 35 or 42 for a month view,
        // 7 for the one-week view.
        for (int week = 0; week < days.size(); week += 7) {
            StringBuilder row = new StringBuilder("  ");
            for (String day : days.subList(week, week + 7)) {
                row.append(String.format("%3s", day));
            }
            System.out.println(row);
        }
        System.out.println("  list: " + WidgetHost.text(widget, R.id.widget_list_title));
    }
}
