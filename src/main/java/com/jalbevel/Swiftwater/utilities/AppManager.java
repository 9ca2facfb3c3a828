/*
 * Acts as the single Android Application object for the process, and other code reaches it through
 * getInstance(). It holds shared state: the content JSON, a Volley request queue, a text-to-speech
 * engine and a bitmap cache keyed by URL. onCreate sets these up in a fixed order: it publishes
 * the instance, builds the queue, registers logging lifecycle callbacks, starts OneSignal push
 * handling and begins speech setup. The other methods fall into four groups. Some post
 * fire-and-forget JSON requests using IDs read from one SharedPreferences file. Some style views
 * from appContent.styles or format relative dates. Some convert cart option and extra lists to and
 * from a delimited text form. The last looks up UI text in a static English and Italian table.
 */
package com.jalbevel.Swiftwater.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Application subclass, one object of this class lives for the whole process. Its public
 * fields therefore work as app-wide state for every caller of getInstance(), and they keep their
 * values across activities until the process ends.
 */
public class AppManager extends Application {

    /**
     * Assigned once, at the very start of onCreate, and never cleared afterwards. Any static
     * caller that goes through it, such as getLocalizedString, must run after the application's
     * onCreate. Before that point getInstance() returns null.
     */
    private static AppManager instance;

    /**
     * Content document whose 'styles', 'app', 'balance' and 'locations' members are read by the
     * methods below. It starts as null. getStripePublishableKey, getFavoriteLocationName and
     * getLocalizedString test for null. The styling, currency, debug, preload and download-credit
     * methods dereference it directly, so it has to be assigned before any of them is called.
     */
    public JSONObject appContent=null;
    /**
     * These public fields, like the payment fields and the cart list below, are plain shared
     * slots. No method in this class reads or resets them. They keep whatever a caller stores
     * until the process ends, because the application object outlives every activity.
     */
    public JSONObject networkAppContent=null;
    public JSONArray menuItems=null;
    public JSONArray pushNotificationHistory=null;
    public JSONObject stripeCustomer=null;
    public JSONObject monerisCustomer=null;

    /**
     * The single Volley queue, built in onCreate and reused by every request method here.
     * createStripeCustomerId and processNfcTag reach it through getInstance() rather than through
     * this field directly, but both paths lead to the same queue object.
     */
    public RequestQueue httpRequestQueue=null;
    /**
     * Card model from the Stripe Android SDK, held here as shared state. It starts as null.
     */
    public Card creditDebitCard=null;

    /**
     * Starts as an empty list rather than null, so callers can add items straight away. ArrayList
     * is not synchronized, so any use from more than one thread needs outside locking.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems=new ArrayList<>();

    /**
     * Created in onCreate. speakText only uses it after textToSpeechReady has turned true.
     */
    public TextToSpeech textToSpeech=null;
    /**
     * Turns true only inside onInit, when the engine reports SUCCESS. If setup fails the flag
     * stays false for the rest of the process, and speakText then only logs each request without
     * speaking it.
     */
    private boolean textToSpeechReady=false;

    /**
     * Set to true by PushNotificationOpenedHandler when the user opens any notification. Nothing
     * in this class sets it back to false, so it stays true until some caller clears it.
     */
    public boolean openedPushNotification=false;

    /**
     * Maps an image URL to its decoded Bitmap. DownloadBitmapTask fills it on the main thread once
     * a background download finishes, and bitmapCacheContainsImage and preloadImages read it.
     * Entries are never removed here, so the map grows by one bitmap per distinct URL.
     * ConcurrentHashMap lets readers on other threads use it without extra locking.
     */
    public ConcurrentHashMap<String,Bitmap> bitmapCache=new ConcurrentHashMap<>();

