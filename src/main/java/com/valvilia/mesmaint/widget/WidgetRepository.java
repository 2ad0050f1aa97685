package com.valvilia.mesmaint.widget;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The widget's data: date keys, and the month fetch that fills WidgetSession's cache. */
public final class WidgetRepository {
    private static final String TAG = "MesWidgetRepository";
    /** Path under the session's API base URL; the month goes in as {@code ?month=yyyy-MM}. */
    static final String CALENDAR_PATH = "/widget/calendar";
    private static final int TIMEOUT_MS = 15000;

    private WidgetRepository() {}

    /** The day as {@code yyyy-MM-dd}. */
    public static String iso(Calendar day) {
        // Calendar.MONTH counts from zero, hence the +1. Locale.US keeps the digits ASCII.
        // Example: 5 June 2026 gives "2026-06-05".
        return String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Fetches the displayed month's events and holidays for the stored session. On success the
     * cache is replaced and the widget is online; on a network error or a non-200 answer it is
     * marked offline and keeps its old cache. Without a session nothing is fetched.
     * Blocks: call it off the main thread.
     */
    static void refresh(Context context) {
        if (!WidgetSession.hasSession(context)) {
            return;
        }
        // Only the month the widget is showing gets fetched; other months stay as they are in the
        // cache.
        String month = MesCalendarWidgetProvider.monthKey(MesCalendarWidgetProvider.displayedMonth(context));
        HttpURLConnection connection = null;
        try {
            // Trailing slashes are stripped so the path is not doubled: "base/api//" becomes
            // "base/api/widget/calendar".
            String base = WidgetSession.apiBaseUrl(context).replaceAll("/+$", "");
            URL url = new URL(base + CALENDAR_PATH + "?month=" + month);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Authorization", "Bearer " + WidgetSession.accessToken(context));
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A non-200 status is thrown so that it goes down the same offline path as a network
            // error.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + status);
            }
            JSONObject body = new JSONObject(read(connection.getInputStream()));
            // A missing "events" or "holidays" array is stored as "[]" and not left out.
            JSONArray events = body.optJSONArray("events");
            JSONArray holidays = body.optJSONArray("holidays");
            WidgetSession.storeCache(context,
                    (events == null ? new JSONArray() : events).toString(),
                    (holidays == null ? new JSONArray() : holidays).toString(),
                    System.currentTimeMillis());
        } catch (Exception e) {
            // This catches anything at all, including malformed JSON. Every failure keeps the old
            // cache and only sets the offline flag.
            Log.w(TAG, "calendar fetch failed for " + month, e);
            WidgetSession.setOffline(context);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the stream. The body is always decoded as UTF-8, whatever the response headers say.
     */
    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
