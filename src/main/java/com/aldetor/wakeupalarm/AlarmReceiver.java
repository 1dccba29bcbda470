/*
 * Schedules alarms and fires them through AlarmManager. A broadcast with extras is one alarm going
 * off, and its extras are handed unchanged to AlarmActivity. A broadcast without extras makes it
 * rebuild every schedule from the database. Rebuilding turns each alarm's repeat text into seven
 * weekday flags and stores one child row per flagged day, or one row for a one-shot alarm. For
 * each child it registers a pending broadcast back to this receiver, keyed by the child's id and
 * carrying the alarm's fields as extras.
 */
package com.aldetor.wakeupalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	/**
	 * These are indexes into the weekday array, and index plus one gives the matching
	 * Calendar.DAY_OF_WEEK value: SUNDAY 0 becomes 1 (Calendar.SUNDAY) and MONDAY 1 becomes 2
	 * (Calendar.MONDAY).
	 */
	private static final int SUNDAY 	= 0;
	private static final int MONDAY 	= 1;
	private static final int TUESDAY 	= 2;
	private static final int WEDNESDAY 	= 3;
	private static final int THURSDAY 	= 4;
	private static final int FRIDAY 	= 5;
	private static final int SATURDAY 	= 6;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Acquire the lock
		WakeLocker.acquire(context);
		
		Log.i("Alarm", "Running");
		final Bundle extras = intent.getExtras();

		// Reschedule alarms after phone reboot
		if (extras == null) {
			Log.i("WakeUpAlarm", "Rescheduling alarms after reboot");

			int id = -1;
			
			DBHelper db = new DBHelper(context);
			ArrayList<Alarm> alarms = db.getAllAlarms();
			for (int i = 0; i < alarms.size(); i++) {
				String repeat = alarms.get(i).repeat;
				// Children are deleted for every alarm, disabled ones included, so a disabled
				// alarm ends up with no child rows and nothing scheduled.
				id = alarms.get(i).id;
				
				// Delete all children, then add 1 (just repeating) and more (repeating days)
				db.deleteAllChildren(id);
				
				// Only enabled alarms are scheduled on boot
				if (alarms.get(i).enabled.equals("1")) addChildrenStartAlarms(alarms.get(i), db, getAlarmDays(repeat), context);
			}
		} else {
			// Put extras into the intent
			Intent ringIntent = new Intent();
			ringIntent.putExtras(extras);
			ringIntent.setClassName(context.getPackageName(), AlarmActivity.class.getName());
			// NEW_TASK is required because the activity is started from a receiver's context, not
			// from an activity.
			ringIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(ringIntent);
		}
	}
	
	// Add child and start alarm at time
	private void addChildrenStartAlarms(Alarm newAlarm, DBHelper db, boolean[] repeatingDays, Context context) {
		int countOfChildren = 0;
		
		for (int i = 0; i < repeatingDays.length; i++) {
			if (repeatingDays[i] == true) {
				countOfChildren++;
				int intent_id = (int)db.addChild(newAlarm.id, i + 1);
				startAlarm(newAlarm, intent_id, i + 1, context);
			}
		}

		// With no weekday flagged, as with an empty repeat, one child with day -1 is stored and
		// startAlarm gets day 0, so the alarm fires once.
		if (countOfChildren == 0) {
			int intent_id = (int)db.addChild(newAlarm.id, -1);
			startAlarm(newAlarm, intent_id, 0, context);
		}
	}
	
	// Start one alarm or repeating alarm depending on day param
	private void startAlarm(Alarm alarm, int intent_id, int day, Context context) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", alarm.id);
		intent.putExtra("name", alarm.name);
		intent.putExtra("repeat", alarm.repeat);
		intent.putExtra("time", alarm.time);
		intent.putExtra("tone", alarm.tone);
		intent.putExtra("type", alarm.type);
		intent.putExtra("snooze", alarm.snooze);
		intent.putExtra("volume", alarm.volume);
		intent.putExtra("enabled", alarm.enabled);
		intent.putExtra("intentId", intent_id);

		// Pending broadcast identified by the child id
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Take hours and minutes
		String[] alarmTimeParts = alarm.time.split(":");
		int hour = Integer.parseInt(alarmTimeParts[0]);
		int minutes = Integer.parseInt(alarmTimeParts[1]);

		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());  
		long now = calendar.getTimeInMillis();

		// Day 0 keeps today's date. Otherwise the date moves within the Monday-first week: if it
		// is now Wednesday 10:00 and day is 2, the time lands on this Monday 07:00, which the loop
		// below pushes one week ahead.
		if (day > 0) calendar.set(Calendar.DAY_OF_WEEK, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		long alarmTimeInMillis = calendar.getTimeInMillis();
		
		long interval = AlarmManager.INTERVAL_DAY;
		// The roll-forward step is one day for a one-shot alarm and one week for a weekday alarm.
		// A time exactly equal to now is kept, because the loop tests with <.
		if (day > 0) interval = AlarmManager.INTERVAL_DAY * 7;

		while (alarmTimeInMillis < now) alarmTimeInMillis += interval;

		// Set repeating alarm (each week)
		if (day > 0) {
			// Weekday children repeat every week on their own; one-shot children fire once.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, AlarmManager.INTERVAL_DAY * 7, alarmIntent);	
		} else {
			alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, alarmIntent);
		}
	}
	
	// Compare user selected days, every true day will create a repeating alarm
	private boolean[] getAlarmDays(String repeat) {
		// Only the exact tokens below count. For "Mon, Tue" the second token is " Tue", which
		// matches nothing, and unknown tokens are ignored.
		String[] separatedDays = repeat.split(",");
		boolean[] repeatingDays = {false, false, false, false, false, false, false};
		
		for (int i=0; i < separatedDays.length; i++) {
			if (separatedDays[i].equals("Mon")) repeatingDays[MONDAY] = true;
			if (separatedDays[i].equals("Tue")) repeatingDays[TUESDAY] = true;
			if (separatedDays[i].equals("Wen")) repeatingDays[WEDNESDAY] = true;
			if (separatedDays[i].equals("Thu")) repeatingDays[THURSDAY] = true;
			if (separatedDays[i].equals("Fri")) repeatingDays[FRIDAY] = true;
			if (separatedDays[i].equals("Sat")) repeatingDays[SATURDAY] = true;
			if (separatedDays[i].equals("Sun")) repeatingDays[SUNDAY] = true;
		}
		
		return repeatingDays;
	}

}
