package com.vellavo.weatherforecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the DB_NAME database, creating the Temps table when it is missing. Each instance holds its
 * own connection, so one screen closing its adapter leaves the others open.
 */
public class DBAdapter extends SQLiteOpenHelper implements MyConstants {

	private SQLiteDatabase mDb;

	private DBAdapter(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static DBAdapter getDBAdapterInstance(Context context) {
		return new DBAdapter(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, "
				+ COUNTRY + " TEXT, " + CTID + " INTEGER, " + TEMP + " REAL, " + TMIN + " REAL, " + TMAX + " REAL, "
				+ PRESSURE + " INTEGER, " + HUMID + " REAL, " + WSPEED + " REAL, " + WDEG + " REAL, " + CLOUD + " REAL, "
				+ RAIN_SNOW + " TEXT, " + LAT_LON + " TEXT, " + DES + " TEXT, " + ICON + " TEXT, " + TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase openDataBase() {
		mDb = getWritableDatabase();
		return mDb;
	}

	/** Returns the new row's id, or -1 when the insert fails. */
	public int insertRecordsInDB(ContentValues values) {
		return (int) mDb.insert(TABLE, null, values);
	}
}
