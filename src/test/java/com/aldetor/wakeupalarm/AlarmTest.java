/*
 * Runs the alarm from firing to dismissal. Each test builds an alarm through the main screen's
 * form, sends its first scheduled broadcast so the receiver starts AlarmActivity, and builds that
 * activity from the started intent. It then checks the player, the vibrator, the wake lock, the
 * database rows and the broadcasts left scheduled. The ringing controller is kept in a field, so a
 * test can destroy one ringing screen before it rings another. JUnit runs the inherited launch()
 * before melody(), so WakeUpAlarm and the database exist before any test body.
 */
package com.aldetor.wakeupalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The broadcast AlarmManager sends, the ringing screen, Get up, Snooze and reboot. */
public class AlarmTest extends AppScreens {
	/**
	 * Positions in spinnerMelodyType: position 0 is stored as "Melody" and position 1 as "Vibrate"
	 * (see MainScreenTest); BOTH makes the screen both play and vibrate.
	 */
	private static final int MELODY = 0;
	private static final int VIBRATE = 1;
	private static final int BOTH = 2;

	/**
	 * Controller of the latest ringing screen, so tests can drive its lifecycle (destroy, or
	 * pause/stop/destroy) after ring() returns only the activity.
	 */
	private ActivityController<AlarmActivity> ringing;

