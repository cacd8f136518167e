/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package com.vellavo.weatherforecast;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.vellavo.weatherforecast.MAPS_RECEIVE";
    }
}
