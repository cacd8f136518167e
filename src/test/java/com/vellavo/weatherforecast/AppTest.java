package com.vellavo.weatherforecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import owm.WeatherServer;

/**
 * What the tests share: the weather server of stubs/ (through the proxy setting), AsyncTasks that
 * run when settle() says so, and places stored through DBQuery as the app stores them.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AppTest {
    private WeatherServer server;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void startServer() throws IOException {
        server = WeatherServer.start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopServer() {
        server.stop();
        executor.shutdownNow();
    }

    /** Runs the background work and the main thread until neither has anything left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** Runs the background work that waits, and nothing on the main thread. */
    void background() {
        executor.runAll();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void offline() {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A place read now, at 300 K, with the clear-sky icon. */
    static TempInfo place(String city, String countryCode, long cid) {
        TempInfo ti = new TempInfo();
        ti.city = city;
        ti.country = countryCode;
        ti.cid = cid;
        ti.temp = 300;
        ti.icon = "01d";
        ti.time = System.currentTimeMillis() / 1000;
        return ti;
    }

    static TempInfo store(TempInfo ti) {
        DBQuery dbq = new DBQuery(context());
        ti.id = dbq.insertCity(ti);
        dbq.closeDatabase();
        return ti;
    }

    static TempInfo stored(int id) {
        DBQuery dbq = new DBQuery(context());
        TempInfo ti = dbq.getTempInfo(id);
        dbq.closeDatabase();
        return ti;
    }

    /** A finger's tap at x, y of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static GoogleMap map(Activity activity, int fragmentId) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static View mapView(Activity activity, int fragmentId) {
        return activity.getFragmentManager().findFragmentById(fragmentId).getView();
    }

    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
