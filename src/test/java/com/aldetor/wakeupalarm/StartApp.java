package com.aldetor.wakeupalarm;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the app's host here. Launches the launcher activity as the system
 * would, with the app's log on the console, and prints the alarm rows on screen.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Sends android.util.Log output to the console.
		ShadowLog.stream = System.out;
		WakeUpAlarm activity = Robolectric.buildActivity(WakeUpAlarm.class).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.listView1);
		System.out.println("Main screen up, " + list.getCount() + " alarm(s)");
		for (int i = 0; i < list.getCount(); i++) {
			// The adapter's items are the Alarm objects themselves.
			Alarm alarm = (Alarm) list.getItemAtPosition(i);
			System.out.println(alarm.time + "  " + alarm.name + "  [" + alarm.repeat + "]  enabled " + alarm.enabled);
		}
	}
}
