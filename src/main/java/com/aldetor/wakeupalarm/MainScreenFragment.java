/*
 * Main screen: starts the alarm list, opens the edit form for a tapped alarm or an empty form for
 * a new one, and picks a quotation for today. It is a support Fragment, but it opens the other
 * screens through the activity's platform FragmentManager. Each opened screen replaces
 * R.id.container and is added to the back stack, so Back returns here. The list itself is filled
 * by the host activity's refreshListView.
 */
package com.aldetor.wakeupalarm;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MainScreenFragment extends Fragment {

	/**
	 * Public, so other classes can reach the list and database. arrayAdapter is not assigned in
	 * this class.
	 */
	public DBHelper db;
	public ListView alarmList;
	public ArrayAdapter arrayAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_screen,container, false);

		db = new DBHelper(getActivity());

		alarmList = (ListView) rootView.findViewById(R.id.listView1);
		WakeUpAlarm activity = ((WakeUpAlarm) getActivity());
		// The host must be a WakeUpAlarm. This call comes after alarmList is assigned.
		activity.refreshListView();

		alarmList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i("ListView", "Item " + position);
						// List items must be Alarm objects.
						Alarm alarm = (Alarm) (parent.getItemAtPosition(position));

						Bundle bundle = new Bundle();
						// Everything is passed as text, with id as decimal, because
						// EditAlarmFragment reads each key back as a String.
						bundle.putString("id", Integer.toString(alarm.id));
						bundle.putString("name", alarm.name);
						bundle.putString("time", alarm.time);
						bundle.putString("type", alarm.type);
						bundle.putString("tone", alarm.tone);
						bundle.putString("snooze", alarm.snooze);
						bundle.putString("repeat", alarm.repeat);
						bundle.putString("volume", alarm.volume);
						bundle.putString("toneName", alarm.toneName);
						bundle.putString("enabled", alarm.enabled);

						EditAlarmFragment editAlarmFragment = new EditAlarmFragment();
						WakeUpAlarm activity = ((WakeUpAlarm) getActivity());
						// The activity keeps a reference to the open edit form.
						activity.editAlarmFragment = editAlarmFragment;
						editAlarmFragment.setArguments(bundle);
						FragmentManager fragmentManager = getActivity()
								.getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						fragmentTransaction.replace(R.id.container,
								editAlarmFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});

		ImageButton newAlarmButton = (ImageButton) rootView
				.findViewById(R.id.newAlarm);
		newAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no arguments, the form keeps id -1 and saves as a new alarm.
				EditAlarmFragment newFragment = new EditAlarmFragment();
				FragmentManager fragmentManager = getActivity()
						.getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.container, newFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		ImageButton showQuotationButton = (ImageButton) rootView
				.findViewById(R.id.showQuotation);
		showQuotationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Calendar now = Calendar.getInstance();
				int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				int month = now.get(Calendar.MONTH);
				// Calendar.MONTH is zero-based, so March gives 2, which becomes 3.
				month++;
				Log.i("Today", "" + dayOfMonth + "/" + month);

				int id = -1;
				DBHelper db = new DBHelper(getActivity());
				// A value of -1 means no quotation is recorded for this day and month. Otherwise
				// the same quotation is shown again.
				id = (int) db.getQuotation(dayOfMonth, month);
				if (id != -1) {
					Log.i("Quotation", "get seen id = " + id);
				} else {
					ArrayList<Integer> unseenQs = db.getAllUnseenQuotationsId();
					if (unseenQs.size() > 0) {

						int min = 0;
						int max = unseenQs.size();
						Random random = new Random();
						// With min at 0, this is nextInt(size): an index from 0 to size - 1, so
						// 0–4 for five ids.
						int randomPrimaryIndex = random.nextInt(max + min) + min;

						id = unseenQs.get(randomPrimaryIndex);
						Log.i("Quotation", "get id = " + id);
						// Recording the date means later taps on the same day take the
						// getQuotation path and get this id.
						db.setQuotationSeen(id, dayOfMonth, month);

					} else {
						// Every quotation was already shown: start over
						Log.i("Quotation", "Reseting all");
						db.resetAllQuotations();
						// The list is read again after the reset so the draw uses the restored
						// ids.
						unseenQs = db.getAllUnseenQuotationsId();
						int min = 0;
						int max = unseenQs.size();
						Random random = new Random();
						int randomPrimaryIndex = random.nextInt(max + min) + min;

						id = unseenQs.get(randomPrimaryIndex);
						Log.i("Quotation", "get id = " + id);
						db.setQuotationSeen(id, dayOfMonth, month);
					}
				}

				Bundle bundle = new Bundle();
				// Passed as text, which QuotationFragment parses back to an int.
				bundle.putString("id", Integer.toString(id));
				QuotationFragment quotation = new QuotationFragment();
				quotation.setArguments(bundle);
				FragmentManager fragmentManager = getActivity()
						.getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.container, quotation);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});
		return rootView;
	}
}
