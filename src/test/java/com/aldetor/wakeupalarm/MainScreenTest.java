/*
 * Drives the alarm list and its form from WakeUpAlarm: creating, editing, dismissing, picking a
 * tone, deleting and switching alarms on and off. After each action it checks the stored alarm
 * strings, the alarmChild days, the broadcasts scheduled in the shadow AlarmManager, and the rows
 * the list's adapter builds.
 */
package com.aldetor.wakeupalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The alarm list and its form, run from the launched WakeUpAlarm by its buttons and rows. */
public class MainScreenTest extends AppScreens {

	@Test
	public void createSavesAndSchedulesWeeklyPerDay() {
		long now = System.currentTimeMillis();
		// The days are chosen in the form's order, so the repeat is stored as "Mon,Wen,Sun,". The
		// child days come back sorted by Calendar number: Sunday 1, Monday 2, Wednesday 4.
		Alarm alarm = create("Work", 7, 30, R.id.mon, R.id.wen, R.id.sun);

		assertEquals("Alarm created", toast());
		assertNull(front());
		assertEquals("Work", alarm.name);
		assertEquals("07:30", alarm.time);
		assertEquals("Mon,Wen,Sun,", alarm.repeat);
		assertEquals("Melody", alarm.type);
		assertEquals("5 minutes", alarm.snooze);
		assertEquals("80", alarm.volume);
		assertEquals("default_sound", alarm.tone);
		assertEquals("1", alarm.enabled);
		// day tokens to Calendar weekdays
		assertEquals(List.of(Calendar.SUNDAY, Calendar.MONDAY, Calendar.WEDNESDAY), childDays(alarm));

		List<Integer> weekdays = new ArrayList<Integer>();
		for (ScheduledAlarm s : scheduledFor(alarm)) {
			Calendar when = at(s.triggerAtTime);
			assertEquals(7 * DAY, s.interval);
			// Each broadcast repeats weekly and fires at the next 07:30 on its weekday, within the
			// coming 7 days; the 1-second margin covers time spent in the test.
			assertTrue(s.triggerAtTime > now - 1000 && s.triggerAtTime <= now + 7 * DAY);
			assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, when.get(Calendar.MINUTE));
			weekdays.add(when.get(Calendar.DAY_OF_WEEK));
			assertEquals("Work", shadowOf(s.operation).getSavedIntent().getStringExtra("name"));
		}
		weekdays.sort(null);
		// The weekdays the broadcasts fire on must match the stored child days one for one.
		assertEquals(childDays(alarm), weekdays);

