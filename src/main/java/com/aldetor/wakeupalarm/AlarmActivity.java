package com.aldetor.wakeupalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Full-screen ringing screen started by AlarmReceiver. Every extra read in onCreate must be
 * present, or parsing throws before any sound starts.
 */
public class AlarmActivity extends FragmentActivity {
	// Intent data
	private int id;
	private String name;
	private String time;
	private String repeat;
	private String tone;
	private String type;
	private String snooze;
	private int volume;
	private int intentId;
	private String enabled;
	
	// Other variables
	public Context alarmContext;
	public MediaPlayer mediaPlayer = null;
	public Vibrator vibrator = null;
	public Bundle extras;
	public final int maxVolume = 100;
	public int startVolume = 100;
	public int lowerVolume = 50;
	private long[] pattern = {500, 500}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Show over the lock screen, turn the screen on and keep it on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Window feature and flags must be set before super.onCreate and setContentView, or
		// requestWindowFeature fails once content exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		// On recreation the fragment manager restores the current fragment itself; adding again
		// would stack a second home screen.
		if (savedInstanceState == null) {
			// Add fragment
			getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.container, new AlarmHomeScreenFragment()).commit();
		}
		
		// Get sent data from the intent
		extras = getIntent().getExtras();
		// The sender may put id, volume and intentId as int or as text, so they go through
		// toString before parsing.
		id = Integer.parseInt(extras.get("id").toString());
		name = (String) extras.get("name");
		time = (String) extras.get("time");
		repeat = (String) extras.get("repeat");
		tone = (String) extras.get("tone");
		type = (String) extras.get("type");
		snooze = (String) extras.get("snooze");
		volume = Integer.parseInt(extras.get("volume").toString());	
		intentId = Integer.parseInt(extras.get("intentId").toString());	
		enabled = (String) extras.get("enabled");	
		
		// Check what alarms type to execute
		if (type.contains("Melody") || type.contains("Melódia")) {
			// Volume is 0 to 100; a tap later halves it, e.g. 80 becomes 40.
			startVolume = volume;
			lowerVolume = startVolume / 2;

			// If no tone set play default
			if (tone.equals("default_sound")) {
				mediaPlayer = MediaPlayer.create(this, R.raw.tripsynth_by_itsyeezy01);				
			} else {
				// Try to use selected song. If not exist, use default melody
				mediaPlayer = MediaPlayer.create(this, Uri.parse(tone));
				// MediaPlayer.create returns null when the Uri can't be opened, such as a deleted
				// file, so fall back to the bundled melody.
				if (mediaPlayer == null) mediaPlayer = MediaPlayer.create(this, R.raw.tripsynth_by_itsyeezy01);
			}

			// Set the volume
			float log = (float)(Math.log(maxVolume + 1 - startVolume) / Math.log(maxVolume + 1));
			// Maps 0 to 100 onto a log gain: 101 - volume = 21 gives log(21)/log(101) ≈ 0.66, so
			// gain ≈ 0.34. Volume 0 gives gain 0 (silence), volume 100 gives log(1) = 0, full gain.
			mediaPlayer.setVolume(1-log, 1-log);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		
		// Both labels are checked, so a type containing both words rings and vibrates.
		if (type.contains("Vibrate") || type.contains("Vibrovať")) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index 0 loops the 500 ms on / 500 ms off pattern until cancel in onDestroy.
			vibrator.vibrate(pattern, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// If already stopped nothing will happen; the player is then let go
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		// Stop sound and vibration here so every exit path, finish or system kill, silences the
		// alarm.
		if (vibrator != null) vibrator.cancel();
		
		// Release the WakeLock
		WakeLocker.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed so the alarm can only be ended by the buttons; all other keys are
		// reported as handled.
		switch (keyCode) {
		// Block the back button
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * A home screen fragment containing just a big button for running user to stop the alarm.
	 */
	public static class AlarmHomeScreenFragment extends Fragment {
		public AlarmHomeScreenFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_alarm_mainscreen, container, false);
			RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.alarmMainScreen);
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				// Same log mapping as onCreate, applied to the halved volume.
				public void onClick(View v) {
					// Lower alarm volume to half if still playing
					AlarmActivity currentContext = (AlarmActivity)getActivity();
					if (currentContext.mediaPlayer != null) {
						float log = (float)(Math.log(currentContext.maxVolume + 1 - currentContext.lowerVolume) / Math.log(currentContext.maxVolume + 1));
						currentContext.mediaPlayer.setVolume(1-log, 1-log);
					}
					
					// Replace screen
					getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, new AlarmFragment())
					.addToBackStack(null)
					.commit();
				}
			});

			// Show time and name
			AlarmActivity currentContext = (AlarmActivity)getActivity();
			TextView textView = (TextView) rootView.findViewById(R.id.timeView);
			textView.setText(currentContext.time);

			TextView noteView = (TextView) rootView.findViewById(R.id.note);
			noteView.setText(currentContext.name);
			
			return rootView;
		}
	}
	
	/**
	 * A fragment containing the alarm layout where user has 2 options to stop or postpone the alarm.
	 */
	public static class AlarmFragment extends Fragment {
		int quotationId;
		int imageId;
		private static final int NUMBER_OF_IMAGES = 8; 
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Get todays date
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			month++;
			
			Log.i("Today", day + "/" + month);
			
			int startFrom = 0; int howMuchNumbers = 0;
			DBHelper db = new DBHelper(getActivity());
			// Returns -1 when no quotation was marked seen for this day and month; otherwise the
			// same quotation is shown again all day.
			quotationId = (int)db.getQuotation(day, month);
			
			// Generate Random number!
			Random r = new Random();
		
			if (quotationId != -1) {
				Log.i("Quotation", "get seen id = " + quotationId);
			} else {
				ArrayList<Integer> unseenQs = db.getAllUnseenQuotationsId();
				
				if (unseenQs.size() > 0) {
					// Get random quotation
					int qIndex = r.nextInt(howMuchNumbers + unseenQs.size()) + startFrom;
					quotationId = unseenQs.get(qIndex);
					Log.i("Quotation", "get id = " + quotationId);
					
					// Set it as seen on TODAY
					db.setQuotationSeen(quotationId, day, month);
				} else {
					// Reset all quotations once every one has been seen
					Log.i("Quotation", "Reseting all");
					// Once all are seen they are cleared and the list is reloaded; if the table is
					// empty the list stays empty and nextInt(0) throws.
					db.resetAllQuotations();
					
					unseenQs = db.getAllUnseenQuotationsId();
					
					// Get random quotation
					int qIndex = r.nextInt(howMuchNumbers + unseenQs.size()) + startFrom;
					quotationId = unseenQs.get(qIndex);
					Log.i("Quotation", "get id = " + quotationId);
					
					// Set it as seen on TODAY
					db.setQuotationSeen(quotationId, day, month);
				}
			}
		
			// Yields 1 to NUMBER_OF_IMAGES, so img_1 up to img_8.
			imageId = r.nextInt(NUMBER_OF_IMAGES) + 1;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
			
			// Image and quotation strings are looked up by name, so img_N, q_N and a_N resources
			// must exist for each id or getDrawable/getString throw.
			if (quotationId != -1) {
				Resources res = getResources();
				int resourceId = res.getIdentifier("img_" + String.valueOf(imageId), "drawable", getActivity().getPackageName());
				Drawable drawable = res.getDrawable(resourceId);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.picture);
				imageView.setImageDrawable(drawable);
				
				// Get quotation
				int quotationStringId = getResources().getIdentifier("q_" + String.valueOf(quotationId), "string", getActivity().getPackageName());
				String quotation = getResources().getString(quotationStringId);
	
				TextView quotationTextView = (TextView) rootView.findViewById(R.id.quotationView);
				quotationTextView.setText(quotation);
				
				// Set quotation author
				int authorStringId = getResources().getIdentifier("a_" + String.valueOf(quotationId), "string", getActivity().getPackageName());
				String author = getResources().getString(authorStringId);
	
				TextView quotationAuthorView = (TextView) rootView.findViewById(R.id.quotationViewAuthor);
				quotationAuthorView.setText(author);
			}
		
			Button getUpButton = (Button) rootView.findViewById(R.id.getUpButton);
			getUpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("GetUpButton", "Clicked");
					AlarmActivity currentContext = (AlarmActivity)getActivity();
				
					// Remove children from the database and set alarm as inactive
					Log.i("repeat", "" + currentContext.repeat);
					// An empty repeat means a one-time alarm: it is disabled and its scheduled
					// children removed. Repeating alarms keep their weekly children.
					if (currentContext.repeat.isEmpty()) {
						DBHelper db = new DBHelper(currentContext);
						db.setInActive(currentContext.id);
						db.deleteAllChildren(currentContext.id);
					}
					
					currentContext.finish();
				}
			});
		
			Button snoozeButton = (Button) rootView.findViewById(R.id.snoozeButton);
			snoozeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlarmActivity currentContext = (AlarmActivity)getActivity();
					currentContext.setPostponedAlarm();
				
					getActivity().finish();
				}
			});
			
			return rootView;
		}
	}
	
	// Postpone the alarm to n-minutes
	public void setPostponedAlarm() {
		String alarmTime = this.time;
		
		// Initialize Database
		DBHelper db = new DBHelper(this);
		
		// Insert child (Alarm Intent) into Database
		int intent_id = (int)db.addChild(id, -1);
		Log.i("Create snooze Intent id", intent_id + "");
		
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("repeat", repeat);
		intent.putExtra("time", time);
		intent.putExtra("tone", tone);
		intent.putExtra("type", type);
		intent.putExtra("snooze", snooze);
		intent.putExtra("volume", volume);
		intent.putExtra("enabled", "2"); // => Snooze
		intent.putExtra("intentId", intent_id);
		
		// Pending broadcast identified by the child id
    	PendingIntent alarmIntent = PendingIntent.getBroadcast(this, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Snooze minutes are the first word of the snooze text
		String[] postponeTimePartsArr = snooze.split(" ");
		String postponeTimeStr = postponeTimePartsArr[0];
		int postponeTime = Integer.parseInt(postponeTimeStr);
		
		String[] alarmTimeParts = alarmTime.split(":");
		int hour = Integer.parseInt(alarmTimeParts[0]);
		int minutes = Integer.parseInt(alarmTimeParts[1]);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());  
		long now = calendar.getTimeInMillis();
		
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
		long alarmTimeInMillis = calendar.getTimeInMillis();
		while (alarmTimeInMillis <= now) alarmTimeInMillis += (60000 * postponeTime);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, alarmIntent);
	}
	
	
}
