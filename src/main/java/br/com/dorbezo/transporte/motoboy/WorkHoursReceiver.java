/*
 * Receives the work-hours alarm that AvailabilitySchedule arms and lets it check the edges.
 */
package br.com.dorbezo.transporte.motoboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WorkHoursReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (AvailabilitySchedule.ALARM.equals(intent.getAction())) new AvailabilitySchedule(context).wake();
    }
}