		assertEquals(1, list().getCount());
		View row = row(0);
		assertEquals("07:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.enabled)).isChecked());
		// A chosen day's label is blue (0xff0000ff) and any other day's label is black.
		assertEquals(0xff0000ff, ((TextView) row.findViewById(R.id.labelWen)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) row.findViewById(R.id.labelTue)).getCurrentTextColor());
	}

	@Test
	public void noDayIsOneShotAtNextOccurrence() {
		// a minute that has just passed today comes round tomorrow
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1);
		Alarm alarm = create("", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));

		assertEquals("", alarm.name);
		assertEquals("", alarm.repeat);
		// With no day chosen, the alarm gets a single child row with day -1 and one broadcast that
		// does not repeat.
		assertEquals(List.of(-1), childDays(alarm));
		List<ScheduledAlarm> mine = scheduledFor(alarm);
		assertEquals(1, mine.size());
		assertEquals(0, mine.get(0).interval);
		// in the same minute as the one passed, one day on
		assertEquals(past.getTimeInMillis() / 60000, (mine.get(0).triggerAtTime - DAY) / 60000);
	}

	@Test
	public void editPrefillsUpdatesAndReschedules() {
		create("Other", 6, 0, R.id.sat);
		create("Work", 7, 5, R.id.mon, R.id.fri);

		// Clicks the second row, "Work", which opens the form filled from that alarm.
		list().performItemClick(row(1), 1, 1);
		idle();
		View form = front();
		TimePicker picker = (TimePicker) form.findViewById(R.id.timePicker);
		assertEquals(7, (int) picker.getCurrentHour());
		assertEquals(5, (int) picker.getCurrentMinute());
		assertEquals("Work", ((EditText) form.findViewById(R.id.editName)).getText().toString());
		assertTrue(((CheckBox) form.findViewById(R.id.fri)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.tue)).isChecked());
		assertEquals(80, ((SeekBar) form.findViewById(R.id.volume)).getProgress());

		// Position 0 of the snooze spinner is the default "5 minutes".
		assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerSnoozeTime)).getSelectedItemPosition());
		((Spinner) form.findViewById(R.id.spinnerMelodyType)).setSelection(1);
		((CheckBox) form.findViewById(R.id.mon)).setChecked(false);
		((CheckBox) form.findViewById(R.id.fri)).setChecked(false);
		((SeekBar) form.findViewById(R.id.volume)).setProgress(40);
		// Monday and Friday were cleared by hand above, because submit() only checks boxes.
		submit("Late", 9, 15, R.id.tue);

		assertEquals("Alarm updated", toast());
		// The edit changes the alarm in place at index 1 and adds no new alarm.
		assertEquals(2, db.getAllAlarms().size());
		Alarm updated = db.getAllAlarms().get(1);
		assertEquals("Late", updated.name);
		assertEquals("09:15", updated.time);
		assertEquals("Tue,", updated.repeat);
		assertEquals("40", updated.volume);
		assertEquals("Vibrate", updated.type);
		list().performItemClick(row(1), 1, 1);
		idle();
		// Opening the alarm again shows the saved type at position 1, as the edit left it.
		assertEquals(1, ((Spinner) front().findViewById(R.id.spinnerMelodyType)).getSelectedItemPosition());
		assertTrue(((CheckBox) front().findViewById(R.id.tue)).isChecked());
		assertEquals(List.of(Calendar.TUESDAY), childDays(updated));
		List<ScheduledAlarm> mine = scheduledFor(updated);
		assertEquals(1, mine.size());
		assertEquals(Calendar.TUESDAY, at(mine.get(0).triggerAtTime).get(Calendar.DAY_OF_WEEK));
		// the old Monday and Friday broadcasts are cancelled
		assertEquals(2, scheduled().size());
		assertEquals("Late", ((TextView) row(1).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void dismissAndBackKeyLeaveWithoutSaving() {
		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		front().findViewById(R.id.dismiss).performClick();
		idle();
		assertNull(front());

		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		// onKeyDown returns true when the back key only closes the form, and the activity keeps
		// running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertNull(front());
		assertFalse(activity.isFinishing());

		assertEquals(0, db.getAllAlarms().size());
		assertEquals(0, scheduled().size());
	}

	@Test
	public void pickedToneShowsItsNameAndIsSaved() {
		// Registers Media under the authority "media", the one MediaStore content Uris use, so a
		// picked content Uri resolves to a title.
		Robolectric.setupContentProvider(Media.class, "media");
		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		String before = ((TextView) front().findViewById(R.id.tone)).getText().toString();

		// A cancelled pick leaves the tone label as it was. A file Uri shows its last path
		// segment, and a content Uri shows the title the provider returns.
		assertEquals(before, pickTone(Activity.RESULT_CANCELED, Uri.parse("file:///sdcard/x.mp3")).getText().toString());
		assertEquals("wake.mp3", pickTone(Activity.RESULT_OK, Uri.parse("file:///sdcard/Music/wake.mp3")).getText().toString());
		Uri content = Uri.parse("content://media/external/audio/media/7");
		assertEquals("Morning Song", pickTone(Activity.RESULT_OK, content).getText().toString());

		submit("Tone", 8, 0);
		// The alarm stores the last picked Uri as a string.
		assertEquals(content.toString(), db.getAllAlarms().get(0).tone);
	}

	@Test
	public void deleteCancelsAndRemovesOnlyThatAlarm() {
		Alarm keep = create("Keep", 6, 0, R.id.mon);
		Alarm gone = create("Gone", 7, 0, R.id.tue, R.id.fri);
		// "Keep" schedules one broadcast and "Gone" schedules two, one per day.
		assertEquals(3, scheduled().size());

		row(1).findViewById(R.id.deleteButton).performClick();

		assertEquals("Alarm deleted", toast());
		assertEquals(1, list().getCount());
		assertEquals(1, db.getAllAlarms().size());
		assertEquals(keep.id, db.getAllAlarms().get(0).id);
		assertEquals(0, db.getChildrenIntentId(gone.id).size());
		assertEquals(0, scheduledFor(gone).size());
		assertEquals(1, scheduledFor(keep).size());
	}

	@Test
	public void enabledBoxSwitchesAlarmOffAndOn() {
		create("Keep", 6, 0);
		Alarm alarm = create("Work", 7, 0, R.id.mon, R.id.thu);
		// The same row view is clicked twice; its listener reads the alarm it was built for.
		CheckBox box = (CheckBox) row(1).findViewById(R.id.enabled);

		box.performClick();
		assertEquals("Alarm canceled", toast());
		assertEquals("0", db.getAllAlarms().get(1).enabled);
		assertEquals(0, db.getChildrenIntentId(alarm.id).size());
		assertEquals(0, scheduledFor(alarm).size());
		// The broadcast left is the one for the one-time "Keep" alarm.
		assertEquals(1, scheduled().size());

		box.performClick();
		assertEquals("Alarm activated", toast());
		assertEquals("1", db.getAllAlarms().get(1).enabled);
		// Switching the alarm back on rebuilds its child rows and both weekly broadcasts.
		assertEquals(List.of(Calendar.MONDAY, Calendar.THURSDAY), childDays(alarm));
		assertEquals(2, scheduledFor(alarm).size());
	}
}
