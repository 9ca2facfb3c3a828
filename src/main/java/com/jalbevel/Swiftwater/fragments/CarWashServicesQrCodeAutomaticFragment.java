/*
 * Shows the screen that follows a QR-code automatic car wash purchase. It takes the order, program
 * and POS-type values from the fragment arguments and saves them to shared preferences. It then
 * shows the logo and program name with entry animations and a button that opens the scan screen
 * with the same arguments. One flag drives the button: it is set at once for a first-time order,
 * or else only when getCarWashPosType's request succeeds, and refreshView turns it into the
 * button's enabled state and background.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

        public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

            /**
             * Set by onAttachToContext and cleared in onDetach; Picasso and the animation loader
             * in onViewCreated use it, so the view must be built while the fragment is attached.
             */
            Context context;
            FrameLayout frameLayout;
            private Button scanQrCodeButton;
            /**
             * Starts false for each instance and becomes true either on the first-time path in
             * onViewCreated or when the POS-type request succeeds; refreshView reads it to enable
             * the button and pick its background.
             */
            private boolean scanQrCodeButtonEnabled = false;

            @Override
            public void onAttach(Context context) {
                // On newer platform levels the base onAttach(Context) also calls
                // onAttach(Activity) when the host is an activity, so both overrides can run for
                // one attach, each storing the same context.
                super.onAttach(context);

                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");

                onAttachToContext(context);
            }

            @Override
            public void onAttach(Activity activity) {
                // Older platform levels call only this overload, so it must store the context too.
                super.onAttach(activity);

                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

                onAttachToContext(activity);
            }

            private void onAttachToContext(Context context) {
                this.context = context;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

                // attachToRoot is false because the framework adds the returned view to the
                // container itself.
                View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
                return view;
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {

                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

                // Handle incoming parameters.
                final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Each value is cast straight to String; a missing key gives null, and putString
                // with a null value removes that preference below.
                String orderIdParam = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
                String programIdParam = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
                String programNameParam = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
                String posTypeParam = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

                Log.i("INFO", "Order ID [" + orderIdParam + "], POS Type [" + posTypeParam + "]");

                // Check if very first time car wash this app install.
                SharedPreferences appSharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // All writes below go through this one editor and are saved only by the commit
                // further down.
                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                // With no stored order id the default "" makes isEmpty true, which marks the first
                // QR-code automatic purchase on this install.
                String currentQrCodeAutomaticOrderId = appSharedPrefs.getString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                if (currentQrCodeAutomaticOrderId.isEmpty()) {
                    // The check-in time is recorded only on this first-time path, and the button
                    // is enabled without waiting for a server reply.
                    prefsEditor.putLong("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    scanQrCodeButtonEnabled = true;
                    Log.i("INFO", "First Time Purchase");
                }

                // Save config params.
                prefsEditor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderIdParam);
                prefsEditor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programIdParam);
                prefsEditor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programNameParam);
                prefsEditor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posTypeParam);
                // commit writes synchronously; once the new order id is stored, later visits take
                // the non-first-time path and must wait for the server.
                prefsEditor.commit();

                // Init UI and set defaults.
                JSONObject appContentJson = AppManager.getInstance().appContent;
                // optJSONObject returns null when the key is absent, so the next line depends on
                // the app content holding a carwashservices object.
                JSONObject placeholderJson = appContentJson.optJSONObject("carwashservices");
                String logoImageUrl = placeholderJson.optString("carWashLogoImageUrl");
                ImageView logoImage = view.findViewById(R.id.img_car_wash_services_app_logo);
                // Picasso loads the image asynchronously into the logo view, using the attached
                // context.
                Picasso.with(context).load(logoImageUrl).into(logoImage);
                TextView programNameText = view.findViewById(R.id.text_car_wash_services_program_name);
                programNameText.setText(programNameParam);
                scanQrCodeButton = view.findViewById(R.id.button_car_wash_services_scan_qr_code);
                scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SCAN QR CODE...");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity)  getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
                    }
                });

                Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
                TextView thankYouText = view.findViewById(R.id.text_car_wash_services_thank_you);
                TextView instructionsText = view.findViewById(R.id.text_car_wash_services_instructions);
                logoImage.startAnimation(slideInTopFadeIn);
                thankYouText.startAnimation(slideInLeftFadeIn);
                // The thank-you text, program name and instructions share one Animation instance,
                // so they slide in together.
                programNameText.startAnimation(slideInLeftFadeIn);
                instructionsText.startAnimation(slideInLeftFadeIn);
                scanQrCodeButton.startAnimation(slideInBottomFadeIn);

                // Not a first-time purchase: fetch the POS type before enabling the button.
                if (!scanQrCodeButtonEnabled) {
                    // The request completes later; until its listener runs, refreshView below
                    // shows the disabled button.
                    getCarWashPosType();
                }

                // Refresh view, screen active/not active.
                refreshView();
            }

            @Override
            public void onStart() {
                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
                super.onStart();
            }

            @Override
            public void onStop() {
                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
                super.onStop();
            }

            @Override
            public void onDetach() {
                Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
                super.onDetach();
                this.context = null;
            }

            /*
            ***********************************************************
            ***********************************************************
            *************************                  ****************
            *************************  HELPER METHODS  ****************
            *************************                  ****************
            ***********************************************************
            ***********************************************************
            */

            private void refreshView() {
                // Example: a first-time order sets the flag in onViewCreated, so this call enables
                // the button with the enabled background; a returning order gets the disabled
                // background here until the request succeeds and the listener calls this again.
                Log.i("INFO", "Refresh View...");

                Drawable buttonPaymentDisabled;
                // Below API 21 only the one-argument getDrawable exists; the newer form also takes
                // a theme, passed here as null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonPaymentDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    buttonPaymentDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
                Drawable buttonPaymentEnabled;
                // Defaults to the disabled background, so a false flag leaves the button greyed
                // out and unclickable.
                Drawable buttonPayment = buttonPaymentDisabled;
                if (scanQrCodeButtonEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        buttonPaymentEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    } else {
                        buttonPaymentEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    }
                    buttonPayment = buttonPaymentEnabled;
                }
                scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
                scanQrCodeButton.setBackground(buttonPayment);
            }

            /**
             * Posts the app id, location id and program id to the POS-type web service; only a
             * reply that contains posType enables the button, while an error or a missing field
             * just logs and leaves it disabled.
             */
            private void getCarWashPosType() {
                Log.i("INFO", "Get Car Wash POS Type");

                // Get location id.
                SharedPreferences appSharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Falls back to "" when no location id has been stored, and the request is still
                // sent with that value.
                String locationId = appSharedPrefs.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
                HashMap parametersMapParam = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                String programIdParam = (String) parametersMapParam.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");

                Map payloadMap = new HashMap();
                payloadMap.put("appid", AppManager.getInstance().getAppId());
                payloadMap.put("locationid", locationId);
                payloadMap.put("programid", programIdParam);

                // Final reference so the anonymous listener can write the returned POS type into
                // the map read from the fragment arguments.
                final HashMap callBackParametersMap = parametersMapParam;

                // Define response listener.
                Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                    // Method that is called for Success case.
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + jsonResponse.toString() + "]");

                        try {
                            // Parse out POS Type.
                            String posTypeValue = jsonResponse.getString("posType");
                            // getString throws JSONException when posType is missing, which skips
                            // the flag change and refresh below and leaves the button disabled.
                            callBackParametersMap.put("com.jalbevel.Swiftwater.KEY_POS_TYPE", posTypeValue);

                            // Auto adjust flag.
                            scanQrCodeButtonEnabled = true;

                            // Refresh view, screen active/not active.
                            refreshView();

                        } catch (JSONException ex) {
                            Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + ex.getMessage() + "]");
                        }
                    }
                };
                // Define error listener.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    // Method that is called for Error case.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures are only logged; the flag stays false, so the button remains
                        // disabled on this screen.
                        Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + volleyError.getMessage() + "]");
                    }
                };

                // Invoke web service.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.service-host.example/ws/mobile/getcarwashpostype.php", new JSONObject(payloadMap), responseListener, errorListener);
                // Disable caching and retries.
                jsonObjectRequest.setShouldCache(false);
                // A maximum retry count of -1 means the first failure goes straight to the error
                // listener with no further attempt.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
                // Volley runs the request on its own threads and delivers both listeners on the
                // main thread, which lets them update the button directly.
                AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

                Log.i("INFO", "Invoked Web Service at URL [https://www.service-host.example/ws/mobile/getcarwashpostype.php], Post Parameters [" + payloadMap.toString() + "]");
            }

        }
