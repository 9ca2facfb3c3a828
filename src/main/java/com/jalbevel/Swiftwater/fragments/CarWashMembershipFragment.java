/*
 * Routes a logged-in user to the right car wash membership screen, or shows the membership intro
 * when no other screen applies. onViewCreated checks, in order, the login flag, a stored wash
 * code, the cached "purchased" flag and the onboarding flag, and hands off through
 * TabsActivity.displayFragment at the first match. If nothing has been purchased, it disables the
 * continue button and asks BaseActivity for fresh app content tagged with a refresh source. The
 * receiver registered between onStart and onStop waits for that content broadcast and calls
 * checkPurchasedStatus, which either jumps to check-in or enables continue. Continue then leads to
 * the next onboarding screen through swipeLeft.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    /**************************************************************************/
    // Properties
    // Other Properties
    Context context;
    /**
     * Assigned only in the onboarding-intro branch; the Picasso callback reads it later to set the
     * background.
     */
    FrameLayout frameLayout;
    /**
     * Assigned in onViewCreated for logged-in users and read by checkPurchasedStatus, which
     * enables it once refreshed content shows no purchase.
     */
    Button continueButton;
    /**
     * A new receiver is created on each onStart, and onStop unregisters that same reference.
     */
    BroadcastReceiver broadcastReceiver;

    /**************************************************************************/
    // Empty Constructor Required for Fragments
    public CarWashMembershipFragment() { }

    /**************************************************************************/
    // onAttach()
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        // Both overloads store the context through one helper, so the field is set whichever
        // overload the platform calls; storing the same object twice does no harm.
        this.onAttachToContext(context);
    }

    // onAttach(Activity)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    /**
     * The stored context is used to load the logo and the entry animations, and onDetach sets it
     * back to null.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**************************************************************************/
    // onStart()
    @Override
    public void onStart() {
        
        super.onStart();
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // Listens only for the app-content broadcast while the fragment is started; the refresh
        // request sent in onViewCreated is answered through this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        this.getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**************************************************************************/
    // onStop()
    @Override
    public void onStop() {

        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
        // Must pair with the registration in onStart, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**************************************************************************/
    // onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    /**************************************************************************/
    // onCreateView()
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }

    /**************************************************************************/
    // onViewCreated()
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        try {
            // Mode 0 is Context.MODE_PRIVATE; the same preferences supply the login flag, the wash
            // code and the onboarding flag below.
            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
            boolean userLoggedIn = preferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

            // The fragment must be created with arguments; if getArguments() returns null this
            // line throws a NullPointerException, which the JSONException handler does not catch.
            String parentFragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A user who is not logged in is sent to AccountOverview with the requested fragment
            // id, title and back-button choice stored under pre-login keys, together with the text
            // the account screens will show.
            if (userLoggedIn == false) {

                // User cannot access Car Wash Membership screen unless they are logged in
                HashMap settingsHashMap = new HashMap();
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", parentFragmentId);
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map carries strings, so the boolean is stored as "Y" or "N".
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");

                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                settingsHashMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                // Launch Sign In screen
                ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton,  settingsHashMap);
                return;
            }

            // Looked up before the wash code and purchase checks, so checkPurchasedStatus can
            // reach the button if a refresh broadcast arrives.
            continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);

            // Check that user has not entered Car Wash Code
            String carWashCode = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
            // Any non-empty stored wash code skips the purchase and onboarding logic entirely.
            if (!carWashCode.isEmpty()) {

                // JUMP TO CAR WASH CODE FRAGMENT
                ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                return;
            }

            // **********************
            // DETERMINE IF BYPASSING PURCHASED FLAG SETTING

            // Check app content
            JSONObject contentCarWashMembership = AppManager.getInstance().appContent.getJSONObject("carwashmembership");
            // optString gives "" when the key is missing, so a missing flag counts as not
            // purchased; a missing "carwashmembership" object instead throws JSONException and
            // ends the method in the catch below.
            String purchased = contentCarWashMembership.optString("purchased");

            // Log
            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

            // If purchased
            if (purchased.equals("Y")) {

                // JUMP TO CHECK-IN FRAGMENT
                ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                return;
            }

            // **********************
            // OTHERWISE

            continueButton.setEnabled(false);

            // Request fresh app content
            ((BaseActivity)this.getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // **********************
            // DETERMINE IF COMPLETED CAR WASH MEMBERSHIP ONBOARDING

            boolean completedCarWashMembershipOnboarding = preferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);

            // When completed onboarding
            if (completedCarWashMembershipOnboarding == true) {

                // Jump to the payment fragment
                ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);


            // If user has yet to complete onboarding intro
            } else {

                // getString throws JSONException if "styles" or the URL key is missing, which
                // skips the rest of the intro setup.
                String viewBackgroundImageURL = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                // Load background image
                final ImageView imageView = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_container);
                // The callback needs a final copy of the URL for its log message.
                final String backgroundImageUrl = viewBackgroundImageURL;

                // Loading is asynchronous; the ImageView is never added to the layout and only
                // serves as the target whose drawable becomes the container background.
                Picasso.with(view.getContext()).load(viewBackgroundImageURL).into(imageView, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Determine if blur is enabled
                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // The test reduces to "empty or Y": a missing blur setting blurs by
                        // default, while "N" or any other value uses the image as loaded.
                        if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                            try {

                                // Blur image
                                ImageView backgroundImageView = imageView;
                                // Assumes Picasso placed a BitmapDrawable in the target view.
                                Bitmap sourceBitmap = ((BitmapDrawable)backgroundImageView.getDrawable()).getBitmap();
                                // Blurs a quarter-size copy and scales it back up by 4. For a
                                // 1080x1920 image that is 270x480, then 1080x1920 again; integer
                                // truncation can shrink odd sizes, so 1083 wide becomes 270, then
                                // 1080.
                                int sourceWidth = Double.valueOf(sourceBitmap.getWidth() * 0.25).intValue();
                                int sourceHeight = Double.valueOf(sourceBitmap.getHeight() * 0.25).intValue();
                                Bitmap scaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceWidth, sourceHeight, false);
                                Bitmap blurredImageBitmap = AppManager.getInstance().blurImage(scaledSourceBitmap);

                                int destinationWidth = Double.valueOf(blurredImageBitmap.getWidth() * 4.0d).intValue();
                                int destinationHeight = Double.valueOf(blurredImageBitmap.getHeight() * 4.0d).intValue();
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(blurredImageBitmap, destinationWidth, destinationHeight, false);
                                backgroundImageView.setImageBitmap(resizedBitmap);

                                // Set blurred image as the background of the parent view
                                frameLayout.setBackground(backgroundImageView.getDrawable());

                            } catch (OutOfMemoryError error) {

                                // If any scaling or blurring step runs out of memory, the
                                // background falls back to whatever drawable the ImageView holds
                                // at that point.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                                frameLayout.setBackground(imageView.getDrawable());
                            }

                        } else {

                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }

                    @Override
                    public void onError() {

                        // On failure no background is set, so the container keeps its layout
                        // background.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                JSONObject contentCarWashMemberSubscriptions = AppManager.getInstance().appContent.getJSONObject("carwashmembership");
                // getString throws JSONException if the logo URL key is missing.
                String carWashLogoImageURL = contentCarWashMemberSubscriptions.getString("carWashLogoImageUrl");
                ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
                Picasso.with(this.context).load(carWashLogoImageURL).into(logoImageView);

                String carWashWelcomeText1 = contentCarWashMemberSubscriptions.getString("carWashWelcomeText1");
                TextView welcomeText1TextView = (TextView)view.findViewById(R.id.text_car_wash_membership_welcome_1);
                welcomeText1TextView.setText(carWashWelcomeText1);

                // Get subscription plans and select primary plan
                JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
                String monthlyAmountUSD = "";
                for (int i = 0; i < subscriptions.length(); i++) {

                    JSONObject subscription = subscriptions.getJSONObject(i);
                    if ("Y".equals(subscription.optString("primaryPlan"))) {

                        monthlyAmountUSD = subscription.optString("monthlyAmountUSD");
                        break;
                    }
                }
                // Removes every ".00", so "29.00" becomes "29" while "29.50" is left as it is.
                monthlyAmountUSD = monthlyAmountUSD.replace(".00", "");

                TextView pricingTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_pricing);
                pricingTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyAmountUSD + " Per Month");

                // When pressed on continue button
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed CONTINUE...");
                        swipeLeft();
                    }
                });

                // **********************
                // APPLY CUSTOMIZATIONS

                // Set text color
                String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                // If text color is provided
                if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(textColor);
                    welcomeText1TextView.setTextColor(color);
                }

                // If button color is provided
                if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(buttonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    // The 8 dp corner radius is converted to pixels for the current screen
                    // density.
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(color);

                    continueButton.setBackground(gradientDrawable);
                }

                // **********************
                // DISPLAY ACTUAL CONTENT

                Animation animationSlideInTop = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
                Animation animationSlideInLeft = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
                Animation animationSlideInBottom = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

                logoImageView.startAnimation(animationSlideInTop);
                welcomeText1TextView.startAnimation(animationSlideInLeft);
                pricingTextView.startAnimation(animationSlideInLeft);
                continueButton.startAnimation(animationSlideInBottom);
            }

        } catch (JSONException ex) {

            // Any missing JSON key stops the setup at that point, which can leave the screen
            // partly filled; the button stays disabled until the refresh enables it.
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    /**************************************************************************/
    // onDetach()
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
        super.onDetach();
        // Clearing the context drops the reference to the activity once the fragment is detached.
        this.context = null;
    }

    /**************************************************************************/
    // Actions
    public void swipeLeft() {

        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        // Provide feedback
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display the next onboarding fragment
        ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }

    /**************************************************************************/
    // BroadcastReceivers
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {

        /**
         * The receiver calls back into the fragment instance passed to its constructor.
         */
        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment carWashFragment) {

            this.fragment = carWashFragment;
        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {

            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Handle when app content has been received
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String source = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");
                // Comparing from the constant side avoids a NullPointerException when the source
                // extra is missing; content fetched for other screens is ignored.
                if ("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source)) {

                    // As an inner class, the receiver can call the fragment's private method.
                    this.fragment.checkPurchasedStatus();
                }
            }
        }
    }

    /**************************************************************************/
    private void checkPurchasedStatus() {

        // Check app content
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        // Reads the content just refreshed: a purchase jumps to check-in, and anything else
        // unlocks continue so onboarding can start.
        if (purchased.equals("Y")) {

            // JUMP TO CHECK-IN FRAGMENT
            ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);

        } else {

            // Re-enables the button that onViewCreated disabled before sending the refresh
            // request.
            continueButton.setEnabled(true);
        }
    }
}
