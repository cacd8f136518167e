/*
 * Checks the detail screen for one stored place: it reads the row named by the ID extra, fills in
 * the reading, the rain panel and the map, then fetches a forecast strip whose slots can be
 * tapped. Every test stores its place first through store(), so the id exists before open() builds
 * the activity and runs it through setup(). Whether a test calls settle() or background() decides
 * how far the queued forecast and look-up tasks get, which lets a test act between a look-up and
 * the forecast it starts.
 */
package com.vellavo.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;

public class DetailActivityTest extends AppTest {

    /**
     * A full reading in kelvin, m/s and hPa; the rain field holds a title and an amount joined by
     * '#', and lat_lon is the JSON the map centres on.
     */
    private static TempInfo oslo() {
        TempInfo ti = place("Oslo", "NO", 3143244);
        ti.temp = 271.6;
        ti.humidity = 90;
        ti.pressure = 1005;
        ti.wind_speed = 5;
        ti.wind_deg = 350;
        ti.rain = "snow-3h#1.30";
        ti.descrip = "snow";
        ti.lat_lon = "{\"lon\":10.7461,\"lat\":59.9127}";
        return store(ti);
    }

    private static ActivityController<DetailActivity> open(TempInfo place) {
        // setup() runs the activity to resumed, so the stored reading is shown before any task has
        // run.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("ID", place.id)).setup();
    }

    private static RecyclerView strip(DetailActivity detail) {
        return detail.findViewById(R.id.icn_forecast);
    }

    private static int createdFrom(View view) {
        // Image views are checked by their picture and other views by their background, each by
        // the resource id it was built from.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheStoredReading() {
        DetailActivity detail = open(oslo()).get();
        View root = detail.findViewById(R.id.root);

        assertEquals("Oslo", text(root, R.id.city_name));
        assertEquals("Norway", text(root, R.id.cntry));
        // 271.6 K − 273.15 = −1.55 °C, and −1.55 × 1.8 + 32 = 29.21 °F.
        assertEquals("-1.55\u00b0C", text(root, R.id.det_cel));
        assertEquals("29.21\u00b0F", text(root, R.id.det_fer));
        assertEquals("90.0 %", text(root, R.id.txt_humid));
        assertEquals("1005 hPa", text(root, R.id.txt_press));
        // Wind stored in m/s is shown in km/h: 5 × 3.6 = 18.00.
        assertEquals("18.00 Km/h", text(root, R.id.txt_wind));
        // The wind arrow is turned by the stored degrees.
        assertEquals(350, detail.findViewById(R.id.img_wind).getRotation(), 0);
        // The rain field splits at '#': the part before it is the title, the part after it the
        // amount in mm, and a snow title picks the snow picture at full opacity.
        assertEquals("snow-3h", text(root, R.id.ttl_rain));
        assertEquals("1.30 mm", text(root, R.id.txt_rain));
        assertEquals(R.drawable.snow, createdFrom(detail.findViewById(R.id.img_rain)));
        assertEquals(1f, detail.findViewById(R.id.img_rain).getAlpha(), 0);
        assertEquals("snow", text(root, R.id.txt_discrip));
        // The map centres on the lat and lon of the stored JSON.
        CameraPosition camera = map(detail, R.id.map).getCameraPosition();
        assertEquals(59.9127, camera.target.latitude, 1e-9);
        assertEquals(10.7461, camera.target.longitude, 1e-9);
    }

    @Test
    public void noRainIsShownDimmed() {
        // place() leaves rain unset, so the panel falls back to the rain title and picture, dimmed
        // to 0.4.
        TempInfo dry = place("Cairo", "EG", 360630);
        DetailActivity detail = open(store(dry)).get();

        assertEquals("rain", text(detail.findViewById(R.id.root), R.id.ttl_rain));
        assertEquals(R.drawable.rain, createdFrom(detail.findViewById(R.id.img_rain)));
        assertEquals(0.4f, detail.findViewById(R.id.img_rain).getAlpha(), 0);
    }

