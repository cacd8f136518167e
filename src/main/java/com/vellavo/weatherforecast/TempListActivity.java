/*
 * Shows the saved places in a scrolling list and keeps their readings fresh. onCreate wires the
 * list, the add button and a banner ad, then calls updateData, which loads rows from DBQuery and,
 * when online, starts one GetTemp. That task shows a blocking dialog, fetches new readings in the
 * background through Utils, which writes them to the database, and then reloads the list from the
 * database on the UI thread. isTaskRunning is the shared flag that keeps a second refresh from
 * starting while one is running. Taps on a row open DetailActivity, and the add button opens Add
 * for a result that is appended to the list.
 */
package com.vellavo.weatherforecast;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the saved places with their latest reading. aList is the one list shared with the adapter,
 * so it is always cleared and refilled in place and never replaced. GetTemp reads a copy of it.
 */
public class TempListActivity extends AppCompatActivity {
    /**
     * Only its equality matters: onActivityResult accepts a result only when it comes back with
     * this code.
     */
    private static final int REQUEST_ADD_PLACE = 50;
    /**
     * Public so that the adapter's delete button can reach the database through this activity.
     */
    public DBQuery dbq;
    private RecyclerView rList;
    private TempListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView noNet;
    private ProgressDialog progressDialog;
    /**
     * Set in updateData just before a GetTemp starts and cleared in its onPostExecute. Both run on
     * the UI thread.
     */
    private boolean isTaskRunning = false;
    private ArrayList<TempInfo> aList = new ArrayList<>();
    private Animation mFabVisible, mFabGone;
    private FloatingActionButton fab;
    /**
     * Readings older than this are refetched: with 1800, a row read 1000 s ago is kept and one
     * read 2000 s ago is fetched again.
     */
    private final int UPDATE_TIME = 1800;//secs

    private boolean isOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rList = findViewById(R.id.list);
        noNet = findViewById(R.id.txt_nonet);
        fab = findViewById(R.id.fab);
        rList.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        rList.setLayoutManager(mLayoutManager);

        dbq = new DBQuery(this);
        isOnline = Utils.isOnline(this);

        // The adapter gets aList itself. Row taps pass the row id and the city text view, which
        // becomes the shared element of the "shortDetail" transition.
        mAdapter = new TempListAdapter(aList, TempListActivity.this, new TempListAdapter.Listener() {
            @Override
            public void onListItemClick(int id, View itm) {
                Intent intent = new Intent(TempListActivity.this, DetailActivity.class);
                intent.putExtra("ID", id);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(TempListActivity.this, itm, "shortDetail");
                startActivity(intent, options.toBundle());
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });

        rList.setAdapter(mAdapter);
        // The first load shows the database rows at once, before any network result arrives.
        updateData();
        mFabVisible = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_visible);
        mFabGone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_gone);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TempListActivity.this, Add.class);
                startActivityForResult(intent, REQUEST_ADD_PLACE);
                overridePendingTransition(R.anim.scale_bottom_in, R.anim.hold_out);
            }
        });

        // hide the button while scrolling down, show it again when scrolling up
        rList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0 falls into the else branch. The visibility checks stop the animation
                // from restarting on every scroll event.
                if (dy > 0) {
                    if (fab.getVisibility() == View.VISIBLE) {
                        fab.startAnimation(mFabGone);
                        fab.setVisibility(View.GONE);
                    }
                } else {
                    if (fab.getVisibility() == View.GONE) {
                        fab.startAnimation(mFabVisible);
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        AdView mAdView = findViewById(R.id.temp_adView);
        // A new banner ad request is made each time the activity is created.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_temp_list, menu);
        // The first menu item must carry an action view. Its clicks run the same refresh as
        // onCreate.
        MenuItem item = menu.getItem(0);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateData();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ADD_PLACE && resultCode == RESULT_OK) {
            // The new place goes straight into aList with its insert notice. The scroll runs 500 ms
            // later, using the last index at that moment.
            TempInfo ti = (TempInfo) data.getSerializableExtra("DATA");
            aList.add(ti);
            // The index is that of the appended row: with 3 rows before, the new row is at index
            // 3.
            mAdapter.notifyItemInserted(aList.size() - 1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rList.smoothScrollToPosition(aList.size() - 1);
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause, so the button animates back in when this screen returns.
        if (fab.getVisibility() == View.GONE) {
            fab.startAnimation(mFabVisible);
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fab.getVisibility() == View.VISIBLE) {
            fab.startAnimation(mFabGone);
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed here, so nothing may use dbq after this point.
        dbq.closeDatabase();
        super.onDestroy();
    }

    /**
     * The offline banner is updated on every call. The list is reloaded only when no GetTemp is
     * running, because that task rereads it when it ends.
     */
    private void updateData() {
        isOnline = Utils.isOnline(this);
        if (isOnline) {
            noNet.setVisibility(View.GONE);
        } else {
            noNet.setVisibility(View.VISIBLE);
        }
        if (!isTaskRunning) {
            aList.clear();
            aList.addAll(dbq.getList());
            mAdapter.notifyDataSetChanged();
            // With no network, only the database rows are shown and no task starts, so
            // isTaskRunning stays false.
            if (isOnline) {
                isTaskRunning = true;
                new GetTemp().execute();
            }
        }
    }

    private void showProgressDialog() {
        // A new dialog is made on each call. It cannot be cancelled, so the user waits until
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this, R.style.ThemeDialogCustom);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    class GetTemp extends AsyncTask<Void, Void, Void> {
        /**
         * Collects the city ids of the stale rows, so that they can be fetched in one batch.
         */
        final ArrayList<Long> lCtid = new ArrayList<>();
        // Copied on the UI thread, so that changes to aList there do not reach doInBackground.
        final ArrayList<TempInfo> rows = new ArrayList<>(aList);

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Seconds since the epoch, in the same unit as ti.time.
            long curTime = new Date().getTime() / 1000;
            for (int i = 0; i < rows.size(); i++) {
                TempInfo ti = rows.get(i);
                // Rows with cid 0 are fetched one request at a time by city name, whatever their
                // age. The other rows are queued only when stale.
                if (ti.cid == 0) {
                    Utils.getInfoByCity(ti.id, ti.city, dbq);
                } else {
                    if ((curTime - ti.time) > UPDATE_TIME) {
                        lCtid.add(ti.cid);
                    }
                }
            }
            if (lCtid.size() > 0) {
                // One request covers all stale rows. For example, ids 5 and 7 are joined as "5,7".
                Utils.getInfoByIds(TextUtils.join(",", lCtid), dbq);
            } else {
                // When there is nothing to batch, the task still waits 500 ms, so the dialog stays
                // up at least that long.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The background work wrote only to the database, so the list is rebuilt from it
            // instead of from rows.
            aList.clear();
            aList.addAll(dbq.getList());

            //refresh the adapter
            mAdapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            isTaskRunning = false;
        }
    } // end of AsyncTask
} //end of temp list activity
