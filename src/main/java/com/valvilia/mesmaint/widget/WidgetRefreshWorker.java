package com.valvilia.mesmaint.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Refreshes the widget's cache from the server, as a framework job: once on request, and
 * periodically while a widget is placed. The fetch runs on its own thread; the widgets are then
 * re-rendered on the main thread and the job finishes.
 */
public class WidgetRefreshWorker extends JobService {
    /**
     * Fixed job ids. JobScheduler keys jobs by id within the app, so no other job here may use
     * these values.
     */
    static final int JOB_ONE_OFF = 41001;
    static final int JOB_PERIODIC = 41002;
    /**
     * One hour.
     */
    private static final long PERIOD_MS = 60L * 60L * 1000L;

    private static JobInfo.Builder job(Context context, int id) {
        return new JobInfo.Builder(id, new ComponentName(context, WidgetRefreshWorker.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    private static JobScheduler scheduler(Context context) {
        return context.getSystemService(JobScheduler.class);
    }

    /** One refresh as soon as the network allows; a request while one waits replaces it. */
    public static void requestOneOff(Context context) {
        // Scheduling again with the same id replaces the job that is still pending.
        scheduler(context).schedule(job(context, JOB_ONE_OFF).build());
    }

    public static void schedulePeriodic(Context context) {
        scheduler(context).schedule(job(context, JOB_PERIODIC).setPeriodic(PERIOD_MS).build());
    }

    public static void cancelPeriodic(Context context) {
        scheduler(context).cancel(JOB_PERIODIC);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The application context, because the thread can outlive this service.
        Context context = getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            WidgetRepository.refresh(context);
            main.post(() -> {
                // Render and finish on the main thread only once refresh has returned. refresh
                // catches its own exceptions, so this post is reached whether the fetch succeeded
                // or failed.
                MesCalendarWidgetProvider.renderAll(context);
                jobFinished(params, false);
            });
        }, "MesWidgetRefresh").start();
        // true: the work goes on on the thread, and jobFinished ends the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to reschedule the job after a stop.
        return true;
    }
}
