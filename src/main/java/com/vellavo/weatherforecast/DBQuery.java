/*
 * Reads and writes the Temps table of saved cities and their latest weather, and holds two
 * parallel resource lists in which the same index gives a country's name and its code. The
 * constructor opens the database through DBAdapter, and closeDatabase releases it, as Add does in
 * onDestroy. Reads turn the stored country code into a display name. Writes store whatever country
 * string the TempInfo holds, so callers convert names back to codes first.
 */
package com.vellavo.weatherforecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DBQuery implements MyConstants{
	
	private final DBAdapter mDBAdapter;
	private final SQLiteDatabase sldb;	
	/**
	 * Arrays.asList gives fixed-size lists; lookups rely on indexOf, which returns -1 for a value
	 * not found.
	 */
	public final List<String> mCountryArray;
	public final List<String> mCountryCodeArray;
	
	public DBQuery(Context context){
		mDBAdapter = DBAdapter.getDBAdapterInstance(context);
		sldb = mDBAdapter.openDataBase();
		mCountryArray = Arrays.asList(context.getResources().getStringArray(R.array.county_name));
		mCountryCodeArray = Arrays.asList(context.getResources().getStringArray(R.array.county_code));
	}
	
	public void closeDatabase(){				
		try {
			mDBAdapter.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one TempInfo for each row, reading columns by their position in the SELECT. A code
	 * missing from the list leaves country at TempInfo's default value. Without a first row, the
	 * list is returned empty.
	 */
	public ArrayList<TempInfo> getList(){
		ArrayList<TempInfo> list = new ArrayList<TempInfo>();
		String query = "SELECT id,name,country,temp,time,ctid,icon FROM Temps";
		Cursor cr = sldb.rawQuery(query, null);		
		if (cr.moveToFirst()) {
			do {
				TempInfo tiDto = new TempInfo();
				int idx = mCountryCodeArray.indexOf(cr.getString(2).toLowerCase(Locale.ENGLISH));
				
				if(idx>=0)
					tiDto.country = mCountryArray.get(idx);

				tiDto.id = cr.getInt(0);
				tiDto.city = cr.getString(1);
				tiDto.temp = cr.getDouble(3);   
				tiDto.time = cr.getLong(4);
				tiDto.cid = cr.getLong(5);
				tiDto.icon = cr.getString(6);
				list.add(tiDto);
			} while (cr.moveToNext());
		}
		cr.close();
		return list;
	}	
	
	/**
	 * Matches rows by ctid rather than the local id, so every row with that ctid is overwritten.
	 * Values are bound in the same order as the placeholders.
	 */
	public void updateTemp(TempInfo ti){		
		
		String query = "UPDATE Temps SET name = ?, country = ?, temp = ?, t_min = ?, t_max = ?, pressure = ?, humidity = ?, wind_speed = ?, "+
				"wind_deg = ?, clouds = ?, rain_snow = ?, descrip = ?, icon = ?, time = ?, lat_lon = ? WHERE ctid = ?";
		sldb.execSQL(query, new Object[]{String.valueOf(ti.city), String.valueOf(ti.country), ti.temp, ti.temp_min, ti.temp_max, ti.pressure, ti.humidity, ti.wind_speed,
				ti.wind_deg, ti.cloudiness, String.valueOf(ti.rain), String.valueOf(ti.descrip), String.valueOf(ti.icon), ti.time, String.valueOf(ti.lat_lon), String.valueOf(ti.cid)});		
	}
	
	/**
	 * Rewrites every field, including ctid, of the row with the given local id.
	 */
	public void updateCTid(TempInfo ti){					
		String query =  "UPDATE Temps SET ctid = ?, name = ?, country = ?, temp = ?, t_min = ?, t_max = ?, pressure = ?, humidity = ?, wind_speed = ?, "+
						"wind_deg = ?, clouds = ?, rain_snow = ?, descrip = ?, icon = ?, time = ?, lat_lon = ? WHERE id = ?";
		sldb.execSQL(query, new Object[]{ti.cid, String.valueOf(ti.city), String.valueOf(ti.country), ti.temp, ti.temp_min, ti.temp_max, ti.pressure, ti.humidity, ti.wind_speed,
				ti.wind_deg, ti.cloudiness, String.valueOf(ti.rain), String.valueOf(ti.descrip), String.valueOf(ti.icon), ti.time, String.valueOf(ti.lat_lon), ti.id});		
	}
	
	/**
	 * Column names come from MyConstants. The value returned by insertRecordsInDB is what Add
	 * stores as the new row's id.
	 */
	public int insertCity(TempInfo ti){
		ContentValues cv = new ContentValues();		
		cv.put(NAME,ti.city);
		cv.put(COUNTRY,ti.country);
		cv.put(CTID,ti.cid);
		cv.put(TEMP,ti.temp);
		cv.put(TMIN,ti.temp_min);
		cv.put(TMAX,ti.temp_max);
		cv.put(PRESSURE,ti.pressure);
		cv.put(HUMID,ti.humidity);
		cv.put(WSPEED,ti.wind_speed);
		cv.put(WDEG,ti.wind_deg);
		cv.put(CLOUD,ti.cloudiness);
		cv.put(RAIN_SNOW,ti.rain);
		cv.put(LAT_LON, ti.lat_lon);
		cv.put(DES,ti.descrip);
		cv.put(ICON,ti.icon);
		cv.put(TIME,ti.time);
		return mDBAdapter.insertRecordsInDB(cv);
	}
	
	public void deleteCity(long id){
		// The id is a long concatenated into the SQL, so only a number can end up in the query.
		String query = "DELETE FROM Temps WHERE id = "+id;
		sldb.execSQL(query);		
	}
	
	/**
	 * Reads one row by local id, taking columns by position. If no row matches, a TempInfo with
	 * default values is returned and isSelected stays unset. t_min and t_max are not read.
	 */
	public TempInfo getTempInfo(int id) { 
		TempInfo tiDto=new TempInfo();
		String query = "SELECT name,country,temp,pressure,humidity,wind_speed,wind_deg,rain_snow,descrip,icon,time,ctid,lat_lon FROM Temps WHERE id = "+id;
		Cursor cr = sldb.rawQuery(query, null);
		if (cr.moveToFirst()) {			
			int idx = mCountryCodeArray.indexOf(cr.getString(1).toLowerCase(Locale.ENGLISH));
			if(idx>=0)
				tiDto.country = mCountryArray.get(idx);
			tiDto.city = cr.getString(0);
			tiDto.temp = cr.getDouble(2);
			tiDto.pressure = cr.getInt(3);
			tiDto.humidity = cr.getDouble(4);
			tiDto.wind_speed = cr.getDouble(5);
			tiDto.wind_deg = cr.getDouble(6);
			tiDto.rain = cr.getString(7);
			tiDto.descrip = cr.getString(8);
			tiDto.icon = cr.getString(9);
			tiDto.time = cr.getLong(10);
			tiDto.cid = cr.getLong(11);
			tiDto.lat_lon = cr.getString(12);
			tiDto.isSelected = true;
		}
		cr.close();
		return tiDto;
	}
	
}
