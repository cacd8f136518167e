/*
 * Shows the weather of one stored place. onCreate loads it from DBQuery by the "ID" extra, fills
 * the detail views through setData and starts GetForecastData, whose slots join lTempInfo, the
 * list that IconAdapter draws as a horizontal strip. Tapping a slot shows that slot through
 * setData. Tapping the map fetches the reading at that point through GetInfo, which calls setInfo
 * to make it the shown place, adds a marker and fetches its forecast. mMarkerTags links each
 * marker to its reading, so tapping a marker restores that place through setInfo. The share button
 * renders the screen to an image and sends it with a caption.
 */
package com.vellavo.weatherforecast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements MyConstants, OnMapReadyCallback {
    /**
     * Database key of the place from the "ID" extra; 0 when the extra is absent.
     */
    private int id;
    private ProgressDialog progressDialog;
    private LinearLayout root;
    private ImageView btnShare;
    /**
     * Time of the reading now on screen, used in the share caption; setData refreshes it, so after
     * a slot tap it holds the slot's time.
     */
    private Date infoDateTime;
    private TextView tvCel, tvFer, tvName, tvCountry,
            tvHumid, tvDescrip, tvPress, tvWind, tvRain, tvRainTtl;
    private ImageView imgWD, imgRain;
    private RecyclerView icnForecast;
    private DBQuery dbq;
    /**
     * The place shown, as its current reading; setInfo replaces it, while setData can show a
     * forecast slot without changing it.
     */
    private TempInfo tInfo;
    private LinearLayout pbForecast;
    private IconAdapter iconAdapter;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * The same instance backs IconAdapter, so edits here show only after notifyDataSetChanged.
     */
    private final ArrayList<TempInfo> lTempInfo = new ArrayList<>();
    /**
     * Each marker put on the map, with the reading it stands for; a marker tap looks its reading
     * up here.
     */
    private final HashMap<Marker, TempInfo> mMarkerTags = new HashMap<>();
    /**
     * Position of the highlighted slot in the strip; setInfo resets it to 0.
     */
    private int mPrevIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        // Falls back to 0 when the intent carries no "ID" extra.
        id = getIntent().getIntExtra("ID", 0);
        root = findViewById(R.id.root);
        btnShare = findViewById(R.id.btn_share);
        tvName = findViewById(R.id.city_name);
        tvCountry = findViewById(R.id.cntry);
        tvCel = findViewById(R.id.det_cel);
        tvFer = findViewById(R.id.det_fer);
        tvHumid = findViewById(R.id.txt_humid);
        tvDescrip = findViewById(R.id.txt_discrip);
        tvPress = findViewById(R.id.txt_press);
        tvWind = findViewById(R.id.txt_wind);
        tvRain = findViewById(R.id.txt_rain);
        tvRainTtl = findViewById(R.id.ttl_rain);
        imgRain = findViewById(R.id.img_rain);
        imgWD = findViewById(R.id.img_wind);
        icnForecast = findViewById(R.id.icn_forecast);
        pbForecast = findViewById(R.id.progressBar);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Map setup continues in onMapReady, which reads tInfo for the first marker.
        mapFragment.getMapAsync(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        icnForecast.setLayoutManager(layoutManager);

        dbq = new DBQuery(this);

        tInfo = dbq.getTempInfo(id);
        tvName.setText(tInfo.city);
        // Shows the stored country value as it is, while setInfo maps a country code to its name.
        tvCountry.setText(tInfo.country);
        // Index 0 of lTempInfo is always the current reading, and forecast slots follow it.
        // mPrevIndex indexes this list.
        lTempInfo.add(tInfo);

        // Started after tInfo is loaded, because the task takes tInfo as its place and reads its cid.
        new GetForecastData().execute();

        setData(tInfo);
        // Reading times are Unix seconds, and multiplying by 1000 gives the milliseconds Date
        // expects; time is a long, so the product does not overflow.
        infoDateTime = new Date(tInfo.time * 1000);

        iconAdapter = new IconAdapter(lTempInfo);
        icnForecast.setAdapter(iconAdapter);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until onResume runs on return from the share, or until the
                // catch below closes it.
                showProgressDialog();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, tInfo.city + " Weather At *" + new SimpleDateFormat("EEE, HH:mm", Locale.ENGLISH).format(infoDateTime) + "* \nGet App https://play.google.com/store/apps/details?id=com.vellavo.weatherforecast");
                sendIntent.setType("image/jpeg");
                // Renders root at this moment and attaches the content URI of the saved image; the
                // read flag lets the receiving app open it.
                sendIntent.putExtra(Intent.EXTRA_STREAM, viewToBitmap(root));
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Limits the share to a single target package; if that package is absent,
                // startActivity throws and the catch runs.
                sendIntent.setPackage("com.whatsapp");
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // WhatsApp is not installed, so there is no share to wait for.
                    progressDialog.dismiss();
                }
            }
        });

        // Loads the banner with a default ad request.
        AdView mAdView = findViewById(R.id.detail_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // After 3 seconds, initialises the interstitial SDK and shows an interstitial only on a
        // fresh start, not when the activity is recreated with saved state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppBrain.init(DetailActivity.this);
                if (savedInstanceState == null)
                    InterstitialBuilder.create().show(DetailActivity.this);
            }
        }, 3000);
    }

    /**
     * Renders the view at its current size into temp.png, replacing the file each time, and returns
     * the file's content URI from the FileProvider. The view must already be laid out, because
     * createBitmap rejects a zero width or height.
     */
    private Uri viewToBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);

        File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.png");
        try {
            // createNewFile returns false if the file already exists; the stream below overwrites
            // it either way.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The authority must match a FileProvider the app declares as its package name plus
        // ".fileprovider"; otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
    }

    /**
     * Makes the given reading the shown place: it resolves the country name, marks the reading
     * selected, rebuilds the strip from the reading and its stored forecastData, and shows it. A
     * reading whose forecast has not yet arrived shows only itself until GetForecastData adds its
     * slots.
     */
    private void setInfo(TempInfo tInfo) {
        this.tInfo = tInfo;
        String cntry;
        // DBQuery keeps codes and names in parallel lists; the code is looked up lower-cased, so
        // "GB" is searched as "gb", and with no match the raw value is shown.
        int idx = dbq.mCountryCodeArray.indexOf(tInfo.country.toLowerCase(Locale.ENGLISH));
        if (idx >= 0)
            cntry = dbq.mCountryArray.get(idx);
        else
            cntry = tInfo.country;
        tInfo.isSelected = true;
        // Position 0 is the current reading, so the highlight goes back to it.
        mPrevIndex = 0;
        tvName.setText(tInfo.city);
        tvCountry.setText(cntry);
        lTempInfo.clear();
        lTempInfo.add(tInfo);
        for (TempInfo ti : tInfo.forecastData) {
            // Slots keep isSelected from an earlier visit, so each one is cleared before it
            // rejoins the strip.
            ti.isSelected = false;
            lTempInfo.add(ti);
        }
        iconAdapter.notifyDataSetChanged();
        setData(tInfo);
    }

    /**
     * Fills the detail views from one reading, either a current reading or a forecast slot, and
     * updates infoDateTime for the share caption.
     */
    private void setData(TempInfo tInfo) {
        tvCel.setText(Utils.getCelsius(tInfo.temp));
        tvFer.setText(Utils.getFahrenheit(tInfo.temp));
        // The flag overload of Html.fromHtml exists from API 24; earlier versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvHumid.setText(Html.fromHtml("<b>" + tInfo.humidity + "</b> %", Html.FROM_HTML_MODE_LEGACY));
            tvPress.setText(Html.fromHtml("<b>" + tInfo.pressure + "</b> hPa", Html.FROM_HTML_MODE_LEGACY));
            // wind_speed is treated as metres per second, and times 3.6 gives km/h; for example 5
            // m/s shows as 18 through Utils.formatter.
            tvWind.setText(Html.fromHtml("<b>" + Utils.formatter.format(tInfo.wind_speed * 3.6) + "</b> Km/h", Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvHumid.setText(Html.fromHtml("<b>" + tInfo.humidity + "</b> %"));
            tvPress.setText(Html.fromHtml("<b>" + tInfo.pressure + "</b> hPa"));
            tvWind.setText(Html.fromHtml("<b>" + Utils.formatter.format(tInfo.wind_speed * 3.6) + "</b> Km/h"));
        }
        // rain must hold a label and an amount joined by '#'; for example "snow#1.25" shows the
        // snow icon and 1.25 mm.
        String[] rs = tInfo.rain.split("#");
        tvRainTtl.setText(rs[0]);
        if (rs[0].startsWith("snow"))
            imgRain.setImageResource(R.drawable.snow);
        else
            imgRain.setImageResource(R.drawable.rain);
        // Only the exact text "0.00" dims the icon, to 40% opacity; any other amount shows it
        // fully.
        if (rs[1].equals("0.00"))
            imgRain.setAlpha(0.4f);
        else
            imgRain.setAlpha(1.0f);
        tvRain.setText(Html.fromHtml("<b>" + rs[1] + "</b> mm"));
        // The arrow image turns by the wind direction in degrees.
        imgWD.setRotation((float) tInfo.wind_deg);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            imgWD.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tvDescrip.setText(tInfo.descrip);
        infoDateTime = new Date(tInfo.time * 1000);
    }

    /**
     * Keeps the map and runs initializeMap, logging any exception so that a failed setup does not
     * end the activity.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the shown place from its lat_lon JSON (keys "lat" and "lon"), zooms to level 10 there,
     * and registers the tap handlers. A lat_lon that is not such JSON, like the default empty
     * string, skips the marker, but the handlers are still registered.
     */
    private void initializeMap() {
        try {
            JSONObject lat_lon = new JSONObject(tInfo.lat_lon);
            double latitude = lat_lon.getDouble("lat");
            double longitude = lat_lon.getDouble("lon");
            LatLng latLon = new LatLng(latitude, longitude);
            MarkerOptions marker = new MarkerOptions().position(latLon).title(tInfo.city);
            Marker mrkr = googleMap.addMarker(marker);
            mrkr.showInfoWindow();
            mMarkerTags.put(mrkr, tInfo);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLon).zoom(10).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ltLn) {
                if (Utils.isOnline(DetailActivity.this)) {
                    // Each map tap starts its own lookup for the tapped point.
                    new GetInfo().execute(ltLn);
                } else {
                    Toast.makeText(DetailActivity.this, R.string.nonet_msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default reaction: it opens the marker's info
                // window and moves the camera to it.
                setInfo(mMarkerTags.get(marker));
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From API 21 the activity finishes after its exit transition; earlier versions finish
        // with a slide animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
        super.onBackPressed();
    }

    // Get direction of wind
    private String getDirection(double deg) {
        // Shifts by half a 22.5-degree sector so each name covers a sector centred on its point,
        // then indexes from NNE. For example, 90 gives 78.75 and index 3 ("E"), and 0 gives 348.75
        // and index 15 ("N"). Inputs from 0 up to 360 stay within the 16 names.
        double disp = deg - 22.5 / 2;
        if (disp < 0)
            disp = disp + 360;

        int ind = (int) (disp / 22.5);
        String[] directs = new String[]{"NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
        return directs[ind];
    }

    /**
     * Draws each reading in the strip as weekday, time and icon, and highlights the selected one.
     */
    class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder> {
        private final ArrayList<TempInfo> mDataset;

        // Provide a suitable constructor (depends on the kind of dataset)
        public IconAdapter(ArrayList<TempInfo> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public IconAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_forecast, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element
            holder.setItem(mDataset.get(position), position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        /**
         * Also handles taps on its row, finding the reading by the position kept in the row's tag.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final View v;
            private final TextView mDate;
            private final TextView mTime;
            private final ImageView mIcon;

            public ViewHolder(View v) {
                super(v);
                this.v = v;
                this.v.setOnClickListener(this);
                mDate = this.v.findViewById(R.id.date);
                mTime = this.v.findViewById(R.id.time);
                mIcon = this.v.findViewById(R.id.img_icon);
            }

            public void setItem(TempInfo ti, int position) {
                // time is Unix seconds, shown in English as weekday and 24-hour time in the
                // device's time zone, for example "Mon" and "15:00".
                Date d = new Date(ti.time * 1000);
                mDate.setText(new SimpleDateFormat("EEE", Locale.ENGLISH).format(d));
                mTime.setText(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(d));

                // header_4 marks the selected slot and header_5 the others.
                if (ti.isSelected)
                    v.setBackgroundResource(R.drawable.header_4);
                else
                    v.setBackgroundResource(R.drawable.header_5);
                // Stores the bound position for onClick, and every rebind updates it.
                v.setTag(position);
                try {
                    // Icons are PNG assets under icons/ named by the reading's icon code; if the
                    // asset is missing, IOException is logged and the view keeps its previous
                    // image.
                    InputStream ims = getAssets().open("icons/" + ti.icon + ".png");
                    Drawable d1 = Drawable.createFromStream(ims, null);
                    ims.close();
                    mIcon.setImageDrawable(d1);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                // Tapping the slot that is already highlighted does nothing.
                if (index != mPrevIndex) {
                    TempInfo ti = lTempInfo.get(index);
                    ti.isSelected = true;
                    // Moves the highlight and rebinds the whole strip; tInfo stays the place, so
                    // only the detail views change.
                    lTempInfo.get(mPrevIndex).isSelected = false;
                    notifyDataSetChanged();
                    mPrevIndex = index;
                    setData(ti);
                }
            }
        }
    }

    /**
     * Returning from the share closes the progress dialog that the share button opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
    }

    /**
     * Creates a new untitled, non-cancelable dialog each time and keeps it in progressDialog, so
     * later dismiss calls reach the newest one.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.ThemeDialogCustom);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fetches the current reading at a tapped map point and makes it the shown place, with its own
     * marker and forecast fetch, behind the progress dialog.
     */
    class GetInfo extends AsyncTask<LatLng, Void, TempInfo> {
        /**
         * The tapped point, kept from doInBackground so onPostExecute can place the marker.
         */
        LatLng ltLn;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected TempInfo doInBackground(LatLng... params) {
            JSONObject data;
            TempInfo ti;
            ltLn = params[0];
            // Latitude fills %1$s and longitude %2$s, and the key parameter is appended after
            // them.
            String url = String.format(URL_CORDS, ltLn.latitude, ltLn.longitude) + URL_ID;
            data = Utils.callWebService(url);
            try {
                ti = Utils.parseInfo(data);
            } catch (JSONException | NullPointerException e) {
                ti = null;
                e.printStackTrace();
            }
            return ti;
        }

        @Override
        protected void onPostExecute(TempInfo ti) {
            if (ti != null) {
                // setInfo must run first, because the new GetForecastData reads tInfo when it is
                // created and so fetches slots for this new place.
                setInfo(ti);
                new GetForecastData().execute();
                MarkerOptions marker = new MarkerOptions().position(ltLn).title(ti.city);
                Marker mrkr = googleMap.addMarker(marker);
                mrkr.showInfoWindow();
                // tInfo is now ti, since setInfo has just set it.
                mMarkerTags.put(mrkr, tInfo);
                // Pans to the tapped point and keeps the current zoom level.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(ltLn).zoom(googleMap.getCameraPosition().zoom).build()));
            }
            if (progressDialog != null)
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
        }
    }

    // Get forecast data for the current city
    private class GetForecastData extends AsyncTask<Void, Void, Void> {
        // The place shown when the task is made, and the slots fetched for it.
        private final TempInfo place = tInfo;
        /**
         * Filled off the main thread and read only in onPostExecute, so the shared lists change
         * only on the main thread.
         */
        private final ArrayList<TempInfo> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbForecast.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject data;
            // Requests the forecast by the place's cid, and each entry of "list" becomes one slot.
            String url = URL_5_3_FC + place.cid + URL_ID;
            data = Utils.callWebService(url);
            // A null response leaves found empty, and a parse error keeps the slots parsed before
            // it.
            if (data != null) {
                try {
                    JSONArray list = data.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        found.add(Utils.parseInfo(list.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // The slots stay with their place, so a later setInfo on this reading, for example
            // from its marker, rebuilds the strip with them.
            place.forecastData.addAll(found);
            // The strip takes the slots only while their place is still the one shown.
            if (place == tInfo)
                lTempInfo.addAll(found);
            // Resets the strip to wrap its content once the slots are in.
            icnForecast.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            pbForecast.setVisibility(View.GONE);
            iconAdapter.notifyDataSetChanged();
        }
    }
}
