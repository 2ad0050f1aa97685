package com.valvilia.mesmaint.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.valvilia.mesmaint.MainActivity;
import com.valvilia.mesmaint.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 월간 캘린더 홈 위젯.
 *
 * <p>모든 화면은 {@code RemoteViews} 로 그려진다. 월간 격자는 행마다
 * 주 단위 레이아웃을 두고 그 안에 7개의 셀을 넣는다.
 */
public class MesCalendarWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "MesCalendarWidget";

    public static final String ACTION_DAY_TAP = "com.valvilia.mesmaint.widget.DAY_TAP";
    public static final String ACTION_REFRESH = "com.valvilia.mesmaint.widget.REFRESH";
    public static final String ACTION_SHIFT_MONTH = "com.valvilia.mesmaint.widget.SHIFT_MONTH";
    public static final String ACTION_GO_TODAY = "com.valvilia.mesmaint.widget.GO_TODAY";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_MONTH_DELTA = "month_delta";
    public static final String EXTRA_COMPOSE_DATE = "mes_widget_compose_date";
    public static final String EXTRA_VIEW_DATE = "mes_widget_view_date";

    /** 월간 격자를 보여주는 최소 높이. 이보다 낮으면 한 주만 보여준다. */
    private static final int MONTH_VIEW_MIN_HEIGHT_DP = 220;

    /** 위젯 제목에 "2026년 6월" 처럼 연도를 붙일 만큼 넓어야 하는 최소 폭. */
    private static final int LONG_TITLE_MIN_WIDTH_DP = 300;

    private static final String[] WEEKDAYS = {"일", "월", "화", "수", "목", "금", "토"};

    /** 한 칸에 그리는 기간 일정 막대와 점의 최대 개수. */
    private static final int MAX_BARS = 2;
    private static final int MAX_DOTS = 4;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            render(context, manager, widgetId);
        }
        WidgetRefreshWorker.requestOneOff(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int widgetId, Bundle newOptions) {
        render(context, manager, widgetId);
    }

    @Override
    public void onEnabled(Context context) {
        WidgetRefreshWorker.schedulePeriodic(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetRefreshWorker.cancelPeriodic(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_DAY_TAP.equals(action)) {
            onDayTapped(context, intent.getStringExtra(EXTRA_DATE));
            return;
        }
        if (ACTION_REFRESH.equals(action)) {
            WidgetRefreshWorker.requestOneOff(context);
            renderAll(context);
            return;
        }
        if (ACTION_SHIFT_MONTH.equals(action)) {
            shiftMonth(context, intent.getIntExtra(EXTRA_MONTH_DELTA, 0));
            return;
        }
        if (ACTION_GO_TODAY.equals(action)) {
            // Empty strings mean "not set": displayedMonth then falls back to the current month
            // and effectiveSelectedDate falls back to today.
            WidgetSession.setDisplayedMonth(context, "");
            WidgetSession.setSelectedDate(context, "");
            renderAll(context);
            WidgetRefreshWorker.requestOneOff(context);
            return;
        }
        super.onReceive(context, intent);
    }

    /* ----------------------------------------------------------------------
     * 탭 상호작용
     * ---------------------------------------------------------------------- */

    /**
     * {@code date} 칸을 선택한다.
     *
     * <ul>
     *   <li>다른 달의 칸 - 해당 달로 이동하고 그 날을 선택한다.</li>
     *   <li>이미 선택된 칸을 다시 탭한 경우 - 앱의 일정 작성 화면을 연다.</li>
     * </ul>
     */
    private void onDayTapped(Context context, String date) {
        if (date == null || date.isEmpty()) {
            return;
        }

        String selectedDate = WidgetSession.selectedDate(context);
        // A second tap on the day that is already selected opens the compose screen instead of
        // selecting it again. A first tap only selects, so the widget never jumps into the app by
        // accident.
        if (date.equals(selectedDate)) {
            context.startActivity(appIntent(context, EXTRA_COMPOSE_DATE, date));
            return;
        }

        // Relies on dates being "yyyy-MM-dd": the first seven characters are the same "yyyy-MM"
        // key that monthKey builds, so the two can be compared as strings. A shorter string throws
        // here.
        String tappedMonth = date.substring(0, 7);
        // A tap on a day of another month (a grey cell of the month grid, or a day across the
        // boundary of the one-week view, which weekAnchor then keeps in sight) moves the view to
        // that month and selects the day there, and a refresh is requested because that month's
        // cache may not be loaded yet.
        if (!tappedMonth.equals(displayedMonthKey(context))) {
            WidgetSession.setDisplayedMonth(context, tappedMonth);
            WidgetSession.setSelectedDate(context, date);
            renderAll(context);
            WidgetRefreshWorker.requestOneOff(context);
            return;
        }

        WidgetSession.setSelectedDate(context, date);
        renderAll(context);
    }

    /** 표시 중인 달을 {@code delta} 만큼 옮기고 선택을 비운다. */
    private void shiftMonth(Context context, int delta) {
        // A missing extra reads as 0, so a stray SHIFT_MONTH broadcast does nothing and keeps the
        // current selection.
        if (delta == 0) {
            return;
        }
        Calendar newMonth = displayedMonth(context);
        newMonth.add(Calendar.MONTH, delta);
        WidgetSession.setDisplayedMonth(context, monthKey(newMonth));
        // The selection is cleared so clampToGrid picks today or the 1st of the new month, not a
        // date left over from the old one.
        WidgetSession.setSelectedDate(context, "");
        renderAll(context);
        WidgetRefreshWorker.requestOneOff(context);
    }

    /** 표시 중인 달의 1일. 저장된 값이 없거나 읽을 수 없으면 이번 달이다. */
    static Calendar displayedMonth(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Set before reading the stored key, so the current-month fallback is also the 1st and
        // later MONTH arithmetic never spills past a month end.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String key = WidgetSession.displayedMonth(context);
        try {
            // A key without exactly one '-' leaves the calendar on the current month; a
            // non-numeric part throws and lands in the catch below, with the same result.
            String[] parts = key.split("-");
            if (parts.length == 2) {
                // The day is pinned to 1 in the same call so that moving to a shorter month cannot
                // roll over, for example from the 31st into the following month.
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
            }
        } catch (Exception e) {
            /* Corrupt preferences fall back to the current month. */
            Log.w(TAG, "displayed month unreadable: " + key, e);
        }
        return calendar;
    }

    static String monthKey(Calendar month) {
        return String.format(Locale.US, "%04d-%02d", month.get(Calendar.YEAR),
                month.get(Calendar.MONTH) + 1);
    }

    private static String displayedMonthKey(Context context) {
        return monthKey(displayedMonth(context));
    }

    /**
     * Re-render every placed instance of this widget.
     *
     * @param context used for every {@link RemoteViews} resource and for
     *                {@link AppWidgetManager#getInstance}
     */
    public static void renderAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MesCalendarWidgetProvider.class));
        // render uses no instance state, so a fresh provider instance is enough to redraw from a
        // static context.
        MesCalendarWidgetProvider provider = new MesCalendarWidgetProvider();
        for (int widgetId : ids) {
            provider.render(context, manager, widgetId);
        }
    }

    /** The persisted selection, or today when none has been chosen. */
    private static String effectiveSelectedDate(Context context) {
        String stored = WidgetSession.selectedDate(context);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        return WidgetRepository.iso(Calendar.getInstance());
    }

    /* ----------------------------------------------------------------------
     * 렌더링
     * ---------------------------------------------------------------------- */

    private void render(Context context, AppWidgetManager manager, int widgetId) {
        try {
            Bundle options = manager.getAppWidgetOptions(widgetId);
            // Missing options give 0 dp, which selects the one-week view and the smallest metrics.
            int minHeightDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            int minWidthDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            boolean monthView = minHeightDp >= MONTH_VIEW_MIN_HEIGHT_DP;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
            Calendar today = Calendar.getInstance();
            Calendar month = displayedMonth(context);

            applyAppearance(context, views);
            views.setTextViewText(R.id.widget_title, title(month, minWidthDp));
            views.setOnClickPendingIntent(R.id.widget_refresh,
                    broadcast(context, ACTION_REFRESH, null, 0));
            views.setOnClickPendingIntent(R.id.widget_settings, settingsIntent(context));
            views.setOnClickPendingIntent(R.id.widget_prev_month, monthIntent(context, -1));
            views.setOnClickPendingIntent(R.id.widget_next_month, monthIntent(context, 1));
            views.setOnClickPendingIntent(R.id.widget_title,
                    broadcast(context, ACTION_GO_TODAY, null, 2));

            /* When signed out there is no data source: show the sign-in notice
               and leave the cells without events. */
            boolean signedIn = WidgetSession.hasSession(context);
            if (!signedIn) {
                views.setViewVisibility(R.id.widget_status, View.VISIBLE);
                views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_login_required));
            } else if (WidgetSession.isOffline(context)) {
                views.setViewVisibility(R.id.widget_status, View.VISIBLE);
                views.setTextViewText(R.id.widget_status, offlineNotice(context));
            } else {
                views.setViewVisibility(R.id.widget_status, View.GONE);
            }

            /* Read the cache once and index it by date instead of rescanning
               it per cell. */
            Map<String, String> holidays = new HashMap<>();
            Map<String, List<Event>> byDate = new HashMap<>();
            List<Event> cachedEvents = new ArrayList<>();
            if (signedIn) {
                cachedEvents = readEvents(context);
                byDate = indexEvents(cachedEvents);
                collectHolidays(context, holidays);
            }

            // anchor is changed in place by the cell loop below, so it must be a fresh Calendar
            // each render. Both helpers return clones.
            Calendar anchor = monthView ? firstCellOfMonthGrid(month)
                    : weekAnchor(month, today, parseIso(effectiveSelectedDate(context)));
            int rows = monthView ? weeksInMonth(month) : 1;
            Metrics metrics = metricsFor(minWidthDp, minHeightDp, rows);
            /* The selected day, kept inside the visible grid. */
            String selectedDate = clampToGrid(context, anchor, rows, today, month);

            /* 요일 머리글. */
            views.removeAllViews(R.id.widget_weekdays);
            for (int i = 0; i < 7; i++) {
                RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_weekday_cell);
                cell.setTextViewText(R.id.weekday_label, WEEKDAYS[i]);
                cell.setTextColor(R.id.weekday_label, weekdayColor(context, i, false));
                cell.setTextViewTextSize(R.id.weekday_label, TypedValue.COMPLEX_UNIT_SP, metrics.weekdaySp);
                views.addView(R.id.widget_weekdays, cell);
            }

            /* 행마다 한 주, 칸마다 하루. */
            views.removeAllViews(R.id.widget_weeks);
            for (int week = 0; week < rows; week++) {
                RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.widget_week_row);
                for (int day = 0; day < 7; day++) {
                    RemoteViews cell = dayCell(context, anchor, today, month, monthView, selectedDate,
                            byDate, holidays, metrics);
                    weekRow.addView(R.id.week_row, cell);
                    // Advancing anchor here is what walks the grid. dayCell reads it as the
                    // current day and keeps no reference to it.
                    anchor.add(Calendar.DAY_OF_MONTH, 1);
                }
                views.addView(R.id.widget_weeks, weekRow);
            }
            renderEventList(context, views, cachedEvents, selectedDate, signedIn,
                    listCapacity(minHeightDp, monthView));

            manager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            /* One bad instance must not take its siblings down with it. */
            Log.e(TAG, "render failed", e);
        }
    }

    /**
     * Keep the selected day if it falls inside the grid; otherwise use today
     * when the grid shows the current month, else the displayed month's first day.
     */
    private String clampToGrid(Context context, Calendar gridStart, int rows,
            Calendar today, Calendar month) {
        String selected = effectiveSelectedDate(context);
        String first = WidgetRepository.iso(gridStart);
        Calendar last = (Calendar) gridStart.clone();
        // Last visible day: a 5-row grid starting on the 27th of the previous month ends 34 days
        // later. The ISO strings compare correctly as plain text.
        last.add(Calendar.DAY_OF_MONTH, rows * 7 - 1);
        if (selected.compareTo(first) >= 0 && selected.compareTo(WidgetRepository.iso(last)) <= 0) {
            return selected;
        }
        // The fallback is today only when today's month is displayed; otherwise it is the 1st of
        // the displayed month, which is always inside the grid.
        return monthKey(month).equals(monthKey(today)) ? WidgetRepository.iso(today) : WidgetRepository.iso(month);
    }

    /**
     * Pick every size-dependent value the grid will use.
     *
     * <p>{@code columnWidthDp = (minWidthDp - 5 - 15) / 7} and
     * {@code rowHeightDp = (minHeightDp - 110) / rows}. The day-number size
     * is bounded by both:
     *
     * <pre>
     *   dayNumberSp  <=  0.40 x columnWidthDp
     *   dayNumberSp  <=  0.44 x rowHeightDp
     * </pre>
     *
     * <p>The other text sizes follow from the day-number size:
     *
     * <pre>
     *   weekday (header)     = daySp - 1, clamped to 10..16
     *   holiday name         = daySp - 4, clamped to  8..13
     *   event dots           = daySp - 5, clamped to  6..11
     * </pre>
     */
    static Metrics metricsFor(int minWidthDp, int minHeightDp, int rows) {
        // The 5 and 15 dp are horizontal chrome taken from the width before splitting it into 7
        // columns. For example, 320 dp gives (320-20)/7 = 42 dp per column.
        int columnWidthDp = Math.max(1, (minWidthDp - 5 - 15) / 7);
        // 110 dp is taken for the header, weekday row and list. For example, 300 dp over 5 rows
        // gives 38 dp per row. Both values are floored at 1 so small or unknown sizes never give
        // zero or negative sizes.
        int rowHeightDp = Math.max(1, (minHeightDp - 110) / Math.max(1, rows));
        return new Metrics(columnWidthDp, rowHeightDp);
    }

    /** Every size-dependent value, derived from the per-cell width and height. */
    static final class Metrics {
        final float daySp;
        final float weekdaySp;
        final float holidaySp;
        final float dotSp;

        /** Holiday names only fit cells at least 34dp wide. */
        final boolean showHolidayName;

        /** Event marks need rows at least 20dp tall. */
        final boolean showMarks;
        /** Rows at least 30dp tall show both bars and dots. */
        final boolean showBarsAndDots;

        Metrics(int columnWidthDp, int rowHeightDp) {
            // Example: 42 dp columns and 38 dp rows give min(16.8, 16.72) = 16.72 sp. The clamp
            // keeps it in 11..20, and the other sizes follow from that, such as a holiday size of
            // 12.72 sp.
            float daySp = Math.min(columnWidthDp * 0.40f, rowHeightDp * 0.44f);
            daySp = clampSp(daySp, 11f, 20f);
            this.daySp = daySp;
            this.holidaySp = clampSp(daySp - 4f, 8f, 13f);
            this.dotSp = clampSp(daySp - 5f, 6f, 11f);
            this.weekdaySp = clampSp(daySp - 1f, 10f, 16f);
            this.showHolidayName = columnWidthDp >= 34;
            this.showMarks = rowHeightDp >= 20;
            this.showBarsAndDots = rowHeightDp >= 30;
        }

        private static float clampSp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /** 넓은 위젯은 "2026년 6월", 좁은 위젯은 "6월". */
    static String title(Calendar month, int minWidthDp) {
        int year = month.get(Calendar.YEAR);
        int mon = month.get(Calendar.MONTH) + 1;
        return minWidthDp >= LONG_TITLE_MIN_WIDTH_DP
                ? String.format(Locale.KOREA, "%d년 %d월", year, mon)
                : String.format(Locale.KOREA, "%d월", mon);
    }

    /**
     * 한 주 보기의 시작일: 선택한 날이 그 달에 있으면 그 날이 속한 주, 아니면 이번 달이면
     * 오늘이 속한 주, 아니면 그 달 1일이 속한 주.
     */
    private static Calendar weekAnchor(Calendar month, Calendar today, Calendar selected) {
        return firstDayOfWeek(selected != null && monthKey(month).equals(monthKey(selected)) ? selected
                : monthKey(month).equals(monthKey(today)) ? today : month);
    }

    /** Paint the shell colors and background alpha from the configured appearance. */
    private void applyAppearance(Context context, RemoteViews views) {
        views.setInt(R.id.widget_bg, "setColorFilter", WidgetAppearance.background(context));
        views.setInt(R.id.widget_bg, "setImageAlpha", WidgetAppearance.alpha255(context));

        views.setTextColor(R.id.widget_title, WidgetAppearance.textPrimary(context));
        views.setTextColor(R.id.widget_status, WidgetAppearance.textMuted(context));
        views.setTextColor(R.id.widget_list_title, WidgetAppearance.textMuted(context));
        views.setTextColor(R.id.widget_settings, WidgetAppearance.accent(context));
        views.setTextColor(R.id.widget_refresh, WidgetAppearance.accent(context));
        views.setTextColor(R.id.widget_prev_month, WidgetAppearance.accent(context));
        views.setTextColor(R.id.widget_next_month, WidgetAppearance.accent(context));

        views.setInt(R.id.widget_list_divider, "setBackgroundColor", WidgetAppearance.divider(context));
    }

    /**
     * Fill the list under the grid with the selected date's events, one row
     * per event (title + colored marker), each opening the app on that date.
     * <ul>
     *   <li>With no events on the date, a "no events" row is shown.</li>
     *   <li>With more events than rows, the last row reports how many are hidden.</li>
     * </ul>
     */
    private void renderEventList(Context context, RemoteViews views, List<Event> events,
            String dateKey, boolean signedIn, int capacity) {
        views.removeAllViews(R.id.widget_events);
        if (capacity <= 0) {
            /* Too short to hold a list without squeezing the grid. */
            views.setViewVisibility(R.id.widget_list_divider, View.GONE);
            views.setViewVisibility(R.id.widget_list_title, View.GONE);
            views.setViewVisibility(R.id.widget_events, View.GONE);
            return;
        }
        views.setViewVisibility(R.id.widget_list_divider, View.VISIBLE);
        views.setViewVisibility(R.id.widget_list_title, View.VISIBLE);
        views.setViewVisibility(R.id.widget_events, View.VISIBLE);

        List<Event> onDay = new ArrayList<>();
        for (Event event : events) {
            if (event.covers(dateKey)) {
                onDay.add(event);
            }
        }
        views.setTextViewText(R.id.widget_list_title, listTitle(context, dateKey, onDay.size(), signedIn));
        views.setOnClickPendingIntent(R.id.widget_list_title, viewIntent(context, dateKey));

        /* Without a session there is nothing to list; the sign-in notice
           above already says so. */
        if (!signedIn) {
            return;
        }

        if (onDay.isEmpty()) {
            views.addView(R.id.widget_events,
                    messageRow(context, context.getString(R.string.widget_no_events), dateKey));
            return;
        }

        int shown = Math.min(capacity, onDay.size());
        // With a capacity of 1 the only row shows an event and no "+N more" line is added, because
        // there is no row to spare.
        boolean truncated = capacity >= 2 && onDay.size() > shown;
        if (truncated) {
            /* Reserve the last row for the "+N more" line. */
            shown = capacity - 1;
        }
        for (int i = 0; i < shown; i++) {
            Event event = onDay.get(i);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_event_row);
            row.setTextViewText(R.id.event_title, event.title);
            row.setTextColor(R.id.event_title, WidgetAppearance.textSecondary(context));
            row.setTextColor(R.id.event_dot, markColor(context, event));
            row.setOnClickPendingIntent(R.id.event_row, viewIntent(context, dateKey));
            views.addView(R.id.widget_events, row);
        }
        int hidden = onDay.size() - shown;
        if (truncated && hidden > 0) {
            views.addView(R.id.widget_events,
                    messageRow(context, context.getString(R.string.widget_more_events, hidden), dateKey));
        }
    }

    private RemoteViews messageRow(Context context, String text, String dateKey) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_event_row);
        row.setTextViewText(R.id.event_title, text);
        row.setTextColor(R.id.event_title, WidgetAppearance.textMuted(context));
        row.setViewVisibility(R.id.event_dot, View.INVISIBLE);
        row.setOnClickPendingIntent(R.id.event_row, viewIntent(context, dateKey));
        return row;
    }

    /** List header: the date, plus the event count when signed in. */
    private String listTitle(Context context, String dateKey, int count, boolean signedIn) {
        Calendar day = parseIso(dateKey);
        String today = WidgetRepository.iso(Calendar.getInstance());
        String label = day == null ? dateKey : String.format(Locale.KOREA, "%d월 %d일 (%s)",
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
                WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
        if (day != null && dateKey.equals(today)) {
            label = "오늘 · " + label;
        }
        if (!signedIn) {
            return label;
        }
        return label + String.format(Locale.KOREA, " · %d건", count);
    }

    /**
     * 한 칸. 선택한 날은 선택 배경에 흰 글씨, 오늘은 오늘 배경으로 칠한다.
     */
    private RemoteViews dayCell(Context context, Calendar day, Calendar today, Calendar month,
            boolean monthView, String selectedDate, Map<String, List<Event>> byDate,
            Map<String, String> holidays, Metrics metrics) {
        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_day_cell);

        String key = WidgetRepository.iso(day);
        // In week view every cell counts as in-month, so days across a month boundary keep their
        // normal colors and marks.
        boolean inMonth = !monthView || day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        boolean isToday = key.equals(WidgetRepository.iso(today));
        boolean isSelected = key.equals(selectedDate);
        String holiday = holidays.get(key);

        cell.setTextViewText(R.id.day_number, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        cell.setTextViewTextSize(R.id.day_number, TypedValue.COMPLEX_UNIT_SP, metrics.daySp);
        // White on the selected background takes priority, but the out-of-month grey below
        // overrides even that.
        int numberColor = isSelected ? Color.WHITE : weekdayColor(context, day.get(Calendar.DAY_OF_WEEK) - 1, holiday != null);
        if (!inMonth) {
            numberColor = WidgetAppearance.outOfMonth(context);
        }
        cell.setTextColor(R.id.day_number, numberColor);

        cell.setInt(R.id.day_cell, "setBackgroundResource",
                isSelected ? WidgetAppearance.daySelectedBackground(context)
                : isToday ? WidgetAppearance.dayTodayBackground(context)
                : WidgetAppearance.dayPlainBackground(context));

        if (holiday != null && !holiday.isEmpty() && metrics.showHolidayName && inMonth) {
            /* In-month days only: the holiday name in the Sunday color,
               or white on the selected day. */
            cell.setViewVisibility(R.id.day_holiday, View.VISIBLE);
            cell.setTextViewText(R.id.day_holiday, holiday);
            cell.setTextViewTextSize(R.id.day_holiday, TypedValue.COMPLEX_UNIT_SP, metrics.holidaySp);
            cell.setTextColor(R.id.day_holiday,
                    isSelected ? Color.WHITE : WidgetAppearance.sunday(context));
        } else {
            cell.setViewVisibility(R.id.day_holiday, View.GONE);
        }

        /* Days outside the displayed month get no event marks. */
        renderMarks(context, cell, inMonth ? byDate.get(key) : null, metrics);

        cell.setOnClickPendingIntent(R.id.day_cell,
                broadcast(context, ACTION_DAY_TAP, key, requestCode(day)));
        return cell;
    }

    /**
     * Paint a cell's event marks: multi-day events as bars, everything else
     * as dots, in each event's mark color.
     */
    private void renderMarks(Context context, RemoteViews cell, List<Event> events, Metrics metrics) {
        cell.removeAllViews(R.id.day_bars);
        cell.removeAllViews(R.id.day_dots);
        if (events == null || events.isEmpty() || !metrics.showMarks) {
            return;
        }

        List<Event> bars = new ArrayList<>();
        List<Event> dots = new ArrayList<>();
        for (Event event : events) {
            (event.multiDay() ? bars : dots).add(event);
        }

        /* Short rows hold at most one bar. */
        int barCapacity = metrics.showBarsAndDots
                ? MAX_BARS : (bars.isEmpty() ? 0 : 1);
        int barsShown = Math.min(barCapacity, bars.size());
        for (int i = 0; i < barsShown; i++) {
            RemoteViews bar = new RemoteViews(context.getPackageName(), R.layout.widget_day_bar);
            bar.setInt(R.id.bar_fill, "setBackgroundColor", markColor(context, bars.get(i)));
            cell.addView(R.id.day_bars, bar);
        }

        /* A short row that shows a bar has no room for dots; otherwise
         * multi-day events beyond the bar limit join the dot row. */
        if (metrics.showBarsAndDots || barsShown <= 0) {
            List<Event> marked = new ArrayList<>(dots);
            for (int i = barsShown; i < bars.size(); i++) {
                marked.add(bars.get(i));
            }
            int shown = Math.min(MAX_DOTS, marked.size());
            for (int i = 0; i < shown; i++) {
                RemoteViews dot = new RemoteViews(context.getPackageName(), R.layout.widget_day_dot);
                dot.setTextColor(R.id.dot_mark, markColor(context, marked.get(i)));
                dot.setTextViewTextSize(R.id.dot_mark, TypedValue.COMPLEX_UNIT_SP, metrics.dotSp);
                cell.addView(R.id.day_dots, dot);
            }
        }
    }

    /** Memos keep their own color; other events use the theme accent. */
    private static int markColor(Context context, Event event) {
        return event.memo ? event.color : WidgetAppearance.accent(context);
    }

    /** Sunday and holidays red, Saturday blue, weekdays the neutral secondary. */
    private int weekdayColor(Context context, int column, boolean holiday) {
        // Columns are DAY_OF_WEEK - 1, so 0 is Sunday and 6 is Saturday, matching WEEKDAYS.
        if (holiday || column == Calendar.SUNDAY - 1) {
            return WidgetAppearance.sunday(context);
        }
        if (column == Calendar.SATURDAY - 1) {
            return WidgetAppearance.saturday(context);
        }
        return WidgetAppearance.textSecondary(context);
    }

    /* ----------------------------------------------------------------------
     * Data
     * ---------------------------------------------------------------------- */

    private String offlineNotice(Context context) {
        String base = context.getString(R.string.widget_offline);
        long syncedAt = WidgetSession.lastSync(context);
        if (syncedAt <= 0) {
            return base;
        }
        Calendar synced = Calendar.getInstance();
        synced.setTimeInMillis(syncedAt);
        return String.format(Locale.KOREA, "%s (%d/%d %02d:%02d)", base,
                synced.get(Calendar.MONTH) + 1, synced.get(Calendar.DAY_OF_MONTH),
                synced.get(Calendar.HOUR_OF_DAY), synced.get(Calendar.MINUTE));
    }

    private List<Event> readEvents(Context context) {
        List<Event> out = new ArrayList<>();
        try {
            // Any parse failure keeps the events read so far and drops the rest. An unreadable
            // cache gives an empty list, never an exception.
            JSONArray raw = new JSONArray(WidgetSession.events(context));
            for (int i = 0; i < raw.length(); i++) {
                JSONObject object = raw.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                String start = object.optString("start", "");
                if (start.isEmpty()) {
                    continue;
                }
                // An end that is missing, empty or before the start becomes the start, so every
                // Event has start <= end and covers() and multiDay() can rely on that.
                String end = object.optString("end", start);
                if (end.isEmpty() || end.compareTo(start) < 0) {
                    end = start;
                }
                boolean memo = "personal_memo".equals(object.optString("event_type", ""));
                String title = object.optString("title", "").trim();
                if (title.isEmpty()) {
                    title = memo ? "(개인메모)" : "(계획일정)";
                }
                int color = parseColor(object.optString("color", ""), WidgetAppearance.accent(context));
                out.add(new Event(title, start, end, memo, color));
            }
        } catch (Exception e) {
            Log.w(TAG, "event cache unreadable", e);
        }
        return out;
    }

    private Map<String, List<Event>> indexEvents(List<Event> events) {
        Map<String, List<Event>> byDate = new HashMap<>();
        for (Event event : events) {
            for (String key : datesBetween(event.start, event.end)) {
                List<Event> bucket = byDate.get(key);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    byDate.put(key, bucket);
                }
                bucket.add(event);
            }
        }
        return byDate;
    }

    private void collectHolidays(Context context, Map<String, String> out) {
        try {
            JSONArray raw = new JSONArray(WidgetSession.holidays(context));
            for (int i = 0; i < raw.length(); i++) {
                JSONObject object = raw.optJSONObject(i);
                if (object != null) {
                    String date = object.optString("date", "");
                    if (!date.isEmpty()) {
                        // If a date appears twice, the later entry's name replaces the earlier
                        // one.
                        out.put(date, object.optString("name", ""));
                    }
                } else {
                    /* Also accept a bare date string, recorded without a name. */
                    String date = raw.optString(i, "");
                    if (!date.isEmpty()) {
                        // An empty name still marks the day as a holiday for coloring, but dayCell
                        // shows no label for it.
                        out.put(date, "");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "holiday cache unreadable", e);
        }
    }

    /**
     * Every date an event occupies, for per-day lookup. Capped so a very long
     * event cannot blow up the loop.
     */
    private static List<String> datesBetween(String start, String end) {
        List<String> out = new ArrayList<>();
        Calendar from = parseIso(start);
        Calendar to = parseIso(end);
        if (from == null || to == null || to.before(from)) {
            if (from != null) {
                out.add(WidgetRepository.iso(from));
            }
            return out;
        }
        /* At most 400 daily keys per event. */
        int guard = 0;
        // The guard caps an event at 400 keys, so a mistyped end year cannot spend a render on an
        // unbounded loop; later days simply get no marks.
        while (!from.after(to) && guard < 400) {
            out.add(WidgetRepository.iso(from));
            from.add(Calendar.DAY_OF_MONTH, 1);
            guard++;
        }
        return out;
    }

    private static Calendar parseIso(String key) {
        try {
            String[] parts = key.split("-");
            if (parts.length != 3) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            // clear() drops the time of day, so two parsed dates compare purely by date in
            // datesBetween.
            calendar.clear();
            // Calendar is lenient by default, so an out-of-range part such as month 13 rolls over
            // instead of failing.
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    private static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /* ----------------------------------------------------------------------
     * Grid math
     * ---------------------------------------------------------------------- */

    /** The Sunday on or before {@code day}. */
    private static Calendar firstDayOfWeek(Calendar day) {
        Calendar start = (Calendar) day.clone();
        int dow = start.get(Calendar.DAY_OF_WEEK); // SUNDAY == 1
        // DAY_OF_WEEK runs from SUNDAY = 1, so a Wednesday (4) steps back 3 days. The arithmetic
        // ignores the locale's first day of the week.
        start.add(Calendar.DAY_OF_MONTH, -(dow - Calendar.SUNDAY));
        return start;
    }

    /** 월간 격자의 첫 칸: 그 달 1일이 속한 주의 일요일. */
    private static Calendar firstCellOfMonthGrid(Calendar month) {
        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        return firstDayOfWeek(start);
    }

    /** The number of week rows the month needs (4 to 6). */
    private static int weeksInMonth(Calendar month) {
        Calendar probe = (Calendar) month.clone();
        probe.set(Calendar.DAY_OF_MONTH, 1);
        int lead = probe.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = probe.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: a 31-day month starting on Saturday gives lead 6, and ceil(37/7) = 6 rows.
        return (int) Math.ceil((lead + daysInMonth) / 7.0);
    }

    /** A request code unique per date (yyyymmdd), so each cell keeps its own PendingIntent. */
    private static int requestCode(Calendar day) {
        // Example: 2026-06-15 gives 20260615. This stays positive and distinct from the fixed
        // codes 0, 1, 2, 11 and 12.
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Broadcast to this provider with the given action and an optional date extra.
     */
    private static PendingIntent broadcast(Context context, String action, String date, int requestCode) {
        Intent intent = new Intent(context, MesCalendarWidgetProvider.class);
        intent.setAction(action);
        if (date != null) {
            intent.putExtra(EXTRA_DATE, date);
        }
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Hand a date to the app in a new task, reusing the activity if it is on top. */
    private static Intent appIntent(Context context, String extraKey, String date) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(extraKey, date);
        return intent;
    }

    /** Open the app on a date. */
    private static PendingIntent viewIntent(Context context, String date) {
        Calendar day = parseIso(date);
        // Negating the code keeps activity intents apart per date. PendingIntents of different
        // types do not clash even with the same code.
        int request = day == null ? -1 : -requestCode(day);
        return PendingIntent.getActivity(context, request,
                appIntent(context, EXTRA_VIEW_DATE, date),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Previous/next month button; each direction has its own request code. */
    private static PendingIntent monthIntent(Context context, int delta) {
        Intent intent = new Intent(context, MesCalendarWidgetProvider.class);
        intent.setAction(ACTION_SHIFT_MONTH);
        intent.putExtra(EXTRA_MONTH_DELTA, delta);
        // Distinct codes stop FLAG_UPDATE_CURRENT from making both buttons share one delta extra.
        return PendingIntent.getBroadcast(context, delta > 0 ? 11 : 12, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent settingsIntent(Context context) {
        Intent intent = new Intent(context, WidgetConfigActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 격자 아래 일정 목록에 쓸 수 있는 줄 수. */
    static int listCapacity(int minHeightDp, boolean monthView) {
        if (monthView) {
            if (minHeightDp >= 360) {
                return 4;
            }
            if (minHeightDp >= 300) {
                return 3;
            }
            if (minHeightDp >= 250) {
                return 2;
            }
            return 1;
        }
        // Week view gives up the list entirely below 100 dp. Month view always keeps at least one
        // row.
        if (minHeightDp >= 170) {
            return 3;
        }
        if (minHeightDp >= 130) {
            return 2;
        }
        if (minHeightDp >= 100) {
            return 1;
        }
        return 0;
    }

    /** A calendar event that may start and stop on different days. */
    private static final class Event {
        final String title;
        final String start;
        final String end;
        final boolean memo;
        final int color;

        Event(String title, String start, String end, boolean memo, int color) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.memo = memo;
            this.color = color;
        }

        /** The given day is inside the event's span (inclusive). */
        boolean covers(String dateKey) {
            // Plain string comparison is correct only for zero-padded "yyyy-MM-dd" keys.
            return start.compareTo(dateKey) <= 0 && end.compareTo(dateKey) >= 0;
        }

        boolean multiDay() {
            return !start.equals(end);
        }
    }
}
