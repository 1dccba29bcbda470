/*
 * Checks that an alarm already stored before WakeUpAlarm starts is shown in its list, both on a
 * first start and after the activity is recreated.
 */
package com.aldetor.wakeupalarm;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsSavedAlarms() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// The alarm is stored before the activity is built, so the list must load it when it
		// starts.
		db.addAlarm(new Alarm(0, "Work", "07:30", "Mon,Fri,", "default_sound", "Melody", "5 minutes", "80", "Tone", "1"));

		WakeUpAlarm activity = Robolectric.buildActivity(WakeUpAlarm.class).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		// The ListView creates its child views only after measure and layout; getChildAt(0) is
		// null without them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.name);
		assertEquals("Work", name.getText().toString());
		assertEquals(0xff0000ff, ((TextView) list.getChildAt(0).findViewById(R.id.labelMon)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) list.getChildAt(0).findViewById(R.id.labelTue)).getCurrentTextColor());
		// On a first start, 59 quotations are unseen.
		assertEquals(59, new DBHelper(activity).getAllUnseenQuotationsId().size());
	}

	@Test
	public void rotationKeepsTheList() {
		new DBHelper(RuntimeEnvironment.getApplication()).addAlarm(new Alarm(0, "Work", "07:30", "", "default_sound", "Melody", "5 minutes", "80", "Tone", "1"));

		// recreate() destroys the activity and builds it again, as a rotation does; the new
		// activity must load the list again.
		WakeUpAlarm activity = Robolectric.buildActivity(WakeUpAlarm.class).setup().recreate().get();

		assertEquals(1, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
	}
}
