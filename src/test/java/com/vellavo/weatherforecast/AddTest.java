/*
 * Drives the Add screen under Robolectric against the stub weather server that AppTest starts,
 * checking how it picks a country, searches by name, reads a tapped map point and hands a chosen
 * place back. Each test starts the activity through start(), which may first save a country code
 * in the preferences the screen reads, and then calls settle() so the tasks the screen queued have
 * finished before anything is asserted. A place the screen hands back is read again through
 * stored(), so a test checks both the result intent and the stored row.
 */
package com.vellavo.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AddTest extends AppTest {
    /**
     * Same preferences file and key the screen reads for its country; a code written here before
     * launch decides the first selection.
     */
    private final SharedPreferences prefs = context().getSharedPreferences("RealTemp", Context.MODE_PRIVATE);

    /**
     * A null code writes nothing, so the screen falls back to a country it works out itself;
     * commit() rather than apply() makes the write land before the activity reads it.
     */
    private Add start(String countryCode) {
        if (countryCode != null)
            prefs.edit().putString("CountryCode", countryCode).commit();
        Add add = Robolectric.setupActivity(Add.class);
        settle();
        return add;
    }

    private void search(Add add, String city) {
        ((EditText) add.findViewById(R.id.edt_search)).setText(city);
        add.findViewById(R.id.search).performClick();
        // settle() lets the search task run and its results reach the list before the caller
        // asserts.
        settle();
    }

    private static Object selectedCountry(Add add) {
        return ((Spinner) add.findViewById(R.id.spinner)).getSelectedItem();
    }

    @Test
    public void theSavedCountryIsPreselectedAndPickingOneSavesItAndMovesTheMap() {
        Add add = start("fr");
        assertEquals("France", selectedCountry(add));

        Spinner spinner = add.findViewById(R.id.spinner);
        // The spinner's positions follow DBQuery's country list, so the index of a name there
        // selects that country.
        spinner.setSelection(new DBQuery(add).mCountryArray.indexOf("Japan"));
        settle();
        // Picking a country stores its lower-case code and centres the map on it; the test expects
        // Japan at 36, 138.
        assertEquals("jp", prefs.getString("CountryCode", ""));
        LatLng centre = map(add, R.id.map_view).getCameraPosition().target;
        assertEquals(36, centre.latitude, 1e-9);
        assertEquals(138, centre.longitude, 1e-9);

        // A country picked before the map is ready moves the map once it is.
        ActivityController<Add> early = Robolectric.buildActivity(Add.class).create();
        // Only create() has run on this activity, so its map is not ready yet when the country is
        // picked.
        spinner = early.get().findViewById(R.id.spinner);
        int brazil = new DBQuery(add).mCountryArray.indexOf("Brazil");
        spinner.setSelection(brazil);
        // The listener is called by hand so the pick reaches the screen now, before the spinner
        // has been laid out.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, brazil, brazil);
        // Starting and showing the activity readies the map, which should then move to the pending
        // Brazil centre of -10, -55.
        early.start().resume().visible();
        settle();
        centre = map(early.get(), R.id.map_view).getCameraPosition().target;
        assertEquals(-10, centre.latitude, 1e-9);
        assertEquals(-55, centre.longitude, 1e-9);
    }

    @Test
    public void withoutASavedCountryTheNetworksThenTheLocalesIsPreselected() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // With no saved code the network's country comes first, so "DE" should select Germany.
        shadowOf(tm).setNetworkCountryIso("DE");
        assertEquals("Germany", selectedCountry(start(null)));

        // Cleared so the second start finds no saved code either; with an empty network country
        // the locale decides, and Robolectric's default locale is US English, hence United States.
        prefs.edit().clear().commit();
        shadowOf(tm).setNetworkCountryIso("");
        assertEquals("United States", selectedCountry(start(null)));
    }

    @Test
    public void searchByNameInTheChosenCountryListsTheResults() {
        Add add = start("gb");
        EditText box = add.findViewById(R.id.edt_search);
        box.setText("lon");
        // The keyboard's search action starts the same search as the button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();

        ListView results = add.findViewById(R.id.search_list);
        // Results replace the map card: the list shows and the card's layout is gone.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.lay_map).getVisibility());
        assertEquals(1, results.getCount());
        View row = results.getChildAt(0);
        assertEquals("London", text(row, R.id.ser_text));
        assertEquals("United Kingdom", text(row, R.id.ser_cntry));
        // Both figures come from one reading: 11.00 °C × 1.8 + 32 = 51.80 °F.
        assertEquals("51.80\u00b0F", text(row, R.id.ser_fer));
        assertEquals("11.00\u00b0C", text(row, R.id.ser_cel));
        // The help icon stays hidden while there is a result.
        assertEquals(View.GONE, add.findViewById(R.id.img_help).getVisibility());

        // The shown results change only when the next search's arrive, so a layout meanwhile holds.
        box.setText("atlantis");
        add.findViewById(R.id.search).performClick();
        // Only the background half of the new search runs; its results wait on the main looper, so
        // the adapter should still hold London.
        background();
        results.requestLayout();
        // Forcing a measure and layout rebinds the rows from the adapter, which would expose any
        // early change to its data.
        results.measure(View.MeasureSpec.makeMeasureSpec(results.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(results.getHeight(), View.MeasureSpec.EXACTLY));
        results.layout(results.getLeft(), results.getTop(), results.getRight(), results.getBottom());
        assertEquals("London", text(results.getChildAt(0), R.id.ser_text));
        settle();
        // Once the main thread delivers the empty results, the list empties.
        assertEquals(0, results.getCount());
    }

    @Test
    public void namesAreReadAsUtf8() {
        Add add = start("ch");
        // The expected name carries a non-ASCII letter, so it matches only if the bytes are
        // decoded as UTF-8.
        search(add, "z");
        assertEquals("Z\u00fcrich", text(((ListView) add.findViewById(R.id.search_list)).getChildAt(0), R.id.ser_text));
    }

    @Test
    public void noResultShowsTheHelpIconAndOfflineAnAlert() {
        Add add = start("us");
        // Searching a name in a country that lacks it gives no rows and shows the help icon.
        search(add, "London");
        assertEquals(0, ((ListView) add.findViewById(R.id.search_list)).getCount());
        assertEquals(View.VISIBLE, add.findViewById(R.id.img_help).getVisibility());

        // With no active network, both a search and a map tap show the no-network alert instead of
        // a look-up, and the plus button that would store a place stays invisible.
        offline();
        search(add, "New York");
        assertEquals(add.getString(R.string.nonet_msg), alertMessage());
        assertEquals(0, ((ListView) add.findViewById(R.id.search_list)).getCount());
        View map = mapView(add, R.id.map_view);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        settle();
        assertEquals(add.getString(R.string.nonet_msg), alertMessage());
        assertEquals(View.INVISIBLE, add.findViewById(R.id.btn_plus).getVisibility());
    }

    @Test
    public void helpShowsTheTypedCityOrWashington() {
        Add add = start("us");
        ((EditText) add.findViewById(R.id.edt_search)).setText("Pariss");
        add.findViewById(R.id.img_help).performClick();
        // The help text names the city that was typed.
        assertEquals(add.getString(R.string.ser_msg, "Pariss"), alertMessage());

        ((EditText) add.findViewById(R.id.edt_search)).setText(" ");
        add.findViewById(R.id.img_help).performClick();
        assertEquals(add.getString(R.string.ser_msg, "Washington"), alertMessage());
    }

    @Test
    public void clearGoesBackFromTheResultsToTheMap() {
        Add add = start("us");
        search(add, "Atlantis");
        // Clear undoes a search: list and help icon hidden, map card back, search box emptied.
        add.findViewById(R.id.btn_clear).performClick();

        assertEquals(View.GONE, add.findViewById(R.id.search_list).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.lay_map).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.img_help).getVisibility());
        assertEquals("", text(add.getWindow().getDecorView(), R.id.edt_search));
    }

    @Test
    public void pickingAResultStoresItAndHandsItBack() {
        Add add = start("us");
        search(add, "new york");
        ((ListView) add.findViewById(R.id.search_list)).getChildAt(0).performClick();

        // Tapping the first row returns RESULT_OK with the place under the DATA extra, carrying
        // the id of the row it was stored as.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        TempInfo picked = (TempInfo) shadowOf(add).getResultIntent().getSerializableExtra("DATA");
        assertEquals("New York", picked.city);
        // Reading that id back shows the row holds the city, its country's full name and the cid.
        TempInfo stored = stored(picked.id);
        assertEquals("New York", stored.city);
        assertEquals("United States", stored.country);
        assertEquals(5128581, stored.cid);
        assertTrue(add.isFinishing());
    }

    @Test
    public void tappingTheMapFillsTheCardAndItsMarkerFillsItAgainAndPlusStoresIt() {
        Add add = start("fr");
        View map = mapView(add, R.id.map_view);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // A tap at the map's centre looks up the nearest place; with the camera on France that is
        // Paris, shown on the card under the map.
        tap(map, x, y);
        settle();
        View card = add.findViewById(R.id.lay_map);
        assertEquals("Paris", text(card, R.id.ser_text));
        assertEquals("France", text(card, R.id.ser_cntry));
        assertEquals("13.25\u00b0C", text(card, R.id.ser_cel));

        // 120 px further north lies nearer London; the camera follows the tap, so Paris's marker
        // is then 120 px below the centre.
        tap(map, x, y - 120);
        settle();
        assertEquals("London", text(card, R.id.ser_text));
        // The marker fills the card at once, with no look-up.
        tap(map, x, y + 120);
        assertEquals("Paris", text(card, R.id.ser_text));

        // Plus stores the card's place and returns it the same way a picked row does.
        add.findViewById(R.id.btn_plus).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        TempInfo picked = (TempInfo) shadowOf(add).getResultIntent().getSerializableExtra("DATA");
        assertEquals("France", stored(picked.id).country);
        assertEquals(2988507, stored(picked.id).cid);
    }

    @Test
    public void backStoresNothing() {
        Add add = start("fr");
        // Back leaves with RESULT_CANCELED and adds nothing, as the empty DBQuery.getList() shows.
        add.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
        assertTrue(new DBQuery(add).getList().isEmpty());
    }
}