    /**
     * Returns the object stored by onCreate. It returns null if called before the application's
     * onCreate has run.
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * The order of steps matters. The instance is published first so that the OneSignal and
     * text-to-speech callbacks can use getInstance(). The request queue is built before OneSignal
     * starts, because idsAvailable may call saveDeviceTokenPlayerId, and that method adds a
     * request to the queue.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        instance=this;

        // Built from the application context rather than an activity, so the queue holds no
        // reference that could keep an activity alive. Volley.newRequestQueue also starts the
        // queue's dispatcher threads, so requests can be added right away.
        httpRequestQueue=Volley.newRequestQueue(getApplicationContext());

        Log.i("INFO","Inside Application onCreate()... Current SDK ["+ Build.VERSION.SDK_INT+"]");

        // The registered callbacks only log each activity transition; they change no state here.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Initialize OneSignal Push Notification Service
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
                .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
                .init();

        // OneSignal calls this once it knows the player ID and the push registration ID. Each call
        // rewrites both values in preferences first. Only after that does it decide whether the
        // server can be told, based on whether a device ID has already been stored.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.i("INFO","----------------------------------------------------------------");
                Log.i("INFO","OneSignal Player ID ["+userId+"], Device Token ["+registrationId+"]");
                Log.i("INFO","----------------------------------------------------------------");
                // Every preference read and write in this class uses this one private file name.
                // Changing it on one side only would make getStoredDeviceId, getAppId and the
                // location lookups stop seeing the values written here.
                SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                // Save the current Device Token and OneSignal Player ID
                editor.putString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_PLAYER_ID",userId);
                editor.putString("com.jalbevel.Swiftwater.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN",registrationId);
                // commit() writes synchronously and returns only after the file is saved. The
                // token and player ID are therefore stored before saveDeviceTokenPlayerId might
                // run below. apply() would queue the write in the background instead.
                editor.commit();
                // getStoredDeviceId returns "" when no device ID has been stored yet. In that case the
                // IDs stay only in preferences.
                if (getInstance().getStoredDeviceId().equals("")) {
                    Log.i("INFO","Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                }
                else {
                    // getInstance() returns this same object here, because instance was assigned
                    // at the top of onCreate before OneSignal started.
                    getInstance().saveDeviceTokenPlayerId(registrationId,userId);
                }
            }
        });

        // Engine setup is asynchronous: the constructor returns at once and onInit reports the
        // outcome later. That is why speakText checks textToSpeechReady instead of assuming the
        // engine can speak.
        textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i("INFO","Text to Speech Initialization Complete... Status ["+status+"]");
                // Only SUCCESS sets the language to US English and marks the engine ready. Any
                // other status leaves the flag false, and no second attempt is made.
                if (status==TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.US);
                    textToSpeechReady=true;
                }
            }
        });

    }

    /**
     * Only logs the event. Nothing is freed here, so bitmapCache keeps all its entries.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("INFO","Inside Application onLowMemory()...");
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices. This log line therefore cannot serve as a shutdown hook.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("INFO","Inside Application onTerminate()...");
    }

    /**
     * Posts appid, deviceid, devicetoken and playerid as one JSON body. Volley sends a
     * JsonObjectRequest that has a non-null body as a POST. The method returns as soon as the
     * request is queued, and the listeners below only log the outcome. A failed save is neither
     * reported to the caller nor retried by this method; Volley's default retry policy still
     * applies inside the queue.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String oneSignalPlayerId) {
        Log.i("INFO","Save Device Token ["+deviceToken+"] and OneSignal Player ID ["+oneSignalPlayerId+"]");
        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        // Read fresh from preferences on each call. If no device ID is stored yet, the body
        // carries an empty deviceid.
        String deviceId=getInstance().getStoredDeviceId();
        // Build the Post Data
        Map<String,String> postData=new HashMap<>();
        // getAppId falls back to a fixed ID when none is stored, so the appid field is never
        // empty.
        postData.put("appid",getInstance().getAppId());
        postData.put("deviceid",deviceId);
        postData.put("devicetoken",deviceToken);
        postData.put("playerid",oneSignalPlayerId);
        // Volley delivers both callbacks on the main thread. Both only log, so nothing in the app
        // state changes whatever the server answers.
        Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Save Device Token and Player ID) = ["+response.toString()+"]");
            }
        };
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Save Device Token and Player ID)... Error Message ["+error.getMessage()+"]");
            }
        };
        // Create JSON Object Request
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest("https://www.mobilevendor.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(postData), listener, errorListener);
        // Keeps Volley's disk cache out of this request, so each save goes to the server and is
        // never answered from a stored response.
        jsonObjectRequest.setShouldCache(false);
        // Add the JSON Object Request to the Request Queue
        httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [https://www.mobilevendor.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters ["+postData.toString()+"]");
    }

    /**
     * Posts the message only when styles.sendDebugEmailEnabled is exactly 'Y'. Any other value,
     * including lowercase 'y' or an empty string, makes the method do nothing. appContent is read
     * without a null check, so appContent and its 'styles' object must be set before this is
     * called.
     */
    public void sendDebugMessage(String debugMessage) {
        String sendDebugEmailEnabled=getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        boolean isSendDebugEmailEnabled=(!sendDebugEmailEnabled.isEmpty() && sendDebugEmailEnabled.equals("Y"));
        if (isSendDebugEmailEnabled) {
            Log.i("INFO","Send Debug Message ["+debugMessage+"]");
            Map<String,String> postData=new HashMap<>();
            // The body holds only the message text. Unlike the other requests in this class, it
            // carries no appid or deviceid.
            postData.put("debugmessage",debugMessage);
            Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO","Web Service Response (Send Debug Message) = ["+response.toString()+"]");
                }
            };
            Response.ErrorListener errorListener=new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO","Error in Web Service Response (Send Debug Message)... Error Message ["+error.getMessage()+"]");
                }
            };
            // Same fire-and-forget pattern as saveDeviceTokenPlayerId: the request bypasses the
            // Volley cache and its result is only logged.
            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest("https://www.mobilevendor.example/ws/mobile/senddebugmessage.php", new JSONObject(postData), listener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO","Invoked Web Service at URL [https://www.mobilevendor.example/ws/mobile/senddebugmessage.php], Post Parameters ["+postData.toString()+"]");
        }
    }

    /**
     * Asks the server to create a payment customer for the stored location ID and email address,
     * then records success in preferences. Both values must be non-empty, or no request is sent
     * and only the opening log line appears. For example, a stored email with no chosen location
     * sends nothing.
     */
    public void createStripeCustomerId() {
        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String locationId=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");
        String emailAddress=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS","");
        Log.i("INFO","Create Stripe Customer ID... Email ["+emailAddress+"], Location ID ["+locationId+"]");
        if (! locationId.isEmpty() && ! emailAddress.isEmpty()) {
            Map<String,String> postData=new HashMap<>();
            postData.put("appid",getInstance().getAppId());
            postData.put("locationid",locationId);
            postData.put("email",emailAddress);
            Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO","Web Service Response (Create Stripe Customer ID) = ["+response.toString()+"]");
                    try {
                        // Success means the response has a boolean 'error' member set to false. If
                        // the member is missing or is not a boolean, getBoolean throws
                        // JSONException; the catch below logs it and the flag stays unset. An
                        // 'error' of true also leaves the flag unset.
                        if (! response.getBoolean("error")) {
                            // Flag on the Shared Preferences that the Customer ID is created
                            SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=sharedPreferences.edit();
                            // This flag is only ever set to true here and never cleared by this
                            // method, so a later failed call does not undo an earlier success.
                            editor.putBoolean("com.jalbevel.Swiftwater.KEY_STRIPE_CUSTOMER_ID_CREATED",true);
                            editor.commit();
                        }
                    }
                    catch (JSONException e) {
                        Log.i("INFO","Error Parsing JSON (Create Stripe Customer ID)... Message ["+e.getMessage()+"]");
                    }
                }
            };
            Response.ErrorListener errorListener=new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO","Error in Web Service Response (Create Stripe Customer ID)... Error Message ["+error.getMessage()+"]");
                }
            };
            // Create JSON Object Request
            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest("https://www.mobilevendor.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(postData), listener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            // Queued through getInstance(), which is this same object, so the request goes to the
            // queue built in onCreate.
            getInstance().httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO","Invoked Web Service at URL [https://www.mobilevendor.example/ws/mobile/stripecreatecustomerid.php], Post Parameters ["+postData.toString()+"]");
        }

    }

    /**
     * Reports a scanned NFC tag ID together with the app ID, device ID and location ID. None of
     * the fields is checked first, so an empty device or location ID is sent as an empty string.
     * The server's reply is only logged.
     */
    public void processNfcTag(String nfcId) {

        Log.i("INFO","Process NFC Tag... NFC ID ["+nfcId+"]");

        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);

        String deviceId=getInstance().getStoredDeviceId();
        String locationId=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");

        Map<String,String> postData=new HashMap<>();
        postData.put("appid",getInstance().getAppId());
        postData.put("deviceid",deviceId);
        postData.put("locationid",locationId);
        postData.put("nfcid",nfcId);

        Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Process NFC Tag) = ["+response.toString()+"]");
            }
        };
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Process NFC Tag)... Error Message ["+error.getMessage()+"]");
            }
        };
        // Create JSON Object Request
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest("https://www.mobilevendor.example/ws/mobile/processnfctag.php", new JSONObject(postData), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [https://www.mobilevendor.example/ws/mobile/processnfctag.php], Post Parameters ["+postData.toString()+"]");

    }

    /**
     * A static nested class, so it holds no reference to the AppManager instance. Each callback
     * logs the activity's class name without its package prefix and changes no state.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.i("INFO","App Manager Lifecycle... Activity Created ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO","App Manager Lifecycle... Activity Destroyed ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO","App Manager Lifecycle... Activity Paused ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO","App Manager Lifecycle... Activity Resumed ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // The Bundle is left untouched; nothing is added to the saved state here.
            Log.i("INFO","App Manager Lifecycle... Activity Save Instance State ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO","App Manager Lifecycle... Activity Started ["+activity.getLocalClassName()+"]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO","App Manager Lifecycle... Activity Stopped ["+activity.getLocalClassName()+"]");
        }

    }

    /**
     * An inner (non-static) class, because it calls sendBroadcast on the enclosing Application.
     * OneSignal invokes it when a notification arrives. The logged isAppInFocus value tells
     * whether the app was in the foreground at that moment.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {

            Log.i("INFO","Received OneSignal Push Notification... App in Focus ["+notification.isAppInFocus+"], Payload ["+notification.payload.rawPayload+"]");

            // Broadcast that a Push Notification has been received
            Intent intent = new Intent();
            // The intent carries only this action and no extras, so a receiver learns that a
            // notification arrived but not what it said. No target package or component is set on
            // it.
            intent.setAction("com.jalbevel.Swiftwater.PUSH_NOTIFICATION_RECEIVED");
            sendBroadcast(intent);

        }
    }

    /**
     * An inner class, so it can set the enclosing openedPushNotification flag. Opening any
     * notification sets the flag, whatever its payload.
     */
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            Log.i("INFO","Opened OneSignal Push Notification... Payload Body ["+result.notification.payload.body+"], Raw Payload ["+result.notification.payload.rawPayload+"]");
            openedPushNotification=true;
        }
    }

    /**
     * Reads preferences on every call instead of caching the value. A device ID saved after
     * startup is therefore seen at once by saveDeviceTokenPlayerId, processNfcTag and the
     * idsAvailable callback.
     */
    public String getStoredDeviceId() {
        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_DEVICE_ID","");
        return deviceId;
    }

    /**
     * The identifier sent as "appid" in every request: the app ID stored under KEY_APP_ID when a
     * car wash of the network was chosen, else this app's fixed ID.
     */
    public String getAppId() {
        // Read on every call, so a newly stored app ID applies to the next request without a
        // restart. A stored empty string is treated the same as no value at all.
        String appId=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_APP_ID","");
        return appId.isEmpty() ? "YOUR_APP_ID" : appId;
    }

    /**
     * Scans appContent.locations for entries whose locationId equals the stored location ID and
     * returns that entry's stripeApiPublishableKey. The loop does not stop at a match, so if two
     * locations share an ID the later one wins. It returns an empty string when appContent is null
     * or when no location matches.
     */
    public String getStripePublishableKey() {
        String stripePublishableKey="";
        if (appContent!=null) {
            SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");
            JSONArray locations=getInstance().appContent.optJSONArray("locations");
            for (int i=0; i<locations.length(); i++) {
                JSONObject location=locations.optJSONObject(i);
                if (location.optString("locationId").equals(locationId)) {
                    stripePublishableKey=location.optString("stripeApiPublishableKey");
                }
            }
        }
        Log.i("INFO","Get Stripe Publishable API Key ["+stripePublishableKey+"]");
        return stripePublishableKey;
    }

    /**
     * Converts density-independent pixels to pixels by scaling with densityDpi / 160, where 160
     * dpi is the baseline density. The result is truncated, not rounded. For example, 16 dp at 480
     * dpi gives 16 × 3.0 = 48 px, while 10 dp at 213 dpi gives 10 × 1.33125 = 13.3125, which
     * becomes 13 px.
     */
    public int getPixelValueFromDpValue(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.densityDpi / 160.0));
        return px;
    }

    /**
     * Returns a Gaussian-blurred bitmap of the input, or null when the input is null. It creates
     * the output bitmap from the input and wraps both as RenderScript allocations. The blur
     * intrinsic writes into the output allocation, and copyTo then moves those pixels into the
     * returned bitmap.
     */
    public Bitmap blurImage (Bitmap image) {

        Bitmap outputBitmap=null;

        if (image!=null) {

            outputBitmap=Bitmap.createBitmap(image);

            // A new RenderScript context is created for each call and destroyed at the end. Each
            // blur pays the setup cost, but no native context is left behind between calls.
            final RenderScript renderScript=RenderScript.create(this);

            Allocation tmpIn=Allocation.createFromBitmap(renderScript,image);
            Allocation tmpOut=Allocation.createFromBitmap(renderScript,outputBitmap);

            // Intrinsic Gaussian Blur Filter
            ScriptIntrinsicBlur theIntrinsic=ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts, whose valid range runs from
            // above 0 up to 25. This gives the strongest blur a single pass can produce.
            theIntrinsic.setRadius(25f);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            // The blur writes into the allocation, not into the Bitmap. This copy is the step that
            // puts the blurred pixels into outputBitmap.
            tmpOut.copyTo(outputBitmap);
            // Allocations, the script and the context all hold native memory. Destroying them here
            // releases it right away instead of leaving it for garbage collection.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            renderScript.destroy();

        }

        return outputBitmap;

    }

    /**
     * Shows a one-time dialog about a sign-up credit. appContent.balance must hold
     * downloadCreditReceived as a numeric string, since Double.valueOf parses it. For example,
     * '5.00' parses to 5.0, which is above zero. If the shown flag is still false and the currency
     * is USD, the dialog says 'You earned a FREE $5.00 credit on your' followed by the virtual
     * card name.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {
        SharedPreferences sharedPreferences=getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        // Defaults to false, so the first run after a fresh install shows the dialog whenever a
        // positive credit is present.
        boolean downloadCreditAlertDisplayed=sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED",false);
        String downloadCreditReceivedString=getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        double downloadCreditReceivedDouble=Double.valueOf(downloadCreditReceivedString);
        // Both conditions are needed. A zero credit never shows the dialog, and once the flag is
        // true no later credit shows it again.
        if (downloadCreditReceivedDouble > 0 && ! downloadCreditAlertDisplayed) {
            String title="";
            String firstName=sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME","");
            // Without a stored first name, the title comes from the localized table. With a name,
            // the title is built in English as 'Congratulations, ' plus the name plus '!'.
            if (firstName.isEmpty()) {
                title=getLocalizedString("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS");
            }
            else {
                title="Congratulations, "+firstName+"!";
            }
            String virtualCardName=getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The amount appears exactly as received, not reformatted, so '5' shows as '$5' and
            // '5.00' as '$5.00'. For an unlisted currency code getCurrencySymbol returns an empty
            // string, and the number appears with no symbol.
            String message="You earned a FREE "+getInstance().getCurrencySymbol()+downloadCreditReceivedString+" credit on your "+virtualCardName+" for signing up and being a valued customer!";
            // The builder uses the context passed in by the caller. A dialog window needs an
            // activity context; the application context cannot host one.
            AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(context);
            AlertDialog alertDialog=alertDialogBuilder.create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // The flag is written right after show(), not when the dialog is dismissed. The prompt
            // therefore counts as displayed even if the user leaves without pressing OK.
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED",true);
            editor.commit();
        }
    }

    /**
     * Maps appContent.app.currencyCode to a symbol by exact, case-sensitive match. USD, CAD and
     * AUD all give '$', GBP gives '£' and EUR gives '€'. Any other code, including 'usd' or an
     * empty string, returns an empty string. The checks are separate ifs, but the codes are
     * distinct, so at most one of them matches.
     */
    public String getCurrencySymbol() {
        String currencyCode=getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String currencySymbol="";
        if (currencyCode.equals("USD")) {
            currencySymbol="$";
        }
        if (currencyCode.equals("CAD")) {
            currencySymbol="$";
        }
        if (currencyCode.equals("AUD")) {
            currencySymbol="$";
        }
        if (currencyCode.equals("GBP")) {
            currencySymbol="£";
        }
        if (currencyCode.equals("EUR")) {
            currencySymbol="€";
        }
        return currencySymbol;
    }

    /**
     * Parses a timestamp in the pattern EEE MMM dd HH:mm:ss Z yyyy and turns the whole seconds
     * elapsed since then into a relative phrase. If parsing fails, the input string comes back
     * unchanged, because formattedDate starts out as the input.
     */
    public String getTwitterDisplayDate(String twitterDateString) {
        String formattedDate=twitterDateString;
        try {
            // Parse the date in Twitter's format
            SimpleDateFormat twitterDateFormat=new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            Date tweetDate=twitterDateFormat.parse(twitterDateString);
            Date currentDate=new Date();
            long diff=currentDate.getTime() - tweetDate.getTime();
            // Integer division drops the leftover milliseconds, so 1999 ms counts as 1 s. A
            // timestamp in the future gives a negative count, which falls into the first branch.
            long seconds=diff / 1000;
            // Counts up to 1 s, negatives included, read 'just now'. Counts of 2 to 19 s read, for
            // example, '15 seconds ago'.
            if (seconds <= 1) {
                formattedDate="just now";
            }
            else if (seconds < 20) {
                formattedDate=seconds+" seconds ago";
            }
            else if (seconds < 40) {
                formattedDate="half a minute ago";
            }
            else if (seconds < 60) {
                formattedDate="less than a minute ago";
            }
            else if (seconds <= 90) {
                formattedDate="one minute ago";
            }
            else if (seconds <= 3540) {
                // Whole minutes, truncated: 150 s gives 2.5, shown as '2 minutes ago'. The top of
                // this band, 3540 s, gives '59 minutes ago'.
                int minutes=(int) ((double) seconds / 60.00);
                formattedDate=minutes+" minutes ago";
            }
            else if (seconds <= 5400) {
                formattedDate="1 hour ago";
            }
            else if (seconds <= 86400) {
                // Truncated hours for 5401 to 86400 s: 7200 s gives '2 hours ago', and exactly
                // 86400 s gives '24 hours ago'.
                int hours=(int) ((double) seconds / 3600.00);
                formattedDate=hours+" hours ago";
            }
            else if (seconds <= 129600) {
                formattedDate="1 day ago";
            }
            else if (seconds >= 604800) {
                // Seven to nine days, 604800 to 777600 s, read '1 week ago'. Anything older shows
                // the calendar date instead.
                if (seconds <= 777600) {
                    formattedDate="1 week ago";
                }
                else {
                    // Format the Date
                    twitterDateFormat=new SimpleDateFormat("MMMM d, yyyy");
                    formattedDate=twitterDateFormat.format(tweetDate);
                }
            }
            else {
                // Covers 129601 to 604799 s. For example, 200000 s gives 2.31, shown as '2 days
                // ago', and 604799 s gives '6 days ago'.
                int days=(int) ((double) seconds / 86400.00);
                formattedDate=days+" days ago";
            }
        }
        catch (ParseException e) {
            Log.e("ERROR","Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
        }
        return formattedDate;
    }

    /**
     * Takes a Unix timestamp in seconds, passed as a string, and returns a short age such as
     * '45s', '12m', '3h', '4d' or '2w'. Any failure is caught and logged, and the method then
     * returns an empty string.
     */
    public String getInstagramDisplayDate(String instagramDateString) {
        String formattedDate="";
        try {
            // Multiplying by 1000 turns seconds into the milliseconds java.util.Date expects.
            // Long.valueOf throws NumberFormatException for non-numeric input, and the catch below
            // turns that into an empty result.
            Date insgramDate=new Date(Long.valueOf(instagramDateString) * 1000);
            Date currentDate=new Date();
            long diff=currentDate.getTime() - insgramDate.getTime();
            long seconds=diff / 1000;
            // The bands use strict < bounds and truncate the count. For example, 4000 s is 1.11
            // hours, shown as '1h'; 90000 s gives '1d'; and 1300000 s is 2.15 weeks, shown as
            // '2w'.
            if (seconds < 60) {
                formattedDate=seconds+"s";
            }
            else if (seconds < 3600) {
                int minutes=(int) ((double) seconds / 60.00);
                formattedDate=minutes+"m";
            }
            else if (seconds < 86400) {
                int hours=(int) ((double) seconds / 3600.00);
                formattedDate=hours+"h";
            }
            else if (seconds < 604800) {
                int days=(int) ((double) seconds / 86400.00);
                formattedDate=days+"d";
            }
            else {
                int weeks=(int) ((double) seconds / 604800.00);
                formattedDate=weeks+"w";
            }
        }
        catch (Exception e) {
            Log.e("ERROR","Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
        }
        return formattedDate;
    }

    /**
     * Maps a font family name to a file name in the assets fonts folder by exact, case-sensitive
     * key match. An unknown name returns null, and each caller in this class checks for null
     * before loading. The map is rebuilt on every call.
     */
    public String getFontFileName(String fontFamily) {
        String fontFileName = null;
        HashMap<String, String> fonts = new HashMap<String, String>();
        fonts.put("OpenSansBold", "OpenSans-Bold.ttf");
        fonts.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fonts.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fonts.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fonts.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fonts.put("OpenSansLight", "OpenSans-Light.ttf");
        fonts.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fonts.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fonts.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fonts.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fonts.put("RussoOne", "RussoOne.ttf");
        fonts.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // The extension is part of each value, so this .otf entry sits beside the .ttf ones. A new
        // font needs only its exact asset file name added here.
        fonts.put("RingsideCompressed-Ultra","RingsideCompressed-Ultra.otf");
        fontFileName=fonts.get(fontFamily);
        Log.i("INFO","Got Font File Name ["+fontFileName+"] for Font Family ["+fontFamily+"]");
        return fontFileName;
    }

    /**
     * Applies up to four optional settings from appContent.styles to a navigation bar. Each one is
     * skipped when its setting is empty, so the layout's own look stays. The title and arrow
     * colors are used only when their strings contain 'rgb'. backButtonImageView may be null, and
     * the arrow step is then skipped.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBarLayout, TextView navigationBarTextView, ImageView backButtonImageView) {

        // Navigation Bar Title Color
        String navigationBarTitleColor=getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // Colors are expected as 'rgb(r,g,b)'. A hex value such as '#FFFFFF' fails the 'rgb' test,
        // and the layout's existing title color stays.
        if (!navigationBarTitleColor.isEmpty() && navigationBarTitleColor.indexOf("rgb")>=0) {
            navigationBarTextView.setTextColor(getInstance().getColorWithRGB(navigationBarTitleColor));
        }

        // Navigation Bar Font
        String navigationBarFont=getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (!navigationBarFont.isEmpty()) {
            String fontFileName=getInstance().getFontFileName(navigationBarFont);
            if (fontFileName!=null) {
                // Typeface.createFromAsset loads the file from assets/fonts/ on every call.
                // Nothing here caches the typeface between calls.
                Typeface typeface=Typeface.createFromAsset(context.getAssets(),"fonts/"+fontFileName);
                navigationBarTextView.setTypeface(typeface);
            }
        }

        // Navigation Bar Background Clear
        String navigationBarBackgroundClear=getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only 'Y' clears the background. Color.argb(0,255,255,255) has zero alpha, so the result
        // is fully transparent and the white channels have no visible effect.
        if (!navigationBarBackgroundClear.isEmpty() && navigationBarBackgroundClear.equals("Y")) {
            navigationBarLayout.setBackgroundColor(Color.argb(0,255,255,255));
        }

        // Back Arrow Image
        if (backButtonImageView!=null) {
            String navigationBarArrowColor=getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!navigationBarArrowColor.isEmpty() && navigationBarArrowColor.indexOf("rgb")>=0) {
                // setColorFilter tints the arrow with this one color while keeping the shape of
                // the image.
                backButtonImageView.setColorFilter(getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }

    }

    /**
     * Same font lookup as the navigation bar, driven by styles.actionButtonFont. With no setting,
     * or a family getFontFileName does not know, the button keeps its current typeface.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {
        String actionButtonFont=getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!actionButtonFont.isEmpty()) {
            String fontFileName=getInstance().getFontFileName(actionButtonFont);
            if (fontFileName!=null) {
                Typeface typeface=Typeface.createFromAsset(context.getAssets(),"fonts/"+fontFileName);
                actionButton.setTypeface(typeface);
            }
        }
    }

    /**
     * Same lookup again for styles.headerFont, applied to a header TextView.
     */
    public void configureHeaderFont(Context context, TextView headerTextView) {
        String headerFont=getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!headerFont.isEmpty()) {
            String fontFileName=getInstance().getFontFileName(headerFont);
            if (fontFileName!=null) {
                Typeface typeface=Typeface.createFromAsset(context.getAssets(),"fonts/"+fontFileName);
                headerTextView.setTypeface(typeface);
            }
        }
    }

    /**
     * Loads a remote back-arrow image into the view when styles.leftArrowImageUrl contains 'http'.
     * Otherwise the view is not touched. Picasso fetches and decodes the image off the main thread
     * and sets it on the view when ready.
     */
    public void configureBackButtonImage(Context context, ImageView backImageView) {
        String leftArrowImageUrl=getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!leftArrowImageUrl.isEmpty() && leftArrowImageUrl.indexOf("http")>=0) {
            Picasso picasso=Picasso.with(context);
            picasso.load(leftArrowImageUrl).into(backImageView);
        }
    }

    /**
     * Strips 'rgb(' and ')' and splits the rest on commas. For example, 'rgb(12,34,56)' becomes
     * '12,34,56', and the parts 12, 34 and 56 go to Color.rgb, which returns an opaque color. The
     * input needs at least three parts, each a plain integer with no spaces, because
     * Integer.parseInt does not trim.
     */
    public int getColorWithRGB(String rgbString) {
        Log.i("INFO","Get Color from RGB ["+rgbString+"]");
        rgbString=rgbString.replace("rgb(","");
        rgbString=rgbString.replace(")","");
        String[] rgbComponents=rgbString.split(",");
        return Color.rgb(Integer.parseInt(rgbComponents[0]),Integer.parseInt(rgbComponents[1]),Integer.parseInt(rgbComponents[2]));
    }

    /**
     * Logs a JSON object with four-space indentation, spread over as many log entries as its
     * length needs. If toString(4) throws, the compact text from toString() is logged instead.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {

        String jsonString=jsonObject.toString();

        try {
            jsonString=jsonObject.toString(4);
        }
        catch (JSONException e) {

        }

        // Logcat cuts one entry at about 4 KB, so 4000 characters keeps each chunk whole. A
        // 9500-character string logs as 4000, 4000 and 1500 characters. Exactly 8000 characters
        // logs as two full chunks, and the final length check then skips the empty remainder.
        int maxEntryLength=4000;

        // Force to Print the whole JSON String by Chopping the String into decent Sized Chunks
        while (jsonString.length() > maxEntryLength) {
            Log.i("INFO",jsonString.substring(0,maxEntryLength));
            jsonString=jsonString.substring(maxEntryLength);
        }

        if (jsonString.length() > 0) {
            Log.i("INFO",jsonString);
        }

    }

    /**
     * The same chunked logging as printFormattedJsonObject, for a JSONArray.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {

        String jsonString=jsonArray.toString();

        try {
            jsonString=jsonArray.toString(4);
        }
        catch (JSONException e) {

        }

        int maxEntryLength=4000;

        // Force to Print the whole JSON String by Chopping the String into decent Sized Chunks
        while (jsonString.length() > maxEntryLength) {
            Log.i("INFO",jsonString.substring(0,maxEntryLength));
            jsonString=jsonString.substring(maxEntryLength);
        }

        if (jsonString.length() > 0) {
            Log.i("INFO",jsonString);
        }

    }

    /**
     * Chooses a minimum charge from Constants.PAYMENT_PROCESSOR: 0.50 for STRIPE, 0.10 for REALEX
     * or MONERIS, and 0.00 for any other value. The field holds one value, so at most one branch
     * applies.
     */
    public double getMinimumChargeAmount() {
        double minimumChargeAmount=0.00;
        if (Constants.PAYMENT_PROCESSOR==Constants.PaymentProcessor.STRIPE) {
            minimumChargeAmount=0.50;
        }
        if (Constants.PAYMENT_PROCESSOR==Constants.PaymentProcessor.REALEX) {
            minimumChargeAmount=0.10;
        }
        if (Constants.PAYMENT_PROCESSOR==Constants.PaymentProcessor.MONERIS) {
            minimumChargeAmount=0.10;
        }
        return minimumChargeAmount;
    }

    /**
     * Returns the locationName of the first location whose locationId equals the stored location
     * ID, and stops at that match. It returns an empty string when appContent is null or nothing
     * matches. If IDs repeat, this method keeps the first match, while getStripePublishableKey
     * keeps the last.
     */
    public String getFavoriteLocationName() {
        String favoriteLocationName="";
        if (appContent!=null) {
            String favoriteLocationId=getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");
            JSONArray locations=getInstance().appContent.optJSONArray("locations");
            for (int i=0; i<locations.length(); i++) {
                JSONObject location=locations.optJSONObject(i);
                if (location.optString("locationId").equals(favoriteLocationId)) {
                    favoriteLocationName=location.optString("locationName");
                    break;
                }
            }
        }
        return favoriteLocationName;
    }

    /**
     * Reads the text form that serializeMenuItemOptionValues writes. Records are separated by
     * <VALUES>; inside a record, key:value fields are separated by <PARAMS> and may come in any
     * order. For example,
     * 'categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:9<PARAMS>title:Large<PARAMS>price:1.50'
     * gives one value with those six fields.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String optionValuesString) {
        ArrayList<MenuItemOptionValue> optionValues=new ArrayList<>();
        String[] menuItemOptions;
        // Without <VALUES> the whole string is treated as one record. An empty input gives a
        // single empty record; it has no fields and is dropped, so the result is an empty list.
        if (optionValuesString.contains("<VALUES>")) {
            menuItemOptions=optionValuesString.split("<VALUES>");
        }
        else {
            menuItemOptions=new String[1];
            menuItemOptions[0]=optionValuesString;
        }
        for (String menuItemOption : menuItemOptions) {
            // String.split takes a regular expression, but '<' and '>' have no special meaning in
            // one, so the markers match literally.
            String[] menuItemOptionParams=menuItemOption.split("<PARAMS>");
            String categoryId="";
            String itemId="";
            String optionId="";
            String valueId="";
            String title="";
            String price="";
            for (String menuItemOptionParam : menuItemOptionParams) {
                // A field is filled only while it is still empty. If a key repeats, the first
                // non-empty value is kept and later ones are ignored.
                if (menuItemOptionParam.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId=menuItemOptionParam.replace("categoryId:","");
                }
                if (menuItemOptionParam.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId=menuItemOptionParam.replace("itemId:","");
                }
                if (menuItemOptionParam.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId=menuItemOptionParam.replace("optionId:","");
                }
                if (menuItemOptionParam.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId=menuItemOptionParam.replace("valueId:","");
                }
                if (menuItemOptionParam.startsWith("title:") && title.isEmpty()) {
                    title=menuItemOptionParam.replace("title:","");
                }
                if (menuItemOptionParam.startsWith("price:") && price.isEmpty()) {
                    price=menuItemOptionParam.replace("price:","");
                }
            }
            // A record that lacks any of the six fields, or has one of them empty, is dropped
            // without an error. The returned list therefore holds only complete records.
            if (! categoryId.isEmpty() && ! itemId.isEmpty() && ! optionId.isEmpty() && ! valueId.isEmpty() && ! title.isEmpty() && ! price.isEmpty()) {
                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                optionValues.add(menuItemOptionValue);
            }
        }
        return optionValues;
    }

    /**
     * Writes each value as six key:value fields joined by <PARAMS> in a fixed order, with price
     * last and no trailing marker, then joins the records with <VALUES>. An empty list gives an
     * empty string, which reads back as an empty list. Values are written as they are, so a round
     * trip holds only when no field is empty or contains either marker.
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> optionValues) {
        String optionValuesString="";
        ArrayList<String> optionValuesArrayList=new ArrayList<String>();
        for (MenuItemOptionValue menuItemOptionValue : optionValues) {
            String categoryIdString="categoryId:"+menuItemOptionValue.getCategoryId()+"<PARAMS>";
            String itemIdString="itemId:"+menuItemOptionValue.getItemId()+"<PARAMS>";
            String optionString="optionId:"+menuItemOptionValue.getOptionId()+"<PARAMS>";
            String valueString="valueId:"+menuItemOptionValue.getValueId()+"<PARAMS>";
            String titleString="title:"+menuItemOptionValue.getTitle()+"<PARAMS>";
            String priceString="price:"+menuItemOptionValue.getPrice();
            String optionValueString=categoryIdString+itemIdString+optionString+valueString+titleString+priceString;
            optionValuesArrayList.add(optionValueString);
        }
        optionValuesString=TextUtils.join("<VALUES>",optionValuesArrayList);
        return optionValuesString;
    }

    /**
     * Uses the same record format as the option values, with ten keys. extraDescription is read
     * but not required: a record without it is kept with an empty description. A record missing
     * any of the other nine fields is dropped.
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String extrasString) {
        ArrayList<CarWashExtraItem> extraItems=new ArrayList<>();
        String[] extrasArray;
        if (extrasString.contains("<VALUES>")) {
            extrasArray=extrasString.split("<VALUES>");
        }
        else {
            extrasArray=new String[1];
            extrasArray[0]=extrasString;
        }
        for (String extraString : extrasArray) {
            String[] extrasParams=extraString.split("<PARAMS>");
            String extraId="";
            String extraName="";
            String extraDescription="";
            String price="";
            String textColor="";
            String gradientTopColor="";
            String gradientBottomColor="";
            String downgrade="";
            String applySalesTax="";
            String salesTaxAmount="";
            for (String extrasParam : extrasParams) {
                if (extrasParam.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId=extrasParam.replace("extraId:","");
                }
                if (extrasParam.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName=extrasParam.replace("extraName:","");
                }
                if (extrasParam.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription=extrasParam.replace("extraDescription:","");
                }
                if (extrasParam.startsWith("price:") && price.isEmpty()) {
                    price=extrasParam.replace("price:","");
                }
                if (extrasParam.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor=extrasParam.replace("textColor:","");
                }
                if (extrasParam.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor=extrasParam.replace("gradientTopColor:","");
                }
                if (extrasParam.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor=extrasParam.replace("gradientBottomColor:","");
                }
                if (extrasParam.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade=extrasParam.replace("downgrade:","");
                }
                if (extrasParam.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax=extrasParam.replace("applySalesTax:","");
                }
                if (extrasParam.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount=extrasParam.replace("salesTaxAmount:","");
                }
            }
            if (! extraId.isEmpty() && ! extraName.isEmpty() && ! price.isEmpty() && ! textColor.isEmpty() && ! gradientTopColor.isEmpty() && ! gradientBottomColor.isEmpty() && ! downgrade.isEmpty() && ! applySalesTax.isEmpty() && ! salesTaxAmount.isEmpty()) {
                CarWashExtraItem extraItem=new CarWashExtraItem(extraId,extraName,extraDescription,price,textColor,gradientTopColor,gradientBottomColor,downgrade,applySalesTax,salesTaxAmount);
                extraItems.add(extraItem);
            }
        }
        return extraItems;
    }

    /**
     * The writer for deserializeCarWashExtras: ten fields per extra in a fixed order, joined by
     * <PARAMS>, with records joined by <VALUES>. An empty description is still written as
     * 'extraDescription:'. It reads back as empty, which the reader accepts.
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> extras) {
        String extrasString="";
        ArrayList<String> optionValuesArrayList=new ArrayList<String>();
        for (CarWashExtraItem carWashExtra : extras) {
            String extraValueString="";
            extraValueString=extraValueString+"extraId:"+carWashExtra.getExtraId()+"<PARAMS>";
            extraValueString=extraValueString+"extraName:"+carWashExtra.getExtraName()+"<PARAMS>";
            extraValueString=extraValueString+"extraDescription:"+carWashExtra.getExtraDescription()+"<PARAMS>";
            extraValueString=extraValueString+"price:"+carWashExtra.getPrice()+"<PARAMS>";
            extraValueString=extraValueString+"textColor:"+carWashExtra.getTextColor()+"<PARAMS>";
            extraValueString=extraValueString+"gradientTopColor:"+carWashExtra.getGradientTopColor()+"<PARAMS>";
            extraValueString=extraValueString+"gradientBottomColor:"+carWashExtra.getGradientBottomColor()+"<PARAMS>";
            extraValueString=extraValueString+"downgrade:"+carWashExtra.getDowngrade()+"<PARAMS>";
            extraValueString=extraValueString+"applySalesTax:"+carWashExtra.getApplySalesTax()+"<PARAMS>";
            extraValueString=extraValueString+"salesTaxAmount:"+carWashExtra.getSalesTaxAmount();
            optionValuesArrayList.add(extraValueString);
        }
        extrasString=TextUtils.join("<VALUES>",optionValuesArrayList);
        return extrasString;
    }

    /**
     * Finds the language map for a key such as 'com.jalbevel.Swiftwater.STRING_CONGRATULATIONS'
     * and returns its text in the current language. The language is appContent.app.languageCode
     * once appContent is set, and 'en' before that. Each entry holds 'en' and 'it' texts, so for
     * any other code the inner map returns null.
     */
    public static String getLocalizedString(String stringVariableName) {
        String currentLanguageCode="en";
        if (getInstance().appContent!=null) {
            currentLanguageCode=getInstance().appContent.optJSONObject("app").optString("languageCode");
        }
        String value=localizedStrings.get(stringVariableName).get(currentLanguageCode);
        return value;
    }

    /**
     * QUEUE_ADD places the text after anything already being spoken instead of cutting it off.
     * Until the engine reports success, and for good if it never does, the text is only logged.
     */
    public void speakText(String text) {
        Log.i("INFO","Speak Text ["+text+"]");
        if (textToSpeechReady) {
            textToSpeech.speak(text,TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Returns true only for a non-empty URL that contains 'http' and already has a decoded bitmap
     * in bitmapCache. A URL that is still downloading, or whose download failed, returns false.
     */
    public boolean bitmapCacheContainsImage(String imageUrl) {
        boolean bitmapFound=false;
        if (! imageUrl.isEmpty() && imageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(imageUrl)!=null) {
                bitmapFound=true;
            }
        }
        Log.i("INFO","Bitmap Cache Contains ["+imageUrl+"] ... ["+bitmapFound+"]");
        return bitmapFound;
    }

    /**
     * Starts a background download for each of the eight puzzle-game image URLs in
     * appContent.styles that contains 'http' and is not cached yet. Each bitmap lands in
     * bitmapCache when its download finishes. Only finished downloads are in the cache, so a
     * second call before a download completes starts another download of the same URL.
     */
    public void preloadImages() {
        Log.i("INFO","Preload Images...");
        String puzzleGameBackgroundImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        // The six piece keys read the 'Retina' variants, so those URLs are the ones downloaded and
        // cached.
        String puzzleGamePiece1ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6ImageUrl=getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
        if (! puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGameBackgroundImageUrl)==null) {
                // Since API 11, AsyncTask.execute runs tasks one after another on a single shared
                // background thread. These downloads therefore happen in sequence, not in
                // parallel.
                new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
            }
        }
        if (! puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGameTitleImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
            }
        }
        if (! puzzleGamePiece1ImageUrl.isEmpty() && puzzleGamePiece1ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece1ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece1ImageUrl);
            }
        }
        if (! puzzleGamePiece2ImageUrl.isEmpty() && puzzleGamePiece2ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece2ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece2ImageUrl);
            }
        }
        if (! puzzleGamePiece3ImageUrl.isEmpty() && puzzleGamePiece3ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece3ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece3ImageUrl);
            }
        }
        if (! puzzleGamePiece4ImageUrl.isEmpty() && puzzleGamePiece4ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece4ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece4ImageUrl);
            }
        }
        if (! puzzleGamePiece5ImageUrl.isEmpty() && puzzleGamePiece5ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece5ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece5ImageUrl);
            }
        }
        if (! puzzleGamePiece6ImageUrl.isEmpty() && puzzleGamePiece6ImageUrl.indexOf("http")>=0) {
            if (bitmapCache.get(puzzleGamePiece6ImageUrl)==null) {
                new DownloadBitmapTask().execute(puzzleGamePiece6ImageUrl);
            }
        }
    }

    /**
     * Maps each string key to a map from language code to text. The static block below fills it
     * once, when the class loads, before any call to getLocalizedString. No code in this class
     * changes it after that.
     */
    private static Map<String, Map<String, String>> localizedStrings=new HashMap<String, Map<String, String>>();

    static {

        // Static initializers run when the class is first loaded, which happens before onCreate
        // runs on the instance. This line therefore logs before 'Inside Application onCreate()'.
        Log.i("INFO","Inside Static Initializer for App Manager");

        // Localized Strings
        localizedStrings=new HashMap<>();
        // Every entry follows the same pattern: a new map gets an 'en' text and an 'it' text and
        // is then stored under its key. A key needs both languages to work in both. A second put
        // under an existing key would replace the first entry.
        Map<String, String> stringWelcome= new HashMap<String, String>();
        stringWelcome.put("en", "Welcome");
        stringWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_WELCOME", stringWelcome);
        Map<String, String>stringWelcomeFragmentGreetingLine1= new HashMap<String, String>();
        stringWelcomeFragmentGreetingLine1.put("en", "Ready to experience the");
        stringWelcomeFragmentGreetingLine1.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", stringWelcomeFragmentGreetingLine1);
        Map<String, String>stringWelcomeFragmentGreetingLine2= new HashMap<String, String>();
        stringWelcomeFragmentGreetingLine2.put("en", "future of car washing?");
        stringWelcomeFragmentGreetingLine2.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", stringWelcomeFragmentGreetingLine2);
        Map<String, String> stringWelcomeFragmentGetStarted= new HashMap<String, String>();
        stringWelcomeFragmentGetStarted.put("en", "Get Started");
        stringWelcomeFragmentGetStarted.put("it", "Iniziamo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GET_STARTED", stringWelcomeFragmentGetStarted);
        Map<String, String>stringRequestLocationFragmentPageTitle= new HashMap<String, String>();
        stringRequestLocationFragmentPageTitle.put("en", "Location Verification");
        stringRequestLocationFragmentPageTitle.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", stringRequestLocationFragmentPageTitle);
        Map<String, String>stringRequestLocationFragmentPageDescription= new HashMap<String, String>();
        // The English text uses embedded \n to break at fixed points, while the Italian text has
        // none and wraps wherever the view breaks it. Line layout therefore differs between the
        // two languages.
        stringRequestLocationFragmentPageDescription.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        stringRequestLocationFragmentPageDescription.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", stringRequestLocationFragmentPageDescription);
        Map<String, String>stringRequestLocationFragmentButtonNo= new HashMap<String, String>();
        stringRequestLocationFragmentButtonNo.put("en", "No Thanks");
        stringRequestLocationFragmentButtonNo.put("it", "No Grazie");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", stringRequestLocationFragmentButtonNo);
        Map<String, String>stringRequestLocationFragmentButtonYes= new HashMap<String, String>();
        stringRequestLocationFragmentButtonYes.put("en", "Yes, Confirm My Location");
        stringRequestLocationFragmentButtonYes.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", stringRequestLocationFragmentButtonYes);
        Map<String, String>stringHomeDashboardFragmentWalletBalance= new HashMap<String, String>();
        stringHomeDashboardFragmentWalletBalance.put("en", "Wallet Balance");
        stringHomeDashboardFragmentWalletBalance.put("it", "Saldo Disponibile");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", stringHomeDashboardFragmentWalletBalance);
        Map<String, String>stringHomeDashboardFragmentRewardPoints= new HashMap<String, String>();
        stringHomeDashboardFragmentRewardPoints.put("en", "Reward Points");
        stringHomeDashboardFragmentRewardPoints.put("it", "Punti Premio");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", stringHomeDashboardFragmentRewardPoints);
        // The text 'Welcome' sits under several keys: STRING_WELCOME, the home dashboard key, and
        // the member club summary and LPR instruction keys. Each can be changed without affecting
        // the others.
        Map<String, String>stringHomeDashboardFragmentWelcome= new HashMap<String, String>();
        stringHomeDashboardFragmentWelcome.put("en", "Welcome");
        stringHomeDashboardFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", stringHomeDashboardFragmentWelcome);
        Map<String, String>stringMenuItemMore= new HashMap<String, String>();
        stringMenuItemMore.put("en", "More");
        stringMenuItemMore.put("it", "Altro");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_MORE", stringMenuItemMore);
        Map<String, String>stringCarWashMemberClubSummaryFragmentTitle= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentTitle.put("en", "Member Summary");
        stringCarWashMemberClubSummaryFragmentTitle.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", stringCarWashMemberClubSummaryFragmentTitle);
        Map<String, String>stringCarWashMemberClubSummaryFragmentVehiclePlanTitle= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("en", "Vehicle and Plan");
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("it", "Veicolo e Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", stringCarWashMemberClubSummaryFragmentVehiclePlanTitle);
        Map<String, String>stringCarWashMemberClubSummaryFragmentOverview= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentOverview.put("en", "Your membership summary");
        stringCarWashMemberClubSummaryFragmentOverview.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", stringCarWashMemberClubSummaryFragmentOverview);
        Map<String, String>stringCarWashMemberClubSummaryFragmentWelcome= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentWelcome.put("en", "Welcome");
        stringCarWashMemberClubSummaryFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", stringCarWashMemberClubSummaryFragmentWelcome);
        Map<String, String> stringCarWashMemberClubSummaryFragmentChangePlan= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentChangePlan.put("en", "Change Plan");
        stringCarWashMemberClubSummaryFragmentChangePlan.put("it", "Cambia Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", stringCarWashMemberClubSummaryFragmentChangePlan);
        Map<String, String>stringCarWashLprInstructionsFragmentTitle= new HashMap<String, String>();
        stringCarWashLprInstructionsFragmentTitle.put("en", "License Plate Scanning");
        stringCarWashLprInstructionsFragmentTitle.put("it", "Scansione Targa");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", stringCarWashLprInstructionsFragmentTitle);
        Map<String, String>stringCarWashLprInstructionsFragmentWelcome= new HashMap<String, String>();
        stringCarWashLprInstructionsFragmentWelcome.put("en", "Welcome");
        stringCarWashLprInstructionsFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", stringCarWashLprInstructionsFragmentWelcome);
        Map<String, String>stringCarWashMemberClubSummaryFragmentUpdatePlan= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("en", "Update Plan");
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("it", "Aggiorna Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", stringCarWashMemberClubSummaryFragmentUpdatePlan);
        Map<String, String>stringCarWashMemberClubUpdatePlanFragmentCancelPlan= new HashMap<String, String>();
        // This text breaks 'Cancel' and 'Plan' onto two lines. The
        // CANCEL_PLAN_FRAGMENT_CANCEL_PLAN key below holds a single-line version, so the two keys
        // are not interchangeable where layout matters.
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("en", "Cancel\nPlan");
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("it", "Cancella\nPiano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubUpdatePlanFragmentCancelPlan);
        Map<String, String>stringCarWashMemberClubUpdatePlanFragmentContinue= new HashMap<String, String>();
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubUpdatePlanFragmentContinue);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentCancelPlan= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("en", "Cancel Plan");
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("it", "Cancella Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubCancelPlanFragmentCancelPlan);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentEmail= new HashMap<String, String>();
        // This text is the same in both languages but still needs its 'it' entry, because lookup
        // goes strictly by the current language code.
        stringCarWashMemberClubCancelPlanFragmentEmail.put("en", "EMAIL");
        stringCarWashMemberClubCancelPlanFragmentEmail.put("it", "EMAIL");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEmail);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentVehicle= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", stringCarWashMemberClubCancelPlanFragmentVehicle);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentPlan= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubCancelPlanFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", stringCarWashMemberClubCancelPlanFragmentPlan);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentButton= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentButton.put("en", "Cancel My Plan");
        stringCarWashMemberClubCancelPlanFragmentButton.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", stringCarWashMemberClubCancelPlanFragmentButton);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentCancellationOverview= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        // \' in a Java string literal is just an apostrophe. The escape is legal but not needed,
        // and later entries write a plain ' with the same result.
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l\'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", stringCarWashMemberClubCancelPlanFragmentCancellationOverview);
        Map<String, String>stringCarWashMemberClubUpdatePlanFragmentUpdateBilling= new HashMap<String, String>();
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("en", "Update Billing");
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", stringCarWashMemberClubUpdatePlanFragmentUpdateBilling);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentRegister= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("en", "Update Plan");
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("it", "Registra");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubUpdateBillingFragmentRegister);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentPaymentOverview= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubUpdateBillingFragmentPaymentOverview);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentCard= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubUpdateBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", stringCarWashMemberClubUpdateBillingFragmentCard);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentVehicle= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubUpdateBillingFragmentVehicle);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentPlan= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubUpdateBillingFragmentPlan);
        // 'TOTAL' and 'TOTALE' also appear under the gift card, balance, services payment and add
        // billing keys. Each copy is a separate entry.
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentTotal= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubUpdateBillingFragmentTotal);
        Map<String, String>stringBalanceStripeFragmentSelectReload= new HashMap<String, String>();
        stringBalanceStripeFragmentSelectReload.put("en", "Select reload amount above");
        stringBalanceStripeFragmentSelectReload.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", stringBalanceStripeFragmentSelectReload);
        Map<String, String>stringBalanceStripeFragmentCallToAction= new HashMap<String, String>();
        stringBalanceStripeFragmentCallToAction.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        stringBalanceStripeFragmentCallToAction.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", stringBalanceStripeFragmentCallToAction);
        Map<String, String>stringCarWashServicesSelectProgramFragmentQuestion= new HashMap<String, String>();
        stringCarWashServicesSelectProgramFragmentQuestion.put("en", "Select your wash type below");
        stringCarWashServicesSelectProgramFragmentQuestion.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", stringCarWashServicesSelectProgramFragmentQuestion);
        Map<String, String>stringLoyaltyPointsFragmentTitle= new HashMap<String, String>();
        stringLoyaltyPointsFragmentTitle.put("en", "My Reward Points");
        stringLoyaltyPointsFragmentTitle.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", stringLoyaltyPointsFragmentTitle);
        Map<String, String>stringLoyaltyPointsFragmentChartTitle= new HashMap<String, String>();
        stringLoyaltyPointsFragmentChartTitle.put("en", "Reward Chart");
        stringLoyaltyPointsFragmentChartTitle.put("it", "Tabella Premi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", stringLoyaltyPointsFragmentChartTitle);
        Map<String, String>stringLoyaltyPointsFragmentReadyToRedeem= new HashMap<String, String>();
        stringLoyaltyPointsFragmentReadyToRedeem.put("en", "Ready to Redeem?");
        stringLoyaltyPointsFragmentReadyToRedeem.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", stringLoyaltyPointsFragmentReadyToRedeem);
        Map<String, String>stringGiftCardStripeFragmentGiftCard= new HashMap<String, String>();
        // Identical in both languages, but kept as two entries so either one can change on its
        // own.
        stringGiftCardStripeFragmentGiftCard.put("en", "eGift Cards");
        stringGiftCardStripeFragmentGiftCard.put("it", "eGift Cards");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", stringGiftCardStripeFragmentGiftCard);
        Map<String, String>stringGiftCardStripeFragmentCallToAction= new HashMap<String, String>();
        stringGiftCardStripeFragmentCallToAction.put("en", "Select your gift amount and pay!");
        stringGiftCardStripeFragmentCallToAction.put("it", "Seleziona l\'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", stringGiftCardStripeFragmentCallToAction);
        Map<String, String>stringGiftCardStripeFragmentRecipient= new HashMap<String, String>();
        stringGiftCardStripeFragmentRecipient.put("en", "RECIPIENT");
        stringGiftCardStripeFragmentRecipient.put("it", "DESTINATARIO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", stringGiftCardStripeFragmentRecipient);
        Map<String, String>stringGiftCardStripeFragmentCard= new HashMap<String, String>();
        stringGiftCardStripeFragmentCard.put("en", "CARD");
        stringGiftCardStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", stringGiftCardStripeFragmentCard);
        Map<String, String> stringGiftCardDeliveryDate= new HashMap<String, String>();
        stringGiftCardDeliveryDate.put("en", "DELIVERY DATE");
        stringGiftCardDeliveryDate.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_DELIVERY_DATE", stringGiftCardDeliveryDate);
        Map<String, String>stringGiftCardStripeFragmentChooseDate= new HashMap<String, String>();
        stringGiftCardStripeFragmentChooseDate.put("en", "Choose date");
        stringGiftCardStripeFragmentChooseDate.put("it", "Scegli la data");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", stringGiftCardStripeFragmentChooseDate);
        Map<String, String>stringGiftCardStripeFragmentTotal= new HashMap<String, String>();
        stringGiftCardStripeFragmentTotal.put("en", "TOTAL");
        stringGiftCardStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", stringGiftCardStripeFragmentTotal);
        Map<String, String>stringGiftCardStripeFragmentSelectAmount= new HashMap<String, String>();
        stringGiftCardStripeFragmentSelectAmount.put("en", "Select gift amount above");
        stringGiftCardStripeFragmentSelectAmount.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", stringGiftCardStripeFragmentSelectAmount);
        Map<String, String>stringGiftCardStripeFragmentEnterEmail= new HashMap<String, String>();
        stringGiftCardStripeFragmentEnterEmail.put("en", "Enter gift recipient email");
        stringGiftCardStripeFragmentEnterEmail.put("it", "Inserisci l\'indirizzo email");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", stringGiftCardStripeFragmentEnterEmail);
        Map<String, String>stringGiftCardRecipientEntryFragmentTitle= new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentTitle.put("en", "Enter Recipient Email");
        stringGiftCardRecipientEntryFragmentTitle.put("it", "Inserisci l\'E-mail del Destinatario");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", stringGiftCardRecipientEntryFragmentTitle);
        Map<String, String>stringGiftCardRecipientEntryFragmentRecipientEmail= new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("en", "Recipient Email Address");
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", stringGiftCardRecipientEntryFragmentRecipientEmail);
        Map<String, String>stringReferralCodeFragmentTitle= new HashMap<String, String>();
        stringReferralCodeFragmentTitle.put("en", "Earn Free Money");
        stringReferralCodeFragmentTitle.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_TITLE", stringReferralCodeFragmentTitle);
        Map<String, String>stringReferralCodeFragmentReferralHistory= new HashMap<String, String>();
        stringReferralCodeFragmentReferralHistory.put("en", "View My Completed Referrals");
        stringReferralCodeFragmentReferralHistory.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", stringReferralCodeFragmentReferralHistory);
        Map<String, String>stringReferralCodeFragmentSendPromoCode= new HashMap<String, String>();
        stringReferralCodeFragmentSendPromoCode.put("en", "SEND YOUR PROMO CODE");
        stringReferralCodeFragmentSendPromoCode.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", stringReferralCodeFragmentSendPromoCode);
        Map<String, String>stringContactFragmentAddress= new HashMap<String, String>();
        stringContactFragmentAddress.put("en", "Address");
        stringContactFragmentAddress.put("it", "Indirizzo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_ADDRESS", stringContactFragmentAddress);
        Map<String, String>stringContactFragmentGetDirections= new HashMap<String, String>();
        stringContactFragmentGetDirections.put("en", "Get Directions");
        stringContactFragmentGetDirections.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", stringContactFragmentGetDirections);
        Map<String, String>stringContactFragmentPhone= new HashMap<String, String>();
        stringContactFragmentPhone.put("en", "Phone");
        stringContactFragmentPhone.put("it", "Telefono");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_PHONE", stringContactFragmentPhone);
        Map<String, String>stringContactFragmentCallUs= new HashMap<String, String>();
        stringContactFragmentCallUs.put("en", "Call Us");
        stringContactFragmentCallUs.put("it", "Chiamaci");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_CALL_US", stringContactFragmentCallUs);
        Map<String, String>stringContactFragmentHours= new HashMap<String, String>();
        stringContactFragmentHours.put("en", "Hours");
        stringContactFragmentHours.put("it", "Ore");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_HOURS", stringContactFragmentHours);
        Map<String, String>stringContactFragmentEmail= new HashMap<String, String>();
        stringContactFragmentEmail.put("en", "Email");
        stringContactFragmentEmail.put("it", "Email");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_EMAIL", stringContactFragmentEmail);
        Map<String, String>stringContactFragmentEmailUs= new HashMap<String, String>();
        stringContactFragmentEmailUs.put("en", "Email Us");
        stringContactFragmentEmailUs.put("it", "Inviaci Una Email");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_EMAIL_US", stringContactFragmentEmailUs);
        Map<String, String>stringContactFragmentWebsite= new HashMap<String, String>();
        stringContactFragmentWebsite.put("en", "Website");
        stringContactFragmentWebsite.put("it", "Website");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_WEBSITE", stringContactFragmentWebsite);
        Map<String, String>stringContactFragmentOpen= new HashMap<String, String>();
        stringContactFragmentOpen.put("en", "Open");
        stringContactFragmentOpen.put("it", "Apri");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONTACT_FRAGMENT_OPEN", stringContactFragmentOpen);
        Map<String, String>stringCarWashFleetFragmentTitle= new HashMap<String, String>();
        stringCarWashFleetFragmentTitle.put("en", "Fleet Wash Program");
        stringCarWashFleetFragmentTitle.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", stringCarWashFleetFragmentTitle);
        Map<String, String>stringCarWashFleetFragmentContactUs= new HashMap<String, String>();
        stringCarWashFleetFragmentContactUs.put("en", "Contact Us");
        stringCarWashFleetFragmentContactUs.put("it", "Contattaci");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", stringCarWashFleetFragmentContactUs);
        Map<String, String>stringMenuItemUsageHistory= new HashMap<String, String>();
        stringMenuItemUsageHistory.put("en", "Wash History");
        stringMenuItemUsageHistory.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_USAGE_HISTORY", stringMenuItemUsageHistory);
        Map<String, String>stringMenuItemMessages= new HashMap<String, String>();
        stringMenuItemMessages.put("en", "Messages");
        stringMenuItemMessages.put("it", "Messaggi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_MESSAGES", stringMenuItemMessages);
        Map<String, String>stringMenuItemRateThisApp= new HashMap<String, String>();
        stringMenuItemRateThisApp.put("en", "Rate This App");
        stringMenuItemRateThisApp.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_RATE_THIS_APP", stringMenuItemRateThisApp);
        Map<String, String>stringMenuItemTellFriend= new HashMap<String, String>();
        stringMenuItemTellFriend.put("en", "Tell a Friend");
        stringMenuItemTellFriend.put("it", "Condividi con un Amico");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_TELL_FRIEND", stringMenuItemTellFriend);
        Map<String, String>stringMenuItemSettings= new HashMap<String, String>();
        stringMenuItemSettings.put("en", "Settings");
        stringMenuItemSettings.put("it", "Impostazioni");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MENU_ITEM_SETTINGS", stringMenuItemSettings);
        Map<String, String>stringSettingsFragmentAccount= new HashMap<String, String>();
        stringSettingsFragmentAccount.put("en", "ACCOUNT");
        stringSettingsFragmentAccount.put("it", "ACCOUNT");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_ACCOUNT", stringSettingsFragmentAccount);
        Map<String, String>stringSettingsFragmentEnterPhoneNumber= new HashMap<String, String>();
        stringSettingsFragmentEnterPhoneNumber.put("en", "Enter Your Phone Number");
        stringSettingsFragmentEnterPhoneNumber.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", stringSettingsFragmentEnterPhoneNumber);
        Map<String, String>stringSettingsFragmentUpdatePhoneNumber= new HashMap<String, String>();
        stringSettingsFragmentUpdatePhoneNumber.put("en", "Update Phone Number");
        stringSettingsFragmentUpdatePhoneNumber.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", stringSettingsFragmentUpdatePhoneNumber);
        Map<String, String>stringSettingsFragmentUpdateYourCard= new HashMap<String, String>();
        stringSettingsFragmentUpdateYourCard.put("en", "Update Your Card");
        stringSettingsFragmentUpdateYourCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", stringSettingsFragmentUpdateYourCard);
        // Some texts appear under more than one key, for example 'Change Password' here and
        // STRING_CHANGE_PASSWORD further down. Editing one of them leaves the others unchanged.
        Map<String, String>stringSettingsFragmentUpdateCard= new HashMap<String, String>();
        stringSettingsFragmentUpdateCard.put("en", "Update Card");
        stringSettingsFragmentUpdateCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", stringSettingsFragmentUpdateCard);
        Map<String, String>stringSettingsFragmentChangeYourPassword= new HashMap<String, String>();
        stringSettingsFragmentChangeYourPassword.put("en", "Change Your Password");
        stringSettingsFragmentChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", stringSettingsFragmentChangeYourPassword);
        Map<String, String>stringSettingsFragmentChangePassword= new HashMap<String, String>();
        stringSettingsFragmentChangePassword.put("en", "Change Password");
        stringSettingsFragmentChangePassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", stringSettingsFragmentChangePassword);
        Map<String, String>stringLoyaltyPointsFragmentButtonRedeem= new HashMap<String, String>();
        stringLoyaltyPointsFragmentButtonRedeem.put("en", "Redeem");
        stringLoyaltyPointsFragmentButtonRedeem.put("it", "Riscatta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", stringLoyaltyPointsFragmentButtonRedeem);
        Map<String, String>stringCarWashMemberClubSummaryFragmentStartWashing= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentStartWashing.put("en", "Start Washing");
        stringCarWashMemberClubSummaryFragmentStartWashing.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", stringCarWashMemberClubSummaryFragmentStartWashing);
        Map<String, String>stringLoyaltyPointsFragmentPoints= new HashMap<String, String>();
        stringLoyaltyPointsFragmentPoints.put("en", "Points");
        stringLoyaltyPointsFragmentPoints.put("it", "Punti");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", stringLoyaltyPointsFragmentPoints);
        Map<String, String>stringGiftCardStripeFragmentBonus= new HashMap<String, String>();
        stringGiftCardStripeFragmentBonus.put("en", "BONUS");
        stringGiftCardStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", stringGiftCardStripeFragmentBonus);
        Map<String, String>stringGiftCardStripeFragmentBonusForYou= new HashMap<String, String>();
        stringGiftCardStripeFragmentBonusForYou.put("en", "BONUS for You");
        stringGiftCardStripeFragmentBonusForYou.put("it", "BONUS per Te");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", stringGiftCardStripeFragmentBonusForYou);
        Map<String, String>stringBalanceStripeFragmentBonus= new HashMap<String, String>();
        stringBalanceStripeFragmentBonus.put("en", "BONUS");
        stringBalanceStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", stringBalanceStripeFragmentBonus);
        Map<String, String>stringBalanceStripeFragmentCard= new HashMap<String, String>();
        stringBalanceStripeFragmentCard.put("en", "CARD");
        stringBalanceStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_CARD", stringBalanceStripeFragmentCard);
        Map<String, String>stringBalanceStripeFragmentTotal= new HashMap<String, String>();
        stringBalanceStripeFragmentTotal.put("en", "TOTAL");
        stringBalanceStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", stringBalanceStripeFragmentTotal);
        Map<String, String>stringSettingsFragmentManageDevices= new HashMap<String, String>();
        stringSettingsFragmentManageDevices.put("en", "Manage Devices");
        stringSettingsFragmentManageDevices.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", stringSettingsFragmentManageDevices);
        Map<String, String>stringSettingsFragmentNotifications= new HashMap<String, String>();
        stringSettingsFragmentNotifications.put("en", "NOTIFICATIONS");
        stringSettingsFragmentNotifications.put("it", "NOTIFICHE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", stringSettingsFragmentNotifications);
        Map<String, String>stringSettingsFragmentPushNotifications= new HashMap<String, String>();
        stringSettingsFragmentPushNotifications.put("en", "Push Notifications");
        stringSettingsFragmentPushNotifications.put("it", "Notifiche Push");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", stringSettingsFragmentPushNotifications);
        Map<String, String>stringSettingsFragmentHelp= new HashMap<String, String>();
        stringSettingsFragmentHelp.put("en", "HELP");
        stringSettingsFragmentHelp.put("it", "AIUTO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_HELP", stringSettingsFragmentHelp);
        Map<String, String>stringSettingsFragmentContactSupport= new HashMap<String, String>();
        stringSettingsFragmentContactSupport.put("en", "Contact Support");
        stringSettingsFragmentContactSupport.put("it", "Contatto di Supporto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", stringSettingsFragmentContactSupport);
        Map<String, String>stringSettingsFragmentVersion= new HashMap<String, String>();
        stringSettingsFragmentVersion.put("en", "Version");
        stringSettingsFragmentVersion.put("it", "Versione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_VERSION", stringSettingsFragmentVersion);
        Map<String, String>stringSettingsFragmentSignOut= new HashMap<String, String>();
        stringSettingsFragmentSignOut.put("en", "Sign Out");
        stringSettingsFragmentSignOut.put("it", "Disconnettiti");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_SIGN_OUT", stringSettingsFragmentSignOut);
        // \n breaks these payment overview texts into short fixed lines, and each language places
        // its breaks on its own.
        Map<String, String>stringCarWashServicesPaymentStripeFragmentPaymentOverview= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashServicesPaymentStripeFragmentPaymentOverview);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentCard= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCard.put("en", "CARD");
        stringCarWashServicesPaymentStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", stringCarWashServicesPaymentStripeFragmentCard);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentService= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentService.put("en", "SERVICE");
        stringCarWashServicesPaymentStripeFragmentService.put("it", "SERVIZIO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", stringCarWashServicesPaymentStripeFragmentService);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentTotal= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentTotal.put("en", "TOTAL");
        stringCarWashServicesPaymentStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", stringCarWashServicesPaymentStripeFragmentTotal);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentReferralCode= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", stringCarWashServicesPaymentStripeFragmentReferralCode);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentCouponCode= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", stringCarWashServicesPaymentStripeFragmentCouponCode);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentVehicle= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentVehicle.put("en", "VEHICLE");
        stringCarWashServicesPaymentStripeFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", stringCarWashServicesPaymentStripeFragmentVehicle);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody);
        Map<String, String>stringCarWashVehiclesFragmentTitle= new HashMap<String, String>();
        stringCarWashVehiclesFragmentTitle.put("en", "My Vehicles");
        stringCarWashVehiclesFragmentTitle.put("it", "I Miei Veicoli");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", stringCarWashVehiclesFragmentTitle);
        Map<String, String>stringCarWashVehiclesFragmentDone= new HashMap<String, String>();
        stringCarWashVehiclesFragmentDone.put("en", "Done");
        stringCarWashVehiclesFragmentDone.put("it", "Fatto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", stringCarWashVehiclesFragmentDone);
        Map<String, String>stringCarWashVehiclesFragmentOverview= new HashMap<String, String>();
        stringCarWashVehiclesFragmentOverview.put("en", "Select or add a vehicle");
        stringCarWashVehiclesFragmentOverview.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", stringCarWashVehiclesFragmentOverview);
        Map<String, String>stringCarWashVehiclesFragmentVehicleTitle= new HashMap<String, String>();
        stringCarWashVehiclesFragmentVehicleTitle.put("en", "Vehicle");
        stringCarWashVehiclesFragmentVehicleTitle.put("it", "VEICOLO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", stringCarWashVehiclesFragmentVehicleTitle);
        Map<String, String>stringCarWashVehiclesAddVehicle= new HashMap<String, String>();
        stringCarWashVehiclesAddVehicle.put("en", "Add Vehicle");
        stringCarWashVehiclesAddVehicle.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", stringCarWashVehiclesAddVehicle);
        Map<String, String>stringVehiclePlanButtonTextAddVehicle= new HashMap<String, String>();
        stringVehiclePlanButtonTextAddVehicle.put("en", "Add New Plan");
        stringVehiclePlanButtonTextAddVehicle.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", stringVehiclePlanButtonTextAddVehicle);
        Map<String, String>stringCarWashMemberClubSelectPlanFragmentTitle= new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentTitle.put("en", "Select Plan");
        stringCarWashMemberClubSelectPlanFragmentTitle.put("it", "Seleziona Piano");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", stringCarWashMemberClubSelectPlanFragmentTitle);
        Map<String, String>stringCarWashMemberClubSelectPlanFragmentPerMonth= new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentPerMonth.put("en", "per month");
        stringCarWashMemberClubSelectPlanFragmentPerMonth.put("it", "al mese");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH", stringCarWashMemberClubSelectPlanFragmentPerMonth);
        Map<String, String>stringCarWashMemberClubSelectPlanFragmentContinue= new HashMap<String, String>();
        stringCarWashMemberClubSelectPlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubSelectPlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubSelectPlanFragmentContinue);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentTitle= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentTitle.put("en", "Add Billing");
        stringCarWashMemberClubAddBillingFragmentTitle.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", stringCarWashMemberClubAddBillingFragmentTitle);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentPaymentOverview= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubAddBillingFragmentPaymentOverview);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentCard= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubAddBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", stringCarWashMemberClubAddBillingFragmentCard);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentVehicle= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubAddBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubAddBillingFragmentVehicle);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentPlan= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubAddBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubAddBillingFragmentPlan);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentTotal= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubAddBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubAddBillingFragmentTotal);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentCouponCode= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", stringCarWashMemberClubAddBillingFragmentCouponCode);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentReferralCode= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", stringCarWashMemberClubAddBillingFragmentReferralCode);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentSelectVehicle= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", stringCarWashMemberClubAddBillingFragmentSelectVehicle);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentEnterToSave= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", stringCarWashMemberClubAddBillingFragmentEnterToSave);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentRegister= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentRegister.put("en", "Purchase Plan");
        stringCarWashMemberClubAddBillingFragmentRegister.put("it", "Registrati");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubAddBillingFragmentRegister);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentPerMonth= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("it", "Al Mese");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubAddBillingFragmentPerMonth);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle);
        Map<String, String>stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody= new HashMap<String, String>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody);
        Map<String, String>stringCarWashMemberClubUpdateBillingFragmentPerMonth= new HashMap<String, String>();
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubUpdateBillingFragmentPerMonth);
        Map<String, String>stringReferralHistoryFragmentTitle= new HashMap<String, String>();
        stringReferralHistoryFragmentTitle.put("en", "Completed Referrals");
        stringReferralHistoryFragmentTitle.put("it", "Referral Completati");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", stringReferralHistoryFragmentTitle);
        Map<String, String>stringReferralHistoryFragmentNoReferrals= new HashMap<String, String>();
        stringReferralHistoryFragmentNoReferrals.put("en", "No Completed\nReferrals Yet");
        stringReferralHistoryFragmentNoReferrals.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", stringReferralHistoryFragmentNoReferrals);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentEnterToSave= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", stringCarWashServicesPaymentStripeFragmentEnterToSave);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentSelectVehicle= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", stringCarWashServicesPaymentStripeFragmentSelectVehicle);
        Map<String, String>stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail= new HashMap<String, String>();
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("en", "Enter account email");
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("it", "Inserisci l\'email dell\'account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail);
        Map<String, String>stringGiftCardRecipientEntryFragmentRecipientMessage= new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", stringGiftCardRecipientEntryFragmentRecipientMessage);
        Map<String, String>stringCarWashAddVehicleFragmentTitle= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentTitle.put("en", "Add New Vehicle");
        stringCarWashAddVehicleFragmentTitle.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", stringCarWashAddVehicleFragmentTitle);
        Map<String, String>stringCarWashAddVehicleFragmentInstructions= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentInstructions.put("en", "Enter the details of your vehicle below");
        stringCarWashAddVehicleFragmentInstructions.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", stringCarWashAddVehicleFragmentInstructions);
        Map<String, String>stringCarWashAddVehicleFragmentSave= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSave.put("en", "Save");
        stringCarWashAddVehicleFragmentSave.put("it", "Salva");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", stringCarWashAddVehicleFragmentSave);
        Map<String, String>stringCarWashAddVehicleFragmentSelectMake= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectMake.put("en", "Select Make");
        stringCarWashAddVehicleFragmentSelectMake.put("it", "Seleziona Marca");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", stringCarWashAddVehicleFragmentSelectMake);
        Map<String, String>stringCarWashAddVehicleFragmentSelectModel= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectModel.put("en", "Select Model");
        stringCarWashAddVehicleFragmentSelectModel.put("it", "Seleziona il Modello");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", stringCarWashAddVehicleFragmentSelectModel);
        Map<String, String>stringCarWashAddVehicleFragmentSelectColor= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentSelectColor.put("en", "Select Color");
        stringCarWashAddVehicleFragmentSelectColor.put("it", "Seleziona il Colore");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", stringCarWashAddVehicleFragmentSelectColor);
        Map<String, String>stringCarWashAddVehicleFragmentEnterLicensePlate= new HashMap<String, String>();
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("en", "Enter License Plate Number");
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", stringCarWashAddVehicleFragmentEnterLicensePlate);
        // This part ends with a space and the next entry starts with a period. They read as one
        // sentence when the order reference ID sits between them, for example '…your order
        // reference ID is 123. The attendant will scan…'.
        Map<String, String>stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l\'ID del tuo ordine e ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("en", ". The attendant will scan your phone to verify your purchase.");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2);
        Map<String, String>stringCarWashServicesPaymentStripeFragmentOrderComplete= new HashMap<String, String>();
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("en", "Order Complete!");
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", stringCarWashServicesPaymentStripeFragmentOrderComplete);
        Map<String, String>stringCarWashMemberClubSummaryFragmentPlate= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentPlate.put("en", "Plate");
        stringCarWashMemberClubSummaryFragmentPlate.put("it", "Targa");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", stringCarWashMemberClubSummaryFragmentPlate);
        Map<String, String>stringCarWashMemberClubSummaryFragmentNextBillingDate= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("en", "Next Billing Date");
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", stringCarWashMemberClubSummaryFragmentNextBillingDate);
        Map<String, String>stringCarWashMemberClubSummaryFragmentCancellationDate= new HashMap<String, String>();
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("en", "Cancellation Date");
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("it", "Data di Annullamento");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", stringCarWashMemberClubSummaryFragmentCancellationDate);
        // A two-part message: part 1 ends with a space and part 2 starts with one. With a count of
        // 40 between them, it reads 'Not enough points yet! You need 40 more points to redeem.'
        Map<String, String>stringLoyaltyPointsFragmentErrorMessage1= new HashMap<String, String>();
        stringLoyaltyPointsFragmentErrorMessage1.put("en", "Not enough points yet! You need ");
        stringLoyaltyPointsFragmentErrorMessage1.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", stringLoyaltyPointsFragmentErrorMessage1);
        Map<String, String>stringLoyaltyPointsFragmentErrorMessage2= new HashMap<String, String>();
        stringLoyaltyPointsFragmentErrorMessage2.put("en", " more points to redeem.");
        stringLoyaltyPointsFragmentErrorMessage2.put("it", " punti in piu.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", stringLoyaltyPointsFragmentErrorMessage2);
        // The same split form: an amount placed between the two parts, such as '$5.00', gives
        // 'Just click 'Yes' below if you would like to add $5.00 to your account balance
        // (wallet).'
        Map<String, String>stringLoyaltyPointsFragmentRedeemBalanceMessage1= new HashMap<String, String>();
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("en", "Just click \'Yes\' below if you would like to add ");
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("it", "Fai clic su \'Si\' di seguito se desideri aggiungere ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", stringLoyaltyPointsFragmentRedeemBalanceMessage1);
        Map<String, String>stringLoyaltyPointsFragmentRedeemBalanceMessage2= new HashMap<String, String>();
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("en", " to your account balance (wallet).");
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", stringLoyaltyPointsFragmentRedeemBalanceMessage2);
        Map<String, String>stringBalanceStripeFragmentSelectCard= new HashMap<String, String>();
        stringBalanceStripeFragmentSelectCard.put("en", "Please select a card");
        stringBalanceStripeFragmentSelectCard.put("it", "Seleziona una carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", stringBalanceStripeFragmentSelectCard);
        Map<String, String>stringBalanceStripeFragmentPayWith= new HashMap<String, String>();
        // The trailing space lets a card label follow directly, as in 'Pay with ' plus the label.
        stringBalanceStripeFragmentPayWith.put("en", "Pay with ");
        stringBalanceStripeFragmentPayWith.put("it", "Paga con ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", stringBalanceStripeFragmentPayWith);
        Map<String, String>stringGiftCardRecipientEntryFragmentMessage= new HashMap<String, String>();
        stringGiftCardRecipientEntryFragmentMessage.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        stringGiftCardRecipientEntryFragmentMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", stringGiftCardRecipientEntryFragmentMessage);
        Map<String, String>stringBalanceStripeFragmentAccountOverviewTitle= new HashMap<String, String>();
        stringBalanceStripeFragmentAccountOverviewTitle.put("en", "Your Account Balance");
        stringBalanceStripeFragmentAccountOverviewTitle.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", stringBalanceStripeFragmentAccountOverviewTitle);
        Map<String, String>stringBalanceStripeFragmentAccountOverviewDescription= new HashMap<String, String>();
        stringBalanceStripeFragmentAccountOverviewDescription.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        stringBalanceStripeFragmentAccountOverviewDescription.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", stringBalanceStripeFragmentAccountOverviewDescription);
        // Same texts as STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH, stored again under a general key.
        Map<String, String>stringPayWith= new HashMap<String, String>();
        stringPayWith.put("en", "Pay with ");
        stringPayWith.put("it", "Paga con ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PAY_WITH", stringPayWith);
        Map<String, String>stringPleaseSelectCard= new HashMap<String, String>();
        stringPleaseSelectCard.put("en", "Please select a card");
        stringPleaseSelectCard.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PLEASE_SELECT_CARD", stringPleaseSelectCard);
        Map<String, String>stringProcessing= new HashMap<String, String>();
        stringProcessing.put("en", "Processing...");
        stringProcessing.put("it", "In Lavorazione...");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PROCESSING", stringProcessing);
        Map<String, String>stringPaymentSuccessful= new HashMap<String, String>();
        stringPaymentSuccessful.put("en", "Payment Successful");
        stringPaymentSuccessful.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PAYMENT_SUCCESSFUL", stringPaymentSuccessful);
        Map<String, String>stringPay= new HashMap<String, String>();
        stringPay.put("en", "Pay");
        stringPay.put("it", "Pagare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PAY", stringPay);
        Map<String, String>stringPerMonth= new HashMap<String, String>();
        stringPerMonth.put("en", "Per Month");
        stringPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PER_MONTH", stringPerMonth);
        Map<String, String>stringBuyUsingBalance= new HashMap<String, String>();
        stringBuyUsingBalance.put("en", "Buy Using Wallet");
        stringBuyUsingBalance.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BUY_USING_BALANCE", stringBuyUsingBalance);
        Map<String, String>stringBuyUsingCoupon= new HashMap<String, String>();
        stringBuyUsingCoupon.put("en", "Buy Using Coupon");
        stringBuyUsingCoupon.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BUY_USING_COUPON", stringBuyUsingCoupon);
        Map<String, String>stringBuyUsingBalanceCoupon= new HashMap<String, String>();
        stringBuyUsingBalanceCoupon.put("en", "Use Coupon & Balance");
        stringBuyUsingBalanceCoupon.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BUY_USING_BALANCE_COUPON", stringBuyUsingBalanceCoupon);
        Map<String, String>stringUse= new HashMap<String, String>();
        stringUse.put("en", "Use");
        stringUse.put("it", "Usa");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_USE", stringUse);
        Map<String, String>stringBalance= new HashMap<String, String>();
        stringBalance.put("en", "Balance");
        stringBalance.put("it", "Prepagato");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE", stringBalance);
        Map<String, String>stringCoupon= new HashMap<String, String>();
        stringCoupon.put("en", "Coupon");
        stringCoupon.put("it", "Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_COUPON", stringCoupon);
        Map<String, String>stringReferralCodeError= new HashMap<String, String>();
        stringReferralCodeError.put("en", "Please be sure to enter a referral code in order to save it.");
        stringReferralCodeError.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_ERROR", stringReferralCodeError);
        // checkDisplayDownloadCreditPrompt uses this key for its dialog title when no first name
        // is stored.
        Map<String, String>stringCongratulations= new HashMap<String, String>();
        stringCongratulations.put("en", "Congratulations!");
        stringCongratulations.put("it", "Congratulazioni!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS", stringCongratulations);
        // The trailing comma and space leave room for a name to follow.
        // checkDisplayDownloadCreditPrompt does not read this entry; it builds its named title in
        // code.
        Map<String, String>stringCongratulationsComma= new HashMap<String, String>();
        stringCongratulationsComma.put("en", "Congratulations, ");
        stringCongratulationsComma.put("it", "Congratulazioni, ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS_COMMA", stringCongratulationsComma);
        // STRING_IS_THIS_EMAIL_CORRECT and STRING_IS_EMAIL_CORRECT further down hold the same
        // texts under different keys. Both stay in the table, and each is found only by its own
        // key.
        Map<String,String>stringIsThisEmailCorrect= new HashMap<String, String>();
        stringIsThisEmailCorrect.put("en", "Is This Email Correct?");
        stringIsThisEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_IS_THIS_EMAIL_CORRECT", stringIsThisEmailCorrect);
        Map<String, String>stringNo= new HashMap<String, String>();
        stringNo.put("en", "No");
        stringNo.put("it", "No");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NO", stringNo);
        Map<String, String>stringYes= new HashMap<String, String>();
        stringYes.put("en", "Yes");
        stringYes.put("it", "Si");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YES", stringYes);
        Map<String, String>stringChangePassword= new HashMap<String, String>();
        stringChangePassword.put("en", "Change Password");
        stringChangePassword.put("it", "Cambia la Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CHANGE_PASSWORD", stringChangePassword);
        Map<String, String>stringCurrentPassword= new HashMap<String, String>();
        stringCurrentPassword.put("en", "Current Password");
        stringCurrentPassword.put("it", "Password Attuale");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CURRENT_PASSWORD", stringCurrentPassword);
        Map<String, String>stringNewPassword= new HashMap<String, String>();
        stringNewPassword.put("en", "New Password");
        stringNewPassword.put("it", "Nuova Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NEW_PASSWORD", stringNewPassword);
        Map<String, String>stringConfirmNewPassword= new HashMap<String, String>();
        stringConfirmNewPassword.put("en", "Confirm New Password");
        stringConfirmNewPassword.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONFIRM_NEW_PASSWORD", stringConfirmNewPassword);
        Map<String, String>stringChangeYourPassword= new HashMap<String, String>();
        stringChangeYourPassword.put("en", "Change Your Password");
        stringChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CHANGE_YOUR_PASSWORD", stringChangeYourPassword);
        Map<String, String>stringUpdateCard= new HashMap<String, String>();
        stringUpdateCard.put("en", "Update Card");
        stringUpdateCard.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_UPDATE_CARD", stringUpdateCard);
        Map<String, String>stringAddNewCardDetails= new HashMap<String, String>();
        stringAddNewCardDetails.put("en", "Add New Card Details");
        stringAddNewCardDetails.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ADD_NEW_CARD_DETAILS", stringAddNewCardDetails);
        Map<String, String>stringNoUsageYet= new HashMap<String, String>();
        stringNoUsageYet.put("en", "No Usage Yet");
        stringNoUsageYet.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NO_USAGE_YET", stringNoUsageYet);
        Map<String, String>stringTapHereToContinue= new HashMap<String, String>();
        stringTapHereToContinue.put("en", "Tap Here\nto Continue");
        stringTapHereToContinue.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_TAP_HERE_TO_CONTINUE", stringTapHereToContinue);
        Map<String, String>stringCameraPermissionError= new HashMap<String, String>();
        // Line breaks are placed separately for each language, and the Italian text uses fewer
        // lines than the English one.
        stringCameraPermissionError.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        stringCameraPermissionError.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CAMERA_PERMISSION_ERROR", stringCameraPermissionError);
        Map<String, String>stringNoInternetConnectionTitle= new HashMap<String, String>();
        stringNoInternetConnectionTitle.put("en", "No Internet Connection");
        stringNoInternetConnectionTitle.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NO_INTERNET_CONNECTION_TITLE", stringNoInternetConnectionTitle);
        Map<String, String>stringNoInternetConnectionMessage= new HashMap<String, String>();
        stringNoInternetConnectionMessage.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        stringNoInternetConnectionMessage.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NO_INTERNET_CONNECTION_MESSAGE", stringNoInternetConnectionMessage);
        // Ends with a space so that more text can be appended straight after it.
        Map<String, String>stringReferralCreditEmailSubject= new HashMap<String, String>();
        stringReferralCreditEmailSubject.put("en", "Here\'s a free credit on ");
        stringReferralCreditEmailSubject.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", stringReferralCreditEmailSubject);
        Map<String, String>stringError= new HashMap<String, String>();
        stringError.put("en", "Error");
        stringError.put("it", "Errore");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ERROR", stringError);
        Map<String, String>stringReferralCode= new HashMap<String, String>();
        stringReferralCode.put("en", "Referral Code");
        stringReferralCode.put("it", "Codice Passaparola");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE", stringReferralCode);
        Map<String, String>stringDone= new HashMap<String, String>();
        stringDone.put("en", "Done");
        stringDone.put("it", "Fatto");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_DONE", stringDone);
        Map<String, String>stringCancel= new HashMap<String, String>();
        stringCancel.put("en", "Cancel");
        stringCancel.put("it", "Cancella");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CANCEL", stringCancel);
        Map<String, String>stringSaveCard= new HashMap<String, String>();
        stringSaveCard.put("en", "Save Card");
        stringSaveCard.put("it", "Salva Carta");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SAVE_CARD", stringSaveCard);
        Map<String, String>stringOrderComplete= new HashMap<String, String>();
        stringOrderComplete.put("en", "Order Complete!");
        stringOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ORDER_COMPLETE", stringOrderComplete);
        Map<String, String>stringBalanceStripeFragmentOrderSuccessMessage= new HashMap<String, String>();
        stringBalanceStripeFragmentOrderSuccessMessage.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringBalanceStripeFragmentOrderSuccessMessage.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l\'ID del tuo ordine e ");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", stringBalanceStripeFragmentOrderSuccessMessage);
        Map<String, String>stringLoadingVehiclesErrorMessage= new HashMap<String, String>();
        stringLoadingVehiclesErrorMessage.put("en", "Loading vehicles... please wait a second and try again.");
        stringLoadingVehiclesErrorMessage.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_LOADING_VEHICLES_ERROR_MESSAGE", stringLoadingVehiclesErrorMessage);
        Map<String,String>stringIsEmailCorrect= new HashMap<String, String>();
        stringIsEmailCorrect.put("en", "Is This Email Correct?");
        stringIsEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_IS_EMAIL_CORRECT", stringIsEmailCorrect);
        Map<String,String>stringCurrentStoredCard= new HashMap<String, String>();
        stringCurrentStoredCard.put("en", "Current Stored Card");
        stringCurrentStoredCard.put("it", "Carta Memorizzata");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CURRENT_STORED_CARD", stringCurrentStoredCard);
        Map<String,String>stringSignUpOrSignIn= new HashMap<String, String>();
        stringSignUpOrSignIn.put("en", "Sign Up or Sign Into Your Account");
        stringSignUpOrSignIn.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SIGN_UP_OR_SIGN_IN", stringSignUpOrSignIn);
        Map<String,String>stringShareEmailBody= new HashMap<String, String>();
        stringShareEmailBody.put("en", "Check out this great new app I'm using");
        stringShareEmailBody.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SHARE_EMAIL_BODY", stringShareEmailBody);
        Map<String,String>stringRateAppHowDoYouLike= new HashMap<String, String>();
        stringRateAppHowDoYouLike.put("en", "How do you like this app so far");
        stringRateAppHowDoYouLike.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_RATE_APP_HOW_DO_YOU_LIKE", stringRateAppHowDoYouLike);
        Map<String,String>stringItsOk= new HashMap<String, String>();
        stringItsOk.put("en", "It's OK");
        stringItsOk.put("it", "E' OK");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ITS_OK", stringItsOk);
        Map<String,String>stringItsGreat= new HashMap<String, String>();
        stringItsGreat.put("en", "It's Great!");
        stringItsGreat.put("it", "E' GRANDE!");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ITS_GREAT", stringItsGreat);
        Map<String,String>stringRateLoveToHearMore= new HashMap<String, String>();
        stringRateLoveToHearMore.put("en", "We'd love to hear more");
        stringRateLoveToHearMore.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_RATE_LOVE_TO_HEAR_MORE", stringRateLoveToHearMore);
        Map<String,String>stringNegativeRatingPromptBody= new HashMap<String, String>();
        stringNegativeRatingPromptBody.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        stringNegativeRatingPromptBody.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NEGATIVE_RATING_PROMPT_BODY", stringNegativeRatingPromptBody);
        Map<String,String>stringNotNow= new HashMap<String, String>();
        stringNotNow.put("en", "Not Now");
        stringNotNow.put("it", "Non Adesso");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_NOT_NOW", stringNotNow);
        Map<String,String>stringGiveFeedback= new HashMap<String, String>();
        stringGiveFeedback.put("en", "Give Feedback");
        stringGiveFeedback.put("it", "Scrivici");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIVE_FEEDBACK", stringGiveFeedback);
        Map<String,String>stringExcellent= new HashMap<String, String>();
        stringExcellent.put("en", "Excellent");
        stringExcellent.put("it", "Eccellente");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_EXCELLENT", stringExcellent);
        Map<String,String>stringGiveRating= new HashMap<String, String>();
        stringGiveRating.put("en", "Give Rating");
        stringGiveRating.put("it", "Scrivi Recensione");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_GIVE_RATING", stringGiveRating);
        Map<String,String>stringPositiveRatingPromptBody= new HashMap<>();
        // Paragraphs are separated by \n\n inside the one string, so a single text view can show
        // all three.
        stringPositiveRatingPromptBody.put("en","So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        stringPositiveRatingPromptBody.put("it","Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_POSITIVE_RATING_PROMPT_BODY", stringPositiveRatingPromptBody);
        Map<String,String>stringCancellationComplete= new HashMap<>();
        stringCancellationComplete.put("en","Cancellation Complete");
        stringCancellationComplete.put("it","Cancellazione Completata");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CANCELLATION_COMPLETE", stringCancellationComplete);
        Map<String,String>stringResetYourPassword= new HashMap<>();
        stringResetYourPassword.put("en","Reset Your Password");
        stringResetYourPassword.put("it","Resetta la tua Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_RESET_YOUR_PASSWORD", stringResetYourPassword);
        Map<String,String>stringResetYourPasswordDescription= new HashMap<>();
        stringResetYourPasswordDescription.put("en","Just enter the email address for your\naccount and we will email you a reset\npassword.");
        stringResetYourPasswordDescription.put("it","Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", stringResetYourPasswordDescription);
        Map<String,String>stringEmailAddress= new HashMap<>();
        stringEmailAddress.put("en","Email Address");
        stringEmailAddress.put("it","Indirizzo Email");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_EMAIL_ADDRESS", stringEmailAddress);
        Map<String,String>stringConfirmEmailAddress= new HashMap<>();
        stringConfirmEmailAddress.put("en","Confirm Email Address");
        stringConfirmEmailAddress.put("it","Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_CONFIRM_EMAIL_ADDRESS", stringConfirmEmailAddress);
        Map<String,String>stringPassword= new HashMap<>();
        stringPassword.put("en","Password");
        stringPassword.put("it","Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_PASSWORD", stringPassword);
        Map<String,String>stringResetMyPassword= new HashMap<>();
        stringResetMyPassword.put("en","Reset My Password");
        stringResetMyPassword.put("it","Resetta la Password");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_RESET_MY_PASSWORD", stringResetMyPassword);
        Map<String,String>stringYourPasswordIsReset= new HashMap<>();
        stringYourPasswordIsReset.put("en","Your Password is Reset");
        stringYourPasswordIsReset.put("it","La Tua Password e Resettata");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_PASSWORD_IS_RESET", stringYourPasswordIsReset);
        Map<String,String>stringForgotYourPassword= new HashMap<>();
        stringForgotYourPassword.put("en","Forgot Your Password?");
        stringForgotYourPassword.put("it","Hai Dimenticato la Password?");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_FORGOT_YOUR_PASSWORD", stringForgotYourPassword);
        Map<String,String>stringSignIn= new HashMap<>();
        stringSignIn.put("en","Sign In");
        stringSignIn.put("it","Accedi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SIGN_IN", stringSignIn);
        Map<String,String>stringSignUp= new HashMap<>();
        stringSignUp.put("en","Sign Up");
        stringSignUp.put("it","Iscriviti");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SIGN_UP", stringSignUp);
        Map<String,String>stringJoinNow= new HashMap<>();
        stringJoinNow.put("en","Create New Account");
        stringJoinNow.put("it","Crea Account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_JOIN_NOW", stringJoinNow);
        Map<String,String>stringYourMembershipAwaits= new HashMap<>();
        stringYourMembershipAwaits.put("en","Your Membership Awaits");
        stringYourMembershipAwaits.put("it","La Tua Iscrizione Attende");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_MEMBERSHIP_AWAITS", stringYourMembershipAwaits);
        // The account texts from here on come in families named by feature: MEMBER_CLUB,
        // SINGLE_WASH, GIFT_CARD, REFERRAL_CODE, BALANCE, LOYALTY_POINTS, FLEET and
        // SETTINGS_SIGN_IN. They use OVERVIEW, SIGN_UP and SIGN_IN variants, but not every family
        // has all three in this table.
        Map<String,String>stringAccountOverviewDescriptionMemberClub= new HashMap<>();
        stringAccountOverviewDescriptionMemberClub.put("en","Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionMemberClub.put("it","Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", stringAccountOverviewDescriptionMemberClub);
        Map<String,String>stringMemberSignUp= new HashMap<>();
        stringMemberSignUp.put("en","Member Sign Up");
        stringMemberSignUp.put("it","Iscrizione Membro");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_MEMBER_SIGN_UP", stringMemberSignUp);
        Map<String,String>stringAccountSignUpDescriptionMemberClub= new HashMap<>();
        stringAccountSignUpDescriptionMemberClub.put("en","Just enter your info below so we\nknow where to send your member updates.");
        stringAccountSignUpDescriptionMemberClub.put("it","Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", stringAccountSignUpDescriptionMemberClub);
        Map<String,String>stringAccountSignInDescriptionMemberClub= new HashMap<>();
        stringAccountSignInDescriptionMemberClub.put("en","Just enter your login info below\nto access your member perks.");
        stringAccountSignInDescriptionMemberClub.put("it","Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", stringAccountSignInDescriptionMemberClub);
        Map<String,String>stringStartWashingNow= new HashMap<>();
        stringStartWashingNow.put("en","Start Washing Now");
        stringStartWashingNow.put("it","Inizia a Lavare Ora");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_START_WASHING_NOW", stringStartWashingNow);
        Map<String,String>stringAccountOverviewDescriptionSingleWash= new HashMap<>();
        stringAccountOverviewDescriptionSingleWash.put("en","Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionSingleWash.put("it","Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", stringAccountOverviewDescriptionSingleWash);
        Map<String,String>stringSignUpNow= new HashMap<>();
        stringSignUpNow.put("en","Sign Up Now");
        stringSignUpNow.put("it","Iscriviti Ora");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SIGN_UP_NOW", stringSignUpNow);
        Map<String,String>stringAccountSignInDescriptionSingleWash= new HashMap<>();
        stringAccountSignInDescriptionSingleWash.put("en","Just enter your login info below\nto access your wash account.");
        stringAccountSignInDescriptionSingleWash.put("it","Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", stringAccountSignInDescriptionSingleWash);
        Map<String,String>stringYourEgiftAccount= new HashMap<>();
        stringYourEgiftAccount.put("en","Your eGift Account");
        stringYourEgiftAccount.put("it","Il tuo eGift Account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_EGIFT_ACCOUNT", stringYourEgiftAccount);
        Map<String,String>stringAccountOverviewDescriptionGiftCard= new HashMap<>();
        stringAccountOverviewDescriptionGiftCard.put("en","Create your account to send\nelectronic gift cards\nat your convenience.");
        stringAccountOverviewDescriptionGiftCard.put("it","Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", stringAccountOverviewDescriptionGiftCard);
        Map<String,String>stringAccountSignUp= new HashMap<>();
        stringAccountSignUp.put("en","Account Sign Up");
        stringAccountSignUp.put("it","Registrazione dell'Account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP", stringAccountSignUp);
        Map<String,String>stringAccountSignUpDescriptionGiftCard= new HashMap<>();
        stringAccountSignUpDescriptionGiftCard.put("en","Just enter your info below so we\nknow where to send your gift receipts.");
        stringAccountSignUpDescriptionGiftCard.put("it","Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", stringAccountSignUpDescriptionGiftCard);
        Map<String,String>stringAccountSignInDescriptionGiftCard= new HashMap<>();
        stringAccountSignInDescriptionGiftCard.put("en","Just enter your login info below\nto send a gift card now.");
        stringAccountSignInDescriptionGiftCard.put("it","Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", stringAccountSignInDescriptionGiftCard);
        Map<String,String>stringYourBonusAwaits= new HashMap<>();
        stringYourBonusAwaits.put("en","Your Bonus Awaits");
        stringYourBonusAwaits.put("it","Il Tuo Bonus Attende");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_BONUS_AWAITS", stringYourBonusAwaits);
        Map<String,String>stringAccountOverviewDescriptionReferralCode= new HashMap<>();
        stringAccountOverviewDescriptionReferralCode.put("en","Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        stringAccountOverviewDescriptionReferralCode.put("it","Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", stringAccountOverviewDescriptionReferralCode);
        Map<String,String>stringAccountSignUpDescriptionReferralCode= new HashMap<>();
        stringAccountSignUpDescriptionReferralCode.put("en","Just enter your info below so we\nknow where to send your bonus awards.");
        stringAccountSignUpDescriptionReferralCode.put("it","Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", stringAccountSignUpDescriptionReferralCode);
        Map<String,String>stringAccountSignUpDescriptionBalance= new HashMap<>();
        stringAccountSignUpDescriptionBalance.put("en","Just enter your info below so we\nknow where to send your rewards.");
        stringAccountSignUpDescriptionBalance.put("it","Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", stringAccountSignUpDescriptionBalance);
        Map<String,String>stringAccountSignInDescriptionBalance= new HashMap<>();
        stringAccountSignInDescriptionBalance.put("en","Just enter your login info below\nto access your rewards.");
        stringAccountSignInDescriptionBalance.put("it","Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", stringAccountSignInDescriptionBalance);
        Map<String,String>stringYourPointsBalance= new HashMap<>();
        stringYourPointsBalance.put("en","Your Points Balance");
        stringYourPointsBalance.put("it","Il Tuo Saldo Punti");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_POINTS_BALANCE", stringYourPointsBalance);
        Map<String,String>stringAccountOverviewDescriptionLoyaltyPoints= new HashMap<>();
        stringAccountOverviewDescriptionLoyaltyPoints.put("en","Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        stringAccountOverviewDescriptionLoyaltyPoints.put("it","Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", stringAccountOverviewDescriptionLoyaltyPoints);
        Map<String,String>stringAccountSignInDescriptionLoyaltyPoints= new HashMap<>();
        stringAccountSignInDescriptionLoyaltyPoints.put("en","Just enter your login info below\nto access your reward points.");
        stringAccountSignInDescriptionLoyaltyPoints.put("it","Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", stringAccountSignInDescriptionLoyaltyPoints);
        Map<String,String>stringAccountSignInDescriptionFleet= new HashMap<>();
        stringAccountSignInDescriptionFleet.put("en","Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        stringAccountSignInDescriptionFleet.put("it","Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", stringAccountSignInDescriptionFleet);
        Map<String,String>stringYourAccount= new HashMap<>();
        stringYourAccount.put("en","Your Account");
        stringYourAccount.put("it","Il Tuo Account");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_YOUR_ACCOUNT", stringYourAccount);
        Map<String,String>stringAccountOverviewDescriptionSettingsSignIn= new HashMap<>();
        stringAccountOverviewDescriptionSettingsSignIn.put("en","Create a free account for easy\naccess to premium features\nin our app.");
        stringAccountOverviewDescriptionSettingsSignIn.put("it","Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountOverviewDescriptionSettingsSignIn);
        Map<String,String>stringAccountSignUpDescriptionSettingsSignIn= new HashMap<>();
        stringAccountSignUpDescriptionSettingsSignIn.put("en","Just enter your info below to\ncreate your account.");
        stringAccountSignUpDescriptionSettingsSignIn.put("it","Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignUpDescriptionSettingsSignIn);
        Map<String,String>stringAccountSignInDescriptionSettingsSignIn= new HashMap<>();
        stringAccountSignInDescriptionSettingsSignIn.put("en","Just enter your login info below\nto access your account.");
        stringAccountSignInDescriptionSettingsSignIn.put("it","Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignInDescriptionSettingsSignIn);
        Map<String,String>stringFirstName= new HashMap<>();
        stringFirstName.put("en","First Name");
        stringFirstName.put("it","Nome di Battesimo");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_FIRST_NAME", stringFirstName);
        Map<String,String>stringSignMeUp= new HashMap<>();
        stringSignMeUp.put("en","Sign Me Up");
        stringSignMeUp.put("it","Iscrivimi");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_SIGN_ME_UP", stringSignMeUp);
        Map<String,String>stringHowToRedeem= new HashMap<>();
        stringHowToRedeem.put("en","How to Redeem");
        stringHowToRedeem.put("it","Come Riscattare");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_HOW_TO_REDEEM", stringHowToRedeem);
        // The last entry in the table. New keys follow the same three-line pattern, with one map
        // per key holding both language codes.
        Map<String,String>stringCouponDetails= new HashMap<>();
        stringCouponDetails.put("en","Coupon Details");
        stringCouponDetails.put("it","Dettagli del Coupon");
        localizedStrings.put("com.jalbevel.Swiftwater.STRING_COUPON_DETAILS", stringCouponDetails);

    }

    /**
     * Downloads one image URL on a background thread, then, back on the main thread, stores the
     * decoded bitmap in bitmapCache under that URL. As an inner class it writes to the enclosing
     * object's cache. An AsyncTask instance can be executed only once, which is why preloadImages
     * creates a new task for each URL.
     */
    private class DownloadBitmapTask extends AsyncTask<String,Void,Bitmap> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes fields written in
         * the background step visible to onPostExecute without extra synchronization.
         */
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... imageUrls) {
            // Only the first argument is used; any other URLs passed to execute are ignored.
            imageUrl=imageUrls[0];
            Bitmap imageBitmap=null;
            try {
                URL imageUrlObject=new URL(imageUrl);
                // openStream blocks while it connects and reads. Android throws
                // NetworkOnMainThreadException for network access on the main thread, so this has
                // to run in doInBackground.
                InputStream inputStream=imageUrlObject.openStream();
                try {
                    // decodeStream returns null when the data is not an image it can decode, so a
                    // non-image response also ends with no bitmap.
                    imageBitmap=BitmapFactory.decodeStream(inputStream);
                }
                finally {
                    // The finally block closes the stream whether or not decoding throws.
                    inputStream.close();
                }
            }
            catch (Exception e) {
                // Any failure, such as a malformed URL or a network error, is logged and becomes a
                // null result instead of ending the task with an exception.
                Log.e("ERROR","Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
            }
            return imageBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap imageBitmap) {
            Log.i("INFO","Saving Bitmap to Cache from URL ["+imageUrl+"]");
            // A null result is not cached, so a later preloadImages call tries that URL again. The
            // check also keeps put from throwing, since ConcurrentHashMap rejects null values.
            if (imageBitmap!=null) {
                // If the URL is already in the cache, the newer bitmap replaces the older one.
                bitmapCache.put(imageUrl,imageBitmap);
            }
        }
    }

}
