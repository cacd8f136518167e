/*
 * Tests the list screen of stored places: each test stores rows through store(), launches
 * TempListActivity and calls settle() so the refresh that starts with the screen has finished
 * before rows are read. The refresh looks a place up by name when its cid is 0 and by id when its
 * reading has gone stale, writes the result back, and the rows then show the stored values, which
 * stored() confirms. Other tests cover an offline start, deleting, opening a detail, adding
 * through Add and the floating button.
 */
package com.vellavo.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class TempListActivityTest extends AppTest {

    private static View row(Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // ask only for rows on screen.
        RecyclerView list = activity.findViewById(R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    @Test
    public void showsTheSavedPlaces() {
        TempInfo london = place("London", "GB", 2643743);
        // 284.15 K is 11.00 °C, which × 1.8 + 32 gives 51.80 °F.
        london.temp = 284.15;
        london.icon = "10d";
        store(london);
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        View row = row(activity, 0);
        assertEquals("London", text(row, R.id.itm_text));
        assertEquals("United Kingdom", text(row, R.id.itm_cntry));
        assertEquals("51.80\u00b0F", text(row, R.id.itm_fer));
        assertEquals("11.00\u00b0C", text(row, R.id.itm_cel));
        assertNotNull(((ImageView) row.findViewById(R.id.img_icon)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_nonet).getVisibility());
    }

    @Test
    public void offlineShowsTheBannerAndTheStoredRowsWithoutRefresh() {
        // An unknown country code shows as ---; offline no refresh starts, so the cid of 0 stays
        // and no progress dialog appears.
        TempInfo unknown = store(place("Atlantis", "zz", 0));
        offline();
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_nonet).getVisibility());
        assertEquals("---", text(row(activity, 0), R.id.itm_cntry));
        assertEquals(0, stored(unknown.id).cid);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshLooksUpNewPlacesByNameAndStaleOnesById() {
        long now = System.currentTimeMillis() / 1000;
        // cid 0 marks Paris as never looked up, so the refresh finds it by name.
        TempInfo paris = store(place("Paris", "FR", 0));
        TempInfo stale = place("London", "GB", 2643743);
        // Stored 1801 s ago, London counts as stale and is read again by id; Tokyo, stored now,
        // keeps its 300 K.
        stale.time = now - 1801;
        store(stale);
        TempInfo fresh = store(place("Tokyo", "JP", 1850147));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        // The refresh shows a progress dialog as the screen opens and dismisses it when done.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle();

        assertFalse(progress.isShowing());
        assertEquals(2988507, stored(paris.id).cid);
        assertEquals(286.4, stored(paris.id).temp, 1e-9);
        assertTrue(stored(stale.id).time >= now);
        assertEquals(284.15, stored(stale.id).temp, 1e-9);
        assertEquals(300, stored(fresh.id).temp, 1e-9);
        // Row 0 is Paris with its new 286.4 K: 13.25 °C, and 13.25 × 1.8 + 32 = 55.85 °F.
        assertEquals("55.85\u00b0F", text(row(activity, 0), R.id.itm_fer));

        // The refresh of the first menu item looks up a place stored since.
        TempInfo oslo = store(place("Oslo", "NO", 0));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The refresh button is the action view of the toolbar's first menu item.
        toolbar.getMenu().getItem(0).getActionView().performClick();
        settle();
        assertEquals(3143244, stored(oslo.id).cid);
        // Rows follow storage order, so Oslo, stored fourth, is row 3.
        assertEquals("Oslo", text(row(activity, 3), R.id.itm_text));
    }

    @Test
    public void aNameTheServiceDoesNotKnowStaysAsItWas() {
        // The stub service does not know Atlantis, so its cid stays 0 and its name is kept.
        TempInfo unknown = store(place("Atlantis", "GR", 0));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        assertEquals(0, stored(unknown.id).cid);
        assertEquals("Atlantis", text(row(activity, 0), R.id.itm_text));
    }

    @Test
    public void deleteRemovesThePlaceFromTheDatabaseAndTheList() {
        TempInfo paris = store(place("Paris", "FR", 2988507));
        TempInfo tokyo = store(place("Tokyo", "JP", 1850147));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        // Delete on row 0 takes Paris out of the table; stored() of an id that is gone reads back
        // an empty city.
        View delete = row(activity, 0).findViewById(R.id.img_delete);
        delete.performClick();
        // A second tap while the row is leaving changes nothing more.
        delete.performClick();
        settle();
        assertEquals(1, rows(activity));
        assertEquals("Tokyo", text(row(activity, 0), R.id.itm_text));
        assertEquals("", stored(paris.id).city);
        assertEquals("Tokyo", stored(tokyo.id).city);
    }

    @Test
    public void anotherScreenClosingItsDatabaseLeavesTheListsOpen() {
        TempInfo paris = store(place("Paris", "FR", 2988507));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();
        // Add opens and closes its own adapter; the list's connection must stay usable for the
        // delete below.
        Robolectric.buildActivity(Add.class).setup().destroy();

        row(activity, 0).findViewById(R.id.img_delete).performClick();
        assertEquals("", stored(paris.id).city);
    }

    @Test
    public void tappingARowOpensItsDetail() {
        store(place("Paris", "FR", 2988507));
        TempInfo tokyo = store(place("Tokyo", "JP", 1850147));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        // Row 1 opens DetailActivity with Tokyo's id in the ID extra.
        row(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(tokyo.id, started.getIntExtra("ID", 0));
    }

    @Test
    public void theFloatingButtonAddsThePlacePickedOnAdd() {
        store(place("Paris", "FR", 2988507));
        TempListActivity activity = Robolectric.setupActivity(TempListActivity.class);
        settle();

        activity.findViewById(R.id.fab).performClick();
        // The button starts Add for a result; the place sent back under DATA is stored first,
        // since Add stores before it returns.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Add.class.getName(), started.getComponent().getClassName());
        TempInfo picked = store(place("Cairo", "EG", 360630));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("DATA", picked));
        // The list is laid out again as the screen comes back, before the scroll.
        activity.findViewById(R.id.list).requestLayout();
        // The two idle steps run work posted with delays before the new row is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, rows(activity));
        assertEquals("Cairo", text(row(activity, 1), R.id.itm_text));
    }

    @Test
    public void theFloatingButtonHidesOnScrollingDownAndOnPauseAndComesBack() {
        // Twenty rows make the list long enough to scroll.
        for (int i = 0; i < 20; i++)
            store(place("Place " + i, "FR", 2988507));
        ActivityController<TempListActivity> controller = Robolectric.buildActivity(TempListActivity.class).setup();
        TempListActivity activity = controller.get();
        settle();
        View fab = activity.findViewById(R.id.fab);
        RecyclerView list = activity.findViewById(R.id.list);

        // Scrolling down hides the button and scrolling back up shows it; pause hides it and
        // resume brings it back.
        list.scrollBy(0, 100);
        assertEquals(View.GONE, fab.getVisibility());
        list.scrollBy(0, -50);
        assertEquals(View.VISIBLE, fab.getVisibility());
        controller.pause();
        assertEquals(View.GONE, fab.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
