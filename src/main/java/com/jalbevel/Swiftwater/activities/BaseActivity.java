/*
 * Fetches and caches the app's server data each time the app returns to the foreground, and offers
 * helper calls that post device, location and balance updates. applicationDidBecomeActive is the
 * entry point: it checks connectivity, then queues Volley requests on the shared queue held by
 * AppManager.getInstance(). Each success listener writes its JSON result into a public field of
 * that singleton and then sends a broadcast Intent, so other components learn of fresh data by
 * listening for the action string rather than through a callback. Stored values such as the email
 * address, location ID and subscription tag live in one SharedPreferences file, read by the
 * request builders when each request is built.
 */
package com.jalbevel.Swiftwater.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle overrides only log and then defer to Activity, except onRestart, which also starts
 * a data refresh.
 */
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    /**
     * onRestart runs when a stopped activity comes back, not on first creation, so this refresh
     * covers returns from the background. The source string is passed on to the broadcasts sent by
     * getAppContent and getMenuItems, so receivers can see why the data was reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside BaseActivity onRestart...");

        this.applicationDidBecomeActive("com.jalbevel.Swiftwater.SOURCE_RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * Refreshes all server data when a network is available, or shows an alert with one button
     * when offline. Within this class only onRestart calls it.
     */
    public void applicationDidBecomeActive(String applicationDidBecomeActiveSource) {
        Log.i("INFO", "Application Did Become Active... Source [" + applicationDidBecomeActiveSource + "]");

        /**
         * Check if Internet is active - if not, show an alert dialog explaining
         * that an active Internet connection is required.
         */
        if (this.isInternetActive()) {
            // With an empty app ID every request is skipped, but the APPLICATION_DID_BECOME_ACTIVE
            // broadcast below is still sent.
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                this.getAppContent(applicationDidBecomeActiveSource);
                this.getMenuItems(applicationDidBecomeActiveSource);
                this.getPushNotificationHistory();

                // The three fetches above are queued before this check, so they are built with
                // whatever device ID is stored at this moment. On a first run no ID is stored yet,
                // because createAppUserDevice only saves one when its response arrives.
                String deviceId = AppManager.getInstance().getStoredDeviceId();
                // A device without a stored ID registers itself, and one with an ID only records
                // the access, so exactly one of these two POST requests is made per activation.
                if (deviceId.isEmpty()) {
                    this.createAppUserDevice();
                } else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    this.logAccess();
                }
            }

            // Sent at once, before any response arrives. Unlike the data broadcasts, it carries no
            // source extra and no FLAG_INCLUDE_STOPPED_PACKAGES.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("com.jalbevel.Swiftwater.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(notificationIntent);
        } else {
            // The dialog is created from the builder first and then set up through AlertDialog
            // setters. Its single neutral button only dismisses it, so nothing is retried until
            // the next activation.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * A network that is still connecting counts as active. A null NetworkInfo means there is no
     * default network and gives false.
     */
    public boolean isInternetActive() {
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        boolean internetActive = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            internetActive = true;
        }
        Log.i("INFO", "Internet Active [" + internetActive + "]");

        return internetActive;
    }

    /**
     * The whole string must match the platform's EMAIL_ADDRESS pattern, so leading spaces or
     * trailing text make it fail.
     */
    public boolean isValidEmail(String email) {
        Log.i("INFO", "Checking for Email Validity [" + email + "]");

        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Returns the Base64 form of an HMAC-SHA256 over the UTF-8 bytes of blueprintPhrase, keyed by
     * the UTF-8 bytes of key. Any exception is logged and the initial empty value is returned, so
     * emptiness is the only sign of failure.
     */
    private String generateHashHMAC(String blueprintPhrase, String key) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprintPhrase + "]");

        String hashHMAC = "";

        try {
            final Mac sha256 = Mac.getInstance("HmacSHA256");
            sha256.init(new SecretKeySpec(key.getBytes("UTF-8"), sha256.getAlgorithm()));
            // The 32-byte digest becomes a 44-character string, and NO_WRAP keeps it on one line
            // so it can travel as a single JSON value.
            hashHMAC = Base64.encodeToString(sha256.doFinal(blueprintPhrase.getBytes("UTF-8")), Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + hashHMAC + "]");
        } catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return hashHMAC;
    }

    /**
     * Registers this install with the backend by POSTing app and device details. The returned
     * deviceId is saved and then passed to the push tags and the crash reports.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("ostype", "android");
        params.put("osversion", Build.VERSION.RELEASE);
        // The same version literal appears in logAccess and inside the text hashed by
        // updateAccountBalance.
        params.put("appversion", "1.5");
        // Manufacturer and model are joined by one space into a single field.
        params.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or is neither a
                    // boolean nor a "true"/"false" string. That lands in the catch below, and
                    // nothing is stored.
                    boolean errored = jsonResponse.getBoolean("error");

                    if (errored) {
                        Log.i("INFO", "Error Creating App User Device...");
                    } else {
                        String deviceId = jsonResponse.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        // Store the device ID...
                        Context context = getApplicationContext();
                        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.jalbevel.Swiftwater.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the ID is on disk before the tag and
                        // token steps that follow.
                        editor.commit();

                        JSONObject oneSignalDataTags = new JSONObject();
                        oneSignalDataTags.put("deviceId", deviceId);
                        // The push SDK receives the ID as a tag, and Crashlytics receives it as a
                        // custom key, so later crash reports carry it.
                        OneSignal.sendTags(oneSignalDataTags);

                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // The token and player ID are sent to the server only when both are
                        // already stored locally. If either is missing here, the step is skipped
                        // and nothing in this class repeats it.
                        String registrationToken = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String playerId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_PLAYER_ID", "");
                        if (!registrationToken.equals("") && !playerId.equals("")) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(registrationToken, playerId);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network and HTTP errors are only logged, and nothing is persisted.
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String serviceURL = "https://www.app-backend.example/ws/mobile/createappuserdevice.php";
        // With a non-null JSON body, JsonObjectRequest sends a POST, so the params map goes as a
        // JSON body rather than as form fields. No retry policy is set here, so Volley's defaults
        // apply.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, new JSONObject(params), responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Fetches content named by a fixed query value rather than the current app ID. It stores the
     * result on the singleton and broadcasts it with the caller's source. Nothing in this class
     * calls it.
     */
    public void getNetworkAppContent(final String source) {
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().networkAppContent = response;

                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages that are in the stopped state.
                notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                notificationIntent.putExtra("com.jalbevel.Swiftwater.SOURCE", source);
                sendBroadcast(notificationIntent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String serviceURL = "https://www.app-backend.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";
        // A null body makes this constructor send a GET.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        // DefaultRetryPolicy(0, -1, 1f) sets a 0 ms initial timeout and a negative retry count.
        // After one failed attempt the retry count becomes 1, which exceeds -1, so the error goes
        // straight to the error listener. Most requests below use the same policy.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * Loads the per-app content for the stored email, device and location. On first run with a
     * single location, it selects that location and loads again.
     */
    public void getAppContent(final String source) {
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        // Get the current location ID (if one exists)...
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getStoredDeviceId();
        // Captured as final so the success listener compares against the location as it was when
        // the request was built, not whatever is stored by the time the response arrives.
        final String currentLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Only the email is percent-encoded, so an address containing + and @ has them sent as %2B
        // and %40. The app, device and location IDs are appended as stored.
        String serviceURL = "https://www.app-backend.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&deviceid=" + deviceId + "&locationid=" + currentLocationId;
        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // Stored before parsing, so the singleton holds the new response even if the
                // parsing below throws.
                AppManager.getInstance().appContent = response;

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                try {
                    /**
                     * If there is only 1 location available and no location ID is currently set,
                     * set the location ID to that location ID...
                     */
                    JSONArray locationsList = AppManager.getInstance().appContent.getJSONArray("locations");
                    // Auto-selection needs exactly one location and no stored location; two
                    // locations, or a location already chosen, take the else branch. Example: on
                    // first launch with one location "L7", the ID is stored and a reload follows.
                    // That reload captures "L7" as currentLocationId and takes the else branch, so
                    // the recursion stops after one round.
                    if (locationsList.length() == 1 && "".equals(currentLocationId)) {
                        for (int i = 0; i < locationsList.length(); i++) {
                            JSONObject locationObject = locationsList.getJSONObject(i);
                            // optString gives an empty string when locationId is absent. Then
                            // nothing is stored or sent, and since the loop has only one element,
                            // this response ends without a broadcast.
                            String newLocationId = locationObject.optString("locationId");

                            if (!newLocationId.isEmpty()) {
                                editor.putString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", newLocationId);
                                editor.commit();

                                // A customer record is created only when a publishable key is set.
                                // This step comes after the commit, so the new location is already
                                // saved when it runs.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject oneSignalDataTags = new JSONObject();
                                    oneSignalDataTags.put("locationId", newLocationId);
                                    OneSignal.sendTags(oneSignalDataTags);
                                } catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Reports the choice to the server, then re-issues the three
                                // fetches so content, menu and history all use the chosen
                                // location. break leaves the loop once a location is taken.
                                saveLocationId(newLocationId);

                                BaseActivity.this.getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_REFRESH");
                                BaseActivity.this.getMenuItems("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOCATION_REFRESH");
                                BaseActivity.this.getPushNotificationHistory();
                                break;
                            }
                        }
                    } else {
                        // preloadImages runs before settings is read, so it still runs when the
                        // lookups below throw and the broadcast is skipped.
                        AppManager.getInstance().preloadImages();

                        // getJSONObject and getString throw when settings or activeSubscription is
                        // absent. Control then jumps to the outer catch, which skips the broadcast
                        // and the geofence step.
                        String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        String onesignalTagActiveSubscription = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");

                        // The tag is sent only when it changed. If the stored value is "" and the
                        // server sends "gold", the tag is sent and "gold" is stored; a later
                        // "gold" is skipped; a switch to "none" is sent again.
                        if (onesignalTagActiveSubscription.equals("") || !activeSubscription.equals(onesignalTagActiveSubscription)) {
                            try {
                                JSONObject oneSignalDataTags = new JSONObject();
                                oneSignalDataTags.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(oneSignalDataTags);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }
                            // Saved even if the tag call threw, because the put and commit sit
                            // outside the inner try.
                            editor.putString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            editor.commit();
                        }

                        // Receivers are notified only on this branch; the auto-select branch
                        // relies on its reload to send the broadcast.
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        notificationIntent.putExtra("com.jalbevel.Swiftwater.SOURCE", source);
                        sendBroadcast(notificationIntent);

                        // Configure the geofence off the main thread
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Any JSONException above, including a missing locations array, is logged;
                    // appContent stays set, but no broadcast is sent.
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * Fetches the menu as a JSON array for the stored location and email, stores it on the
     * singleton and broadcasts it with the caller's source.
     */
    public void getMenuItems(final String source) {
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // The location is read at call time, so when getAppContent auto-selects a location, the
        // call it re-issues picks up the newly committed ID.
        String serviceURL = "https://www.app-backend.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);
        final Response.Listener<JSONArray> responseSuccessListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);
                AppManager.getInstance().menuItems = response;

                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                notificationIntent.putExtra("com.jalbevel.Swiftwater.SOURCE", source);
                sendBroadcast(notificationIntent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // JsonArrayRequest with an explicit GET and a null body; the response array replaces
        // menuItems as a whole.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * Same fetch pattern as the others, keyed by app ID, device ID, email and location.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        String serviceURL = "https://www.app-backend.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        final Response.Listener<JSONArray> responseSuccessListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + jsonResponse.toString() + "]");
                // Stored without the formatted printing the other fetches use; the whole array is
                // logged on one line instead.
                AppManager.getInstance().pushNotificationHistory = jsonResponse;

                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // This broadcast carries no source extra, unlike those for app content and menu
                // items.
                sendBroadcast(notificationIntent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * POSTs the app ID, device ID, app version and OS version to record an access. The response is
     * only logged, and the singleton is not changed. applicationDidBecomeActive calls it only when
     * a device ID is already stored.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getStoredDeviceId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("appversion", "1.5");
        params.put("osversion", Build.VERSION.RELEASE);

        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String serviceURL = "https://www.app-backend.example/ws/mobile/logaccess.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, new JSONObject(params), responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * POSTs the chosen location together with the stored device ID. A failure is only logged and
     * does not undo the preference that getAppContent already committed.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("locationid", locationId);
        params.put("deviceid", deviceId);

        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String serviceURL = "https://www.app-backend.example/ws/mobile/savelocationid.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, new JSONObject(params), responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * GET keyed by app ID, email and location. The JSON object replaces stripeCustomer, and a
     * broadcast without a source extra follows. Nothing in this class calls it.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String currentLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        String serviceURL = "https://www.app-backend.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&locationid=" + currentLocationId;
        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().stripeCustomer = response;

                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(notificationIntent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * Same shape as stripeGetCustomer, but it writes monerisCustomer and broadcasts its own
     * action.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String currentLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        String serviceURL = "https://www.app-backend.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&locationid=" + currentLocationId;
        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().monerisCustomer = response;

                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.jalbevel.Swiftwater.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(notificationIntent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // No retry policy is set here, so Volley's default policy applies, unlike the neighbouring
        // fetches.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, null, responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "]");
    }

    /**
     * POSTs a balance change together with an HMAC over its fields. On a success response it
     * reloads the app content with a source that marks the balance update.
     */
    public void updateAccountBalance(String amount) {
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        String text = deviceId + "." + AppManager.getInstance().getAppId() + "." + emailAddress + "." + "1.5" + "." + amount;
        // The app ID serves as the HMAC key. If hashing throws, the hash field is sent empty.
        String hash = generateHashHMAC(text, AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("amount", amount);
        params.put("hash", hash);
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);

        final Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + jsonResponse.toString() + "]");

                try {
                    // A missing error field throws into the catch, so no refresh happens; only an
                    // explicit false leads to a refresh.
                    boolean errored = jsonResponse.getBoolean("error");

                    if (!errored) {
                        // Get updated account information...
                        BaseActivity.this.getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String serviceURL = "https://www.app-backend.example/ws/mobile/updatebalance.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(serviceURL, new JSONObject(params), responseSuccessListener, responseErrorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceURL + "], Post Parameters [" + params.toString() + "]");
    }
}
