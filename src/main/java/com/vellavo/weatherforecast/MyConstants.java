/*
 * Shared strings: request URL parts for the weather web API, plus database, table and column
 * names, which implementing classes such as DetailActivity use unqualified.
 */
package com.vellavo.weatherforecast;

interface MyConstants {
	String URL_FIND = "http://api.openweathermap.org/data/2.5/find?q=";
	String URL_INFO = "http://api.openweathermap.org/data/2.5/weather?q=";
	String URL_5_3_FC = "http://api.openweathermap.org/data/2.5/forecast?id=";
	String URL_LIST = "http://api.openweathermap.org/data/2.5/group?id=";
	/**
	 * A format template in which %1$s takes the latitude and %2$s the longitude.
	 */
	String URL_CORDS = "http://api.openweathermap.org/data/2.5/weather?lat=%1$s&lon=%2$s";
	String OP_FIND = "&type=like&mode=json";
	/**
	 * Appended after each request URL as its key parameter.
	 */
	String URL_ID = "&APPID=YOUR_OPENWEATHERMAP_API_KEY";
	String ID = "id";
	String TIME = "time";
	String CTID = "ctid";
	String TABLE = "Temps";
	String TMIN = "t_min";
	String TMAX = "t_max";
	String TEMP = "temp";
	String DES = "descrip";
	String LAT_LON = "lat_lon";
	String PRESSURE = "pressure";
	String HUMID = "humidity";
	String WSPEED = "wind_speed";
	String CLOUD = "clouds";
	String ICON = "icon";
	String DB_NAME = "temp.sqlite";
	String KEY_COUNTRY_CODE = "CountryCode";
	String WDEG = "wind_deg";
	String RAIN_SNOW = "rain_snow";
	String NAME = "name";
	String COUNTRY = "country";
}
