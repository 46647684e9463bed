/*
 * Schedules and cancels the app's three monitoring jobs, high, normal and low, through the
 * platform JobScheduler. The constructor opens a cursor of the sites being monitored.
 * manageJobService then schedules each job only if that cursor has rows, cancels it otherwise, and
 * closes the cursor when done. The cancel methods also shut down and clear the static executors
 * held by the three job service classes.
 */
package com.telmelio.servermonitorplus.provider;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.service.MonitorJobServiceHigh;
import com.telmelio.servermonitorplus.service.MonitorJobServiceLow;
import com.telmelio.servermonitorplus.service.MonitorJobServiceNormal;

public class JobServiceFunction {

    public ServerMonitorPlus mServerMonitorPlus = (ServerMonitorPlus) ServerMonitorPlus.getInstance();
    /**
     * Opened in the constructor and closed by manageJobService or closeCursor, so
     * manageJobServiceByParams must run before either of them.
     */
    public Cursor mMonitorCusor;
    public Context mContext;
    private JobScheduler mJobScheduler;


    public JobServiceFunction() {
        this.mMonitorCusor = mServerMonitorPlus.mDateBaseAdapter.getSitesByMonitoring();
        this.mJobScheduler = (JobScheduler) mServerMonitorPlus.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }


    @SuppressLint("InlinedApi")
    public JobScheduler getJobSchedule() {
        // Fetches the service again if the field is null.
        if (mJobScheduler == null) {
            mJobScheduler = (JobScheduler) mServerMonitorPlus.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return mJobScheduler;
    }

    public void cancelJobService() {
        if (mJobScheduler != null) {
            shutDownTimer();
            // cancelAll removes every job this app has scheduled, not only the three monitoring
            // jobs.
            mJobScheduler.cancelAll();
        }
    }

    public void shutDownTimer() {
        if (MonitorJobServiceNormal.mScheduledThreadPoolExecutor != null) {
            MonitorJobServiceNormal.mScheduledThreadPoolExecutor.shutdown();
            // shutdown stops the executor from accepting new tasks, and clearing the field makes
            // later null checks skip it.
            MonitorJobServiceNormal.mScheduledThreadPoolExecutor = null;
        }
        if (MonitorJobServiceHigh.mScheduledThreadPoolExecutor != null) {
            MonitorJobServiceHigh.mScheduledThreadPoolExecutor.shutdown();
            MonitorJobServiceHigh.mScheduledThreadPoolExecutor = null;
        }
        if (MonitorJobServiceLow.mScheduledThreadPoolExecutor != null) {
            MonitorJobServiceLow.mScheduledThreadPoolExecutor.shutdown();
            MonitorJobServiceLow.mScheduledThreadPoolExecutor = null;
        }
    }

    public void cancelMonitorJobService() {
        if (mJobScheduler != null) {
            shutDownTimer();
            // Cancels only the three monitoring job ids and leaves any other scheduled jobs in
            // place.
            mJobScheduler.cancel(MonitorJobServiceNormal.JOB_NORMAL_ID);
            mJobScheduler.cancel(MonitorJobServiceLow.JOB_LOW_ID);
            mJobScheduler.cancel(MonitorJobServiceHigh.JOB_HIGH_ID);
        }
    }

    public void cancelJobServiceById(int id) {
        if (mJobScheduler != null) {
            Log.d("jobService", "cancelJobServiceById: " + id);
            mJobScheduler.cancel(id);
        }
    }

    public void closeCursor() {
        mMonitorCusor.close();
    }

    public void manageJobServiceByParams(int jobId, ComponentName componentName, long requestInterval) {
        if (mMonitorCusor != null) {
            // An empty result means no site is being monitored, so the job is cancelled rather
            // than scheduled.
            if (mMonitorCusor.getCount() > 0) {
                com.telmelio.servermonitorplus.util.Log.d("jobService", "opened: " + jobId);
                JobInfo normalJobInfo = buildJobInfo(jobId, componentName, requestInterval);
                if (mJobScheduler != null) {
                    com.telmelio.servermonitorplus.util.Log.d("jobService", "schedule: " + jobId);
                    // Scheduling with an id already in use replaces the earlier job that has that
                    // id.
                    mJobScheduler.schedule(normalJobInfo);
                }
            } else {
                cancelJobServiceById(jobId);

            }
        }

    }

    public void scheduleServiceByParams(long intervalMinus, int jobServiceId, ComponentName componentName) {
        JobInfo info = buildJobInfo(jobServiceId, componentName, intervalMinus);
        // Schedules unconditionally, without consulting the monitoring cursor.
        mJobScheduler.schedule(info);

    }

    public void manageJobService(int requestNormalInterval, int requestLowInterval, int requestHighInterval) {
        Log.d("service", "manageJobService: ");

        mServerMonitorPlus = (ServerMonitorPlus) ServerMonitorPlus.getInstance();
        ComponentName serviceComponentNameHigh = new ComponentName(mServerMonitorPlus, MonitorJobServiceHigh.class);
        ComponentName serviceComponentNameNormal = new ComponentName(mServerMonitorPlus, MonitorJobServiceNormal.class);
        ComponentName serviceComponentNameLow = new ComponentName(mServerMonitorPlus, MonitorJobServiceLow.class);


        // Each int interval widens to the long millisecond value that buildJobInfo expects.
        // Because all three calls share one cursor, the three jobs are either all scheduled or all
        // cancelled together.
        manageJobServiceByParams(MonitorJobServiceHigh.JOB_HIGH_ID, serviceComponentNameHigh, requestHighInterval);
        manageJobServiceByParams(MonitorJobServiceNormal.JOB_NORMAL_ID, serviceComponentNameNormal, requestNormalInterval);
        manageJobServiceByParams(MonitorJobServiceLow.JOB_LOW_ID, serviceComponentNameLow, requestLowInterval);

        // Closed only after all three calls have read its count.
        mMonitorCusor.close();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JobInfo buildJobInfo(int jobId, ComponentName serviceComponent, long requestInterval) {
        Log.d("jobService", "buildJobInfo: minimum");

        // Minimum latency and override deadline are both requestInterval, so each scheduled job
        // runs once, about that many milliseconds later. For example, 60000 gives a run after
        // about one minute. NETWORK_TYPE_ANY asks for a connection, but the deadline lets the job
        // run without one. Persisting keeps the job scheduled across reboots, and a failed run
        // retries with a linear backoff that starts at the same interval.
        return new JobInfo.Builder(jobId, serviceComponent)
                .setBackoffCriteria(requestInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(requestInterval)
                .setOverrideDeadline(requestInterval)
                .setPersisted(true)
                .build();
    }
}
