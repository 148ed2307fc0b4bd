/*
 * Keeps a courier's working periods, start reminders and end-of-hours pauses in a preferences file
 * per schedule account, and drives them with a single alarm. read and save move periods as JSON,
 * and reschedule computes the next start and end edges as epoch-millisecond values under startAt
 * and endAt. check, run when the alarm fires via wake, compares those stored edges with the clock,
 * posts notices, advances the edges and may record pauseUntil. A job or applyPause later turns
 * that pause into a status call to the server. All mutating methods lock on the class, so they
 * never interleave across instances.
 */
package br.com.dorbezo.transporte.motoboy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Working hours, reminders and automatic pauses, stored per courier account.
final class AvailabilitySchedule {
    static final String ALARM = "br.com.dorbezo.transporte.motoboy.WORK_HOURS";
    static final String OPEN = "br.com.dorbezo.transporte.motoboy.OPEN_AVAILABILITY";
    static final int PAUSE_JOB = 402;

    private static final int START_NOTICE = 403;
    private static final int END_NOTICE = 404;
    /**
     * One hour: a notice is posted only if its edge passed less than this long ago, so a late
     * check shows no stale reminder.
     */
    private static final long REMINDER_WINDOW_MS = 60L * 60L * 1000L;
    private static final String CHANNEL = "work_hours";

    private final Context context;
    private final Api api;

    AvailabilitySchedule(Context context) {
        // The application context is held so that a long-lived instance does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        api = new Api(this.context);
    }

    private SharedPreferences prefs() {
        String account = api.scheduleAccount();
        // With no account there is no file, and every caller treats a null result as "nothing to
        // do".
        return account.isEmpty()
                ? null
                : context.getSharedPreferences("hours:" + account, Context.MODE_PRIVATE);
    }

