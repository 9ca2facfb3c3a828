/*
 * Decides which car wash screen a logged-in user should see and, when no wash location is known
 * yet, checks the device's position against the configured locations before the user picks a
 * service. onViewCreated reads saved preferences and the shared app content and either hands off
 * to another screen through the hosting activity or builds the check-in screen. On the check-in
 * screen, tapping the button runs a chain of steps: permission check, location settings checks,
 * then a one-shot location request. The location listener compares the fix with each location's
 * radius and shows a Yes/No confirmation. The listener, the view fields and the matched
 * locationName/locationImageUrl are shared between these callbacks, and refreshView returns the
 * screen to its starting state.
 */
package com.jalbevel.Swiftwater.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.GoogleReviewsManager;
import com.jalbevel.Swiftwater.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment
{
    /**
     * Set on attach and cleared in onDetach; dialogs, Picasso loads and review managers use it, so
     * anything running after detach sees null here.
     */
    Context context;
    /**
     * Assigned only on the path that builds the check-in screen; onDetach null-checks it because
     * the early-navigation paths return before it is set.
     */
    LocationManager locationManager;
    /**
     * Registered with both the network and GPS providers in requestCurrentLocation, and removed
     * after its first fix or on detach.
     */
    LocationListener locationListener;
    /**
     * These view references are found only on the check-in path of onViewCreated, so refreshView
     * and displayLocationDetails must not run before that point.
     */
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Name and image of the chosen wash location; they are set on each path that navigates to the
     * service selection screen, just before displayCarWashServicesView reads them into its extras.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Either attach overload can run depending on the platform level, and both only store the
     * context, so running both leaves the same value in place.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels deliver only this Activity overload, so it also routes to the shared
     * context setter.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * One shared setter keeps both attach paths storing the context in the same way.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        Log.i("INFO","Inside CarWashServicesFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    /**
     * Screens are chosen in this order: the sign-in flow if logged out, then a pending wash code
     * purchase, then a QR timer session, then a known or single location, and only then the
     * check-in screen. Each branch that navigates away does no further setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        //This code executes once the view is completely created. The views can be referenced safely here
        Log.i("INFO","Inside CarWashServicesFragment onViewCreated...");

        // Only JSONException is caught, so a missing required key in the app content stops the
        // rest of the setup at that point and is just logged.
        try
        {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

            // The fragment must be created with arguments carrying FRAGMENT_ID, MENU_ITEM_TITLE
            // and INCLUDE_BACK_BUTTON; they are passed on so this screen can be reopened after
            // login.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A logged-out user is sent to the account overview screen. The extras tell that flow
            // which fragment and title to return to and which texts to show.
            if(!userLoggedIn)
            {
                //Save preLoginFragmentId and preLoginMenuItemTitle in an extras HashMap for later use...
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The extras map holds only strings, so the back-button flag is stored as "Y" or
                // "N".
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", !includeBackButton ? "N" : "Y");

                // The title and description texts are resolved through the localized string lookup
                // before they go into the extras.
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_START_WASHING_NOW"));

                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));

                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SIGN_UP_NOW"));

                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));

                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extras);
            }
            else
            {
                // A non-empty stored vend code means a wash code purchase is still pending, and
                // that screen takes priority over everything below.
                String washCodePurchaseVendCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE", "");

                if(!washCodePurchaseVendCode.isEmpty())
                {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                }
                else
                {
                    // A stored QR timer program id means a timer session exists. Its name, order
                    // reference and pre-authorization id are passed along so the timer screen can
                    // resume it.
                    String qrCodeTimerProgramId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_ID", "");

                    if(!qrCodeTimerProgramId.isEmpty())
                    {
                        String qrCodeTimerProgramName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                        String qrCodeTimerOrderReferenceId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                        String qrCodeTimerPreAuthorizationTransactionId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                        // The count-up flag chooses between the in-progress session screen and the
                        // screen that starts the session.
                        boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId);
                        extras.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                        extras.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                        extras.put("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", qrCodeTimerPreAuthorizationTransactionId);

                        if(qrCodeTimerCountUpStarted)
                        {
                            //A wash session is in progress
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, extras);
                        }
                        else
                        {
                            //A wash session is being initiated
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, extras);
                        }
                    }
                    else
                    {
                        // Location verification is skipped unless this style flag is exactly "Y".
                        // For example, an empty value or "N" both allow the shortcuts below.
                        String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

                        // The isEmpty test adds nothing to the result, since an empty string is
                        // also not equal to "Y".
                        if(enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y"))
                        {
                            //Enforcing location verification is not required... check if one location is defined

                            JSONArray locations;
                            locations = AppManager.getInstance().appContent.optJSONArray("locations");

                            // With exactly one configured location there is nothing to verify, so
                            // that location is used directly. Zero or several locations fall
                            // through to the flag checks.
                            if(locations.length() == 1)
                            {
                                JSONObject locationObj = locations.optJSONObject(0);

                                locationName = locationObj.optString("locationName");
                                locationImageUrl = locationObj.optString("locationImageUrl");

                                // Returning here matters: the check-in views and listeners below
                                // are never set up once navigation has been requested.
                                displayCarWashServicesView();//!!! Stop processing because the app will navigate to another page...
                                return;
                            }
                            else
                            {
                                // When skipSingleWashLocationCheck is "Y", the location the user
                                // saved earlier is looked up by id and used without a GPS check.
                                // If no entry matches, the code moves on to the next flag.
                                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");

                                if(!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y"))
                                {
                                    // The saved location id comes from the same preference key
                                    // that the location listener writes when a new location is
                                    // matched.
                                    String savedLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");//A location Id must have been selected previously by the user...

                                    for(int i = 0; i < locations.length(); i++)
                                    {
                                        JSONObject locationObj = locations.optJSONObject(i);

                                        //Location ID of this location
                                        String id = locationObj.optString("locationId");
                                        String name = locationObj.optString("locationName");
                                        String imageUrl = locationObj.optString("locationImageUrl");

                                        // The first location whose id equals the saved id wins,
                                        // and its name and image go into the fields before
                                        // navigating.
                                        if(savedLocationId.equals(id))
                                        {
                                            locationName = name;
                                            locationImageUrl = imageUrl;

                                            displayCarWashServicesView();//!! Stop processing if we are navigating to next page...
                                            return;
                                        }
                                    }
                                }

                                // singleWashCheckInAfterMenu "Y" does the same saved-id lookup as
                                // above. If neither flag matches, the check-in screen is built
                                // below.
                                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

                                if(!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y"))
                                {
                                    String savedLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");//A location Id must have been selected previously by the user...

                                    for(int i = 0; i < locations.length(); i++)
                                    {
                                        JSONObject locationObj = locations.optJSONObject(i);

                                        //Location ID of this location
                                        String id = locationObj.optString("locationId");
                                        String name = locationObj.optString("locationName");
                                        String imageUrl = locationObj.optString("locationImageUrl");

                                        if(savedLocationId.equals(id))
                                        {
                                            locationName = name;
                                            locationImageUrl = imageUrl;

                                            displayCarWashServicesView();//!! Stop processing if we are navigating to next page...
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // getJSONObject and getString throw when styles or viewBackgroundImageUrl
                        // is missing, and that ends setup through the outer catch.
                        final String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                        // An off-screen ImageView only acts as a target for Picasso; its drawable
                        // is then moved onto the container as a background.
                        final ImageView backgroundImageView = new ImageView(view.getContext());

                        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);

                        // The image loads asynchronously, so the background is applied inside the
                        // callback, after the rest of this method has finished wiring the views.
                        Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImageView, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // The blur is skipped only when viewBackgroundImageBlur is
                                // non-empty and not "Y". An empty value or "Y" both lead to the
                                // blur branch.
                                if(!viewBackgroundImageBlur.isEmpty() && !viewBackgroundImageBlur.equals("Y"))
                                {
                                    frameLayout.setBackground(backgroundImageView.getDrawable());
                                }
                                else
                                {
                                    //Blur by shrinking to a quarter of the size, blurring and scaling back up
                                    try
                                    {
                                        Bitmap bitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();

                                        // The image is shrunk, blurred, then scaled back up by 4.
                                        // For example, 1080x1920 becomes 270x480 and then
                                        // 1080x1920 again. A width of 1081 truncates to 270 and
                                        // comes back as 1080. Blurring the small copy costs less
                                        // memory and time.
                                        int scaledWidth = (int) (bitmap.getWidth() * 0.25);
                                        int scaledHeight = (int) (bitmap.getHeight() * 0.25);

                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                                        int blurredWidth = (int) (blurredBitmap.getWidth() * 4.0);
                                        int blurredHeight = (int) (blurredBitmap.getHeight() * 4.0);

                                        backgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, blurredWidth, blurredHeight, false));
                                        frameLayout.setBackground(backgroundImageView.getDrawable());
                                    }
                                    catch(OutOfMemoryError e)
                                    {
                                        // If memory runs out during scaling or blurring, the
                                        // unblurred drawable is used as the background instead.
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                        frameLayout.setBackground(backgroundImageView.getDrawable());
                                    }
                                }
                            }

                            // On a failed load the container keeps its layout background; the
                            // failure is only logged.
                            @Override
                            public void onError()
                            {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                        // carwashservices and carWashLogoImageUrl are required, so a missing key
                        // throws and skips the remaining setup.
                        String carWashServicesLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

                        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

                        Picasso.with(context).load(carWashServicesLogoImageUrl).into(appLogoImage);

                        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);

                        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);

                        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);

                        checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);

                        yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);

                        noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);

                        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

                        // The location service is taken from the AppManager instance rather than
                        // the fragment's context.
                        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                        //Listener to Receive Location Changes
                        locationListener = new LocationListener()
                        {
                            // Called on a location fix. It scans the configured locations for the
                            // first one whose detection radius contains the fix, then shows that
                            // location for confirmation. It stores a changed location id, shows a
                            // dialog if the location is coming soon or none is close enough, and
                            // finally stops updates.
                            @Override
                            public void onLocationChanged(final Location location)
                            {
                                Log.i("INFO","Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                                // locationId and comingSoon are overwritten on each pass, so after
                                // the loop they describe the matched location only because the
                                // loop breaks on a match; otherwise they are reset below.
                                String locationId = null;
                                String comingSoon = "N";
                                boolean locationMatched = false;

                                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                                // Locations are checked in array order, so when radii overlap the
                                // earlier entry wins.
                                for(int i = 0; i < locations.length(); i++)
                                {
                                    JSONObject locationObj = locations.optJSONObject(i);

                                    //Latitude of the location
                                    String latitude = locationObj.optString("latitude");
                                    //Longitude of the location
                                    String longitude = locationObj.optString("longitude");
                                    //Location ID of the location
                                    locationId = locationObj.optString("locationId");
                                    //Name of the location
                                    String name = locationObj.optString("locationName");
                                    //Coming Soon
                                    comingSoon = locationObj.optString("comingSoon");
                                    //Detection Radius Meters of the location
                                    String detectionRadiusMeters = locationObj.optString("detectionRadiusMeters");
                                    //Image URL of the location
                                    final String locationImageUrl = locationObj.optString("locationImageUrl");

                                    // A location without latitude, longitude or
                                    // detectionRadiusMeters is skipped. They are parsed with
                                    // Double.valueOf and Float.valueOf below.
                                    if(!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty())
                                    {
                                        // Only latitude and longitude are set on this Location;
                                        // distanceTo uses just those to compute the distance in
                                        // meters.
                                        Location defaultLocation = new Location("");
                                        defaultLocation.setLatitude(Double.valueOf(latitude));
                                        defaultLocation.setLongitude(Double.valueOf(longitude));

                                        // For example, a fix 75.3 m from the location with
                                        // detectionRadiusMeters "100" gives 75.3 <= 100.0, so it
                                        // matches. With "50", the loop moves on to the next
                                        // location.
                                        float distance = location.distanceTo(defaultLocation);

                                        Log.i("INFO", "Distance from Current Location to Location [" + name + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                                        if(distance <= Float.valueOf(detectionRadiusMeters))
                                        {
                                            locationName = name;
                                            // The local final locationImageUrl hides the field of
                                            // the same name, so the field is qualified with the
                                            // outer instance to store the match.
                                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;
                                            locationMatched = true;

                                            //Success!
                                            Log.i("INFO","Success! We Are Close to Location [" + name + "]...");

                                            // View updates go through runOnUiThread while an
                                            // activity is attached; otherwise the details are
                                            // shown by a direct call.
                                            if(getActivity() != null)
                                            {
                                                //Update the views on the UI thread
                                                getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        Log.i("INFO","Inside Run Method...");

                                                        displayLocationDetails(locationImageUrl);
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                displayLocationDetails(locationImageUrl);
                                            }

                                            // Stopping at the first match keeps locationId and
                                            // comingSoon set to that location's values for the
                                            // handling below.
                                            break;
                                        }
                                    }
                                }

                                //No location is close enough
                                if(!locationMatched)
                                {
                                    // Without this reset, locationId would hold the last location
                                    // scanned and be treated as a match.
                                    locationId = null;
                                    comingSoon = "N";
                                }

                                // A non-null locationId here always means a location within its
                                // radius was found.
                                if(locationId != null)
                                {
                                    // A location marked comingSoon "Y" cannot be used yet: a
                                    // dialog explains this and refreshView returns the screen to
                                    // the check-in state.
                                    if(comingSoon.equals("Y"))
                                    {
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Sorry!");
                                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        alertDialog.show();

                                        refreshView();
                                    }
                                    else
                                    {
                                        // Preferences are read again here because the outer
                                        // sharedPreferences local is not in scope for this
                                        // anonymous listener.
                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                        String savedLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

                                        // Follow-up work only runs when the matched id differs
                                        // from the stored one. Checking in again at the same
                                        // location changes nothing here.
                                        if(!savedLocationId.equals(locationId))
                                        {
                                            //User changed location...
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", locationId);
                                            // commit writes synchronously, so the new id is stored
                                            // before the activity calls below run.
                                            editor.commit();

                                            // A Stripe customer is created only when a publishable
                                            // key is configured.
                                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                            {
                                                AppManager.getInstance().createStripeCustomerId();
                                            }

                                            try
                                            {
                                                JSONObject json = new JSONObject();
                                                json.put("locationId", locationId);

                                                // Tags this device with the location id through
                                                // OneSignal; building the JSON is the only part that
                                                // can throw JSONException here.
                                                OneSignal.sendTags(json);
                                            }
                                            catch (JSONException e)
                                            {
                                                //Log exception
                                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                            }

                                            // The activity is told about the new location through
                                            // saveLocationId, then getAppContent and getMenuItems
                                            // with the updated-location source, and
                                            // getPushNotificationHistory. This is skipped if the
                                            // fragment has lost its activity.
                                            if(getActivity() != null)
                                            {
                                                ((BaseActivity)getActivity()).saveLocationId(locationId);
                                                ((BaseActivity)getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                                ((BaseActivity)getActivity()).getMenuItems("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                                ((BaseActivity)getActivity()).getPushNotificationHistory();
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // After onDetach the context is null, so the dialog is
                                    // skipped, but refreshView still resets the screen.
                                    if(context != null)
                                    {
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Sorry!");
                                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });

                                    alertDialog.show();
                                    }

                                    refreshView();
                                }

                                //Turn off the Location Listener - We have the info we need...
                                locationManager.removeUpdates(locationListener);
                            }

                            // Provider status and enable or disable events are ignored. Turning
                            // providers off is handled up front by the settings checks in
                            // requestCurrentLocation.
                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}

                            @Override
                            public void onProviderEnabled(String provider) {}

                            @Override
                            public void onProviderDisabled(String provider) {}
                        };

                        // Check-in starts the permission and settings checks. The result arrives
                        // later through the location listener or the permission callback.
                        checkInButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed CHECK IN...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                requestCurrentLocation();
                            }
                        });

                        // Yes confirms the matched location. If an automatic QR order is waiting,
                        // the check-in time is recorded and that order screen opens; otherwise the
                        // service selection screen opens using the fields set by the listener.
                        yesButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed YES...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                String qrCodeAutomaticOrderReferenceIdTemp = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                                // A non-empty automatic order reference id is the only sign of a
                                // waiting automatic QR purchase.
                                if(!qrCodeAutomaticOrderReferenceIdTemp.isEmpty())
                                {
                                    //Save when the user checked in
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The check-in time is stored in epoch milliseconds before
                                    // navigating.
                                    editor.putLong("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                                    editor.commit();

                                    String qrCodeAutomaticProgramId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                                    String qrCodeAutomaticProgramName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                                    String qrCodeAutomaticPosType = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                                    HashMap<String, String> extras = new HashMap<String, String>();
                                    extras.put("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID", qrCodeAutomaticOrderReferenceIdTemp);
                                    extras.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticProgramId);
                                    extras.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticProgramName);
                                    extras.put("com.jalbevel.Swiftwater.KEY_POS_TYPE", qrCodeAutomaticPosType);

                                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, extras);
                                }
                                else
                                {
                                    // locationName and locationImageUrl hold the values the
                                    // listener set when it matched a location.
                                    displayCarWashServicesView();
                                }
                            }
                        });

                        // No means the user rejects the suggested location: the same
                        // not-close-enough message is shown, and the screen resets so they can try
                        // again.
                        noButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed NO...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        });

                                alertDialog.show();

                                refreshView();
                            }
                        });

                        // The font setup is applied to all three action buttons before the first
                        // refresh.
                        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
                        AppManager.getInstance().configureActionButtonFont(context, yesButton);
                        AppManager.getInstance().configureActionButtonFont(context, noButton);

                        // The initial refresh puts the screen in its check-in state: location
                        // details hidden, button enabled and styled.
                        refreshView();

                        //Do Google Ratings & Reviews Check Only If Google Reviews URL Is Available
                        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

                        // Google reviews are checked only when a reviews URL is configured;
                        // otherwise the Yelp prompt check runs. Both receive this fragment and the
                        // stored context.
                        if(!googleReviewsUrl.isEmpty())
                        {
                            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
                        }
                        else
                        {
                            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                            yelpReviewManager.checkDisplayYelpRatingsPrompt();
                        }

                    }
                }
            }
        }
        catch(JSONException e)
        {
            //Log exception
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Removing updates here stops a pending fix from arriving after detach. Clearing context
     * afterwards is why the listener's failure dialog checks for null.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashServicesFragment onDetach...");
        if(locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }
        super.onDetach();
        context = null;
    }

    /**
     * Puts the screen back in its check-in state and reapplies texts and colors from the styles.
     * It is needed after each failed or rejected attempt because requestCurrentLocation disables
     * the button and replaces the message text.
     */
    private void refreshView()
    {
        Log.i("INFO","Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String checkInText = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        // Empty style values fall back to built-in texts. For example, a missing
        // singleWashCheckInButtonTitle gives "Check In".
        if (checkInText.isEmpty())
        {
            checkInText = "Check In";
        }

        checkInButton.setEnabled(true);
        checkInButton.setText(checkInText);

        String infoText = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");

        if(infoText.isEmpty())
        {
            infoText = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(infoText);

        //Text Color Styles
        String carWashMembershipActionTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // A color is applied only if the style string contains "rgb"; the conversion to an int
        // color is done by getColorWithRGB.
        if(!carWashMembershipActionTextColor.isEmpty() && (carWashMembershipActionTextColor.indexOf("rgb") >= 0))
        {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionTextColor);

            locationNoticeText.setTextColor(textColor);

            userConfirmationText.setTextColor(textColor);
        }


        //Message Background Color Styles
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");

        // The message background is a rectangle with 8 dp corners converted to pixels; without a
        // usable color, the layout background stays.
        if(!singleWashCheckInMessageBackgroundColor.isEmpty() && (singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0))
        {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(backgroundColor);

            infoMessageText.setBackground(shape);
        }


        //Button Styles
        String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");//RGB value for gradient background
        String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");//RGB value for gradient background

        //Car Wash Membership Styles
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // A style value counts only if it is non-empty, is not the literal text "null" and
        // contains "rgb".
        boolean gradientStartColorAvailable = (topLeftColor != null) && !"null".equals(topLeftColor) && !topLeftColor.isEmpty() && (topLeftColor.indexOf("rgb") >= 0);
        boolean gradientEndColorAvailable = (bottomRightColor != null) && !"null".equals(bottomRightColor) && !bottomRightColor.isEmpty() && (bottomRightColor.indexOf("rgb") >= 0);

        // Button backgrounds are chosen in priority order: the two-color gradient, then
        // carWashMembershipActionButtonColor, then carWashMembershipButtonColor. With none of them
        // set, the existing backgrounds stay. The No button is not restyled here.
        if(gradientStartColorAvailable && gradientEndColorAvailable)
        {
            int startColor = AppManager.getInstance().getColorWithRGB(topLeftColor);
            int endColor = AppManager.getInstance().getColorWithRGB(bottomRightColor);

            int[] gradientColors = new int[2];
            gradientColors[0] = startColor;
            gradientColors[1] = endColor;

            // Despite the top-left and bottom-right key names, the gradient runs top to bottom.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradient);

            yesButton.setBackground(gradient);
        }
        else if (!carWashMembershipActionButtonColor.isEmpty() && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0))
        {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(buttonColor);

            checkInButton.setBackground(shape);

            yesButton.setBackground(shape);
        }
        else if(!carWashMembershipButtonColor.isEmpty() && (carWashMembershipButtonColor.indexOf("rgb") >= 0))
        {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(buttonColor);

            checkInButton.setBackground(shape);

            yesButton.setBackground(shape);
        }
    }

    /**
     * Navigates to the service selection screen, passing the matched location's name and image
     * URL. Callers must set those fields first.
     */
    private void displayCarWashServicesView()
    {
        Log.i("INFO","Display Car Wash Services View...");

        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("com.jalbevel.Swiftwater.KEY_LOCATION_NAME", locationName);
        extras.put("com.jalbevel.Swiftwater.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectService", "", false, extras);
    }

    /**
     * Switches the screen from check-in mode to confirmation mode by showing the location notice,
     * image and Yes/No buttons and hiding the check-in button and message. It then loads the image
     * with a placeholder.
     */
    private void displayLocationDetails(String locationImageUrl)
    {
        Log.i("INFO","Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // The placeholder shows until the image loads. This uses the stored context, which is
        // cleared on detach.
        Picasso.with(context)
            .load(locationImageUrl)
            .placeholder(R.drawable.car_wash_location_loading)
            .into(locationImage);
    }

    /**
     * Runs in order: permission, then location services on, then high-accuracy mode, and requests
     * fixes only when all three pass. Each failure shows its own prompt or permission request
     * instead, and the user must tap check-in again after changing settings.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO","Request Current Location...");

        // The permission starts as granted because runtime permission checks only apply from API
        // 23 onward.
        boolean permissionsGranted = true;

        //Check if user has granted access to ACCESS_FINE_LOCATION permission
        if ((android.os.Build.VERSION.SDK_INT >= 23) && (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            permissionsGranted = false;
        }

        // Both settings checks run before the permission decision so all three values can be
        // logged together.
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean locationServicesHighAccuracyModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionsGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + locationServicesHighAccuracyModeEnabled + "]");

        if(permissionsGranted)
        {
            if(locationServicesAvailable)
            {
                if(locationServicesHighAccuracyModeEnabled)
                {
                    // With minTime and minDistance of 0, the network and GPS providers both report
                    // to the same listener. Whichever fix arrives first decides the result,
                    // because the listener removes itself after one fix.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    //Disable button and display loading message
                    infoMessageText.setText("Requesting Location...");
                    // The disabled button prevents duplicate requests until refreshView or
                    // navigation changes the screen.
                    checkInButton.setEnabled(false);
                }
                else
                {
                    //Tell user to set the Location Mode to High Accuracy
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                //Tell user to enable Location Preferences in device's Settings and launch Settings Activity
                displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            //Will be sent to onRequestPermissionResult callback...
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On KitKat and later, any location mode other than 0, the off mode, counts as available. A
     * failed read leaves the mode at 0, which is treated as off. Earlier versions check for a
     * non-empty allowed-providers list.
     */
    private boolean isLocationServicesAvailable()
    {
        boolean locationServicesAvailable = false;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int locationMode = 0;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if(locationMode != 0)
            {
                locationServicesAvailable = true;
            }
        }
        else
        {
            // Before KitKat there is no location mode setting, so a non-empty allowed-providers
            // string stands in for it.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * Only LOCATION_MODE_HIGH_ACCURACY passes on KitKat and later. Battery-saving and device-only
     * modes return false and lead to the high-accuracy alert.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        boolean highAccuracyModeEnabled = false;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int locationMode = 0;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if(locationMode != 0)
            {
                if(locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                {
                    highAccuracyModeEnabled = true;
                }
            }
        }
        else
        {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before KitKat, any enabled provider counts as high accuracy, so this returns the
            // same result as isLocationServicesAvailable.
            highAccuracyModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");

        return highAccuracyModeEnabled;
    }

    /**
     * Explains that location services must be on, then opens the system location settings after
     * the dialog is dismissed. Nothing re-checks automatically when the user returns.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    Intent locationServicesIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(locationServicesIntent);
                }
            });

        alertDialog.show();
    }

    /**
     * Same flow as the services alert, but shown when services are on and the mode is not high
     * accuracy.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    Intent locationServicesIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(locationServicesIntent);
                }
            });

        alertDialog.show();
    }

    /**
     * Receives the answer to the permission request made in requestCurrentLocation. A grant
     * restarts the check-in chain; a denial or cancellation shows an alert that leads to this
     * app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // 10000 is the same request code passed to requestPermissions in requestCurrentLocation;
        // other codes are ignored.
        if(requestCode == 10000)
        {
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission is granted
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Calling requestCurrentLocation again now passes the permission check and goes on
                // to the location settings checks.
                requestCurrentLocation();
            }
            else
            {
                // A cancelled request gives empty result arrays and is handled as a denial.
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                //Display alert that tells user that GPS location is needed, describe why location is needed, and bring user to Settings to allow the app's access to the ACCESS_FINE_LOCATION permission
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Opens this app's details screen in system settings after the alert closes.
                            Intent locationServicesIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", AppManager.getInstance().getPackageName(), null));
                            startActivity(locationServicesIntent);
                        }
                    });

                alertDialog.show();
            }
        }
    }
}