    @Test
    public void tappingAForecastSlotShowsItAndMovesTheHighlight() {
        DetailActivity detail = open(oslo()).get();
        // The progress bar shows while the forecast is fetched and is gone once settle() has
        // delivered it.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progressBar).getVisibility());
        settle();
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
        // The strip then holds 41 items; when the fetch fails only 1 is left.
        assertEquals(41, strip(detail).getAdapter().getItemCount());

        String now = text(detail.findViewById(R.id.root), R.id.det_cel);
        // Tapping slot 2 shows that slot's temperature instead of the current one.
        strip(detail).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertNotEquals(now, text(detail.findViewById(R.id.root), R.id.det_cel));
        // The tapped slot takes the header_4 background, and slot 0 goes to header_5.
        assertEquals(R.drawable.header_4, createdFrom(strip(detail).findViewHolderForAdapterPosition(2).itemView));
        assertEquals(R.drawable.header_5, createdFrom(strip(detail).findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void aFailedForecastLeavesTheCurrentReadingAlone() {
        // This place's forecast fails, yet the bar still goes away and the current reading stays.
        DetailActivity detail = open(store(place("Atlantis", "GR", 999))).get();
        settle();

        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, strip(detail).getAdapter().getItemCount());
    }

    @Test
    public void tappingTheMapShowsThatPointAndTheMarkerShowsThePlaceAgain() {
        TempInfo home = place("Home", "FR", 2988507);
        // Home's marker sits at 48, 2, and a tap 100 px east of it finds Paris.
        home.lat_lon = "{\"lat\":48.0,\"lon\":2.0}";
        DetailActivity detail = open(store(home)).get();
        settle();
        View map = mapView(detail, R.id.map);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;

        tap(map, x + 100, y);
        // The look-up runs and its result is delivered, but without settle() the forecast it
        // queues for Paris is left waiting.
        background();
        shadowOf(Looper.getMainLooper()).idle();
        View root = detail.findViewById(R.id.root);
        assertEquals("Paris", text(root, R.id.city_name));
        assertEquals("France", text(root, R.id.cntry));
        // 13.25 °C comes from the looked-up reading, not from Home's 300 K.
        assertEquals("13.25\u00b0C", text(root, R.id.det_cel));

        // The camera follows the tap, so the place's own marker is 100 px left of the centre.
        // Tapped before Paris's forecast arrives, it shows the place with its own strip.
        tap(map, x - 100, y);
        settle();
        assertEquals("Home", text(root, R.id.city_name));
        assertEquals(41, strip(detail).getAdapter().getItemCount());
        // That marker centred the camera, so Paris's is 100 px right of the centre.
        tap(map, x + 100, y);
        assertEquals("Paris", text(root, R.id.city_name));
        assertEquals(41, strip(detail).getAdapter().getItemCount());
    }

    @Test
    public void tappingTheMapOfflineOnlySaysSo() {
        DetailActivity detail = open(oslo()).get();
        settle();
        offline();
        View map = mapView(detail, R.id.map);
        // Offline, a map tap only shows the no-network toast; the screen keeps Oslo.
        tap(map, 10, 10);
        settle();

        assertEquals(detail.getString(R.string.nonet_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Oslo", text(detail.findViewById(R.id.root), R.id.city_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheScreenAndTheTextToWhatsapp() throws IOException {
        // The native graphics mode set above makes the drawn screen real pixels, so the shared
        // file is a genuine PNG.
        DetailActivity detail = open(oslo()).get();
        settle();
        // Share sends one ACTION_SEND to a single named package, with text starting with the city
        // and a content URI to temp.png.
        detail.findViewById(R.id.btn_share).performClick();

        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Oslo Weather At *"));
        Uri png = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        assertEquals("temp.png", png.getLastPathSegment());
        // A PNG's width stands at byte 16, in its header.
        try (DataInputStream in = new DataInputStream(detail.getContentResolver().openInputStream(png))) {
            in.skipBytes(16);
            assertEquals(detail.findViewById(R.id.root).getWidth(), in.readInt());
        }

        // Without WhatsApp the share gives up and takes its dialog away.
        shadowOf(detail.getApplication()).checkActivities(true);
        detail.findViewById(R.id.btn_share).performClick();
        // The dialog shown for the share must be dismissed after the failed start.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInterstitialShowsThreeSecondsAfterAFreshStartOnly() {
        ActivityController<DetailActivity> controller = open(oslo());
        // The banner ad view is visible from the start.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.detail_adView).getVisibility());
        // At 2.9 s there is no dialog yet; the next 100 ms brings the interstitial at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());

        // recreate() hands saved state to the new activity, so it is not a fresh start and no
        // second interstitial shows within 3 s.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(interstitial, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backFinishes() {
        DetailActivity detail = open(oslo()).get();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }
}
