package com.valvilia.mesmaint.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvilia.mesmaint.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Places calendar widgets as a launcher does and reads back what they show. */
public final class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(manager);

    /** The web app's stored session, as it keeps it in its Preferences store. */
    void signIn(String apiBaseUrl) {
        // Mode 0 is private. commit writes synchronously, so the session is readable as soon as
        // this returns.
        app.getSharedPreferences(WidgetSession.APP_PREFS, 0).edit()
                .putString(WidgetSession.APP_KEY_API_BASE_URL, apiBaseUrl)
                .putString(WidgetSession.APP_KEY_ACCESS_TOKEN, "test-token")
                .commit();
    }

    /** Places a widget and resizes it to the given size in dp. */
    public int place(int widthDp, int heightDp) {
        // The widget starts with this layout. resize then sends the size the provider lays out
        // for.
        int id = widgets.createWidget(MesCalendarWidgetProvider.class, R.layout.widget_calendar);
        resize(id, widthDp, heightDp);
        return id;
    }

    void resize(int id, int widthDp, int heightDp) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        // The manager keeps the same size the broadcast carries, so the provider sees it whichever
        // one it reads.
        manager.updateAppWidgetOptions(id, size);
        // What the system then delivers to the provider.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
    }

    public View view(int id) {
        return widgets.getViewFor(id);
    }

    /** A click on a view of the widget, delivered as the launcher delivers it. */
    void click(View view) {
        view.performClick();
        // Runs what the click posted to the main looper before the caller checks the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id, int viewId) {
        click(view(id).findViewById(viewId));
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    public static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** The day cells, week row by week row. */
    List<View> cells(int id) {
        List<View> out = new ArrayList<>();
        ViewGroup weeks = view(id).findViewById(R.id.widget_weeks);
        // Cells come out row by row, left to right. With seven-day rows, index 6 is the last cell
        // of the first week.
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup row = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < row.getChildCount(); d++) {
                out.add(row.getChildAt(d));
            }
        }
        return out;
    }

    /** The day numbers of the grid, in order. */
    public List<String> days(int id) {
        List<String> out = new ArrayList<>();
        for (View cell : cells(id)) {
            out.add(text(cell, R.id.day_number));
        }
        return out;
    }

    /** The text of each row in the list under the grid. */
    List<String> listRows(int id) {
        List<String> out = new ArrayList<>();
        ViewGroup events = view(id).findViewById(R.id.widget_events);
        for (int i = 0; i < events.getChildCount(); i++) {
            // Every event row must contain an event_title text view, or text throws.
            out.add(text(events.getChildAt(i), R.id.event_title));
        }
        return out;
    }
}