	@Before
	public void melody() {
		// host set-up: Robolectric's MediaPlayer opens only sources it was told of
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.aldetor.wakeupalarm/"
				+ R.raw.tripsynth_by_itsyeezy01), new ShadowMediaPlayer.MediaInfo());
	}

	/** Creates an alarm through the form and returns it as stored. */
	private Alarm alarm(int type, int volume, int hour, int minute, int... days) {
		// Type and volume are set on the open form before submit(), because submit() fills only
		// the time, name and days and then clicks the submit button.
		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		((Spinner) front().findViewById(R.id.spinnerMelodyType)).setSelection(type);
		((SeekBar) front().findViewById(R.id.volume)).setProgress(volume);
		submit("Wake", hour, minute, days);
		// Takes the newest alarm to be last in getAllAlarms, so this relies on the list coming
		// back in insertion order.
		List<Alarm> all = db.getAllAlarms();
		return all.get(all.size() - 1);
	}

	/** Sends the alarm's first scheduled broadcast and returns the activity the receiver started. */
	private Intent fire(Alarm alarm) throws Exception {
		// Only the first scheduled broadcast is sent, even for an alarm with several days; idle()
		// lets the receiver run before the started intent is read.
		scheduledFor(alarm).get(0).operation.send();
		idle();
		// Returns the intent the receiver passed to startActivity, or null if it started none.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	private AlarmActivity ring(Alarm alarm) throws Exception {
		// setup() takes the screen through create, start and resume, as the system would after the
		// receiver launched it.
		ringing = Robolectric.buildActivity(AlarmActivity.class, fire(alarm)).setup();
		return ringing.get();
	}

	/**
	 * Expected player volume for a slider value from 0 to 100: 1 - ln(101 - v) / ln(101). For
	 * example, v=0 gives 0, v=100 gives 1 - ln 1 / ln 101 = 1, v=80 gives 1 - 3.045/4.615 ≈ 0.340,
	 * and v=40 gives ≈ 0.109.
	 */
	private static float gain(int volume) {
		return (float) (1 - Math.log(101 - volume) / Math.log(101));
	}

	@Test
	public void broadcastTakesWakeLockAndStartsRingingScreen() throws Exception {
		Alarm alarm = alarm(MELODY, 70, 6, 45, R.id.tue);
		// The first child intent id of the new alarm, which the started intent must carry back as
		// "intentId".
		int child = db.getChildrenIntentId(alarm.id).get(0);

		// The started intent carries each column of the alarm as a string extra, with the int "id"
		// and the child's "intentId". The Tuesday repeat appears as "Tue," with a trailing comma.
		Intent started = fire(alarm);

		// getLatestWakeLock is the most recent lock the app created; it must still be held after
		// the receiver has returned.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(alarm.id, started.getIntExtra("id", -1));
		assertEquals(child, started.getIntExtra("intentId", -1));
		assertEquals("Wake", started.getStringExtra("name"));
		assertEquals("06:45", started.getStringExtra("time"));
		assertEquals("Tue,", started.getStringExtra("repeat"));
		assertEquals("default_sound", started.getStringExtra("tone"));
		assertEquals("Melody", started.getStringExtra("type"));
		assertEquals("5 minutes", started.getStringExtra("snooze"));
		assertEquals("70", started.getStringExtra("volume"));
		assertEquals("1", started.getStringExtra("enabled"));
	}

	@Test
	public void ringsTheMelodyLoudAndLoopingAndBlocksBack() throws Exception {
		// A Melody alarm with no days chosen and volume 80, rung straight after it is created.
		AlarmActivity screen = ring(alarm(MELODY, 80, 7, 30));

		assertEquals("07:30", ((TextView) screen.findViewById(R.id.timeView)).getText().toString());
		assertEquals("Wake", ((TextView) screen.findViewById(R.id.note)).getText().toString());
		ShadowMediaPlayer player = shadowOf(screen.mediaPlayer);
		assertEquals(R.raw.tripsynth_by_itsyeezy01, player.getSourceResId());
		assertTrue(player.isReallyPlaying());
		assertTrue(screen.mediaPlayer.isLooping());
		assertEquals(gain(80), player.getLeftVolume(), 1e-6);
		assertNull(screen.vibrator);

		// A full back press, down and then up, must leave the ringing screen open.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void chosenToneOrDefaultWhenItCannotBeOpened() throws Exception {
		// The tone is never registered with the shadow player at first, so the first ring cannot
		// open it.
		Uri tone = Uri.parse("file:///sdcard/Music/wake.mp3");
		activity.findViewById(R.id.newAlarm).performClick();
		idle();
		pickTone(Activity.RESULT_OK, tone);
		submit("Tone", 8, 0);
		Alarm alarm = db.getAllAlarms().get(0);

		// the file is gone: the bundled melody rings
		AlarmActivity screen = ring(alarm);
		assertEquals(R.raw.tripsynth_by_itsyeezy01, shadowOf(screen.mediaPlayer).getSourceResId());
		// The first screen is destroyed before the second ring so its player does not carry over.
		ringing.destroy();

		// Once the file is registered, the same alarm plays the chosen Uri as its data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo());
		screen = ring(alarm);
		assertEquals(DataSource.toDataSource(activity, tone), shadowOf(screen.mediaPlayer).getDataSource());
		assertTrue(shadowOf(screen.mediaPlayer).isReallyPlaying());
	}

	@Test
	public void typeChoosesVibrationMelodyOrBoth() throws Exception {
		AlarmActivity screen = ring(alarm(VIBRATE, 80, 7, 0));
		assertNull(screen.mediaPlayer);
		assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// In Android's vibrate(pattern, repeat), a pattern of {500, 500} waits 500 ms and vibrates
		// 500 ms, and repeat index 0 loops it from the start until cancelled.
		assertArrayEquals(new long[] { 500, 500 }, shadowOf(screen.vibrator).getPattern());
		assertEquals(0, shadowOf(screen.vibrator).getRepeat());
		ringing.destroy();

		// BOTH sets up both a looping player and a vibrator on the same screen.
		screen = ring(alarm(BOTH, 80, 7, 0));
		assertTrue(shadowOf(screen.mediaPlayer).isReallyPlaying());
		assertTrue(shadowOf(screen.vibrator).isVibrating());
	}

	@Test
	public void volumeZeroIsSilentAndHundredIsFull() throws Exception {
		// The two ends of the slider map to volume 0 and full volume 1, as gain() gives for 0 and
		// 100.
		AlarmActivity screen = ring(alarm(MELODY, 0, 7, 0));
		assertEquals(0f, shadowOf(screen.mediaPlayer).getLeftVolume(), 1e-6);
		ringing.destroy();

		screen = ring(alarm(MELODY, 100, 7, 0));
		assertEquals(1f, shadowOf(screen.mediaPlayer).getLeftVolume(), 1e-6);
	}

	@Test
	public void tapShowsQuotationOfTheDayAtHalfVolume() throws Exception {
		AlarmActivity screen = ring(alarm(MELODY, 80, 7, 0));
		// A tap on the ringing screen halves the volume (80 to 40, so gain ≈ 0.109) and brings up
		// the quotation with the Get up and Snooze buttons.
		screen.findViewById(R.id.alarmMainScreen).performClick();
		idle();

		assertEquals(gain(40), shadowOf(screen.mediaPlayer).getLeftVolume(), 1e-6);
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added to get the 1 to 12 month that getQuotation
		// takes.
		int id = (int) db.getQuotation(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1);
		assertTrue(id >= 1);
		assertEquals(string("q_" + id), ((TextView) screen.findViewById(R.id.quotationView)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.picture)).getDrawable());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.getUpButton).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.snoozeButton).getVisibility());
	}

	@Test
	public void everyPictureCanComeOnTheRingingScreen() throws Exception {
		AlarmActivity screen = ring(alarm(VIBRATE, 80, 7, 0));
		Set<Integer> pictures = new HashSet<Integer>();
		// Adds fresh fragments to the ringing screen and collects the picture number each one
		// draws. The loop stops once all eight numbers have appeared, and 150 tries bound the
		// test.
		for (int i = 0; i < 150 && pictures.size() < 8; i++) {
			AlarmActivity.AlarmFragment fragment = new AlarmActivity.AlarmFragment();
			screen.getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
			screen.getSupportFragmentManager().executePendingTransactions();
			pictures.add(fragment.imageId);
		}
		assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8), pictures);
	}

	/**
	 * Rings the alarm, taps to show the buttons, then presses Get up. In Robolectric, finish()
	 * only marks the activity finishing, so pause, stop and destroy are run by hand to let the
	 * screen's teardown happen.
	 */
	private AlarmActivity pressGetUp(Alarm alarm) throws Exception {
		AlarmActivity screen = ring(alarm);
		screen.findViewById(R.id.alarmMainScreen).performClick();
		idle();
		screen.findViewById(R.id.getUpButton).performClick();
		assertTrue(screen.isFinishing());
		ringing.pause().stop().destroy();
		return screen;
	}

	@Test
	public void getUpEndsOneTimeAlarmAndStopsEverything() throws Exception {
		Alarm once = alarm(BOTH, 80, 7, 0);
		Alarm weekly = alarm(MELODY, 80, 7, 0, R.id.mon, R.id.sat);

		AlarmActivity screen = pressGetUp(once);
		// Index 0 is the first alarm created, the one-time alarm; after Get up it is stored as
		// disabled and has no child intents left.
		assertEquals("0", db.getAllAlarms().get(0).enabled);
		assertTrue(db.getChildrenIntentId(once.id).isEmpty());
		assertFalse(shadowOf(screen.mediaPlayer).isReallyPlaying());
		assertFalse(shadowOf(screen.vibrator).isVibrating());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A weekly alarm stays enabled after Get up and keeps its Monday and Saturday child rows.
		pressGetUp(weekly);
		assertEquals("1", db.getAllAlarms().get(1).enabled);
		assertEquals(List.of(Calendar.MONDAY, Calendar.SATURDAY), childDays(weekly));
	}

	@Test
	public void snoozeSchedulesWholePeriodsAfterTheAlarmTime() throws Exception {
		Calendar now = Calendar.getInstance();
		Calendar rang = Calendar.getInstance();
		// The alarm is set 12 minutes in the past, so the snooze time falls between whole 5-minute
		// periods after the alarm time.
		rang.add(Calendar.MINUTE, -12);
		// If going back 12 minutes crosses into yesterday, the current time is used instead, so
		// the alarm stays on today's date.
		if (rang.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) rang = (Calendar) now.clone();
		Alarm alarm = alarm(MELODY, 80, rang.get(Calendar.HOUR_OF_DAY), rang.get(Calendar.MINUTE));
		AlarmActivity screen = ring(alarm);
		screen.findViewById(R.id.alarmMainScreen).performClick();
		idle();
		screen.findViewById(R.id.snoozeButton).performClick();

		assertTrue(screen.isFinishing());
		List<Integer> children = db.getChildrenIntentId(alarm.id);
		// The snooze adds a second child intent to the alarm; it is told apart from the original
		// by the request code of its PendingIntent.
		assertEquals(2, children.size());
		ScheduledAlarm snooze = null;
		for (ScheduledAlarm s : scheduledFor(alarm)) {
			if (shadowOf(s.operation).getRequestCode() == children.get(1)) snooze = s;
		}
		// A snooze broadcast carries "enabled" = "2" and is one-shot (interval 0).
		assertEquals("2", shadowOf(snooze.operation).getSavedIntent().getStringExtra("enabled"));
		assertEquals(0, snooze.interval);
		long millis = System.currentTimeMillis();
		// The snooze fires within the next 5 minutes, with a 1-second margin for time spent in the
		// test.
		assertTrue(snooze.triggerAtTime > millis - 1000 && snooze.triggerAtTime <= millis + 5 * 60000);
		// The minutes from the alarm time to the snooze time must be a multiple of 5. For example,
		// an alarm at 7:00 rung at 7:12 snoozes to 7:15, a difference of 15. Adding 60 keeps the
		// value positive when the snooze minute passes the hour, as with 7:50 and 8:05, where 5 -
		// 50 + 60 = 15.
		int minutes = at(snooze.triggerAtTime).get(Calendar.MINUTE) - rang.get(Calendar.MINUTE);
		assertEquals(0, (minutes + 60) % 5);
	}

	@Test
	public void rebootReschedulesEnabledAlarmsOnly() throws Exception {
		Alarm weekly = alarm(MELODY, 80, 7, 0, R.id.mon, R.id.fri);
		Alarm off = alarm(MELODY, 80, 8, 0, R.id.tue);
		// Clicking the checkbox on row 1 switches off the second alarm ("off") before the reboot.
		Alarm once = alarm(MELODY, 80, 9, 0);
		((CheckBox) row(1).findViewById(R.id.enabled)).performClick();
		// a reboot clears AlarmManager
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Cancelling every scheduled broadcast makes the boot receiver start from an empty
		// AlarmManager.
		for (ScheduledAlarm s : scheduled()) manager.cancel(s.operation);

		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		// Only enabled alarms come back: the weekly one gets one broadcast per day, repeating
		// every 7 days, and the one-time alarm gets its child day -1 and a single broadcast.
		assertEquals(List.of(Calendar.MONDAY, Calendar.FRIDAY), childDays(weekly));
		assertEquals(2, scheduledFor(weekly).size());
		assertEquals(7 * DAY, scheduledFor(weekly).get(0).interval);
		assertEquals(List.of(-1), childDays(once));
		assertEquals(1, scheduledFor(once).size());
		assertTrue(childDays(off).isEmpty());
		assertTrue(scheduledFor(off).isEmpty());
		assertTrue(ShadowLog.getLogsForTag("WakeUpAlarm").stream().anyMatch(l -> l.msg.startsWith("Boot completed")));
	}
}
