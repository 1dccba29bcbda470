/*
 * Drives the app as a user would, for the tests that extend it. Before each test it launches
 * WakeUpAlarm and opens a DBHelper on it. The helpers click the new-alarm button, fill the form
 * fragment in the container, and build list rows. Results are then read back from the database,
 * the shadow AlarmManager and the latest toast. Most actions are followed by idle(), because
 * fragment changes and broadcasts run on the main looper. Scheduled broadcasts are matched to an
 * alarm through the int extra "id" in each PendingIntent's saved intent.
 */
package com.aldetor.wakeupalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Runs the app as a user does: the launched WakeUpAlarm, its form, its rows and the alarms it schedules. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreens {
	/**
	 * AlarmManager.INTERVAL_DAY is one day in milliseconds (86,400,000); weekly alarms repeat
	 * every 7 of these.
	 */
	protected static final long DAY = AlarmManager.INTERVAL_DAY;

	protected WakeUpAlarm activity;
	protected DBHelper db;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(WakeUpAlarm.class).setup().get();
		db = new DBHelper(activity);
	}

	protected void idle() {
		// Runs every task queued on the main looper, so posted fragment transactions and sent
		// broadcasts are done before the test checks their results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen that lies over the list: the framework fragment in the container, if any. */
	protected View front() {
		// Looks in the framework FragmentManager, not the support one. Null means the container is
		// empty, which tests use to check that a form or quotation screen has closed.
		android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
		return fragment == null ? null : fragment.getView();
	}

	/** Fills the open form and submits it. */
	protected void submit(String name, int hour, int minute, int... days) {
		View form = front();
		// Needs the form to be open already, because front() returns null otherwise and this line
		// would throw.
		TimePicker picker = (TimePicker) form.findViewById(R.id.timePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		((EditText) form.findViewById(R.id.editName)).setText(name);
		// Boxes are only checked here, never unchecked, so to remove a day a caller must clear its
		// box before calling submit().
		for (int day : days) ((CheckBox) form.findViewById(day)).setChecked(true);
		form.findViewById(R.id.submit).performClick();
		idle();
	}

	protected Alarm create(String name, int hour, int minute, int... days) {
		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		submit(name, hour, minute, days);
		ArrayList<Alarm> all = db.getAllAlarms();
		// Like AlarmTest.alarm, this takes the newest alarm as the last one getAllAlarms returns.
		return all.get(all.size() - 1);
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	/** A row as the list's own adapter makes it. */
	protected View row(int position) {
		// Passing a null convertView makes the adapter build a new row, not the one on screen;
		// clicks on it still reach the listeners the adapter attached.
		return list().getAdapter().getView(position, null, list());
	}

	protected List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	protected List<ScheduledAlarm> scheduledFor(Alarm alarm) {
		List<ScheduledAlarm> result = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm s : scheduled()) {
			// An intent without an "id" extra reads as -1 and is left out.
			if (shadowOf(s.operation).getSavedIntent().getIntExtra("id", -1) == alarm.id) result.add(s);
		}
		return result;
	}

	protected List<Integer> childDays(Alarm alarm) {
		// Reads the alarmChild table directly, sorted by day. Weekly rows hold Calendar weekday
		// numbers (Sunday is 1), and a one-time alarm holds -1.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT day FROM alarmChild WHERE id_parent = ? ORDER BY day",
				new String[] { Integer.toString(alarm.id) });
		List<Integer> days = new ArrayList<Integer>();
		while (c.moveToNext()) days.add(c.getInt(0));
		c.close();
		return days;
	}

	/**
	 * Turns a trigger time in milliseconds into a Calendar in the default time zone, so tests can
	 * compare hour, minute and weekday.
	 */
	protected static Calendar at(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	protected String string(String name) {
		// Looks up a string resource by its name, such as "q_12". An unknown name gives identifier
		// 0, and getString then throws.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** Answers a MediaStore query with one title. */
	public static class Media extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// MatrixCursor needs a value for each column, so the query's projection must have
			// exactly one column.
			cursor.addRow(new Object[] { "Morning Song" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	protected TextView pickTone(int resultCode, Uri uri) {
		front().findViewById(R.id.toneLayout).performClick();
		// The tone row starts a chooser for result with request code 1; the ACTION_PICK intent it
		// wraps is in EXTRA_INTENT.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Hands the result code and the Uri back to the activity as if the picker had returned
		// them.
		shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(uri));
		return (TextView) front().findViewById(R.id.tone);
	}
}
