/*
 * Shows a member QR code for a logged-in user to scan at the car wash, with the screen at full
 * brightness while the fragment is started. A logged-out user is redirected to the account
 * overview with the same hand-off arguments as the RFID instructions screen. For a logged-in user,
 * onViewCreated sets the toolbar title, a localized greeting and the instructions text. It then
 * loads the QR image from a URL built from the app id and the URL-encoded email, and shows the
 * user id through refreshView. onStart saves the brightness, raises it and registers a receiver;
 * onStop restores the brightness and unregisters, so the two must stay paired. When the user id is
 * missing, refreshView asks the activity for fresh app content, and the receiver calls refreshView
 * again once content tagged as a user-id update is broadcast.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashScanQrCodeFragment extends Fragment {

	
	
	
	/**
	 * Host context, set on attach and cleared on detach; Picasso uses it to load the QR image.
	 */
	Context context;
	
    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so this
     * field always holds the currently registered one.
     */
    BroadcastReceiver broadcastReceiver;

	/**
	 * Window brightness saved in onStart before it is forced to full, and written back in onStop.
	 * It may be the negative "no override" value, which restores the system brightness.
	 */
	float currentScreenBrightness;
	
	/**
	 * Set in onViewCreated on the logged-in path only, and written by refreshView; refreshView
	 * must not run before it is assigned.
	 */
	TextView qrCodeId;
	
	
	/**
	 * Both attach overloads may run on newer platforms; each just stores the same host in the
	 * context field.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
		
		///////////////////////////////////////////////////////////////////////////////
		// Save the context...
		///////////////////////////////////////////////////////////////////////////////
		onAttachToContext(context);
		
	}
    
	
	
	/**
	 * The Activity overload is what older platforms call, so it also stores the context.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
		
		///////////////////////////////////////////////////////////////////////////////
		// Save the activity as the context...
		///////////////////////////////////////////////////////////////////////////////
		onAttachToContext(activity);
		
	}

	
	
    /**
     * Shared by both attach overloads so the context field is set the same way either way.
     */
    private void onAttachToContext(Context context) {
    
    	this.context = context;
		
    }

    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
	}

	
	
	/**
	 * The layout is returned unattached; the fragment manager adds it to the parent.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");

		///////////////////////////////////////////////////////////////////////////////
		// Inflate layout...
		///////////////////////////////////////////////////////////////////////////////
        return layoutInflater.inflate(R.layout.fragment_car_wash_scan_qr_code, parent, false);

    }

    	
    
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

		///////////////////////////////////////////////////////////////////////////////
		// Get saved preference data...
		///////////////////////////////////////////////////////////////////////////////
    	SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE) ;
		// A missing key counts as logged out.
		boolean userLoggedIn = prefs.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

    	
		///////////////////////////////////////////////////////////////////////////////
		// Read properties...
		///////////////////////////////////////////////////////////////////////////////
		String preLoginParentFragmentId = getArguments().getString("FRAGMENT_ID");
		// Read before the login check because the logged-out branch forwards them to the account
		// screens.
		String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		
		
		// Logged-out path: hand off to the account overview and skip all view setup below.
		if(!userLoggedIn) {
			
			HashMap<String, String> arguments = new HashMap<String, String>();
			
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginParentFragmentId);
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
			// The boolean is stored as "Y" or "N" because the argument map holds strings only.
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

			arguments.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
			arguments.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",
					"Sign up to enable in-app payments and\n"
					+ "enjoy the convenience and hassle-free\n"
					+ "clean car experience.");
			
			arguments.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
			arguments.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",
					"Just enter your info below so you\n"
					+ "can start making in-app purchases.");
			
			arguments.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",
					"Just enter your login info below\n"
					+ "to access your account.");

			
			////////////////////////////////////////////////////////////////////////////////////////
			// User not logged in, prompt user for sign-up via the Account Overview...
			////////////////////////////////////////////////////////////////////////////////////////
			 ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, arguments);
			// After this return, qrCodeId stays unset and no QR image is requested.
			return;
    
		}
		
        	
    	////////////////////////////////////////////////////////////////////////////////////////
		// Wire up the toolbar title...
	    ////////////////////////////////////////////////////////////////////////////////////////
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title);
        // The toolbar shows the menu title this fragment was opened with.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));   
        	
        	
    	////////////////////////////////////////////////////////////////////////////////
    	// Set up a welcome message...
    	////////////////////////////////////////////////////////////////////////////////
		String welcomeText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_WELCOME");
        String firstName = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");
	    // The localized greeting gets the first name and "!" appended; for a name "Sam" the result
	    // is the greeting followed by ", Sam!", and with no name just "!".
	    if(!firstName.isEmpty())
	    	welcomeText = welcomeText + ", " + firstName + "!";
	    else
	    	welcomeText = welcomeText + "!";
	    
		((TextView) rootView.findViewById(R.id.text_car_wash_scan_qr_code_welcome)).setText(welcomeText);
	
		
    	////////////////////////////////////////////////////////////////////////////////
    	// Get content...
    	////////////////////////////////////////////////////////////////////////////////
        JSONObject carwashmembershipContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership"); 
        // An absent key gives an empty string, so the instructions are blank rather than failing.
        String carWashScanQrCodeInstructions = carwashmembershipContent.optString("carWashScanQrCodeInstructions");
		((TextView) rootView.findViewById(R.id.text_car_wash_scan_qr_code_instructions)).setText(carWashScanQrCodeInstructions);

		
		////////////////////////////////////////////////////////////
		// Show the QR-Code
		////////////////////////////////////////////////////////////
		String userEmailAddress = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
		// Uri.encode percent-encodes the email so characters such as "@" become "%40" and cannot
		// break the query string. An empty stored email still yields a URL ending in "email=".
		String qrUrl = "https://www.qrcodes.example/ws/mobile/getqrcode.php?appid=" + 
				AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);
			
		ImageView qrCode = (ImageView) rootView.findViewById(R.id.img_car_wash_scan_qr_code);
        // Picasso loads the image asynchronously and sets it on the ImageView when it arrives, so
        // this call returns at once.
        Picasso.with(context).load(qrUrl).into(qrCode);
       
		qrCodeId = (TextView) rootView.findViewById(R.id.text_car_wash_scan_qr_code_id);
		
		// Runs after qrCodeId is assigned, because refreshView writes to it.
		refreshView();

	 	

	}

    
    

	
	@Override
	public void onStart() {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");

		// The brightness change and receiver registration below require the fragment to be
		// attached to its activity.
		super.onStart();
		
    	///////////////////////////////////////////////////////////////////////////////
        // Save user's current screen brightness...
    	///////////////////////////////////////////////////////////////////////////////
    	WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

    	// Saved before overwriting, so onStop can put back the user's own setting.
    	currentScreenBrightness = layoutParams.screenBrightness;
    	
    	///////////////////////////////////////////////////////////////////////////////
        // Increase brightness...
        ///////////////////////////////////////////////////////////////////////////////
	    layoutParams.screenBrightness = 1F;
		// The window only applies a changed attribute after setAttributes; editing the params
		// object alone does nothing.
		getActivity().getWindow().setAttributes(layoutParams);
    	
		
    	///////////////////////////////////////////////////////////////////////////////
        // Register for app content updates...
    	///////////////////////////////////////////////////////////////////////////////
    	IntentFilter intentFilters = new IntentFilter();
		// Only app-content broadcasts reach the receiver; it further filters by source.
		intentFilters.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        
		broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
    	// Registered on the activity, so onStop must unregister on the same activity, or a second
    	// registration would pile up on the next onStart.
    	getActivity().registerReceiver(broadcastReceiver, intentFilters);

    	
		
    }

    
    
    @Override
    public void onStop() {
	        
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");

        super.onStop();

    	///////////////////////////////////////////////////////////////////////////////
        // Reset user's screen brightness...
    	///////////////////////////////////////////////////////////////////////////////
    	WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

    	// Restores the value captured in onStart; onStart always runs first, so it is set by then.
    	layoutParams.screenBrightness = currentScreenBrightness;
		// The restored brightness takes effect only once the attributes are reapplied to the
		// window.
		getActivity().getWindow().setAttributes(layoutParams);
    	
    	///////////////////////////////////////////////////////////////////////////////
        // Unregister for app content updates...
    	///////////////////////////////////////////////////////////////////////////////
    	getActivity().unregisterReceiver(broadcastReceiver);

    	
    }

    
    
    @Override
    public void onDetach() {
    
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");

        super.onDetach();

        context = null;

    }

    
    
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Refresh the view.
	 */
    ///////////////////////////////////////////////////////////////////////////
	private void refreshView() {
		
		
		// refreshView shows the user id from the "settings" app content in the id label. When the
		// id is a JSON null, it shows an empty label and requests updated content; the receiver
		// later calls refreshView again with the new data.
		Log.i("INFO", "Refresh Scan QR Code View...");
		
		String qrCodeIdText;
		
		JSONObject settingsJSON = AppManager.getInstance().appContent.optJSONObject("settings");
		qrCodeIdText = settingsJSON.optString("userId");
		
		// org.json's optString turns a JSON null into the text "null", which is why that string is
		// checked. A missing key gives "" instead and does not trigger a request.
		if(qrCodeIdText == null || "null".equals(qrCodeIdText)) {
			
			// The request is tagged with the user-id source, which is the one tag the receiver
			// answers. Each refresh that still finds no id sends another request.
			qrCodeIdText = "";
			
			// No user ID yet, request updated app content...
			((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_USER_ID");
			
		}

		// Shows the id, or an empty label while the updated content is pending.
		qrCodeId.setText(qrCodeIdText);
		
		
	}


	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Receiver that refreshes the view when the user ID is updated.
	 */
    ///////////////////////////////////////////////////////////////////////////
	public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

		/**
		 * The fragment whose view is refreshed; it is set once in the constructor.
		 */
		private CarWashScanQrCodeFragment fragment = null;  
		
		
		
		///////////////////////////////////////////////////////////////////////////
		/**
		 * Constructor for receiver.
		 * 
		 * @param fragment
		 */
	    ///////////////////////////////////////////////////////////////////////////
		public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
			
			// The inner class could reach the outer fragment directly, but it keeps an explicit
			// reference passed in by onStart.
			this.fragment = fragment;
			
		}

		
		
		///////////////////////////////////////////////////////////////////////////
		/**
		 * Receive the intent.
		 *  
		 * @param context
		 * @param intent
		 */
	    ///////////////////////////////////////////////////////////////////////////
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Logs each broadcast's action before filtering.
			Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");  
            
			
			///////////////////////////////////////////////////////////////////////
			// Check which action was received...
			///////////////////////////////////////////////////////////////////////
            if(!intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            	return;

	        
            // The source extra tells which request produced this content broadcast.
            String updateOf = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");
            
            // Only user-id updates cause a refresh; putting the constant first also handles a
            // broadcast with no source extra.
            if(!"com.jalbevel.Swiftwater.SOURCE_UPDATED_USER_ID".equals(updateOf))
            	return;
                
            
    		///////////////////////////////////////////////////////////////////////
    		// Refresh the view if the user ID was updated...
    		///////////////////////////////////////////////////////////////////////
            fragment.refreshView();
			
		}
		
	}
	
	
}
