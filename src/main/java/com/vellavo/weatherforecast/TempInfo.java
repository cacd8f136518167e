/*
 * A serializable record for one weather reading, either a place's current conditions or a forecast
 * slot; forecastData holds the slots of a current reading.
 */
package com.vellavo.weatherforecast;

import java.io.Serializable;
import java.util.ArrayList;

public class TempInfo implements Serializable {
    int id;
    long cid, time;
    double temp;
    double temp_min, temp_max, humidity;
    int pressure;
    double wind_speed, wind_deg, cloudiness;
    boolean isSelected;
    String rain, descrip, lat_lon, icon;
    String city, country;
    final ArrayList<TempInfo> forecastData;

    public TempInfo() {
        super();
        cid = 0;
        temp = 0;
        temp_min = 0;
        temp_max = 0;
        pressure = 0;
        humidity = 0;
        wind_speed = 0;
        wind_deg = 0;
        cloudiness = 0;
        // Label and amount joined by '#', the form that setData splits and reads.
        rain = "rain#0.00";
        descrip = "";
        lat_lon = "";
        forecastData = new ArrayList<>();
        icon = "";
        city = "";
        country = "---";
    }
}
