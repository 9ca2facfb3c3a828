/*
 * Shows the car wash member check-in screen, or sends the user straight on to another member
 * screen based on values saved in shared preferences. If a QR code discount club order reference
 * is stored, it opens the automatic QR code screen. Otherwise, if a member QR code timer program
 * id is stored, it opens the timer screen, choosing count-up or count-down. Otherwise it builds
 * the check-in UI. Tapping check in checks the location permission and the location mode, then
 * asks both network and GPS providers for updates. The first fix is compared against the
 * configured locations to show a yes/no confirmation or a "not close enough" alert, and the
 * listener then unregisters itself.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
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

/**
 * The view and location fields are assigned only in the check-in branch of onViewCreated.
 * refreshView, requestCurrentLocation and the location listener all dereference them, so they work
 * only after that branch has run.
 */
public class CarWashMemberClubCheckInFragment extends Fragment {

    /**
     * Host context stored by onAttach and cleared to null in onDetach. Dialogs and Picasso loads
     * use it, so anything that runs after detach sees null here.
     */
    Context context;
    /**
     * Name and image URL of the location that matched the user's fix. The location listener sets
     * them and the yes button forwards them. They stay null until a match happens.
     */
    String locationName;
    String locationImageUrl;

    FrameLayout frameLayout;
    ImageView locationImage;
    /**
     * These views are toggled as a group. refreshView shows the check-in state and the listener
     * shows the confirmation state.
     */
    TextView locationNoticeText;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Created only in the check-in branch, so both stay null when onViewCreated forwards to a QR
     * code screen; onDetach checks for that before unregistering.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    public CarWashMemberClubCheckInFragment() {
        // Required empty public constructor
    }

