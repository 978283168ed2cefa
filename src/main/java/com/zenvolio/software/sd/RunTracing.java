/*
 * Runs a one-shot alarm that, when it fires, starts SocialDistance.scanThread on a new thread. The
 * AlarmManager and PendingIntent are created on the first schedule and kept in static fields
 * shared by both methods. Each reschedule cancels the pending alarm first, so at most one alarm
 * from here is pending.
 */
package com.zenvolio.software.sd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class RunTracing extends BroadcastReceiver {
    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent;

	/**
	 * Does nothing before the first scheduleAlarm call, because both fields are still null.
	 */
	public static void cancelAlarm(Context context) {
        if (alarmManager!= null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * delay is in milliseconds and is added to the elapsed-realtime clock, which keeps counting
     * while the device sleeps.
     */
    public static void scheduleAlarm(Context context,int delay) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same request code and Intent identify this alarm, which is what lets cancel find
            // it later.
            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, RunTracing.class), 0);
        }
        else {
        	cancelAlarm(context);
        }

        // From Android M the alarm fires exactly even in idle mode, from KitKat it fires exactly,
        // and older versions use set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
        else {
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + delay, pendingIntent);
	        }
	        else {
	            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + delay, pendingIntent);
	        }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // each alarm starts a new scan in the background
    	Thread thread = new Thread(SocialDistance.scanThread);
    	thread.start();
    }
    
}
