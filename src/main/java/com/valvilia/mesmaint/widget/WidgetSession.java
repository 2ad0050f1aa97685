package com.valvilia.mesmaint.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's own state (selection, displayed month and the cache that a refresh fills), and a
 * read-only view of the session that the web app keeps in its Capacitor Preferences store.
 */
public final class WidgetSession {
    /**
     * The widget's own file. It is written only by this class.
     */
    private static final String PREFS = "mes_calendar_widget";
    private static final String KEY_SELECTED_DATE = "selected_date";
    private static final String KEY_DISPLAYED_MONTH = "displayed_month";
    private static final String KEY_EVENTS = "events_json";
    private static final String KEY_HOLIDAYS = "holidays_json";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_OFFLINE = "offline";

    /** The web app's Capacitor Preferences store; the widget only reads it. */
    static final String APP_PREFS = "CapacitorStorage";
    /**
     * These keys belong to the web app's store. The widget reads them and never writes them.
     */
    static final String APP_KEY_API_BASE_URL = "mes.apiBaseUrl";
    static final String APP_KEY_ACCESS_TOKEN = "mes.accessToken";

    private WidgetSession() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String app(Context context, String key) {
        // A missing key reads as "", and surrounding whitespace is trimmed, so a value of only
        // blanks counts as absent.
        String value = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getString(key, "");
        return value == null ? "" : value.trim();
    }

    static boolean hasSession(Context context) {
        // Both the base URL and the token have to be non-empty; either one alone is not a session.
        return !apiBaseUrl(context).isEmpty() && !accessToken(context).isEmpty();
    }

    static String apiBaseUrl(Context context) {
        return app(context, APP_KEY_API_BASE_URL);
    }

    static String accessToken(Context context) {
        return app(context, APP_KEY_ACCESS_TOKEN);
    }

    /** The selected day as yyyy-MM-dd, or "" when none is set. */
    static String selectedDate(Context context) {
        return prefs(context).getString(KEY_SELECTED_DATE, "");
    }

    static void setSelectedDate(Context context, String date) {
        prefs(context).edit().putString(KEY_SELECTED_DATE, date).apply();
    }

    /** The displayed month as yyyy-MM, or "" when none is set. */
    static String displayedMonth(Context context) {
        return prefs(context).getString(KEY_DISPLAYED_MONTH, "");
    }

    static void setDisplayedMonth(Context context, String month) {
        prefs(context).edit().putString(KEY_DISPLAYED_MONTH, month).apply();
    }

    static String events(Context context) {
        // With nothing cached yet this is an empty JSON array, never null.
        return prefs(context).getString(KEY_EVENTS, "[]");
    }

    static String holidays(Context context) {
        return prefs(context).getString(KEY_HOLIDAYS, "[]");
    }

    static long lastSync(Context context) {
        return prefs(context).getLong(KEY_LAST_SYNC, 0L);
    }

    static boolean isOffline(Context context) {
        return prefs(context).getBoolean(KEY_OFFLINE, false);
    }

    /** A successful fetch: the new cache, its time, and online again. */
    static void storeCache(Context context, String events, String holidays, long syncedAt) {
        // All four values go in one edit, so the cache, its time and the online flag always change
        // together.
        prefs(context).edit()
                .putString(KEY_EVENTS, events)
                .putString(KEY_HOLIDAYS, holidays)
                .putLong(KEY_LAST_SYNC, syncedAt)
                .putBoolean(KEY_OFFLINE, false)
                .apply();
    }

    /** A failed fetch: the old cache stays. */
    static void setOffline(Context context) {
        // lastSync is left unchanged, so the offline notice can still show when the cache was last
        // filled.
        prefs(context).edit().putBoolean(KEY_OFFLINE, true).apply();
    }
}
