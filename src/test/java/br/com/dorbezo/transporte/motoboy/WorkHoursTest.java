/*
 * Work hours: the editor saves and arms the alarm; the alarm at a start reminds and the notice
 * makes the courier available; the alarm at an end with finish 2 stores the pause and the pause
 * job makes the courier unavailable. The edges are real minutes, so those tests wait for one.
 * Then the rules of WorkHours.around and AvailabilitySchedule.check.
 */
package br.com.dorbezo.transporte.motoboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Some tests wait for real wall-clock minutes, because the alarms are armed at true times and
 * compared with System time, so each of those tests can take up to about a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkHoursTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void theEditorRefusesABadTimeAndSavingArmsTheAlarmAtTheNextEdge() throws Exception {
        MainActivity activity = signedIn();
        // All five weekday toggles are switched on. The edge calculation at 225 keeps only days
        // whose ISO number is 1 to 5.
        for (String day : new String[]{"Seg", "Ter", "Qua", "Qui", "Sex"}) click(activity, day);
        // "8h" does not fit HH:MM, so adding the period is refused with the message checked next.
        type(activity, "Início (HH:MM)", "8h");
        click(activity, "Adicionar período");
        assertNotNull(find(activity, "Horário inválido: use HH:MM."));
        for (String[] period : new String[][]{{"08:00", "12:00"}, {"13:00", "18:00"}}) {
            type(activity, "Início (HH:MM)", period[0]);
            type(activity, "Fim (HH:MM)", period[1]);
            click(activity, "Adicionar período");
        }
        assertNotNull(find(activity, "Seg Ter Qua Qui Sex 13:00–18:00"));
        click(activity, "Lembrar de ficar disponível no início");
        click(activity, "No fim: pausar a disponibilidade");
        click(activity, "Salvar horários");

        WorkHours saved = new AvailabilitySchedule(context).read();
        assertEquals(2, saved.periods.size());
        assertEquals(2, saved.finish);
        // The expected alarm is the earliest of the edges 480, 720, 780 and 1080 minutes after
        // midnight, that is 08:00, 12:00, 13:00 and 18:00. Each edge must fall on a Monday to
        // Friday and strictly after now, searched over today and the next seven days. For example,
        // on a Saturday at 10:00 both weekend days fail the check, so the answer is Monday 08:00.
        ZonedDateTime now = ZonedDateTime.now();
        long next = Long.MAX_VALUE;
        for (int day = 0; day <= 7; ++day) {
            for (int minute : new int[]{480, 720, 780, 1080}) {
                ZonedDateTime edge = now.toLocalDate().plusDays(day).atStartOfDay(now.getZone()).plusMinutes(minute);
                if (edge.getDayOfWeek().getValue() <= 5 && edge.isAfter(now)) next = Math.min(next, edge.toInstant().toEpochMilli());
            }
        }
        assertEquals(next, shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void theStartReminderOpensTheAppAndMakesTheCourierAvailable() throws Exception {
        signedIn();
        ZonedDateTime start = nextMinute();
        int minute = start.getHour() * 60 + start.getMinute();
        // The period covers every day (mask 127) and starts at the next whole minute. It ends an
        // hour later modulo 1440, so a start of 1410 (23:30) ends at 30 (00:30). The reminder is
        // on and the finish is 0.
        new AvailabilitySchedule(context).save(new WorkHours(List.of(new WorkHours.Period(127, minute, (minute + 60) % 1440)), true, 0));
        fireAlarmAfter(start);
        Notification notice = notice("Hora de ficar disponível");
        assertEquals("Ficar disponível", notice.actions[0].title);
        // The test opens the notice's content intent in a new MainActivity, not its action button,
        // and then waits until the server marks the courier available.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup();
        until(() -> server.courier(ACCOUNT).optBoolean("available"));
    }

    @Test public void finishTwoPausesTheCourierAtTheEndUntilTheNextStart() throws Exception {
        MainActivity activity = signedIn();
        // The courier is made available first, so the pause at the end has something to switch
        // off.
        click(activity, "Ficar disponível");
        until(() -> find(activity, "Ficar indisponível") != null);
        ZonedDateTime end = nextMinute();
        int minute = end.getHour() * 60 + end.getMinute();
        AvailabilitySchedule schedule = new AvailabilitySchedule(context);
        // The start is one minute before the end, computed with + 1439 modulo 1440, so an end of 0
        // gives a start of 1439. The next edge is therefore the end. The reminder is off and the
        // finish is 2.
        schedule.save(new WorkHours(List.of(new WorkHours.Period(127, (minute + 1439) % 1440, minute)), false, 2));
        fireAlarmAfter(end);
        // The stored pause lasts until the next start. That is the same period's start on the next
        // day, one day after the end less one minute.
        assertEquals(end.plusDays(1).minusMinutes(1).toInstant().toEpochMilli(), schedule.pendingPause());
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(AvailabilitySchedule.PAUSE_JOB));
        // The test builds the pause job and starts it itself, then waits for it to report that it
        // finished.
        AvailabilityPauseJob job = Robolectric.buildService(AvailabilityPauseJob.class).create().get();
        job.onStartJob(null);
        until(() -> shadowOf(job).getIsJobFinished());
        // The job must not ask to be rescheduled. It must also leave the courier unavailable and
        // clear the pending pause to 0.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(server.courier(ACCOUNT).getBoolean("available"));
        assertEquals(0, schedule.pendingPause());
        notice("Disponibilidade pausada");
    }

    @Test public void aroundMergesTouchingWindowsAndCrossesMidnight() {
        ZoneId zone = ZoneId.of("America/Sao_Paulo");
        // Friday 22:00 to Saturday 02:00; asked on Saturday 2026-12-19 at 01:00.
        WorkHours.Boundaries night = new WorkHours(List.of(new WorkHours.Period(16, 1320, 120)), false, 0)
                .around(ZonedDateTime.of(2026, 12, 19, 1, 0, 0, 0, zone));
        assertTrue(night.active);
        assertEquals(ZonedDateTime.of(2026, 12, 18, 22, 0, 0, 0, zone).toInstant().toEpochMilli(), night.previousStart);
        assertEquals(ZonedDateTime.of(2026, 12, 19, 2, 0, 0, 0, zone).toInstant().toEpochMilli(), night.nextEnd);
        // 08:00-12:00 and 12:00-18:00 every day are one window: at 12:00 no edge is crossed.
        WorkHours.Boundaries day = new WorkHours(List.of(new WorkHours.Period(127, 480, 720),
                new WorkHours.Period(127, 720, 1080)), false, 0).around(ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, zone));
        assertTrue(day.active);
        assertEquals(ZonedDateTime.of(2026, 12, 16, 8, 0, 0, 0, zone).toInstant().toEpochMilli(), day.previousStart);
        assertEquals(ZonedDateTime.of(2026, 12, 16, 18, 0, 0, 0, zone).toInstant().toEpochMilli(), day.nextEnd);
        // Round the clock: no edge within eight days, so every boundary is 0.
        WorkHours.Boundaries always = new WorkHours(List.of(new WorkHours.Period(127, 0, 720),
                new WorkHours.Period(127, 720, 0)), false, 0).around(ZonedDateTime.of(2026, 12, 16, 9, 0, 0, 0, zone));
        assertTrue(always.active);
        assertEquals(0, always.previousEnd + always.nextStart + always.nextEnd + always.previousStart);
    }

    @Test public void aLateAlarmRemindsOnlyWithinAnHourOfTheStart() throws Exception {
        signedIn();
        AvailabilitySchedule schedule = new AvailabilitySchedule(context);
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        // The loop runs for 90 and then 30 minutes late, and notifications build up across both
        // passes. A count of exactly 1 after the 30-minute pass therefore also proves the
        // 90-minute pass posted none.
        for (int late : new int[]{90, 30}) {
            // A three-hour period every day that began `late` minutes ago, its start still stored as due.
            int minute = now.minusMinutes(late).getHour() * 60 + now.minusMinutes(late).getMinute();
            schedule.save(new WorkHours(List.of(new WorkHours.Period(127, minute, (minute + 180) % 1440)), true, 0));
            // startAt is written after save() so the receiver reads this due start, `late` minutes
            // in the past.
            context.getSharedPreferences("hours:" + ACCOUNT, Context.MODE_PRIVATE).edit()
                    .putLong("startAt", now.minusMinutes(late).toInstant().toEpochMilli()).commit();
            // The receiver is invoked directly with the schedule's alarm action instead of waiting
            // for an armed alarm.
            new WorkHoursReceiver().onReceive(context, new android.content.Intent(AvailabilitySchedule.ALARM));
            assertEquals(late == 30, shadowOf(context.getSystemService(NotificationManager.class)).size() == 1);
        }
    }

    /** The next whole minute, at least two seconds away. */
    private static ZonedDateTime nextMinute() throws InterruptedException {
        // From second 58 on, the method sleeps 2.5 s so the minute it returns is at least about
        // two seconds away. For example, at 10:15:59 it wakes at 10:16:01.5 and returns 10:17:00.
        if (ZonedDateTime.now().getSecond() >= 58) Thread.sleep(2_500);
        return ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
    }

    /** Waits for the clock to pass the edge, then delivers the armed alarm to its receiver. */
    private void fireAlarmAfter(ZonedDateTime edge) throws Exception {
        // The armed alarm must be exactly at the edge. The loop then waits until the clock is
        // strictly past the edge, so the alarm's receiver runs once the edge has been reached, as
        // with a real alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(edge.toInstant().toEpochMilli(), alarm.getTriggerAtMs());
        while (System.currentTimeMillis() <= edge.toInstant().toEpochMilli()) Thread.sleep(100);
        alarm.operation.send();
        until(() -> true);
    }

    private Notification notice(String title) throws InterruptedException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The method waits until a posted notification carries the given title in EXTRA_TITLE,
        // then returns the first such notification.
        until(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }
}
