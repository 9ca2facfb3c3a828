/*
 * Shows a membership screen with RFID instructions for the car wash. A user who is not logged in
 * is sent to the account overview screen instead. Before that hand-off, the fragment packs its own
 * fragment id, menu title and back-button flag with the sign-up texts into a string map for the
 * next screen. For a logged-in user, onViewCreated does four things: it wires a back button to the
 * member club summary, greets the user by the stored first name, fills the description from the
 * "carwashmembership" app content, and reads the login flag from shared preferences. The stored
 * context lives from attach to detach and is used when styling the back button.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashRfidInstructionsFragment extends Fragment {

	
	
	
	/**
	 * Host context, set by onAttachToContext from either onAttach overload and cleared in
	 * onDetach; onViewCreated passes it to configureBackButtonImage, so it must be set before the
	 * view is built.
	 */
	Context context;
	
	
    
	/**
	 * On newer platforms the framework's onAttach(Context) also calls onAttach(Activity), so both
	 * overloads may run. The second call simply assigns the same host reference again.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Context)...");
		
		///////////////////////////////////////////////////////////////////////////////
		// Save the context...
		///////////////////////////////////////////////////////////////////////////////
		onAttachToContext(context);
		
	}
    
	
	
	/**
	 * The Activity overload is the only one older platforms call, so it is kept to store the
	 * context there too.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Activity)...");
		
		///////////////////////////////////////////////////////////////////////////////
		// Save the activity as the context...
		///////////////////////////////////////////////////////////////////////////////
		onAttachToContext(activity);
		
	}

	
	
    /**
     * Single place where both attach paths store the context, so the field is set the same way
     * whichever overload the platform uses.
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
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreate...");
	}

	
	
	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the parent
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreateView...");

		///////////////////////////////////////////////////////////////////////////////
		// Inflate layout...
		///////////////////////////////////////////////////////////////////////////////
        return layoutInflater.inflate(R.layout.fragment_car_wash_rfid_instructions, parent, false);

    }

    	
    
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onViewCreated...");

		///////////////////////////////////////////////////////////////////////////////
		// Get saved preference data...
		///////////////////////////////////////////////////////////////////////////////
    	SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE) ;
		// A missing key reads as false, so a fresh install is treated as logged out.
		boolean userLoggedIn = prefs.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

    	
		///////////////////////////////////////////////////////////////////////////////
		// Read properties...
		///////////////////////////////////////////////////////////////////////////////
		String preLoginParentFragmentId = getArguments().getString("FRAGMENT_ID");
		// These arguments are read before the login check because the logged-out path forwards
		// them, so the account flow can return to this fragment with the same title and
		// back-button choice.
		String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		
		
		// Logged-out path: build the hand-off arguments and leave without wiring any views of this
		// layout.
		if(!userLoggedIn) {
			
			HashMap<String, String> arguments = new HashMap<String, String>();
			
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginParentFragmentId);
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
			// The map holds only strings, so the boolean travels as "Y" or "N"; for example, true
			// becomes "Y".
			arguments.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

			// Screen texts for the account overview, sign-up and sign-in steps, given here so
			// those screens show car-wash-specific wording.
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
			// Returning here leaves the inflated layout untouched, because the view is replaced by
			// the account overview.
			return;
    
		}
		
        	
    	////////////////////////////////////////////////////////////////////////////////
    	// Wire up the button-press event listeners...
    	////////////////////////////////////////////////////////////////////////////////
		ImageView button = (ImageView) rootView.findViewById(R.id.img_car_wash_rfid_back_button);
		// Back navigates to the member club summary with an empty title, no back button and no
		// arguments, rather than popping a back stack.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View pressedView) {
				
				
				///////////////////////////////////////////////////////////////////////////////
				// Debug Logging...
				///////////////////////////////////////////////////////////////////////////////
				Log.i("INFO", "Pressed BACK");
				
				// Plays the standard click sound, because an ImageView gives no click feedback of
				// its own.
				pressedView.playSoundEffect(SoundEffectConstants.CLICK);

				
				///////////////////////////////////////////////////////////////////////////////
				// Show the Car Wash Member Club...
				///////////////////////////////////////////////////////////////////////////////
				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

				
			}
		});


	 	
		//////////////////////////////////////////////////////////////////////////
		// Configure the back button...
		//////////////////////////////////////////////////////////////////////////
		AppManager.getInstance().configureBackButtonImage(context, button);
		
		
		
    	////////////////////////////////////////////////////////////////////////////////
    	// Set up a welcome message...
    	////////////////////////////////////////////////////////////////////////////////
        String firstName = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");
		// The fallback greeting is used when no first name is stored; a stored name "Sam" gives
		// "Welcome, Sam!".
		String welcomeMessage = "Welcome!";
	    if(!firstName.isEmpty())
	    	welcomeMessage = "Welcome, " + firstName + "!";
		((TextView) rootView.findViewById(R.id.text_car_wash_rfid_instructions_welcome)).setText(welcomeMessage);
	
		
    	////////////////////////////////////////////////////////////////////////////////
    	// Get content...
    	////////////////////////////////////////////////////////////////////////////////
        JSONObject carwashmembershipContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership"); 
        // optString yields an empty string when the key is absent, so the description is blank
        // rather than failing.
        String carWashRfidInstructions = carwashmembershipContent.optString("carWashRfidInstructions");
		((TextView) rootView.findViewById(R.id.text_car_wash_rfid_instructions_description)).setText(carWashRfidInstructions);

	 	

	}
    
  

    
	
	@Override
	public void onStart() {
		
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStart...");

		super.onStart();
		
    }

    
    
    @Override
    public void onStop() {
	        
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStop...");

        super.onStop();

    }

    
    
    @Override
    public void onDetach() {
    
		///////////////////////////////////////////////////////////////////////////////
		// Debug Logging...
		///////////////////////////////////////////////////////////////////////////////
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onDetach...");

        super.onDetach();

        // Clears the host reference once detached, so this fragment does not keep the activity
        // reachable.
        context = null;

    }

    
    
}
