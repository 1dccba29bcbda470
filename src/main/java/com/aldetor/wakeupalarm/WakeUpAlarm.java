/*
 * Shows the saved alarms in a list and turns each alarm's on/off state into system alarms.
 * onCreate prepares the database and attaches the main screen fragment, and every onResume
 * rebuilds the list adapter from the database through that fragment's db and alarmList fields.
 * Each row's checkbox schedules or cancels broadcasts to AlarmReceiver, one per database "child"
 * row. The child row id doubles as the PendingIntent request code, which is how a later cancel
 * finds the same broadcast. The delete button cancels those broadcasts before removing the alarm,
 * then rebuilds the list.
 */
package com.aldetor.wakeupalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class WakeUpAlarm extends FragmentActivity {

    public static final int NUMBER_OF_QUOTATIONS = 59;

    /**
     * Either the fragment created in onCreate or, after recreation, the instance the fragment
     * manager restored under the tag "mainFragment"; refreshListView reads its fields.
     */
    private MainScreenFragment mainScreenFragment;
    public EditAlarmFragment editAlarmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Creating DB, and an object
        DBHelper db = new DBHelper(this);  // initialization of DB

        // initializes table of quotations
        db.initQuotations(NUMBER_OF_QUOTATIONS);

        //Add fragment
        mainScreenFragment = new MainScreenFragment();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wake_up_alarm);

        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a second one; the field points at the restored one instead.
        if( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mainScreenFragment, "mainFragment").commit();
        }
        else {
            // The fresh instance created above is discarded here, because only the restored
            // fragment is attached to the container.
            mainScreenFragment = (MainScreenFragment) getSupportFragmentManager().findFragmentByTag("mainFragment");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so the rows match the database whenever the
        // activity returns to the foreground.
        refreshListView();
        Log.i( "resume", "asdf" );
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i( "pause", "asdf" );
    }

    /**
     * Back pops the platform fragment back stack if it has entries and otherwise falls through to
     * the default behaviour; either way Back counts as handled. Every other key returns false
     * without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( getFragmentManager().getBackStackEntryCount()>0 ) {
                getFragmentManager().popBackStack();
            }
            else {
                super.onKeyDown(keyCode, event);
            }
            handled = true;
        }
        return handled;
    }


    /**
     * A new adapter is built from a fresh getAllAlarms query on each call, rather than the old one
     * being updated. This needs mainScreenFragment's db and alarmList to be set already.
     */
    public void refreshListView() {

        ArrayList<Alarm> alarms = mainScreenFragment.db.getAllAlarms();

        mainScreenFragment.arrayAdapter = new MyListAdapter(this, alarms);

        mainScreenFragment.alarmList.setAdapter(mainScreenFragment.arrayAdapter);

        Log.i("Activity", "Refresh listview");
    }


    /*
     * My adapter
     *
     */

    class MyListAdapter extends ArrayAdapter {
        /**
         * Indices into the array from getAlarmDays, with Sunday at 0. Adding 1 gives the
         * java.util.Calendar day numbers, so MONDAY (1) becomes 2, which is Calendar.MONDAY.
         */
        private static final int SUNDAY = 0;
        private static final int MONDAY = 1;
        private static final int TUESDAY = 2;
        private static final int WEDNESDAY = 3;
        private static final int THURSDAY = 4;
        private static final int FRIDAY = 5;
        private static final int SATURDAY = 6;

        public MyListAdapter(Context context, ArrayList<Alarm> alarms) {
            // The resource id is 0 because getView inflates list_item itself.
            super(context, 0, alarms);
        }

        /**
         * Rows are recycled, so every text, checkbox state, label colour and listener is set again
         * on each call; this replaces values and closures left over from an earlier position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            final Alarm alarm = (Alarm) getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // attachToRoot is false because the ListView adds the returned row to the parent
                // itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
            }
            // Lookup view for data population
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            final CheckBox enabledCheckBox = (CheckBox) convertView.findViewById(R.id.enabled);

            // Populate the data into the template view using the data object
            name.setText(alarm.name);
            time.setText(alarm.time);
            // Only the string "1" counts as enabled; any other value shows the box unchecked.
            if (alarm.enabled.equals("1")) {
                enabledCheckBox.setChecked(true);
            } else {
                enabledCheckBox.setChecked(false);
            }

            // Set days labels
            setDaysLabels(convertView, alarm);

            // Delete button in list row
            Button deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("deleteButton", "Delete item number: " + position + " id: " + alarm.id);
                    // deleteAlarmChildren reads the intent ids from the database, so it runs
                    // before deleteAlarm, while the alarm's child rows are still certain to be
                    // readable.
                    DBHelper db = new DBHelper(getContext());
                    // cancel children alarms and delete the alarm inside DB
                    deleteAlarmChildren(alarm.id);
                    db.deleteAlarm(alarm.id);

                    // Show message to user that this item was deleted
                    int messageId = getResources().getIdentifier("alarm_deleted", "string", getPackageName());
                    // The id is looked up by name at runtime; getIdentifier returns 0 for an
                    // unknown name, and getString(0) would then throw Resources.NotFoundException.
                    String message = getResources().getString(messageId);
                    Toast.makeText(WakeUpAlarm.this, message, Toast.LENGTH_LONG).show();

                    // Rebuilding from the database makes the deleted row disappear from the list.
                    refreshListView();
                }
            });

            // Checkbox
            enabledCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DBHelper db = new DBHelper(WakeUpAlarm.this);

                    // The checkbox has already toggled when its click listener runs, so isChecked
                    // is the state the user just chose.
                    if (enabledCheckBox.isChecked()) {
                        // For example, repeat "Mon,Fri" yields true at indices 1 and 5, which
                        // creates two child rows with days 2 and 6 and two weekly alarms.
                        db.setActive(alarm.id);
                        // add children and start their alarms in alarm manager
                        addChildrenStartAlarms(alarm, db, getAlarmDays(alarm.repeat));
                        Log.i("Active", "set to true");

                        // Show message to user that this alarm was activated
                        int messageId = getResources().getIdentifier("alarm_activated", "string", getPackageName());
                        String message = getResources().getString(messageId);
                        Toast.makeText(WakeUpAlarm.this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The broadcasts are cancelled first, using the intent ids stored in the
                        // child rows, and only then are those rows deleted; in the reverse order
                        // the ids would be lost.
                        db.setInActive(alarm.id);
                        // delete all children and cancel alarms
                        deleteAlarmChildren(alarm.id);
                        db.deleteAllChildren(alarm.id);
                        Log.i("Active", "set to false");

                        // Show message to user that this alarm was deactivated
                        int messageId = getResources().getIdentifier("alarm_canceled", "string", getPackageName());
                        String message = getResources().getString(messageId);
                        Toast.makeText(WakeUpAlarm.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return convertView;
        }

        /*
         * Cancels all children of the alarm in system alarm manager
         */

        private void deleteAlarmChildren(int id) {
            // get children array of intents by parent
            DBHelper db = new DBHelper(WakeUpAlarm.this);
            // Each id is the request code of one scheduled broadcast for this alarm.
            ArrayList<Integer> id_intents = db.getChildrenIntentId(id);
            // delete all childrens from AlarmManager
            for (int i=0; i<id_intents.size(); i++) {
                int id_intent = id_intents.get(i);
                Log.i("Delete Intent id", "" + id_intent);
                AlarmManager am =(AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(WakeUpAlarm.this, AlarmReceiver.class);
                // PendingIntent matching ignores extras, so a bare intent to AlarmReceiver with
                // the same request code finds the broadcast that startAlarm registered with full
                // extras.
                PendingIntent sender = PendingIntent.getBroadcast(WakeUpAlarm.this, id_intent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(sender);
            }
        }

        /**
         * Tokens must match exactly and are case-sensitive, so a token with a leading space, such
         * as " Tue", matches nothing. Selected days get opaque blue text and the rest opaque
         * black; every label is set so that recycled rows never keep old colours.
         */
        private void setDaysLabels(View convertView, Alarm alarm) {
                        // Checking days for labels
            String[] separatedDays = alarm.repeat.split(",");

            boolean mon = false;
            boolean tue = false;
            boolean wen = false;
            boolean thu = false;
            boolean fri = false;
            boolean sat = false;
            boolean sun = false;

            for (int i=0; i<separatedDays.length; i++) {
                if(separatedDays[i].equals("Mon")) {
                    mon = true;
                }
                if(separatedDays[i].equals("Tue")) {
                    tue = true;
                }
                if(separatedDays[i].equals("Wen")) {
                    wen = true;
                }
                if(separatedDays[i].equals("Thu")) {
                    thu = true;
                }
                if(separatedDays[i].equals("Fri")) {
                    fri = true;
                }
                if(separatedDays[i].equals("Sat")) {
                    sat = true;
                }
                if(separatedDays[i].equals("Sun")) {
                    sun = true;
                }
            }

            if(mon) {
                ((TextView)convertView.findViewById(R.id.labelMon)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelMon)).setTextColor(0xff000000);
            }
            if(tue) {
                ((TextView)convertView.findViewById(R.id.labelTue)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelTue)).setTextColor(0xff000000);
            }
            if(wen) {
                ((TextView)convertView.findViewById(R.id.labelWen)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelWen)).setTextColor(0xff000000);
            }
            if(thu) {
                ((TextView)convertView.findViewById(R.id.labelThu)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelThu)).setTextColor(0xff000000);
            }
            if(fri) {
                ((TextView)convertView.findViewById(R.id.labelFri)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelFri)).setTextColor(0xff000000);
            }
            if(sat) {
                ((TextView)convertView.findViewById(R.id.labelSat)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelSat)).setTextColor(0xff000000);
            }
            if(sun) {
                ((TextView)convertView.findViewById(R.id.labelSun)).setTextColor(0xff0000ff);
            }
            else {
                ((TextView)convertView.findViewById(R.id.labelSun)).setTextColor(0xff000000);
            }
        }

        /**
         * day is a Calendar day number (1 to 7) for a weekly alarm, or 0 for a one-shot alarm.
         * intent_id becomes the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
         * existing PendingIntent with the same id.
         */
        private void startAlarm(Alarm alarm, int intent_id, int day) {
            // Set the alarm here.
            AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(WakeUpAlarm.this, AlarmReceiver.class);
            // send all data to Intent receiver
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


            PendingIntent alarmIntent = PendingIntent.getBroadcast(WakeUpAlarm.this, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // separate hours and minutes
            String[] separatedTime = alarm.time.split(":");
            // time must look like "H:M"; anything else makes split or parseInt throw.
            int hours = Integer.parseInt(separatedTime[0]);
            int minutes = Integer.parseInt(separatedTime[1]);

            // Set the alarm to start at Time
            Calendar calendar = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves the date within the current week, counted here from
            // Monday, so the target day can land in the past.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTimeInMillis(System.currentTimeMillis());
            long now = calendar.getTimeInMillis();

            // Set day
            if (day>0) {
                calendar.set(Calendar.DAY_OF_WEEK, day);
            }

            // Set time
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            // Seconds are zeroed, but milliseconds keep the value of the current moment.
            long time = calendar.getTimeInMillis();


            long step = AlarmManager.INTERVAL_DAY;
            if (day>0) {
                step = AlarmManager.INTERVAL_DAY*7;
            }
            // move the start time into the future
            for( ; time<now; ){
                time += step;
            }

            if (day>0) {
                // RTC_WAKEUP wakes the device, and the alarm repeats every week from the first
                // firing time.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY*7,
                        alarmIntent);
            }
            else {
                // A single alarm fires once at the next occurrence of the time.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time,
                        alarmIntent);
            }
        }

        /*
         * Adds to DB new row in children table and even creates intent in system alarm manager
         */

        private void addChildrenStartAlarms(Alarm newAlarm, DBHelper db, boolean[] repeatingDays) {
            // For each checked day, a child row stores the Calendar day number (index + 1), and
            // the row id returned by addChild becomes the request code. When no day is checked,
            // one child with day -1 is stored and a one-shot alarm is started with day 0.
            int countOfChildren = 0; // counter of children created (if no repeating is enabled then zero)
            for (int day = 0; day < repeatingDays.length; day++) {
                if (repeatingDays[day]) { // if day was checked
                    // add children into DB
                    countOfChildren++;

                    // The row id is narrowed from long to int so it can serve as the PendingIntent
                    // request code that deleteAlarmChildren later reuses.
                    int intent_id = (int) db.addChild(newAlarm.id, day+1);

                    // creates and start Intent
                    startAlarm(newAlarm, intent_id, day+1);
                }
            }

            // adds single alarm (no repeating)
            if (countOfChildren == 0) {
                int intent_id = (int) db.addChild(newAlarm.id, -1);
                startAlarm(newAlarm, intent_id, 0);
            }
        }

        /*
         * Returns separate days that one alarm should be repeated
         */

        private boolean[] getAlarmDays(String repeat) {
            // Checking days
            String[] separatedDays = repeat.split(",");
            // create new array for days
            boolean[] repeatingDays = new boolean[]{false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false};

            // Tokens that are not recognised are ignored. An empty repeat string splits into a
            // single empty token, so every entry stays false and the caller schedules the one-shot
            // alarm.
            for (int i=0; i<separatedDays.length; i++) {
                if(separatedDays[i].equals("Mon")) {
                    repeatingDays[MONDAY] = true;
                }
                if(separatedDays[i].equals("Tue")) {
                    repeatingDays[TUESDAY] = true;
                }
                if(separatedDays[i].equals("Wen")) {
                    repeatingDays[WEDNESDAY] = true;
                }
                if(separatedDays[i].equals("Thu")) {
                    repeatingDays[THURSDAY] = true;
                }
                if(separatedDays[i].equals("Fri")) {
                    repeatingDays[FRIDAY] = true;
                }
                if(separatedDays[i].equals("Sat")) {
                    repeatingDays[SATURDAY] = true;
                }
                if(separatedDays[i].equals("Sun")) {
                    repeatingDays[SUNDAY] = true;
                }
            }
            // The returned array always has seven entries, indexed by the day constants above.
            return repeatingDays;
        }

    }

}