    WorkHours read() {
        SharedPreferences p = prefs();
        // Without an account this returns no periods, no reminder and finish 0.
        if (p == null) return new WorkHours(Collections.emptyList(), false, 0);
        List<WorkHours.Period> list = new ArrayList<>();
        String raw = p.getString("periods", null);
        // No "periods" key means older single-period settings; they are read from days, start and
        // end, defaulting to 18*60 and 22*60, and kept only if valid.
        if (raw == null) {
            WorkHours.Period migrated = new WorkHours.Period(
                    p.getInt("days", 0),
                    p.getInt("start", 18 * 60),
                    p.getInt("end", 22 * 60));
            if (migrated.valid()) list.add(migrated);
        } else {
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    WorkHours.Period period = new WorkHours.Period(
                            item.optInt("days", 0),
                            item.optInt("start", -1),
                            item.optInt("end", -1));
                    // Entries that are not objects, or that fail valid(), are dropped one by one
                    // instead of discarding the whole list.
                    if (period.valid()) list.add(period);
                }
            } catch (JSONException ignored) {}
        }
        return new WorkHours(list, p.getBoolean("reminder", false), p.getInt("finish", 0));
    }

    boolean ready() {
        return prefs() != null;
    }

    void save(WorkHours wh) {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            if (p == null) return;
            JSONArray array = new JSONArray();
            for (WorkHours.Period period : wh.periods) {
                array.put(Api.data(
                        "days", period.days,
                        "start", period.start,
                        "end", period.end));
            }
            p.edit()
                    .putString("periods", array.toString())
                    .putBoolean("reminder", wh.reminder)
                    .putInt("finish", wh.finish)
                    .apply();
            // Rescheduling inside the same lock makes the new periods take effect at once and
            // clears any pending pause.
            reschedule();
        }
    }

    // Stores the next start and end edges and re-arms the alarm.
    void reschedule() {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            // Cancelling the alarm, pause job and notices first means edges from the old schedule
            // can never fire.
            stop(context);
            if (p == null) return;
            WorkHours wh = read();
            WorkHours.Boundaries b = wh.around(ZonedDateTime.now());
            p.edit()
                    .putLong("startAt", wh.reminder ? b.nextStart : 0)
                    .putLong("endAt", wh.finish != 0 ? b.nextEnd : 0)
                    .remove("pauseUntil")
                    .apply();
            arm(p);
        }
    }

    void check(boolean available) {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            if (p == null) return;
            if (p.getBoolean("available", false) != available) {
                p.edit().putBoolean("available", available).apply();
            }
            // A missing startAt means edges were never computed for this account, so they are
            // computed now instead of being compared.
            if (!p.contains("startAt")) {
                reschedule();
                return;
            }

            long now = System.currentTimeMillis();
            long start = p.getLong("startAt", 0);
            long end = p.getLong("endAt", 0);
            boolean startDue = start > 0 && start <= now;
            boolean endDue = end > 0 && end <= now;
            if (startDue || endDue) {
                WorkHours wh = read();
                WorkHours.Boundaries b = wh.around(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()));
                SharedPreferences.Editor e = p.edit();
                if (startDue) {
                    // The start notice needs the courier to be unavailable, a period running now
                    // that began at or after the stored edge, and that start under an hour ago.
                    if (!available && b.active && b.previousStart >= start
                            && now - b.previousStart < REMINDER_WINDOW_MS) {
                        notify(START_NOTICE, "Hora de ficar disponível",
                                "Abra para ativar os chamados.", true);
                    }
                    // The edge is advanced even when no notice is posted, so the same start is
                    // never handled twice.
                    e.putLong("startAt", b.nextStart);
                }
                if (endDue) {
                    // finish: 2 pauses until the next start, 1 only reminds.
                    if (!b.active && b.previousEnd >= end) {
                        if (wh.finish == 2 && b.nextStart > now) {
                            // The pause lasts until the next start; an end with no later start
                            // stores no pause.
                            e.putLong("pauseUntil", b.nextStart);
                        }
                        if (available && wh.finish == 1
                                && now - b.previousEnd < REMINDER_WINDOW_MS) {
                            notify(END_NOTICE, "Fim do horário habitual",
                                    "Abra para revisar sua disponibilidade.", false);
                        }
                    }
                    e.putLong("endAt", b.nextEnd);
                }
                // Edits are applied before arm so it reads the advanced edges.
                e.apply();
                arm(p);
            }
            // Runs on every check, not only when an edge is due, so a stored future pause gets its
            // job again if none is pending.
            schedulePause(p);
        }
    }

    void wake() {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            if (p == null) return;
            // The alarm carries no availability, so the last value stored by check is reused.
            check(p.getBoolean("available", false));
            arm(p);
        }
    }

    long pendingPause() {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getLong("pauseUntil", 0);
    }

    void finishPause(long due, boolean notify) {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            // The pause is cleared only if it still equals due, so a job holding an older value
            // cannot remove a newer pause.
            if (p == null || p.getLong("pauseUntil", 0) != due) return;
            p.edit().remove("pauseUntil").apply();
            if (notify) {
                notify(END_NOTICE, "Disponibilidade pausada",
                        "O seu horário habitual terminou.", false);
            }
        }
    }

    JSONObject applyPause(JSONObject state) throws Exception {
        long due = pendingPause();
        if (due == 0) return state;
        // A pause already in the past, or a courier already unavailable, only clears the stored
        // pause and posts no notice.
        boolean pause = due > System.currentTimeMillis() && state.optBoolean("available");
        if (pause) api.call("PUT", "/api/courier/status", Api.data("available", false));
        // This runs after the PUT, so if the call throws, pauseUntil stays stored and a later
        // attempt retries it.
        finishPause(due, pause);
        // State is fetched again only when it was changed; otherwise the given state is returned
        // as is.
        return pause ? api.call("GET", "/api/courier/state", null) : state;
    }

    void manualAvailability() {
        synchronized (AvailabilitySchedule.class) {
            SharedPreferences p = prefs();
            if (p == null) return;
            long end = p.getLong("endAt", 0);
            SharedPreferences.Editor e = p.edit().remove("pauseUntil");
            // An end edge already passed is moved forward so the next check does not see it as due
            // and pause the courier again.
            if (end > 0 && end <= System.currentTimeMillis()) {
                e.putLong("endAt", read().around(ZonedDateTime.now()).nextEnd);
            }
            e.apply();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            scheduler.cancel(PAUSE_JOB);
            arm(p);
        }
    }

    private void schedulePause(SharedPreferences p) {
        if (p.getLong("pauseUntil", 0) <= System.currentTimeMillis()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left as is, so repeated checks add no duplicate job.
        if (scheduler.getPendingJob(PAUSE_JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(PAUSE_JOB,
                new ComponentName(context, AvailabilityPauseJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    private void arm(SharedPreferences p) {
        long start = p.getLong("startAt", 0);
        long end = p.getLong("endAt", 0);
        // Picks the earliest nonzero edge; for example startAt 0 and endAt 5000 gives 5000, while
        // 7000 and 5000 gives 5000.
        long next = start == 0 ? end : end == 0 ? start : Math.min(start, end);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (next == 0) {
            manager.cancel(alarm(context));
            return;
        }
        // This alarm may fire while the device is idle but is not exact, so check compares with
        // the clock instead of trusting the trigger time.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(context));
    }

    private static PendingIntent alarm(Context c) {
        // The same request code, component and action each time give a matching PendingIntent,
        // which lets cancel find the armed alarm.
        return PendingIntent.getBroadcast(c, 401,
                new Intent(c, WorkHoursReceiver.class).setAction(ALARM),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Static and independent of preferences, so it works without a signed-in account.
     */
    static void stop(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
        context.getSystemService(JobScheduler.class).cancel(PAUSE_JOB);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(START_NOTICE);
        manager.cancel(END_NOTICE);
    }

    private void notify(int id, String title, String text, boolean action) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        // Creating a channel that already exists leaves it unchanged, so calling this on every
        // notice is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Horários e lembretes", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action) open.setAction(OPEN);
        // The notification id doubles as request code, so the start and end notices each keep
        // their own PendingIntent.
        PendingIntent content = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_transporte)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(content)
                .setAutoCancel(true);
        if (action) {
            builder.addAction(new Notification.Action.Builder(null,
                    "Ficar disponível", content).build());
        }
        manager.notify(id, builder.build());
    }
}
