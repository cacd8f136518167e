/*
 * Lets the user pick a city to add, either by a text search limited to one country or by tapping
 * the map. A search runs through callSearch and GetList, which fill the shared list shown by
 * ListAdapter. A map tap runs GetInfo for those coordinates, drops a marker and records it in
 * mMarkerTags, so that tapping the marker again re-shows its data through setData. Tapping a
 * result row or the plus button calls addLocation, which stores the city through DBQuery, returns
 * it to the caller with RESULT_OK and finishes. countryCode is shared state that steers both the
 * map camera and the search query.
 */
package com.vellavo.weatherforecast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Add extends Activity implements MyConstants,OnMapReadyCallback{

	private EditText serText;
	private ImageView search,mPlus,clearSearch,help;	
	private ProgressBar mPB;
	private ProgressDialog progressDialog;
	/**
	 * Backing list of ListAdapter; the adapter keeps this same instance, so results are swapped in
	 * by clear and addAll on the UI thread, never by reassignment.
	 */
	private final ArrayList<TempInfo> list = new ArrayList<TempInfo>();	
	private ListAdapter la;
	private ListView lv;
	private Spinner mSpinnerCountry;
	private DBQuery dbq;
	private SharedPreferences mPrefs;
	/**
	 * Key into dbq.mCountryCodeArray; it can stay empty when the preference, the network and the
	 * locale all give nothing.
	 */
	private String countryCode="";
	private RelativeLayout layMap;
	private TextView mCity,mCountry,mTCel,mTFer;	
	/**
	 * Read by the same index as dbq.mCountryCodeArray; each entry is a "lat#lon" string that
	 * animateMap splits.
	 */
	private List<String> mCordsArray;
	
	private GoogleMap googleMap;
	private MapFragment mapFragment;
	/**
	 * Links each marker added by GetInfo to its weather data so a later marker tap can refill the
	 * details panel; entries are only added.
	 */
	private final HashMap<Marker, TempInfo> mMarkerTags = new HashMap<Marker, TempInfo>();

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.add);		
		serText = findViewById(R.id.edt_search);
		search = findViewById(R.id.search);
		clearSearch = findViewById(R.id.btn_clear);
		mPB = findViewById(R.id.progressBar);
		lv = findViewById(R.id.search_list);
		layMap = findViewById(R.id.lay_map);
		mCity = findViewById(R.id.ser_text);
		mCountry = findViewById(R.id.ser_cntry);
		mTCel = findViewById(R.id.ser_cel);
		mTFer = findViewById(R.id.ser_fer);
		mPlus = findViewById(R.id.btn_plus);
		help = findViewById(R.id.img_help);		
		mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map_view);
		// onMapReady arrives later, and googleMap stays null until then, which is why the spinner
		// listener checks it before animating.
		mapFragment.getMapAsync(this);
		
		mPrefs= getSharedPreferences("RealTemp", MODE_PRIVATE);
		// The country is taken from the saved preference first, then from the network's country
		// ISO code, and last from the device locale; for example, with no preference and no
		// network country, a locale country of "US" becomes "us".
		countryCode = mPrefs.getString(KEY_COUNTRY_CODE, "");
		if(countryCode.trim().equals("")){
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = tm.getNetworkCountryIso().toLowerCase(Locale.ENGLISH);
		}
		if(countryCode.trim().equals("")){
			countryCode = getResources().getConfiguration().locale.getCountry().toLowerCase();
		}
		dbq = new DBQuery(Add.this);
		mSpinnerCountry = findViewById(R.id.spinner);
		mSpinnerCountry.setAdapter(new CountryListAdapter());
		if(!countryCode.trim().equals(""))
			mSpinnerCountry.setSelection(dbq.mCountryCodeArray.indexOf(countryCode));
		mSpinnerCountry.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {					
				// The position maps straight to a code because CountryListAdapter lists
				// mCountryArray, whose indexes match mCountryCodeArray.
				countryCode = dbq.mCountryCodeArray.get(position);
				Editor mEdit = mPrefs.edit();
				mEdit.putString(KEY_COUNTRY_CODE, countryCode);
				// Saved so that the next launch starts from this country (it is read back in
				// onCreate).
				mEdit.apply();
				// Before the map is ready, onMapReady moves it to this country.
				if(googleMap!=null)
					animateMap();
				// A country change puts the search button back so a new search for that country
				// can be started.
				clearSearch.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		mCordsArray = Arrays.asList(getResources().getStringArray(R.array.county_cords));
		// Hidden until setData tags it with a TempInfo; addLocation ignores the null tag it would
		// otherwise get.
		mPlus.setVisibility(View.INVISIBLE);
		mCountry.setVisibility(View.GONE);
		la = new ListAdapter(Add.this,R.id.list,list);
		lv.setAdapter(la);

		help.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				String city=serText.getText().toString();
				// An empty field falls back to a sample city in the help text.
				if(city.trim().equals(""))
					city="Washington";
				String msg=String.format(getResources().getString(R.string.ser_msg), city);				
				Utils.showAlert(Add.this, msg);
			}
		});			
		serText.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					callSearch();
				}
				// Returning false leaves the key event to the editor's default handling as well.
				return false;
			}
		});
		serText.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Any edit turns the clear button back into the search button.
				clearSearch.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}	
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		search.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				callSearch();
			}
		});
		clearSearch.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clearing hides the result list and brings the map back.
				lv.setVisibility(View.GONE);
				layMap.setVisibility(View.VISIBLE);
				serText.setText("");
				help.setVisibility(View.GONE);				
			}
		});		
		mPlus.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				addLocation((TempInfo)mPlus.getTag());
			}
		});
		AdView mAdView = findViewById(R.id.add_adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {     
        // Stored before initializeMap because animateMap and the listeners read the field.
        this.googleMap = googleMap;                        
        try {               
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }	

	/**
	 * Looks up the "lat#lon" string of countryCode and animates to it at zoom 5; for a code that
	 * is not in the list, the fixed string "37.09024#-95.712891" splits into latitude 37.09024 and
	 * longitude -95.712891.
	 */
	private void animateMap(){
		String cords=null;
		int idx = dbq.mCountryCodeArray.indexOf(countryCode.toLowerCase(Locale.ENGLISH));
		if(idx>=0)
			cords = mCordsArray.get(idx);
		else
			cords = "37.09024#-95.712891";
		String[] ll = cords.split("#");
		LatLng dLL = new LatLng(Double.parseDouble(ll[0]),Double.parseDouble(ll[1]));
		CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(dLL)
        .zoom(5)               
        .build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Moves the camera to the country, then sends map taps to GetInfo (only when online) and
	 * marker taps to setData.
	 */
	private void initializeMap() {
		animateMap();
		googleMap.setOnMapClickListener(new OnMapClickListener() {			
			@Override
			public void onMapClick(LatLng ltLn) {
				if(Utils.isOnline(Add.this)){
					new GetInfo().execute(ltLn);
				}else{
					Utils.showAlert(Add.this, getResources().getString(R.string.nonet_msg));						
				}				
			}
		});
		googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {			
			@Override
			public boolean onMarkerClick(Marker marker) {
				setData(mMarkerTags.get(marker));
				// Returning false keeps the map's default marker handling, which centres the
				// marker and opens its info window.
				return false;
			}
		});	    
	}
	
	/**
	 * Fills the details panel from ti, whose country is expected to be a code; a code not in the
	 * list shows "---". The plus button is tagged with ti so that it adds this city.
	 */
	private void setData(TempInfo ti){
		mCountry.setVisibility(View.VISIBLE);
		String cntry = "---";
		int idx = dbq.mCountryCodeArray.indexOf(ti.country.toLowerCase(Locale.ENGLISH));
		if(idx>=0)
			cntry = dbq.mCountryArray.get(idx);		
		mCity.setText(ti.city);
		mCountry.setText(cntry);
		mTCel.setText(Utils.getCelsius(ti.temp));
		mTFer.setText(Utils.getFahrenheit(ti.temp));
		mPlus.setVisibility(View.VISIBLE);
		mPlus.setTag(ti);
	}

	/**
	 * Fetches search results on a background thread. They are gathered in found rather than in
	 * list, so that the adapter's list is only changed on the UI thread.
	 */
	private class GetList extends AsyncTask<String, Void, Void>{
		/** This search's results, shown in onPostExecute. A failed search has none. */
		private final ArrayList<TempInfo> found = new ArrayList<TempInfo>();

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is already encoded by callSearch. The search is limited to the
			// currently selected country.
			String url = URL_FIND+params[0]+","+countryCode+OP_FIND+URL_ID;
			JSONObject object = Utils.callWebService(url);
			try {
				// A null response throws NullPointerException and a missing "list" throws
				// JSONException; both are caught. Entries parsed before a failure stay in found.
				JSONArray cList = object.getJSONArray("list");
				for(int i = 0;i<cList.length();i++){
					object = cList.getJSONObject(i);
					TempInfo ti = Utils.parseInfo(object);	
					// Entries with a blank city are dropped.
					if(!ti.city.trim().equals(""))
						found.add(ti);
				}
			} catch (JSONException|NullPointerException e) {				
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {		
			list.clear();
			list.addAll(found);
			la.notifyDataSetChanged();
			
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// An empty result brings back the help icon so the user can see an example query.
			if(list.size()==0)
				help.setVisibility(View.VISIBLE);			
			lv.setVisibility(View.VISIBLE);
			layMap.setVisibility(View.GONE);
			clearSearch.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.GONE);			
			// Hides the keyboard once results are shown.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(serText.getWindowToken(), 0);
		}
	}	

	/**
	 * Inflates a fresh row on every call without reusing convertView. Tapping a row adds that city
	 * straight away.
	 */
	private class ListAdapter extends ArrayAdapter<TempInfo> {		
		private final ArrayList<TempInfo> mList;
		public ListAdapter(Context context, int textViewResourceId,ArrayList<TempInfo> list){
			super(context,textViewResourceId,list);
			mList = list;
		}
		@Override
		public TempInfo getItem(int position){
			return mList.get(position);
		}
		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TempInfo info = mList.get(position);
			LayoutInflater inflater = (LayoutInflater) Add.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.search_item, null);
			// Two-letter values are country codes; show the country name instead
			if(info.country.length()==2){
				int idx = dbq.mCountryCodeArray.indexOf(info.country.toLowerCase(Locale.ENGLISH));
				if(idx>=0)
					info.country = dbq.mCountryArray.get(idx);
				else
					info.country = countryCode;
			}					
			TextView mCity=view.findViewById(R.id.ser_text);
			mCity.setText(info.city);
			TextView mCountry=view.findViewById(R.id.ser_cntry);
			mCountry.setText(info.country);
			TextView mFer=view.findViewById(R.id.ser_fer);
			mFer.setText(Utils.getFahrenheit(info.temp));
			TextView mCel=view.findViewById(R.id.ser_cel);
			mCel.setText(Utils.getCelsius(info.temp));
			view.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					addLocation(info);
				}
			});
			return view;
		}
	}
	
	/**
	 * When online, shows the progress bar and hides the search button. GetList.onPostExecute hides
	 * the bar and shows the clear button. An empty field is still searched.
	 */
	private void callSearch(){
		String city = serText.getText().toString();		
		if(Utils.isOnline(this)){
			mPB.setVisibility(View.VISIBLE);	
			search.setVisibility(View.GONE);
			// Percent-encoded, so that no typed character alters the query URL.
			new GetList().execute(Uri.encode(city));
			help.setVisibility(View.GONE);
		}else{
			Utils.showAlert(Add.this, getResources().getString(R.string.nonet_msg));
		}
	}
	
	/**
	 * Supplies the country names for the spinner; the position of an item equals its index in
	 * mCountryArray, and the onItemSelected listener relies on that. Row views are reused through
	 * convertView.
	 */
	private class CountryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dbq.mCountryArray.size();
		}

		@Override
		public Object getItem(int position) {			
			return dbq.mCountryArray.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.raw_country, parent, false);
			}
			TextView tv_name = convertView.findViewById(R.id.text_country);
			tv_name.setText(dbq.mCountryArray.get(position));			
			return convertView;
		}		
	}
	
	/**
	 * Looks up the weather at a tapped point. A non-cancelable dialog is shown in onPreExecute and
	 * dismissed in onPostExecute whether or not the lookup succeeded. ltLn is kept from
	 * doInBackground so onPostExecute can place the marker.
	 */
	class GetInfo extends AsyncTask<LatLng, Void, TempInfo>{
		LatLng ltLn;
		@Override
		protected void onPreExecute() {			
			showProgressDialog();
			super.onPreExecute();
		}
		@Override
		protected TempInfo doInBackground(LatLng... params) {
			ltLn = params[0];
			// URL_CORDS is formatted with latitude first, then longitude.
			String url=String.format(URL_CORDS,ltLn.latitude,ltLn.longitude)+URL_ID;	        
	    	JSONObject data = Utils.callWebService(url);
	    	TempInfo ti;
			try {
				ti = Utils.parseInfo(data);
			} catch (JSONException|NullPointerException e) {
				// A failed request or parse gives null, so no marker is added and only the dialog
				// is dismissed.
				ti=null;
				e.printStackTrace();
			}	    	
			return ti;
		}
		@Override
		protected void onPostExecute(TempInfo ti) {
			if(ti!=null){
			    setData(ti);			    
				MarkerOptions marker = new MarkerOptions().position(ltLn).title(Utils.getCelsius(ti.temp));			
				Marker mrkr=googleMap.addMarker(marker);
				mrkr.showInfoWindow();
				mMarkerTags.put(mrkr, ti);
				// Recentres on the tapped point but keeps the current zoom.
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition
			    (new CameraPosition.Builder().target(ltLn).zoom(googleMap.getCameraPosition().zoom).build()));			
			}
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
		}		
	}
	
	private void showProgressDialog(){		
		// A new dialog replaces the field each time; the earlier one is only reachable through
		// that field until then.
		progressDialog= new ProgressDialog(this,R.style.ThemeDialogCustom);
		progressDialog.setCancelable(false);
        progressDialog.show();		
	}
	
	/**
	 * Does nothing for null. A display name such as one set by ListAdapter is turned back into its
	 * code through the parallel lists, and a value that is already a code (from setData) matches
	 * no name and is kept. The inserted row's id is stored in ti.id before ti is returned in the
	 * "DATA" extra.
	 */
	private void addLocation(TempInfo ti){
		if(ti!=null){
			int idx = dbq.mCountryArray.indexOf(ti.country);
			if(idx>=0)
				ti.country = dbq.mCountryCodeArray.get(idx);
			ti.id = dbq.insertCity(ti);
			setResult(RESULT_OK,getIntent().putExtra("DATA", ti));
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}	

	@Override
	public void onBackPressed() {
		// Reports a cancel so the caller gets no "DATA" result.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in the DBQuery constructor.
		dbq.closeDatabase();
		super.onDestroy();
	}
}
