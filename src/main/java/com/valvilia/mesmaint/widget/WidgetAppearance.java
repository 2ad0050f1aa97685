/*
 * Stores the widget's theme choice and background opacity in a private preferences file and turns
 * them into the colours and day-cell drawables the renderer asks for. Every getter rereads the
 * stored values, so a save shows on the next render with no cache to clear. In the dark theme the
 * colours are fixed ARGB values given here; in the light theme they are resolved from colour
 * resources.
 */
package com.valvilia.mesmaint.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvilia.mesmaint.R;

/**
 * The widget's look: a light or dark theme and the background opacity, both chosen in
 * WidgetConfigActivity. Light colours come from res/values/colors.xml; the dark ones live here.
 */
public final class WidgetAppearance {
    /**
     * A preferences file of its own, kept apart from the widget's session and cache state.
     */
    private static final String PREFS = "mes_calendar_widget_appearance";
    private static final String KEY_DARK = "dark";
    private static final String KEY_OPACITY = "opacity_percent";
    /** Before anything is stored: the light theme, fully opaque. */
    static final int DEFAULT_OPACITY_PERCENT = 100;

    private WidgetAppearance() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isDark(Context context) {
        return prefs(context).getBoolean(KEY_DARK, false);
    }

    /** Background opacity, 0 to 100. */
    static int opacityPercent(Context context) {
        return prefs(context).getInt(KEY_OPACITY, DEFAULT_OPACITY_PERCENT);
    }

    static void save(Context context, boolean dark, int opacityPercent) {
        prefs(context).edit().putBoolean(KEY_DARK, dark).putInt(KEY_OPACITY, opacityPercent).apply();
    }

    /**
     * Scales the percentage to an 8-bit alpha with rounding: 100 gives 255, 50 gives round(127.5)
     * = 128, and 0 gives 0.
     */
    static int alpha255(Context context) {
        return Math.round(opacityPercent(context) * 255f / 100f);
    }

    /**
     * Light colours arrive as resource ids and are resolved through the context; dark ones are
     * already ARGB ints and come back unchanged.
     */
    private static int color(Context context, int lightColor, int darkColor) {
        return isDark(context) ? darkColor : context.getColor(lightColor);
    }

    static int background(Context context) {
        return color(context, R.color.widget_bg, 0xFF1E2228);
    }

    static int textPrimary(Context context) {
        return color(context, R.color.widget_text_1, 0xFFF1F3F5);
    }

    static int textSecondary(Context context) {
        return color(context, R.color.widget_text_2, 0xFFC5CBD3);
    }

    static int textMuted(Context context) {
        return color(context, R.color.widget_text_3, 0xFF868E96);
    }

    /** Days of another month in the grid. */
    static int outOfMonth(Context context) {
        // Shares the muted text colour, so changing that colour also changes how days of other
        // months look.
        return textMuted(context);
    }

    static int accent(Context context) {
        return color(context, R.color.widget_primary, 0xFF6EA0FF);
    }

    static int divider(Context context) {
        return color(context, R.color.widget_divider, 0xFF343A40);
    }

    static int sunday(Context context) {
        return color(context, R.color.widget_sunday, 0xFFFF6B6B);
    }

    static int saturday(Context context) {
        return color(context, R.color.widget_saturday, 0xFF74C0FC);
    }

    /**
     * Returns a drawable resource id for the cell background, not a colour.
     */
    static int dayPlainBackground(Context context) {
        return isDark(context) ? R.drawable.widget_day_plain : R.drawable.widget_day_plain_light;
    }

    static int dayTodayBackground(Context context) {
        return isDark(context) ? R.drawable.widget_day_today : R.drawable.widget_day_today_light;
    }

    static int daySelectedBackground(Context context) {
        return isDark(context) ? R.drawable.widget_day_selected : R.drawable.widget_day_selected_light;
    }
}
