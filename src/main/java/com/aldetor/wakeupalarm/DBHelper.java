/*
 * Stores alarms, their per-day child rows and a quotations table in one SQLite database, opened
 * through the SQLiteOpenHelper base on every call. Alarm rows are written from an Alarm object's
 * fields and read back into new Alarm objects. Each alarm owns alarmChild rows that point back
 * through id_parent, and updateAlarm and deleteAlarm remove those rows, so callers must add them
 * again with addChild. Quotation rows are seeded once by initQuotations, marked with a day and
 * month by setQuotationSeen, looked up by getQuotation and getAllUnseenQuotationsId, and cleared
 * together by resetAllQuotations.
 */
package com.aldetor.wakeupalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	/* Database name */
	public static final String DB_NAME = "alarmDatabase";
	/* Alarms Table */
	// the primary key
	public static final String ALARM_COLUMN_ID = "id";
	public static final String ALARM_COLUMN_NAME = "name";
	public static final String ALARM_COLUMN_REPEAT = "repeat";
	public static final String ALARM_COLUMN_TYPE = "type";
	private static final String ALARM_COLUMN_TIME = "time";
	private static final String ALARM_COLUMN_TONE = "tone";
	private static final String ALARM_COLUMN_SNOOZE = "snooze";
	private static final String ALARM_COLUMN_VOLUME = "volume";
	private static final String ALARM_COLUMN_TONENAME = "toneName";
	private static final String ALARM_COLUMN_ENABLED = "enabled";

	public DBHelper(Context context) {
		// Schema version 1; raising it makes onUpgrade run, which drops every table and its data.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every alarm field except enabled is declared TEXT, so times, snooze and volume come back
		// as strings in getAllAlarms.
		db.execSQL("CREATE TABLE IF NOT EXISTS alarms(id INTEGER PRIMARY KEY, name TEXT, time TEXT, "
				+ "repeat TEXT, tone TEXT, type TEXT, snooze TEXT, "
				+ "volume TEXT, toneName TEXT, enabled INTEGER);");
		// id_intent is an INTEGER PRIMARY KEY, so SQLite assigns it on insert and addChild returns
		// that generated value.
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmChild(id_intent INTEGER PRIMARY KEY, id_parent INTEGER, day INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS quotations(id INTEGER PRIMARY KEY, seen INTEGER, day INTEGER, month INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: all alarms, children and quotation states are lost before onCreate
		// rebuilds empty tables.
		db.execSQL("DROP TABLE IF EXISTS alarms");
		db.execSQL("DROP TABLE IF EXISTS alarmChild");
		db.execSQL("DROP TABLE IF EXISTS quotations");
		onCreate(db);
	}
	
	public void initQuotations(int count) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String countQuery = "SELECT  * FROM quotations";
		Cursor cursor = db.rawQuery(countQuery, null);
		// Seeding happens only while the table is empty, so a later call with a larger count adds
		// nothing; for example a first call with 5 creates rows 1 to 5, and a later call with 8
		// leaves those five untouched.
		if (cursor.getCount() <= 0){
			Log.i("DB", "init Qs");
			// No id is put, so SQLite numbers the rows; a count of zero or less inserts nothing.
			for (int i = 0; i < count; i++) {
				ContentValues values = new ContentValues();
				// Unseen rows use day 0 and month 0, the same state resetAllQuotations restores.
				values.put("seen", 0);
				values.put("day", 0);
				values.put("month", 0);
				
				db.insert("quotations", null, values);
			}
		}
		cursor.close();
	}
	
	public void setQuotationSeen(int id, int day, int month){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("seen", 1);
		values.put("day", day);
		values.put("month", month);
				
		// An id that matches no row changes nothing and raises no error.
		db.update("quotations", values, "id = ? ",
				new String[] { Integer.toString(id) });
	}
	
	public void resetAllQuotations(){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("seen", 0);
		values.put("day", 0);
		values.put("month", 0);
				
		// A null where clause applies the update to every quotation row.
		db.update("quotations", values, null, null);
	}
	
	/**
	 * Returns the id of the first seen quotation stored with this exact day and month, or -1 when
	 * none matches or nothing has been seen yet.
	 */
	public long getQuotation(int day, int month){
		long id = -1;
		int cDay, cMonth;
		
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM quotations WHERE seen = ? ",
				new String[] { Integer.toString(1) });
		// On an empty cursor isAfterLast is already true, so the loop body never runs.
		cursor.moveToFirst();

		// go through all the items
		while (!cursor.isAfterLast()) {
			cDay = cursor.getInt(cursor.getColumnIndex("day"));
			cMonth = cursor.getInt(cursor.getColumnIndex("month"));
			
			if (cDay == day && cMonth == month){
				id = cursor.getInt(cursor.getColumnIndex("id"));
				break;
			}

			cursor.moveToNext();
		}
		
		cursor.close();
		return id;
	}
	
	public ArrayList<Integer> getAllUnseenQuotationsId(){
		SQLiteDatabase db = this.getReadableDatabase();

		// Only unseen rows are returned, so the list is empty once every quotation is marked seen.
		Cursor cursor = db.rawQuery("SELECT * FROM quotations WHERE seen = ? ",
				new String[] { Integer.toString(0) });
		cursor.moveToFirst();

		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// go through all the items
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			result.add(id);
			
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	public ArrayList<Alarm> getAllAlarms() {
		ArrayList<Alarm> result = new ArrayList<Alarm>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM alarms", null);
		cursor.moveToFirst();

		// go through all the items
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndex(ALARM_COLUMN_ID));
			String name = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_NAME));
			String time = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_TIME));
			String repeat = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_REPEAT));
			String snooze = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_SNOOZE));
			String tone = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_TONE));
			String type = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_TYPE));
			String volume = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_VOLUME));
			String toneName = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_TONENAME));
			// enabled is an INTEGER column read as a string, so SQLite hands back text such as "1"
			// or "0".
			String enabled = cursor.getString(cursor
					.getColumnIndex(ALARM_COLUMN_ENABLED));

			Alarm alarm = new Alarm(id, name, time, repeat, tone, type, snooze,
					volume, toneName, enabled);

			result.add(alarm);
			cursor.moveToNext();

		}
		cursor.close();

		return result;
	}

	public ArrayList<Integer> getChildrenIntentId(int id_parent) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM alarmChild WHERE id_parent = ? ",
				new String[] { Integer.toString(id_parent) });
		cursor.moveToFirst();

		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// go through all the items
		while (!cursor.isAfterLast()) {
			int id_intent = cursor.getInt(cursor.getColumnIndex("id_intent"));
			result.add(id_intent);
			
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; no child rows are created here.
	 */
	public long addAlarm(Alarm alarm){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(ALARM_COLUMN_NAME, alarm.name);
		values.put(ALARM_COLUMN_TIME, alarm.time);
		values.put(ALARM_COLUMN_REPEAT, alarm.repeat);
		values.put(ALARM_COLUMN_TONE, alarm.tone);
		values.put(ALARM_COLUMN_TYPE, alarm.type);
		values.put(ALARM_COLUMN_SNOOZE, alarm.snooze);
		values.put(ALARM_COLUMN_VOLUME, alarm.volume);
		values.put(ALARM_COLUMN_TONENAME, alarm.toneName);
		values.put(ALARM_COLUMN_ENABLED, alarm.enabled);
		
		long id = db.insert("alarms", null, values);
		
		return id;
	}

	public long addChild(int parent_id, int day) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues childContentValues = new ContentValues();

		// The numbers are put as strings, but the INTEGER column affinity stores them as integers,
		// which the id_parent lookups in getChildrenIntentId and deleteAllChildren rely on.
		childContentValues.put("id_parent", Integer.toString(parent_id));
		childContentValues.put("day", Integer.toString(day));

		long intent_id = db.insert("alarmChild", null, childContentValues);
		
		Log.i("Inserting child", "parent " + parent_id + " id " + intent_id);
		
		return intent_id;
	}
	
	public boolean updateAlarm(Alarm alarm){		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Existing children are deleted before the row is rewritten, so the caller must add the
		// new schedule again through addChild.
		deleteAllChildren(alarm.id);
		
		ContentValues values = new ContentValues();

		values.put(ALARM_COLUMN_NAME, alarm.name);
		values.put(ALARM_COLUMN_TIME, alarm.time);
		values.put(ALARM_COLUMN_REPEAT, alarm.repeat);
		values.put(ALARM_COLUMN_TONE, alarm.tone);
		values.put(ALARM_COLUMN_TYPE, alarm.type);
		values.put(ALARM_COLUMN_SNOOZE, alarm.snooze);
		values.put(ALARM_COLUMN_VOLUME, alarm.volume);
		values.put(ALARM_COLUMN_TONENAME, alarm.toneName);
		values.put(ALARM_COLUMN_ENABLED, alarm.enabled);
		
		// alarm.id selects the row; every column except the id is overwritten with the object's
		// current values.
		db.update("alarms", values, "id = ? ",
				new String[] { Integer.toString(alarm.id) });
		
		// The result is true even when no row had this id.
		return true;
	}
	
	public void deleteAllChildren(int id_parent){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("alarmChild", "id_parent = ? ", new String[]{Integer.toString(id_parent)});
	}
	
	public void removeChild(int id_intent) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("alarmChild", "id_intent = ? ", new String[]{Integer.toString(id_intent)});
	}
	
	public void deleteAlarm(int id){
		SQLiteDatabase db = this.getWritableDatabase(); 
		db.delete("alarms", "id = ? ", new String[] {Integer.toString(id)});
		// Children are removed after the parent row; with no foreign keys declared, nothing else
		// would delete them.
		deleteAllChildren(id);  // delete all alarmIntents
	}
	
	public void setActive(int id){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		// The string "1" is stored as integer 1 by the column affinity, matching what setInActive
		// writes as 0.
		values.put(ALARM_COLUMN_ENABLED, "1");
		
		db.update("alarms", values, "id = ? ",
				new String[] { Integer.toString(id) });
	}
	
	public void setInActive(int id){
		Log.i("setInactive", "id= " + id);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(ALARM_COLUMN_ENABLED, "0");
		
		db.update("alarms", values, "id = ? ",
				new String[] { Integer.toString(id) });
	}
}
