package com.jalbevel.Swiftwater.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {

	ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

	ExpandableHeightListView listView;
	TextView infoMessage;
	Button selectCarWashButton;
	Button startWashingButton;

	BroadcastReceiver broadcastReceiver;

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// call method on super class
		super.onCreate(savedInstanceState);

		// set the content view to the layout representing the activity
		this.setContentView(R.layout.activity_network_app_summary);

		Log.i("", "Inside NetworkAppSummaryActivity onCreate...");

		// Kept so the anonymous click listeners can start activities. Inside them, "this" is the
		// listener.
		context = this;

		if (savedInstanceState != null) {
			try {
				Log.i("INFO", "AppManager.networkAppContent null ["
						+ (AppManager.getInstance().networkAppContent == null)
						+ "], JSON_NETWORK_APP_CONTENT null ["
						+ (savedInstanceState
								.getString("JSON_NETWORK_APP_CONTENT") == null)
						+ "]");

				// Restores the content only when the singleton has lost it, as after the process
				// was killed and recreated. A value still held in memory is never overwritten by
				// the older saved copy. The lines below read networkAppContent without a null
				// check, so it has to be set by this point.
				if (AppManager.getInstance().networkAppContent == null
						&& savedInstanceState
								.getString("JSON_NETWORK_APP_CONTENT") != null)
					AppManager.getInstance().networkAppContent = new JSONObject(
							savedInstanceState
									.getString("JSON_NETWORK_APP_CONTENT"));

			} catch (JSONException ex) {
				Log.e("ERROR", "Exception Occurred... Message ["
						+ ex.getMessage() + "]");
			}
		}

		SharedPreferences prefs = AppManager.getInstance()
				.getSharedPreferences(
						"com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",
						Context.MODE_PRIVATE);

		// load the network app name from the JSON object
		String networkAppName = AppManager.getInstance().networkAppContent
				.optJSONObject("networkapp").optString("networkAppName");

		// set the network app name
		((TextView) findViewById(R.id.top_toolbar_network_app_summary_title))
				.setText(networkAppName);

		// get the user's first name
		String userFirstName = prefs.getString(
				"com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

		// create the summary message
		String summaryMessage;
		// The stored name defaults to "", and it is cleared to "" when the app ID changes.
		if (userFirstName.isEmpty()) {
			summaryMessage = "Welcome!";
		} else {
			summaryMessage = "Welcome, " + userFirstName + "!";
		}

		// set the welcome text, which should have the user's first name
		((TextView) findViewById(R.id.text_network_app_summary_welcome))
				.setText(summaryMessage);

		// get the list view and text views
		listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);
		infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);

		// get the select car wash button
		selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
		selectCarWashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO", "Pressed SELECT CAR WASH");

				// play button click sound effect
				v.playSoundEffect(AudioManager.FX_KEY_CLICK);

				// start the network app locations activity
				Intent intent = new Intent(context,
						NetworkAppLocationsActivity.class);
				startActivity(intent);
			}
		});

		// get the start washing button
		startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
		startWashingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO", "Pressed START WASHING");

				// play button click sound effect
				v.playSoundEffect(AudioManager.FX_KEY_CLICK);

				// get the shared preferences and the editor
				SharedPreferences prefs = AppManager.getInstance()
						.getSharedPreferences(
								"com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				// get the embedded app ID and the location ID values
				String previousAppId = AppManager.getInstance().getAppId();
				// Both values default to "" when nothing has been selected.
				String selectedAppId = prefs.getString(
						"com.jalbevel.Swiftwater.KEY_APP_ID_SELECTED", "");
				String selectedLocationId = prefs.getString(
						"com.jalbevel.Swiftwater.KEY_LOCATION_ID_SELECTED", "");

				// if the old app ID does not equal the new one
				if (!previousAppId.equals(selectedAppId)) {
					// set the user logged in status to false
					editor.putBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

					// set the device manager logged in status to false
					editor.putBoolean("com.jalbevel.Swiftwater.KEY_DEVICE_MANAGER_LOGGED_IN",
							false);

					// set the identified user values to empty strings
					editor.putString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
					editor.putString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

					// save the state of the shared preferences
					editor.commit();
				}

				// store the new app ID and location ID values for active use
				editor.putString("com.jalbevel.Swiftwater.KEY_APP_ID", selectedAppId);
				editor.putString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", selectedLocationId);

				// save the state of the shared preferences
				editor.commit();

				// disable the buttons
				selectCarWashButton.setEnabled(false);
				startWashingButton.setEnabled(false);

				// refresh the app data from the server
				getAppContent("com.jalbevel.Swiftwater.SOURCE_LOAD_NETWORK_APP");

				// refresh the menu items from the server
				getMenuItems("com.jalbevel.Swiftwater.SOURCE_LOAD_NETWORK_APP");

				// get the push notification topic history
				getPushNotificationHistory();

				// if the device ID is not present, get a device ID
				if (AppManager.getInstance().getStoredDeviceId().isEmpty()) {
					createAppUserDevice();
				} else {
					// device ID present, so just log access
					Log.i("INFO", "Loaded Device ID ["
							+ AppManager.getInstance().getStoredDeviceId() + "]");
					logAccess();
				}
			}// end View.OnClickListener() { public void onClick(View v) { ...
		});

		refreshView();

	}// end protected void onCreate( Bundle savedInstanceState ) {

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");

		// Saved as a JSON string so that onCreate can rebuild networkAppContent if the singleton
		// is empty when the activity is recreated.
		if (AppManager.getInstance().networkAppContent != null)
			savedInstanceState.putString("JSON_NETWORK_APP_CONTENT",
					AppManager.getInstance().networkAppContent.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("INFO",
				"Inside NetworkAppSummaryActivity onRestoreInstanceState...");

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");

		// the filter to use for the receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
		intentFilter
				.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_MENU_ITEMS_RECEIVED");

		// the broadcast receiver
		broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);

		// need to register the receiver
		registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");
	}

	@Override
	protected void onStop() {
		Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");

		// unregister receiver when activity is stopped
		unregisterReceiver(broadcastReceiver);

		// continue with normal processing
		super.onStop();
	}

	private void refreshView() {
		Log.i("INFO", "Refresh View");

		SharedPreferences prefs = AppManager.getInstance()
				.getSharedPreferences(
						"com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",
						Context.MODE_PRIVATE);

		// assign the app ID and location ID
		String selectedAppId = prefs.getString(
				"com.jalbevel.Swiftwater.KEY_APP_ID_SELECTED", "");
		String selectedLocationId = prefs.getString(
				"com.jalbevel.Swiftwater.KEY_LOCATION_ID_SELECTED", "");

		// hide the info message
		infoMessage.setVisibility(View.GONE);

		// clear the selected car wash
		selectedCarWashes.clear();

		// get the locations array
		JSONArray locations = AppManager.getInstance().networkAppContent
				.optJSONArray("locations");

		// iterate through the locations to get the appropriate locations
		for (int i = 0; i < locations.length(); i++) {
			// fetch the location information
			JSONObject locationJson = locations.optJSONObject(i);
			String appId = locationJson.optString("appId");
			String locationId = locationJson.optString("locationId");
			String imageUrl = locationJson.optString("imageUrl");
			String locationName = locationJson.optString("locationName");
			String address = locationJson.optString("address");
			String city = locationJson.optString("city");
			String state = locationJson.optString("state");

			// only collect locations for selected app ID and location ID
			if (selectedAppId.equals(appId)
					&& selectedLocationId.equals(locationId))
				selectedCarWashes.add(new NetworkAppLocation(appId, locationId,
						imageUrl, locationName, address, city, state, 10000000));
		} // end for (int i = 0; i < locations.length(); i++) {

		// need to preserve position of scroll within ListView
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// With no child views there is no offset to keep, so 0 is used.
		int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		// adapter for the selected car washes
		NetworkAppLocationArrayAdapter arrayAdapter = new NetworkAppLocationArrayAdapter(
				this, R.layout.list_row_network_app_location, selectedCarWashes);

		// set list view to the adaptor and notify that data set has changed
		listView.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();

		// don't allow ListView to scroll, expand the list so that ScrollView
		// can
		listView.setExpanded(true);

		// set the selected position from the top
		listView.setSelectionFromTop(index, top);

		// if there are no car washes selected, show info message, change
		// buttons
		if (selectedCarWashes.isEmpty()) {
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage
					.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");

			// set drawables
			Drawable selectCarWashButtonDrawable = null;
			// getDrawable(int, Theme) exists from Lollipop (API 21). Older versions need the
			// single-argument form.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				selectCarWashButtonDrawable = AppManager.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_process_payment_enabled);
			else
				selectCarWashButtonDrawable = AppManager
						.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_process_payment_enabled,
								null);

			// set button values and drawables
			selectCarWashButton.setText("Select Your Car Wash");
			selectCarWashButton.setEnabled(true);
			selectCarWashButton
					.setBackground(selectCarWashButtonDrawable);

			// set drawables
			Drawable startWashingButtonDrawable = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				startWashingButtonDrawable = AppManager.getInstance()
						.getResources()
						.getDrawable(
								R.drawable.button_process_payment_disabled);
			else
				startWashingButtonDrawable = AppManager
						.getInstance()
						.getResources()
						.getDrawable(
								R.drawable.button_process_payment_disabled,
								null);

			// set button values and drawables
			startWashingButton.setEnabled(false);
			startWashingButton.setBackground(startWashingButtonDrawable);

		} else {
			listView.setVisibility(View.VISIBLE);
			infoMessage.setVisibility(View.GONE);

			// set drawables
			Drawable selectCarWashButtonDrawable = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				selectCarWashButtonDrawable = AppManager.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_change_car_wash);
			else
				selectCarWashButtonDrawable = AppManager
						.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_change_car_wash, null);

			// set button values and drawables
			selectCarWashButton.setText("Change Your Car Wash");
			selectCarWashButton.setEnabled(true);
			selectCarWashButton
					.setBackground(selectCarWashButtonDrawable);

			// set drawables
			Drawable startWashingButtonDrawable = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				startWashingButtonDrawable = AppManager.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_process_payment_enabled);
			else
				startWashingButtonDrawable = AppManager
						.getInstance()
						.getResources()
						.getDrawable(R.drawable.button_process_payment_enabled,
								null);

			// set button values and drawables
			startWashingButton.setEnabled(true);
			startWashingButton.setBackground(startWashingButtonDrawable);

		}// end ( selectedCarWashes.isEmpty() )

	}// end private void refreshView() {

	/**
	 * Called once for each of the two broadcasts, which may arrive in either order. TabsActivity
	 * is started only when both appContent and menuItems are non-null. The first broadcast to
	 * arrive therefore usually does nothing.
	 */
	private void checkLoadingCompletion() {
		Log.i("INFO",
				"Check Loading Completion for NetworkAppSummaryFragment...");

		// on start up, no value loaded, then check for value present
		boolean appContentLoaded = (AppManager.getInstance().appContent != null);
		boolean menuItemsLoaded = (AppManager.getInstance().menuItems != null);

		// need both app content and menu items
		if (appContentLoaded && menuItemsLoaded) {
			// start activity
			Intent intent = new Intent(this, TabsActivity.class);
			startActivity(intent);
		}

	}// end private void checkLoadingCompletion() {

	/**
	 * Holds the activity explicitly so that checkLoadingCompletion runs on the instance that
	 * registered this receiver.
	 */
	public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {

		private NetworkAppSummaryActivity activity = null;

		public NetworkAppSummaryActivityReceiver(
				NetworkAppSummaryActivity activity) {
			this.activity = activity;
		}// end public
			// NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity
			// activity)

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action ["
					+ intent.getAction() + "]");

			// Both the action and the SOURCE extra must match. Results of loads started elsewhere
			// are ignored.
			if (intent.getAction().equals(
					"com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")
					&& "com.jalbevel.Swiftwater.SOURCE_LOAD_NETWORK_APP".equals(
							intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE"))) {
				activity.checkLoadingCompletion();
			}

			if (intent.getAction().equals(
					"com.jalbevel.Swiftwater.WEB_SERVICE_MENU_ITEMS_RECEIVED")
					&& "com.jalbevel.Swiftwater.SOURCE_LOAD_NETWORK_APP".equals(
							intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE"))) {
				activity.checkLoadingCompletion();
			}

		}// end public void onReceive(Context context, Intent intent) {

	}// end public class NetworkAppSummaryActivityReceiver extends
		// BroadcastReceiver {

	public class NetworkAppLocation {

		private String appId;
		private String locationId;
		private String locationImageUrl;
		private String locationName;
		private String address;
		private String city;
		private String state;
		private double distanceMeters;

		/**
		 * distanceMeters is in meters. The value 10000000 marks an unknown distance.
		 */
		public NetworkAppLocation(String appId, String locationId,
				String locationImageUrl, String locationName, String address,
				String city, String state, double distanceMeters) {
			super();
			this.appId = appId;
			this.locationId = locationId;
			this.locationImageUrl = locationImageUrl;
			this.locationName = locationName;
			this.address = address;
			this.city = city;
			this.state = state;
			this.distanceMeters = distanceMeters;
		}

		public String getAppId() {
			return appId;
		}

		public String getLocationId() {
			return locationId;
		}

		public String getLocationImageUrl() {
			return locationImageUrl;
		}

		public String getLocationName() {
			return locationName;
		}

		public String getAddress() {
			return address;
		}

		public String getCity() {
			return city;
		}

		public String getState() {
			return state;
		}

		public double getDistanceMeters() {
			return distanceMeters;
		}

	}// end public class NetworkAppLocation {

	/**
	 * Renders each NetworkAppLocation into a row from the given layout resource. Rows show the
	 * image, name, address, and city/state with an optional distance in miles.
	 */
	public class NetworkAppLocationArrayAdapter extends
			ArrayAdapter<NetworkAppLocation> {

		private final Context context;
		private final int resourceId;
		private final List<NetworkAppLocation> values;

		public NetworkAppLocationArrayAdapter(Context context, int resourceId,
				List<NetworkAppLocation> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}// end public NetworkAppLocationArrayAdapter( Context context, int
			// resourceId, List<NetworkAppLocation> values){ ...

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for each call.
			View rowView = inflater.inflate(resourceId, parent, false);

			// load the location
			NetworkAppLocation networkAppLocation = values.get(position);

			// hold on to variables locally
			String locationImageUrl = networkAppLocation.getLocationImageUrl();
			String locationName = networkAppLocation.getLocationName();
			String address = networkAppLocation.getAddress();
			String city = networkAppLocation.getCity();
			String state = networkAppLocation.getState();
			double distanceMeters = networkAppLocation.getDistanceMeters();

			// get the image view from the row view then assign image from web
			// URL
			ImageView image = (ImageView) rowView
					.findViewById(R.id.img_network_app_location_image);
			// The placeholder is shown until the image from the URL has loaded, or alone when the
			// location has no image.
			Picasso.with(context).load(locationImageUrl.trim().isEmpty() ? null : locationImageUrl)
					.placeholder(R.drawable.networkapp_location_loading)
					.into(image);

			// get the values text view from the row, set text
			TextView name = (TextView) rowView
					.findViewById(R.id.text_network_app_location_name);
			name.setText(locationName);

			// get the values text view from the row, set text
			TextView addr = (TextView) rowView
					.findViewById(R.id.text_network_app_location_address);
			addr.setText(address);

			// a distance of 10000000 meters means no distance is known
			String cityState;
			// Exact comparison is reliable here because the value is always set from the same
			// integer literal.
			if (distanceMeters != 10000000)
				cityState = city + ", " + state + " \u2022 "
						+ String.format(Locale.US, "%.1f", distanceMeters*0.000621371) + " Miles";
			else
				cityState = city + ", " + state;

			// get the values text view from the row, set text
			TextView cityStateView = (TextView) rowView
					.findViewById(R.id.text_network_app_location_city_state);
			cityStateView.setText(cityState);

			// return the row view value
			return rowView;
		}// end public View getView(int position, View convertView, ViewGroup
			// parent) {

	}// end public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {

}// end public class NetworkAppSummaryActivity extends BaseActivity {
