/*
 * Turns a stored end-of-hours pause into a status call: off the main thread it reads the
 * courier's state, passes it through applyPause and checks the schedule with the result. A
 * failure asks for a retry.
 */
package br.com.dorbezo.transporte.motoboy;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AvailabilityPauseJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean retry = false;
            try {
                AvailabilitySchedule schedule = new AvailabilitySchedule(this);
                schedule.check(schedule.applyPause(new Api(this).call("GET", "/api/courier/state", null))
                        .optBoolean("available"));
            } catch (Exception failure) {
                retry = true;
            }
            jobFinished(params, retry);
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
