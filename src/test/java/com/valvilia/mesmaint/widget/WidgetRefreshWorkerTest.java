/*
 * Runs the widget refresh job against stubs/mes_api_stub.py, a Python process that serves calendar
 * JSON to one access token. The tests check both the cache in WidgetSession and what the placed
 * widget shows. Each test signs in with the stub's URL, fixes the displayed month and selected
 * date, places a widget and runs the job to its end, and the stub is stopped after every test. The
 * cases are a good refresh, a refused token followed by a dead server, and the periodic job
 * following widget placement.
 */
package com.valvilia.mesmaint.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.valvilia.mesmaint.BridgeHarness;
import com.valvilia.mesmaint.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshWorkerTest {
    private final WidgetHost host = new WidgetHost();
    private final JobScheduler jobs = host.app.getSystemService(JobScheduler.class);
    private Process server;

    /** Starts stubs/mes_api_stub.py on a free loopback port and returns its base URL. */
    private String startServer(String data) throws Exception {
        File file = File.createTempFile("calendar", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // Port 0 leaves the choice of port to the stub, and the token matches the one signIn
        // stores. Merging stderr lets the single reader below see any failure text.
        server = new ProcessBuilder("python3", "stubs/mes_api_stub.py", "0", "test-token", file.getPath())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        return line.substring(line.indexOf("http://"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Runs the refresh job as JobScheduler would, and waits until it finishes. */
    private void runRefresh() {
        WidgetRefreshWorker worker = Robolectric.setupService(WidgetRefreshWorker.class);
        worker.onStartJob(null);
        // The supplier yields null until the shadow records that the job called jobFinished, and
        // true after that.
        BridgeHarness.await(() -> shadowOf(worker).getIsJobFinished() ? true : null);
    }

    @Test
    public void refreshFillsTheCacheFromTheServerAndTheWidgetShowsIt() throws Exception {
        host.signIn(startServer("{\"events\":[{\"title\":\"설비 점검\",\"start\":\"2026-06-10\"},"
                + "{\"title\":\"7월 일정\",\"start\":\"2026-07-10\"}],"
                + "\"holidays\":[{\"date\":\"2026-06-06\",\"name\":\"현충일\"}]}"));
        WidgetSession.setDisplayedMonth(host.app, "2026-06");
        WidgetSession.setSelectedDate(host.app, "2026-06-10");
        int id = host.place(320, 300);
        // Placing a widget already schedules jobs, so clearing them shows that the one-off job
        // below comes from the refresh click.
        jobs.cancelAll();
        host.click(id, R.id.widget_refresh);
        assertNotNull(jobs.getPendingJob(WidgetRefreshWorker.JOB_ONE_OFF));

        runRefresh();
        assertTrue(WidgetSession.events(host.app).contains("설비 점검"));
        // Only events of the displayed month, June 2026, reach the cache.
        assertFalse(WidgetSession.events(host.app).contains("7월 일정"));
        assertEquals(Collections.singletonList("설비 점검"), host.listRows(id));
        // June 1 2026 is a Monday, so with the first row starting on Sunday May 31, the cell at
        // index 6 is June 6, the holiday's date.
        assertEquals("현충일", WidgetHost.text(host.cells(id).get(6), R.id.day_holiday));
    }

    @Test
    public void aRefusedOrFailedRefreshKeepsTheOldEventsAndShowsOffline() throws Exception {
        host.signIn(startServer("{\"events\":[],\"holidays\":[]}"));
        // The stub accepts only test-token, so this request is refused.
        host.app.getSharedPreferences(WidgetSession.APP_PREFS, 0).edit()
                .putString(WidgetSession.APP_KEY_ACCESS_TOKEN, "wrong-token").commit();
        WidgetSession.setDisplayedMonth(host.app, "2026-06");
        WidgetSession.setSelectedDate(host.app, "2026-06-10");
        // Cached events, no holidays and a last sync time of 1.
        WidgetSession.storeCache(host.app, "[{\"title\":\"이전 일정\",\"start\":\"2026-06-10\"}]", "[]", 1L);
        int id = host.place(320, 300);

        runRefresh();
        assertTrue(WidgetSession.isOffline(host.app));
        // A refused refresh leaves the cache and its sync time as they were.
        assertEquals(1L, WidgetSession.lastSync(host.app));

        // Online again with the same cache, then the server goes down.
        WidgetSession.storeCache(host.app, WidgetSession.events(host.app), "[]", 1L);
        server.destroy();
        // Waiting for the exit makes sure the stub has stopped before the next refresh tries to
        // reach it.
        server.waitFor();
        runRefresh();
        // The status line starts with the offline text; more may follow it.
        assertTrue(WidgetHost.text(host.view(id), R.id.widget_status)
                .startsWith(host.app.getString(R.string.widget_offline)));
        assertEquals(Collections.singletonList("이전 일정"), host.listRows(id));
    }

    @Test
    public void thePeriodicJobRunsWhileAWidgetIsPlaced() {
        int id = host.place(320, 300);
        assertNotNull(jobs.getPendingJob(WidgetRefreshWorker.JOB_PERIODIC));
        // This is the broadcast the system sends when the last widget is removed, and it must
        // cancel the periodic job.
        host.widgets.getAppWidgetProviderFor(id).onReceive(host.app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(jobs.getPendingJob(WidgetRefreshWorker.JOB_PERIODIC));
    }
}