    /* Fragment Lifecycle... */

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        // Both overloads funnel into onAttachToContext, so the context field is set whichever one
        // the platform calls. If both run, the field is simply assigned the same host again.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Kept because platform versions before the Context overload existed call only this Activity
     * variant.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // Check if the QR Code was scanned to display the discount club automatic as the first screen
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The empty-string default stands for "no pending QR code hand-off". Only a non-empty
        // order reference selects this branch; the other values read below fall back to empty
        // strings if missing.
        String orderReferenceId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        if (!orderReferenceId.isEmpty()) {
            String programId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String programName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String planId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // These values are handed to the TabsActivity host for the automatic QR code screen.
            // The views and location fields of this fragment are never set up in this branch.
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", programId);
            parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", programName);
            parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", planId);
            parameters.put("com.jalbevel.Swiftwater.KEY_VEHICLE_ID", vehicleId);
            // Hard-coded to "Y" because this branch is only reached when a discount club order
            // reference exists.
            parameters.put("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parameters.put("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            parameters.put("com.jalbevel.Swiftwater.KEY_POS_TYPE", posType);

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parameters);

        } else {

            // Check if a member check in timer is running
            String programId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
            // A stored timer program id is taken to mean a member check-in timer is in progress,
            // so the timer screen is restored instead of the check-in UI.
            if (!programId.isEmpty()) {
                String programName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                String planId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                String vehicleId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                String discountClubCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                String memberQrCodeTimerTransactionId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                boolean memberQrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                // Derived from the stored order reference. For example, "" gives "N" and any
                // non-empty reference gives "Y"; the reference itself is passed along either way.
                String discountClub = "N";
                if (!discountClubCode.isEmpty()) {
                    discountClub = "Y";
                }

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", programId);
                parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", programName);
                parameters.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", planId);
                parameters.put("com.jalbevel.Swiftwater.KEY_VEHICLE_ID", vehicleId);
                parameters.put("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
                parameters.put("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubCode);
                parameters.put("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", memberQrCodeTimerTransactionId);
                // The flag defaults to false, so a missing count-up key opens the count-down timer
                // screen.
                if (memberQrCodeTimerCountUpStarted) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parameters);
                } else { // Count Down
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parameters);
                }

            } else {

                // Display a "check in" button that will kick off a request for location permissions
                // in order to kick off GPS
                String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                ImageView carWashLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
                // The logo URL comes from the "carwashmembership" section of the app content and
                // is loaded asynchronously into the logo image.
                Picasso.with(this.context).load(carWashLogoImageUrl).into(carWashLogoImage);

                // These lookups must finish before refreshView runs below and before any location
                // callback arrives, because both touch these views.
                locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
                locationImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_location);
                userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
                checkInButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in);
                yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
                noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_no);
                infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

                // The LocationManager is obtained from the AppManager instance, not from the
                // fragment's context, so it does not depend on the host being attached.
                locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
                // Both the network and GPS providers are registered with this listener. Whichever
                // fix arrives first is processed, and the listener removes itself at the end of
                // onLocationChanged.
                locationListener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                        // Find the closest location and report a failed check in if the user is not within any location
                        boolean userLocationFound = false;
                        // Starts at Float.MAX_VALUE so the first usable location always replaces
                        // it. If no entry has all three fields, the debug message reports this
                        // maximum value.
                        float closestDistanceFromUserLocation = Float.MAX_VALUE;
                        // This diagnostic pass uses the raw device fix, before any style override,
                        // and stops at the first location within its radius. For example, with
                        // entries at 120 m (radius 100) and 40 m (radius 50): the first sets
                        // closest to 120, the second passes 40 <= 50, and no message is sent.
                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                            JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                            String latitude = locationObject.optString("latitude");
                            String longitude = locationObject.optString("longitude");
                            String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                            // Entries missing latitude, longitude or radius are skipped. The
                            // values are parsed with Double.valueOf and Float.valueOf, so
                            // non-numeric text throws NumberFormatException.
                            if ((!latitude.isEmpty()) && (!longitude.isEmpty()) && (!detectionRadiusMeters.isEmpty())) {
                                // The provider name is empty because only the coordinates matter;
                                // distanceTo returns the distance in meters.
                                Location locationCoordinates = new Location("");
                                locationCoordinates.setLatitude(Double.valueOf(latitude));
                                locationCoordinates.setLongitude(Double.valueOf(longitude));
                                float distance = location.distanceTo(locationCoordinates);
                                if (distance < closestDistanceFromUserLocation) {
                                    closestDistanceFromUserLocation = distance;
                                }
                                if (distance <= Float.valueOf(detectionRadiusMeters)) {
                                    userLocationFound = true;
                                    break;
                                }
                            }
                        }
                        // When no location is within range, a debug report is sent through
                        // AppManager. It holds the app id, the stored location id, the stored
                        // email, the raw coordinates and the closest distance found.
                        if (!userLocationFound) {
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
                            String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
                            String message = "Member Check In Failed:" + "<br /><br />" +
                                    "App ID [" + AppManager.getInstance().getAppId() + "]" + "<br /><br />" +
                                    "Location ID [" + locationId + "]" + "<br /><br />" +
                                    "Email [" + emailAddress + "]" + "<br /><br />" +
                                    "Current Latitude [" + location.getLatitude() + "]" + "<br /><br />" +
                                    "Current Longitude [" + location.getLongitude() + "]" + "<br /><br />" +
                                    "Closest Distance to Car Wash Location [" + closestDistanceFromUserLocation + " Meters]";
                            AppManager.getInstance().sendDebugMessage(message);
                        }

                        // Check for location coordinate overrides from styles
                        String latitudeOverrideMember  = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                        // When both override values are non-empty, they replace the fix's
                        // coordinates before the deciding pass below. The diagnostic pass above
                        // used the real position, so it can report a failure while the check-in
                        // still succeeds.
                        String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                        if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                            Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");
                            location.setLatitude(Double.valueOf(latitudeOverrideMember));
                            location.setLongitude(Double.valueOf(longitudeOverrideMember));
                        }

                        // Reassigned on every iteration before the radius test. After a break it
                        // holds the matched entry's value; otherwise it holds the last entry's
                        // value, which is never read because no match exists. A missing key gives
                        // "" and so never equals "Y".
                        String comingSoon = "N";
                        // Stays null when no location matches, which selects the failure alert
                        // below. A matched entry without a locationId yields "", not null.
                        String locationIdForAction = null;
                        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                        for (int i = 0; i < locations.length(); i++) {
                            JSONObject locationObject = locations.optJSONObject(i);

                            String latitude = locationObject.optString("latitude");
                            String longitude = locationObject.optString("longitude");
                            String locationImageUrl = locationObject.optString("locationImageUrl");
                            String locationId = locationObject.optString("locationId");
                            String locationName = locationObject.optString("locationName");
                            comingSoon = locationObject.optString("comingSoon");
                            String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                            if ((!latitude.isEmpty()) && (!longitude.isEmpty()) && (!detectionRadiusMeters.isEmpty())) {
                                Location carWashLocation = new Location("");
                                carWashLocation.setLatitude(Double.valueOf(latitude));
                                carWashLocation.setLongitude(Double.valueOf(longitude));
                                float distance = location.distanceTo(carWashLocation);
                                Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                                // The first entry within its radius, in list order, wins, even if
                                // a later one is closer. The match stores the name and image URL
                                // for the yes button and switches the screen to the confirmation
                                // state.
                                if (distance <= Float.valueOf(detectionRadiusMeters)) {
                                    CarWashMemberClubCheckInFragment.this.locationName = locationName;
                                    CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;
                                    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                                    locationIdForAction = locationId;
                                    locationNoticeText.setVisibility(View.VISIBLE);
                                    locationImage.setVisibility(View.VISIBLE);
                                    userConfirmationText.setVisibility(View.VISIBLE);
                                    yesButton.setVisibility(View.VISIBLE);
                                    noButton.setVisibility(View.VISIBLE);
                                    checkInButton.setVisibility(View.GONE);
                                    infoMessageText.setVisibility(View.GONE);
                                    // The placeholder drawable is shown until Picasso finishes
                                    // loading the location image.
                                    Picasso.with(CarWashMemberClubCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                                    break;
                                }
                            }
                        }
                        // A match that is marked coming soon is rejected with an alert. Any other
                        // match leaves the confirmation visible for yes or no.
                        if (locationIdForAction != null) {
                            // The confirmation views were just shown by the loop, so refreshView
                            // is called after the alert to return to the check-in state.
                            if (comingSoon.equals("Y")) {
                                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                // Reset views to the initial state
                                refreshView();
                            } else {
                                // Only a location that differs from the stored one triggers the
                                // updates below. Re-checking in at the same location changes
                                // nothing and leaves the confirmation visible.
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                String locationIdFromSharedPreferences = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
                                if (!locationIdFromSharedPreferences.equals(locationIdForAction)) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", locationIdForAction);
                                    // commit writes synchronously, so the new id is already stored
                                    // when the following calls run.
                                    editor.commit();

                                    String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
                                    // A Stripe customer is created only when a publishable key is
                                    // configured.
                                    if (!stripePublishableKey.isEmpty()) {
                                        AppManager.getInstance().createStripeCustomerId(); // generate a Stripe Customer Id for the new location
                                    }

                                    try {
                                        // Tags the OneSignal user with the new location id.
                                        // JSONException can only come from the put call, and it is
                                        // logged.
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("locationId", locationIdForAction);
                                        OneSignal.sendTags(jsonObject);
                                    } catch (JSONException e) {
                                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                    }

                                    // Save the new location and reload its content, menu items and push notification history
                                    ((BaseActivity) getActivity()).saveLocationId(locationIdForAction);
                                    ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    ((BaseActivity) getActivity()).getMenuItems("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    ((BaseActivity) getActivity()).getPushNotificationHistory();
                                }
                            }
                        } else {
                            // Updates are removed in onDetach. If the stored context is not set,
                            // the host activity is used instead.
                            Context context = (CarWashMemberClubCheckInFragment.this.context != null) ? CarWashMemberClubCheckInFragment.this.context : getActivity();

                            // The context chosen just above is used, falling back to the host
                            // activity when the stored field is null.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            alertDialog.show();

                            // Reset views to the initial state
                            refreshView();
                        }
                        // Runs after every branch, so each check-in attempt handles exactly one
                        // fix. One call unregisters both providers because they share this
                        // listener.
                        locationManager.removeUpdates(locationListener);
                    }

                    // These callbacks have to be implemented; the check-in logic reacts only to
                    // location fixes.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) { }

                    @Override
                    public void onProviderEnabled(String provider) { }

                    @Override
                    public void onProviderDisabled(String provider) { }
                };

                // Each tap starts a fresh permission, settings and location check through
                // requestCurrentLocation.
                checkInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed CHECK IN...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        requestCurrentLocation();
                    }
                });
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed YES...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Requires this fragment's arguments to hold a HashMap under
                        // "BUNDLE_PARAMETERS_MAP"; otherwise parameters is null and the put below
                        // throws. The matched location name and image URL are added before it is
                        // passed on.
                        HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        parameters.put("com.jalbevel.Swiftwater.KEY_LOCATION_NAME", locationName);
                        parameters.put("com.jalbevel.Swiftwater.KEY_LOCATION_IMAGE_URL", locationImageUrl);
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parameters);
                    }
                });
                // Declining the matched location shows the same message as an out-of-range fix,
                // then resets to the check-in state.
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed NO...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        //Instantiate an AlertDialog with a custom alert information message
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        // Reset views to the initial state
                        refreshView();
                    }
                });

                // Puts the screen into its initial check-in state: confirmation hidden, button
                // enabled, styles applied.
                refreshView();

                // Check for displaying the Google or Yelp prompt for writing a review here
                String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
                // The Google review prompt is used when a Google reviews URL is configured;
                // otherwise the Yelp prompt check runs instead.
                if (!googleReviewsUrl.isEmpty()) {
                    GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                    googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();

                } else {
                    YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                    yelpReviewManager.checkDisplayYelpRatingsPrompt();
                }
            }
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        // Both fields are non-null only when the check-in UI was built. Unregistering here stops
        // fixes from reaching the listener after the fragment leaves its host.
        if ((locationManager != null) && (locationListener != null)) {
            locationManager.removeUpdates(locationListener);
        }

        super.onDetach();
        // Cleared after super.onDetach. Failure dialogs raised later fall back to getActivity in
        // the listener.
        context = null;
    }

    /* Private Methods... */

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Called at start-up, after a coming-soon match, after a failed check-in and after No. It
        // always hides the confirmation group and shows the check-in button and message.
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Set the check in button title
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (checkInButtonTitle.isEmpty()) {
            checkInButtonTitle = "Check In";
        }
        // The button is re-enabled here because requestCurrentLocation disables it while a fix is
        // pending.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        // Set the info message
        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (checkInMessage.isEmpty()) {
            // Used when the styles section has no check-in message configured.
            checkInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(checkInMessage);

        // Check for a font color
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color is applied only when the style string contains "rgb"; it is converted by
        // getColorWithRGB. Empty or other formats keep the layout's colors.
        if ((!carWashMembershipTextColor.isEmpty()) && (carWashMembershipTextColor.indexOf("rgb") >= 0) ) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(textColor);
            userConfirmationText.setTextColor(textColor);
        }

        // Check if a background color was set for the check in message held in the info message text view
        String checkInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if ((!checkInMessageBackgroundColor.isEmpty()) && (checkInMessageBackgroundColor.indexOf("rgb") >= 0)) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(checkInMessageBackgroundColor);
            GradientDrawable drawable = new GradientDrawable();
            // An 8 dp corner radius, converted to pixels for the current screen density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);
            infoMessageText.setBackground(drawable);
        }

        // Set the check in and yes buttons background from a gradient, the action button color or the button color
        String startButtonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String startButtonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Each gradient end counts only if it is non-null, is not the literal text "null", is
        // non-empty and contains "rgb".
        boolean hasStartButtonColorTopLeft = (startButtonColorTopLeft != null) && (!"null".equals(startButtonColorTopLeft)) && (!startButtonColorTopLeft.isEmpty()) && (startButtonColorTopLeft.indexOf("rgb") >= 0);
        boolean hasStartButtonColorBottomRight = (startButtonColorBottomRight != null) && (!"null".equals(startButtonColorBottomRight)) && (!startButtonColorBottomRight.isEmpty()) && (startButtonColorBottomRight.indexOf("rgb") >= 0);
        // Order of precedence: a gradient when both ends are valid, then the action button color,
        // then the button color, and otherwise the layout default. For example, a valid top-left
        // with an empty bottom-right falls through to the action color.
        if ((hasStartButtonColorTopLeft) && (hasStartButtonColorBottomRight)) {
            int[] gradientListColors = new int[2];
            gradientListColors[0] = AppManager.getInstance().getColorWithRGB(startButtonColorTopLeft);
            gradientListColors[1] = AppManager.getInstance().getColorWithRGB(startButtonColorBottomRight);

            // TOP_BOTTOM puts the top-left color at the top. The check-in and yes buttons receive
            // the same drawable instance.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientListColors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);

        } else if ((!carWashActionButtonColor.isEmpty()) && (carWashActionButtonColor.indexOf("rgb") >= 0)) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashActionButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonColor);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else {
            if ((!carWashButtonColor.isEmpty()) && (carWashButtonColor.indexOf("rgb") >= 0)) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashButtonColor);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(buttonColor);

                checkInButton.setBackground(drawable);
                yesButton.setBackground(drawable);
            }
        }
    }

    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        // Check for ACCESS_FINE_LOCATION permission
        boolean permissionGranted = true;
        // Below Android M, location permission is granted at install time, so the flag keeps its
        // true default there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }

        // Check whether location services are available by checking the current location mode
        boolean locationServicesAvailable = isLocationServicesAvailable();

        // Check the high accuracy location mode
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        
        // Checked in order: permission, then location services, then high accuracy mode. Updates
        // are requested only when all three hold; each failure shows its own prompt.
        if (permissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // A minimum time of 0 and a minimum distance of 0 mean any fix from either
                    // provider triggers the listener, which unregisters itself after the first.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // Disabled so repeated taps do not register again while waiting. refreshView
                    // re-enables it.
                    checkInButton.setEnabled(false);

                } else {
                    // Display the "HIGH_ACCURACY" dialog prompt to move the user to settings
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                // Display the "locations are disabled" prompt
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 is matched in onRequestPermissionsResult. On a grant, this method
            // runs again and repeats every check.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * From KitKat on, this reads LOCATION_MODE and treats any value other than off as available;
     * if the setting is missing, it stays off. Before KitKat, any non-empty allowed-providers
     * string means available.
     */
    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // location mode is enabled if it is not off
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            locationServicesAvailable = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            // location mode is enabled if locationProviders string is not empty
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY passes; battery saving or device-only mode
     * returns false and leads to the high accuracy prompt. Before KitKat, any allowed provider
     * passes, the same test as isLocationServicesAvailable.
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // location mode is HIGH_ACCURACY if it is LOCATION_MODE_HIGH_ACCURACY
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            // location mode is HIGH_ACCURACY if locationProviders string is not empty
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * OK dismisses the dialog and opens the system location settings. Nothing re-checks when the
     * user returns, so check in must be tapped again.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown only when location services are on but the mode is not high accuracy. OK opens the
     * same location settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.show();
    }

    /* Permissions Callbacks... */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Only request code 10000, the one used by requestCurrentLocation, is handled; other codes
        // are ignored.
        switch (requestCode) {
            case 10000: {

                // An empty result array, which the platform can return when the request is
                // interrupted, is treated as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    // Opens this app's details screen in system settings. Nothing
                                    // here retries when the user returns, so the user has to tap
                                    // check-in again.
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", AppManager.getInstance().getPackageName(), null)));
                                }
                            });
                    alertDialog.show();

                } else {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // With the permission granted, the full check runs again, so services and
                    // accuracy mode are still verified before updates are requested.
                    requestCurrentLocation();
                }
                return;
            }
        }
    }
}
