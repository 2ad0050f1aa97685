/*
 * Places and resizes calendar widgets through WidgetHost and seeds WidgetSession's stored month,
 * selection, session and cache directly. It then checks the rendered views and the intents that
 * taps start. Every test starts on June 2026, so cell indexes map straight to dates.
 */
package com.valvilia.mesmaint.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvilia.mesmaint.MainActivity;
import com.valvilia.mesmaint.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MesCalendarWidgetProviderTest {
    private final WidgetHost host = new WidgetHost();

    /** June 2026 starts on a Monday: its grid runs from Sunday 31 May to Saturday 4 July. */
    @Before
    public void showJune2026() {
        // Fixing the month makes grid positions known: index 0 is 31 May, and June's day d sits at
        // index d.
        WidgetSession.setDisplayedMonth(host.app, "2026-06");
    }

    private void cache(String events, String holidays) {
        WidgetSession.storeCache(host.app, events, holidays, System.currentTimeMillis());
    }

    @Test
    public void showsTheMonthOrOneWeekWhenShort() {
        // At this size the whole month shows: five weeks of seven cells, ending on 4 July at index
        // 34.
        int id = host.place(320, 300);
        assertEquals("2026년 6월", WidgetHost.text(host.view(id), R.id.widget_title));
        List<String> days = host.days(id);
        assertEquals(35, days.size());
        assertEquals(Arrays.asList("31", "1", "2"), days.subList(0, 3));
        assertEquals("4", days.get(34));

        // At the smaller size only one week is drawn, and the title drops the year.
        host.resize(id, 200, 150);
        assertEquals("6월", WidgetHost.text(host.view(id), R.id.widget_title));
        assertEquals(Arrays.asList("31", "1", "2", "3", "4", "5", "6"), host.days(id));
    }

    @Test
    public void signedOutShowsTheSignInNoticeAndNoEvents() {
        // The cache holds an event, but without a session the list must stay empty.
        cache("[{\"title\":\"점검\",\"start\":\"2026-06-01\"}]", "[]");
        int id = host.place(320, 300);
        View view = host.view(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_status).getVisibility());
        assertEquals(host.app.getString(R.string.widget_login_required), WidgetHost.text(view, R.id.widget_status));
        // With no selection, the test expects the list to be headed by the first day of the
        // displayed month.
        assertEquals("6월 1일 (월)", WidgetHost.text(view, R.id.widget_list_title));
        assertEquals(0, host.listRows(id).size());
    }

    @Test
    public void offlineShowsTheNoticeWithTheLastSyncTime() {
        host.signIn("http://127.0.0.1:9");
        Calendar synced = Calendar.getInstance();
        // The status shows the last sync as month/day and 24-hour time.
        synced.set(2026, Calendar.JUNE, 3, 8, 5);
        WidgetSession.storeCache(host.app, "[]", "[]", synced.getTimeInMillis());
        WidgetSession.setOffline(host.app);
        int id = host.place(320, 300);
        assertEquals(host.app.getString(R.string.widget_offline) + " (6/3 08:05)",
                WidgetHost.text(host.view(id), R.id.widget_status));
    }

    @Test
    public void drawsEventsHolidaysAndTheSelectedDaysList() {
        host.signIn("http://127.0.0.1:9");
        WidgetSession.setSelectedDate(host.app, "2026-06-10");
        // The cached events are one running from the 9th to the 11th, two plain ones on the 10th
        // and an untitled memo with its own colour; there is also a holiday on the 6th.
        cache("[{\"title\":\"정기점검\",\"start\":\"2026-06-09\",\"end\":\"2026-06-11\"},"
                + "{\"title\":\"A\",\"start\":\"2026-06-10\"},{\"title\":\"B\",\"start\":\"2026-06-10\"},"
                + "{\"title\":\"\",\"start\":\"2026-06-10\",\"event_type\":\"personal_memo\",\"color\":\"#E8590C\"}]",
                "[{\"date\":\"2026-06-06\",\"name\":\"현충일\"}]");
        int id = host.place(320, 300);

        List<View> cells = host.cells(id);
        View tenth = cells.get(10);
        // The spanning event draws as a bar and the other three as dots, with the memo in its own
        // colour; on the 12th, past the event's end, no bar remains.
        assertEquals(1, ((ViewGroup) tenth.findViewById(R.id.day_bars)).getChildCount());
        ViewGroup dots = tenth.findViewById(R.id.day_dots);
        assertEquals(3, dots.getChildCount());
        assertEquals(0xFFE8590C, ((TextView) dots.getChildAt(2)).getCurrentTextColor());
        assertEquals(0, ((ViewGroup) cells.get(12).findViewById(R.id.day_bars)).getChildCount());

        View sixth = cells.get(6);
        // The 6th is a Saturday, yet as a holiday its number takes the Sunday colour.
        assertEquals("현충일", WidgetHost.text(sixth, R.id.day_holiday));
        assertEquals(host.app.getColor(R.color.widget_sunday),
                ((TextView) sixth.findViewById(R.id.day_number)).getCurrentTextColor());

        // The title counts all four events, while the list shows two rows and a remainder line for
        // the other two.
        assertEquals("6월 10일 (수) · 4건", WidgetHost.text(host.view(id), R.id.widget_list_title));
        assertEquals(Arrays.asList("정기점검", "A", host.app.getString(R.string.widget_more_events, 2)),
                host.listRows(id));
    }

    @Test
    public void tapSelectsThenASecondTapOpensCompose() {
        int id = host.place(320, 300);
        // The first tap on a day only selects it, marked by a white day number, and starts
        // nothing.
        host.click(host.cells(id).get(15));
        assertEquals("2026-06-15", WidgetSession.selectedDate(host.app));
        assertEquals(Color.WHITE,
                ((TextView) host.cells(id).get(15).findViewById(R.id.day_number)).getCurrentTextColor());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // A second tap on the already selected day opens the app to compose on it.
        host.click(host.cells(id).get(15));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2026-06-15", started.getStringExtra(MesCalendarWidgetProvider.EXTRA_COMPOSE_DATE));
    }

    @Test
    public void tapOnADayOfAnotherMonthMovesToItsMonthAndSelectsIt() {
        int id = host.place(320, 300);
        // Tapping 31 May moves to May and selects that day. May 2026 starts on a Friday, so its
        // grid begins on Sunday 26 April and 31 May lands at index 35.
        host.click(host.cells(id).get(0));
        assertEquals("2026년 5월", WidgetHost.text(host.view(id), R.id.widget_title));
        assertEquals("2026-05-31", WidgetSession.selectedDate(host.app));
        assertEquals("31", WidgetHost.text(host.cells(id).get(35), R.id.day_number));

        // In the one-week view the tapped day of the other month stays in sight and selected.
        WidgetSession.setDisplayedMonth(host.app, "2026-06");
        WidgetSession.setSelectedDate(host.app, "");
        host.resize(id, 200, 150);
        host.click(host.cells(id).get(0));
        assertEquals(Arrays.asList("31", "1", "2", "3", "4", "5", "6"), host.days(id));
        assertEquals(Color.WHITE,
                ((TextView) host.cells(id).get(0).findViewById(R.id.day_number)).getCurrentTextColor());
    }

    @Test
    public void monthButtonsMoveAndTheTitleGoesBackToToday() {
        int id = host.place(320, 300);
        // One step forward, then two back, nets one month before June.
        host.click(id, R.id.widget_next_month);
        assertEquals("2026년 7월", WidgetHost.text(host.view(id), R.id.widget_title));
        host.click(id, R.id.widget_prev_month);
        host.click(id, R.id.widget_prev_month);
        assertEquals("2026년 5월", WidgetHost.text(host.view(id), R.id.widget_title));

        // Tapping the title jumps to the current month, so the expected text is built from the
        // real date.
        host.click(id, R.id.widget_title);
        Calendar today = Calendar.getInstance();
        assertEquals(MesCalendarWidgetProvider.title(today, 320), WidgetHost.text(host.view(id), R.id.widget_title));
        assertTrue(WidgetHost.text(host.view(id), R.id.widget_list_title).startsWith("오늘 · "));
    }

    @Test
    public void aListRowOpensTheAppOnThatDay() {
        host.signIn("http://127.0.0.1:9");
        WidgetSession.setSelectedDate(host.app, "2026-06-10");
        cache("[{\"title\":\"A\",\"start\":\"2026-06-10\"}]", "[]");
        int id = host.place(320, 300);
        host.click(((ViewGroup) host.view(id).findViewById(R.id.widget_events)).getChildAt(0));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A list row opens the app to view its day rather than to compose.
        assertEquals("2026-06-10", started.getStringExtra(MesCalendarWidgetProvider.EXTRA_VIEW_DATE));
    }
}
