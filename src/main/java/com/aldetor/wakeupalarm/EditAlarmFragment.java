/*
 * Shows a form for creating a new alarm or editing a stored one, then saves it through DBHelper
 * and schedules it with AlarmManager. onCreate copies the string fields from the fragment
 * arguments. With no arguments, id stays -1 and the form is treated as new. onCreateView fills the
 * widgets from those fields when editing. The submit handler reads the widgets back, rebuilds
 * repeatingDays, writes the alarm, and then calls addChildrenStartAlarms, which stores one child
 * row per selected day and schedules one broadcast per child. A tone is picked through
 * startActivityForResult with request code 1, and onActivityResult keeps the chosen Uri and title
 * for the next save.
 */
package com.aldetor.wakeupalarm;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class EditAlarmFragment extends Fragment {
	private static final int NUMBER_OF_DAYS_IN_WEEK = 7;
	/**
	 * Positions in repeatingDays, written by saveRepeatDays.
	 */
	private static final int SUNDAY = 0;
	private static final int MONDAY = 1;
	private static final int TUESDAY = 2;
	private static final int WEDNESDAY = 3;
	private static final int THURSDAY = 4;
	private static final int FRIDAY = 5;
	private static final int SATURDAY = 6;

	/**
	 * -1 means a new alarm. Any other value is the stored alarm's row id, and it makes submit
	 * update instead of insert.
	 */
	private int id = -1;
	private String name;
	/**
	 * Text of the form "HH:mm", split on ':' both when loading the picker and in startAlarm.
	 */
	private String time;
	private String repeat;
	private String tone;
	private String enabled;
	private String snooze;
	private String type;
	/**
	 * Seek bar progress kept as decimal text.
	 */
	private String volume;
	private String toneName;
	/**
	 * Set only by onActivityResult. When it is non-null at submit, its string form replaces tone.
	 */
	private Uri audioFileUri;
	
	/**
	 * Rebuilt on every submit and then read by addChildrenStartAlarms, so it must be filled before
	 * that call.
	 */
	private boolean[] repeatingDays; 

	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	TextView toneLabel;
	TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle == null) {
			this.tone = "default_sound";
			this.toneName = "Tripsynth by soundmaker42";
		} else {

			// Every argument arrives as a String, so the id key must hold numeric text for
			// parseInt.
			this.id = Integer.parseInt((String) bundle.get("id"));
			this.name = (String) bundle.get("name");
			this.time = (String) bundle.get("time");
			this.repeat = (String) bundle.get("repeat");
			this.tone = (String) bundle.get("tone");
			this.snooze = (String) bundle.get("snooze");
			this.type = (String) bundle.get("type");
			this.volume = (String) bundle.get("volume");
			this.toneName = (String) bundle.get("toneName");
			this.enabled = (String) bundle.get("enabled");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_add_edit_alarm,
				container, false);

		Log.i("EditAlarmFragment", "Created");
		this.timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
		// Hours run 0–23, matching the "%02d:%02d" format written on save. A new alarm starts at
		// the current hour. Edit mode overwrites both hour and minute below.
		timePicker.setIs24HourView(true);
		Calendar calendar = Calendar.getInstance();
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		
		toneLabel = (TextView) rootView.findViewById(R.id.tone);
		toneLabel.setText(this.toneName);

		final Spinner melodyTypeSpinner = (Spinner) rootView
				.findViewById(R.id.spinnerMelodyType);
		ArrayAdapter<CharSequence> adapterMelodyType = ArrayAdapter
				.createFromResource(getActivity(), R.array.alarmTypes,
						android.R.layout.simple_spinner_item);
		adapterMelodyType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		melodyTypeSpinner.setAdapter(adapterMelodyType);

		final Spinner snoozeTimeSpinner = (Spinner) rootView
				.findViewById(R.id.spinnerSnoozeTime);
		ArrayAdapter<CharSequence> adapterSnoozeTime = ArrayAdapter
				.createFromResource(getActivity(), R.array.snoozeTimes,
						android.R.layout.simple_spinner_item);
		adapterSnoozeTime
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snoozeTimeSpinner.setAdapter(adapterSnoozeTime);
		final EditText editText = (EditText) rootView
				.findViewById(R.id.editName);
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// IME action buttons can pass a null event, and those fall through unhandled. Only
				// Enter hides the keyboard and consumes the action.
				if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  
				    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				    handled = true;
				}
				return handled;
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus.
				InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		// Edit mode. For example, time "07:05" splits to hour 7 and minute 5. The stored type and
		// snooze text must equal an entry of the resource arrays for getPosition to find them.
		if (this.id != -1) {
			String[] separatedTime = this.time.split(":");
			timePicker.setCurrentHour(Integer.parseInt(separatedTime[0]));
			timePicker.setCurrentMinute(Integer.parseInt(separatedTime[1]));
			editText.setText(this.name);
			int pos = adapterMelodyType.getPosition(this.type); 
			melodyTypeSpinner.setSelection(pos);
			int posSnoozeTime = adapterSnoozeTime.getPosition(this.snooze);
			snoozeTimeSpinner.setSelection(posSnoozeTime);
			this.setDaysCheckBoxes(rootView);
			SeekBar volumeSeekBar = (SeekBar)rootView.findViewById(R.id.volume);
			volumeSeekBar.setProgress(Integer.parseInt(this.volume));
		}

		RelativeLayout chooseTone = (RelativeLayout) rootView
				.findViewById(R.id.toneLayout);
		chooseTone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(Intent.createChooser(intent, "Gallery"),
						1);
			}
		});

		ImageButton cancelButton = (ImageButton) rootView
				.findViewById(R.id.dismiss);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without writing anything.
				getFragmentManager().popBackStack();
			}
		});

		ImageButton submitButton = (ImageButton) rootView
				.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DBHelper db = new DBHelper(getActivity());

				int hours = timePicker.getCurrentHour();
				int minutes = timePicker.getCurrentMinute();
				// saveRepeatDays only ever sets entries to true. Clearing first keeps days
				// unchecked since an earlier save from staying selected.
				repeatingDays = clearRepeatingDays();
				String repeat = saveRepeatDays(rootView);
				// Zero-padded. For example, 7 and 5 give "07:05".
				String newTime = String.format("%02d:%02d", hours, minutes);

				if (audioFileUri != null) {
					tone = audioFileUri.toString();
				}
				
				SeekBar volumeSeekBar = (SeekBar)rootView.findViewById(R.id.volume);
				volume = String.valueOf(volumeSeekBar.getProgress());
				
				// Each saved alarm is stored with enabled set to "1".
				Alarm newAlarm = new Alarm(id, editText.getText().toString(),
						newTime, repeat, tone, melodyTypeSpinner
								.getSelectedItem().toString(),
						snoozeTimeSpinner.getSelectedItem().toString(),volume, toneName, "1");

				if (id != -1) {
					// Cancels the broadcasts of the alarm's current children before new ones are
					// scheduled for it.
					deleteAlarmChildren(newAlarm.id);
					db.updateAlarm(newAlarm);
					int stringId = getResources().getIdentifier(
							"alarm_updated", "string",
							getActivity().getPackageName());
					String string = getResources().getString(stringId);
					Toast toast = Toast.makeText(getActivity(), string,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					// addAlarm returns the new row id as a long. It is cast to int so the child
					// rows can link to it.
					newAlarm.id = (int) db.addAlarm(newAlarm);
					int stringId = getResources().getIdentifier(
							"alarm_created", "string",
							getActivity().getPackageName());
					String string = getResources().getString(stringId);
					Toast toast = Toast.makeText(getActivity(), string,
							Toast.LENGTH_LONG);
					toast.show();
				}
				// Runs for both paths, after newAlarm.id holds a real row id.
				addChildrenStartAlarms(newAlarm,db);

				// The host activity must be a WakeUpAlarm.
				WakeUpAlarm activity = (WakeUpAlarm) getActivity();
				activity.refreshListView();
				getFragmentManager().popBackStack();

			}
		});

		return rootView;
	}

	/**
	 * "file" URIs give their last path segment. "content" URIs give the TITLE column of the first
	 * row. Any other scheme, or an empty cursor, gives null.
	 */
	private String getAudioFileName(Uri uri) {
	    String result = null;

	    Context context = getActivity();
	    String scheme = uri.getScheme();
	    if (scheme.equals("file")) {
	        result = uri.getLastPathSegment();
	    } else if (scheme.equals("content")) {
	        String[] proj = { MediaStore.Audio.AudioColumns.TITLE };

	        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
	        if (cursor != null && cursor.getCount() != 0) {
	            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
	            cursor.moveToFirst();
	            result = cursor.getString(columnIndex);
	        }
	        if (cursor != null) cursor.close();
	    }
	    Log.i("FileName","" + result);
	    return result;
	}
	
	/**
	 * Each child row's returned id is also the PendingIntent request code, so every child gets its
	 * own broadcast that deleteAlarmChildren can cancel. For example, with Mon and Fri checked,
	 * indexes 1 and 5 store children for days 2 and 6 and schedule two weekly alarms. With no day
	 * checked, the child is stored with -1 and startAlarm receives 0, which schedules a single
	 * one-shot alarm.
	 */
	private void addChildrenStartAlarms(Alarm newAlarm,DBHelper db){
		int countOfChildren = 0;
		// Index 0 is Sunday, so i + 1 matches Calendar.DAY_OF_WEEK
		for (int i = 0 ; i < repeatingDays.length ;i++){
			if (repeatingDays[i]){
				countOfChildren++;
				int intent_id = (int)db.addChild(newAlarm.id, i + 1);
				startAlarm(newAlarm,intent_id,(i + 1));
			}
		}
		// No repeating day selected: schedule a single one-shot alarm
		if ( countOfChildren == 0){
			int intent_id = (int)db.addChild(newAlarm.id,-1);
			startAlarm(newAlarm,intent_id,0);
		}
	}
	
	private boolean[] clearRepeatingDays(){
		// Returns a new seven-entry array with every entry false.
		boolean[] days = new boolean [NUMBER_OF_DAYS_IN_WEEK];
		for (int i  = 0; i < days.length; i++){
			days[i] = false;
		}
		return days;
	}
	
	private void deleteAlarmChildren(int id){
		DBHelper db = new DBHelper(getActivity());
		// Each PendingIntent is rebuilt with the same request code and target class as in
		// startAlarm. Extras play no part in PendingIntent matching, so cancel finds the scheduled
		// one.
		ArrayList<Integer> id_intents = db.getChildrenIntentId(id);
		for (int i = 0; i < id_intents.size(); i++){
			int id_intent = id_intents.get(i);
			Log.i("Delete Intent id",""+ id_intent);
			AlarmManager am = (AlarmManager) getActivity().getSystemService(
					Context.ALARM_SERVICE);
			Intent intent = new Intent(getActivity(), AlarmReceiver.class);

			PendingIntent sender = PendingIntent.getBroadcast(getActivity(), id_intent,
					intent, 0);

			am.cancel(sender);
		}
	}
	
	/**
	 * The extras give the receiver the alarm's fields and its own intentId. FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing PendingIntent with the same request code.
	 */
	private void startAlarm(Alarm alarm,int intent_id, int day_of_week) {

		alarmMgr = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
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

		alarmIntent = PendingIntent.getBroadcast(getActivity(), intent_id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String[] separatedTime = alarm.time.split(":");
		int hour = Integer.parseInt(separatedTime[0]);
		int minute = Integer.parseInt(separatedTime[1]);

		Calendar calNow = Calendar.getInstance();
		// Setting DAY_OF_WEEK moves within the current Monday-first week, so the result can lie in
		// the past. For example, on a Wednesday, setting Monday gives two days earlier, and the
		// loop below then adds one week.
		calNow.setFirstDayOfWeek(Calendar.MONDAY);		
		calNow.setTimeInMillis(System.currentTimeMillis());
		long now = calNow.getTimeInMillis();	
		// A value of 0 is the one-shot case and keeps today's date.
		if ( day_of_week > 0 )
			calNow.set(Calendar.DAY_OF_WEEK,day_of_week);
		calNow.set(Calendar.HOUR_OF_DAY, hour);
		calNow.set(Calendar.MINUTE, minute);
		calNow.set(Calendar.SECOND, 0);
		
		long alarmTimeMillis = calNow.getTimeInMillis();

		// For example, a one-shot alarm at 06:30 set at 08:00 is already past, so one day is added
		// and it fires tomorrow at 06:30.
		long interval = AlarmManager.INTERVAL_DAY;
		if (day_of_week > 0 ){
			interval = AlarmManager.INTERVAL_DAY * NUMBER_OF_DAYS_IN_WEEK;
		}
		// Push a time already passed forward by whole days or weeks
		while(alarmTimeMillis < now){
			alarmTimeMillis += interval;
		}
		
		// Weekly children repeat every seven days. A one-shot alarm fires once.
		if (day_of_week > 0){
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeMillis, AlarmManager.INTERVAL_DAY * NUMBER_OF_DAYS_IN_WEEK,
					alarmIntent);
		}else
			alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, alarmIntent);
	}

	/**
	 * Requires a non-null audioFileUri and a created view, because toneLabel is set in
	 * onCreateView.
	 */
	public void setToneName(){
		this.tone = audioFileUri.toString();
		toneLabel.setText(this.toneName);
	}

	/**
	 * Builds a comma-terminated list in Mon-to-Sun order, such as "Mon,Fri,". The tokens must stay
	 * identical to the ones setDaysCheckBoxes matches.
	 */
	private String saveRepeatDays(View rootView){
		
		String tmp  = new String();
		RelativeLayout days = (RelativeLayout) rootView.findViewById(R.id.days);
		CheckBox mon = (CheckBox) days.findViewById(R.id.mon);
		if (mon.isChecked()) {
			tmp += "Mon,";
			repeatingDays[MONDAY] = true;
		}
		CheckBox tue = (CheckBox) days.findViewById(R.id.tue);
		if (tue.isChecked()) {
			tmp += "Tue,";
			repeatingDays[TUESDAY] = true;
		}
		CheckBox wen = (CheckBox) days.findViewById(R.id.wen);
		if (wen.isChecked()) {
			tmp += "Wen,";
			repeatingDays[WEDNESDAY] = true;
		}
		CheckBox thu =(CheckBox) days.findViewById(R.id.thu);
		if (thu.isChecked()) {
			tmp += "Thu,";
			repeatingDays[THURSDAY] = true;
		}
		CheckBox fri = (CheckBox) days.findViewById(R.id.fri);
		if (fri.isChecked()) {
			tmp += "Fri,";
			repeatingDays[FRIDAY] = true;
		}
		CheckBox sat = (CheckBox) days.findViewById(R.id.sat);
		if (sat.isChecked()) {
			tmp += "Sat,";
			repeatingDays[SATURDAY] = true;
		}
		CheckBox sun = (CheckBox) days.findViewById(R.id.sun);
		if (sun.isChecked()) {
			tmp += "Sun,";
			repeatingDays[SUNDAY] = true;
		}
		return tmp;

	}
	private void setDaysCheckBoxes(View rootView){
		// String.split drops the trailing empty token left by the final comma. Unknown tokens are
		// ignored. Boxes are only checked here, never unchecked.
		String[] separatedDays = this.repeat.split(",");
		RelativeLayout days = (RelativeLayout) rootView.findViewById(R.id.days);
		for (int i = 0; i < separatedDays.length; i++) {
			if (separatedDays[i].equals("Mon")) {
				CheckBox mon = (CheckBox) days.findViewById(R.id.mon);
				mon.setChecked(true);
			}

			if (separatedDays[i].equals("Tue")) {
				CheckBox tue = (CheckBox) days.findViewById(R.id.tue);
				tue.setChecked(true);
			}

			if (separatedDays[i].equals("Wen")) {
				CheckBox wen = (CheckBox) days.findViewById(R.id.wen);
				wen.setChecked(true);
			}

			if (separatedDays[i].equals("Thu")) {
				CheckBox thu = (CheckBox) days.findViewById(R.id.thu);
				thu.setChecked(true);
			}

			if (separatedDays[i].equals("Fri")) {
				CheckBox fri = (CheckBox) days.findViewById(R.id.fri);
				fri.setChecked(true);
			}

			if (separatedDays[i].equals("Sat")) {
				CheckBox sat = (CheckBox) days.findViewById(R.id.sat);
				sat.setChecked(true);
			}

			if (separatedDays[i].equals("Sun")) {
				CheckBox sun = (CheckBox) days.findViewById(R.id.sun);
				sun.setChecked(true);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_OK is the static Activity constant. audioFileUri is stored even when the pick
		// returns no Uri, and in that case submit keeps the earlier tone.
		if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
			this.audioFileUri = data.getData();
			if (data.getData() != null) {
				this.toneName = getAudioFileName(this.audioFileUri);
				this.setToneName();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
