/*
 * Shows a member's wash code, and optionally a scannable barcode, for a chosen wash program, and
 * fetches the code from a web service when none is saved. onViewCreated takes the program ids from
 * the argument map, then lets a wash code and ids saved in shared preferences override them. With
 * nothing saved, it draws a placeholder and calls getCarWashCode, whose response updates the
 * fields, persists them and redraws through refreshView. The saved code survives leaving and
 * reopening the screen until the Finished flow calls resetStoredParameters and switches to the
 * check-in fragment. onStart and onStop bracket the visible period, raising window brightness for
 * the barcode and restoring the earlier value.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment {
    /**
     * Set in onAttachToContext and nulled in onDetach, so code that runs after detach cannot rely
     * on it.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Starts as the "....." placeholder and is replaced by a restored or fetched code; refreshView
     * copies it into washCodeValue.
     */
    String sWashCode;
    /**
     * Empty until a code is restored or fetched; refreshView requests a barcode image only when
     * this is non-empty.
     */
    String sBarcodeValue;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;

    /**
     * Brightness captured in onStart so onStop can put the window back exactly as it found it.
     */
    float currentScreenBrightness;

    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;
    Button finishedButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

        // Any missing required key in the app content (the background URL or the logo URL below)
        // throws here and skips all remaining setup, including the button listener and the code
        // request.
        try {
            // Load the Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);
            // Picasso loads into a detached ImageView only to obtain the bitmap; the result
            // becomes the container's background in onSuccess, and on failure the background is
            // simply left unset.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // An empty setting counts as "Y", so blurring is the default and only a
                    // non-empty value other than "Y" turns it off.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy is cheaper; for example, 1080x1920
                            // becomes 270x480, is blurred, and is scaled by 4 back to 1080x1920.
                            // Truncation can drop up to 3 pixels, as 1081 * 0.25 = 270 and 270 * 4
                            // = 1080.
                            int newWidth = (int)((double)originalBitmap.getWidth()  * 0.25);
                            int newHeight = (int)((double)originalBitmap.getHeight()  * 0.25);
                            Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(newBitmap);

                            int blurredWidth = (int)((double)blurredBitmap.getWidth() * 4.0);
                            int blurredHeight = (int)((double)blurredBitmap.getHeight() * 4.0);
                            Bitmap expandedBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredWidth, blurredHeight, false);
                            backgroundImage.setImageBitmap(expandedBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            //
            // Initialize the UI elements
            //

            // Set App Logo Image
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView appLogoImage = view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

            // Program Name
            programName = view.findViewById(R.id.text_car_wash_membership_program_name);

            // Initialize the Local Parameter Values
            sWashCode = ".....";
            sBarcodeValue = "";

            // See if we can get some parameters passed in
            HashMap<String,String> bundleParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (bundleParametersMap != null) {
                sCarWashServiceId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
            }

            // See if we have any saved values
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String passedWashCodeValue = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
            String passedBarcodeValue = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", "");
            // The local names are crossed, but the net mapping below is straight: the stored
            // service id ends in sCarWashServiceId and the stored program id in sCarWashProgramId.
            String savedProgramId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
            String savedServiceId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
            String savedProgramName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
            // A saved wash code wins over the arguments, so returning to this screen shows the
            // same code and program instead of requesting a new one.
            if (!passedWashCodeValue.isEmpty()) {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + passedWashCodeValue + "], Program ID [" + savedServiceId + "], Program Name [" + savedProgramName + "]");

                sWashCode = passedWashCodeValue;
                sBarcodeValue = passedBarcodeValue;
                sCarWashServiceId = savedProgramId; // Ugh, I'm not keeping these straight...
                sCarWashProgramId = savedServiceId;
                sCarWashProgramName = savedProgramName;
            }

            // Wash Code
            washCodeValue = view.findViewById(R.id.text_car_wash_membership_wash_code);

            // Barcode Image
            barcodeImageView = view.findViewById(R.id.img_car_wash_membership_barcode);

            // Finished Button
            finishedButton = view.findViewById(R.id.button_car_wash_membership_finished);
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FINISHED...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Vacuum codes end at once without confirmation; every other program asks
                    // first, and only "Yes" clears the saved code, so "No" keeps the same code for
                    // the next visit.
                    if (sCarWashProgramId.equals("vacuum")) {
                        // Clear Saved Parameters
                        resetStoredParameters();

                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    } else {
                        // Present a Yes/No Alert to ask the user if they have entered their code
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Finished Your Wash?");
                        alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Clear Saved Parameters
                                resetStoredParameters();

                                // Display the Check-In Fragment
                                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Runs before the request so the program name and the "....." placeholder show while
            // the code is being fetched.
            refreshView();

            //
            // If we don't have a wash code saved then try and get one
            //

            if (passedWashCodeValue.isEmpty()) {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            // Get Reference to Text Views
            TextView labelThankYou = view.findViewById(R.id.text_car_wash_membership_thank_you);
            TextView labelInstructions = view.findViewById(R.id.text_car_wash_membership_instructions);

            // Update the text color and button color (if defined)
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // A color is applied only when the style string is non-empty and contains "rgb";
            // getColorWithRGB turns that string into the int color.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                labelThankYou.setTextColor(textColor);
                programName.setTextColor(textColor);
                labelInstructions.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // Replaces the button background with a filled rectangle whose corners are rounded
                // by 8 dp, converted to pixels for the device.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(buttonColor);

                finishedButton.setBackground(shape);
            }

            // Get a reference to the animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Animate the elements
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            labelThankYou.startAnimation(slideInLeftFadeInAnimation);
            programName.startAnimation(slideInLeftFadeInAnimation);
            labelInstructions.startAnimation(slideInLeftFadeInAnimation);
            finishedButton.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException jsonException) {
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");
        super.onStart();

        // See if we should increase the screen brightness if we display the barcode
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Only the exact value "Y" raises brightness here; 1.0f is the full-brightness end of the
        // 0 to 1 window override range.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // If we need to display the barcode raise the screen brightness to ensure it can be scanned
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Puts back the value captured in onStart, which may be the window's "no override" value
        // so the system brightness setting applies again.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");
        super.onDetach();

        // Dereference the context
        context = null;
    }

    /**
     * Safe to call repeatedly: it redraws from the current fields and is used both on first
     * display and after a code arrives.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Program Name
        programName.setText(sCarWashProgramName);

        // Wash Code
        washCodeValue.setText(sWashCode);

        // Barcode Image
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // When barcode display is off or no barcode value exists yet, the image view is left
        // unchanged.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            String barcodeUrl = "https://www.carwash-service.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            // The barcode is rendered remotely as a horizontal Code 39 image for sBarcodeValue and
            // loaded straight into the view by Picasso.
            Picasso.with(barcodeImageView.getContext()).load(barcodeUrl).into(barcodeImageView);
        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    /**
     * Writes empty strings rather than removing keys, so the next visit reads an empty wash code
     * and fetches a fresh one.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
        // commit writes synchronously, so the cleared values are stored before the check-in
        // fragment is displayed.
        sharedPreferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(String alertMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessage + "]");

        // The response can arrive after onDetach has cleared context. This falls back to the
        // activity, and no dialog is shown once neither is available.
        Context dialogContext = context != null ? context : getActivity();
        if (dialogContext == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(alertMessage);
        // Cancel gives up on this code and returns to check-in, leaving shared preferences
        // untouched since nothing was saved.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                callSupport();
            }
        });
        alertDialog.show();
    }

    private void callSupport() {
        Log.i("INFO", "Call Support...");

        // Bring up the phone dialer to call the support number
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555-010-0199"));
        startActivity(intent);
    }

    /**
     * Sends one GET with the saved email and location, the program and service ids, and today's
     * date; the reply is handled asynchronously by the listeners below.
     */
    private void getCarWashCode(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // The date is sent as year-month-day, for example a date in March is written with the
        // zero-padded month "03".
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = dateFormatter.format(new Date());

        String url = "https://www.carwash-service.example/ws/mobile/getcarwashcode.php?appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + locationId
                + "&email=" + Uri.encode(emailAddress)
                + "&programid=" + programId
                + "&serviceid=" + serviceId
                + "&localtime=" + localTime;

        JsonObjectRequest getCarWashCode = new JsonObjectRequest(url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                    try {
                        // Get parameters from the response
                        Boolean error = response.getBoolean("error");

                        // If the return results are good read the values and update the view
                        if (!error) {
                            final String washCodeParam = response.getString("washCode");
                            final String barcodeValueParam = response.getString("barcodeValue");

                            // The fields are updated on the UI thread while an activity is
                            // attached; without one they are updated directly on the calling
                            // thread.
                            if (getActivity() != null) {
                                // Call this on the mainthread
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Update Wash Code Value [" + washCodeParam + "], Barcode Value [" + barcodeValueParam + "]");
                                        sWashCode = washCodeParam;
                                        sBarcodeValue = barcodeValueParam;
                                        refreshView();
                                    }
                                });
                            } else {
                                Log.i("INFO", "Update Wash Code Value [" + washCodeParam + "], Barcode Value [" + barcodeValueParam + "]");
                                sWashCode = washCodeParam;
                                sBarcodeValue = barcodeValueParam;
                                refreshView();
                            }

                            // Save the wash code for future use
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE", washCodeParam);
                            sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", barcodeValueParam);
                            sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                            sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                            sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                            // If we are not using vacuum then we want to track how much this interacts
                            if (!sCarWashProgramId.equals("vacuum")) {
                                int washCodeCount = sharedPreferences.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                                sharedPreferencesEditor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", washCodeCount + 1);
                            }
                            sharedPreferencesEditor.commit();
                        } else {
                            // Show a friendly message to the user of the error and guide them in resolving the problem
                            String error_message = response.getString("errorMessage");

                            // The server's message is shown verbatim, with options to return to
                            // check-in or call support.
                            displayWashCodeErrorAlert(error_message);
                        }
                    } catch (JSONException jsonException) {
                        Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                    // Network failures, server errors and unparsable replies all arrive here with
                    // the same generic message.
                    displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            });

        // Ensure the request is not cached
        getCarWashCode.setShouldCache(false);

        // Set the timeout and retry behaviour for the request
        getCarWashCode.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Push the request to the queue
        AppManager.getInstance().httpRequestQueue.add(getCarWashCode);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
