/*
 * Holds the shared helpers for network checks, HTTP fetches and weather parsing. getInfoByIds and
 * getInfoByCity build a request URL from the MyConstants strings, fetch JSON through
 * callWebService, turn it into TempInfo with parseInfo and hand the result to DBQuery. The
 * temperature helpers turn kelvin into formatted Celsius and Fahrenheit text. Failures are printed
 * and swallowed, so callers only ever see whether the database changed.
 */
package com.vellavo.weatherforecast;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils implements MyConstants {
    /**
     * Two fixed decimals, shared by the temperature text and the precipitation strings.
     */
    final static DecimalFormat formatter = new DecimalFormat("0.00");

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True while a connection is still being set up, not only once it is up.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Any failure to connect, read or parse leaves the result null. A null stream from a failed
     * connect fails in the second try, which is caught there.
     */
    public static JSONObject callWebService(String url_open) {
        InputStream is = null;
        JSONObject jObj = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_open);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            is = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            is.close();
            jObj = new JSONObject(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (urlConnection != null)
            urlConnection.disconnect();
        return jObj;
    }

    public static TempInfo parseInfo(JSONObject weather) throws JSONException {
        TempInfo ti = new TempInfo();
        if (weather.has("name"))
            ti.city = weather.getString("name").replace(" Sub-District", "");
        if (weather.has("id"))
            ti.cid = weather.getLong("id");
        // "dt", "main", "wind", "clouds" and "sys" are required: if one is missing, a
        // JSONException reaches the caller.
        ti.time = weather.getLong("dt");

        JSONObject temp = weather.getJSONObject("main");
        ti.temp = temp.getDouble("temp");
        ti.temp_min = temp.getDouble("temp_min");
        ti.temp_max = temp.getDouble("temp_max");
        // The fraction is dropped: 1013.7 becomes 1013.
        ti.pressure = (int) temp.getDouble("pressure");
        ti.humidity = temp.getDouble("humidity");

        JSONObject wind = weather.getJSONObject("wind");
        ti.wind_speed = wind.getDouble("speed");
        ti.wind_deg = wind.getDouble("deg");

        JSONObject clouds = weather.getJSONObject("clouds");
        ti.cloudiness = clouds.getDouble("all");

        JSONObject sys = weather.getJSONObject("sys");
        if (sys.has("country"))
            ti.country = sys.getString("country");

        boolean isRain = false;
        // Only the first key is read. Key "3h" with value 1.5 gives "rain-3h#1.50". Rain wins when
        // both rain and snow are present.
        if (weather.has("rain")) {
            JSONObject rain = weather.getJSONObject("rain");
            Iterator<String> keys = rain.keys();
            if (keys.hasNext()) {
                try {
                    String key = keys.next();
                    ti.rain = "rain-" + key + "#" + formatter.format(rain.getDouble(key));
                    isRain = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!isRain && weather.has("snow")) {
            JSONObject snow = weather.getJSONObject("snow");
            Iterator<String> keys = snow.keys();
            if (keys.hasNext()) {
                try {
                    String key = keys.next();
                    ti.rain = "snow-" + key + "#" + formatter.format(snow.getDouble(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (weather.has("coord")) {
            JSONObject coord = weather.getJSONObject("coord");
            ti.lat_lon = coord.toString();
        }

        if (weather.has("weather")) {
            JSONArray arr = weather.getJSONArray("weather");
            // Only the first entry of the weather array is used.
            JSONObject jsonObject = arr.getJSONObject(0);
            ti.descrip = jsonObject.getString("description");
            ti.icon = jsonObject.getString("icon");
        }
        return ti;
    }

    public static void getInfoByIds(String idList, DBQuery dbq) {
        String uri = URL_LIST + idList + URL_ID;

        JSONObject weatherforecast = callWebService(uri);
        try {
            // A null response throws NullPointerException here, which is caught. A failure partway
            // through the list stops the loop after the earlier entries have already gone to
            // updateTemp.
            JSONArray list = weatherforecast.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject weather = list.getJSONObject(i);
                TempInfo ti = parseInfo(weather);
                dbq.updateTemp(ti);
            } //end of for loop
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void getInfoByCity(int id, String city, DBQuery dbq) {
        // Percent-encoded, so "New York" becomes "New%20York".
        String uri = URL_INFO + Uri.encode(city) + URL_ID;
        JSONObject weather = callWebService(uri);
        try {
            TempInfo ti = parseInfo(weather);
            // The row id comes from the caller, because the response carries only the city id.
            ti.id = id;
            dbq.updateCTid(ti);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static String getCelsius(double kel) {
        // For example, 300 K gives "26.85°C".
        double cel = kel - 273.15;
        return formatter.format(cel) + "\u00b0C";
    }

    public static String getFahrenheit(double kel) {
        // For example, 300 K gives 1.8 × 26.85 + 32, shown as "80.33°F".
        double far = (1.8 * (kel - 273.15)) + 32;
        return formatter.format(far) + "\u00b0F";
    }

    public static void showAlert(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
