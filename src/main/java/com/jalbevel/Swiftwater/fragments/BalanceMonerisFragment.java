/*
 * Shows the signed-in user's virtual card balance and a row of reload amounts to choose from, then
 * hands the chosen amounts to the payment details screen. If the user is signed out, it opens the
 * account overview flow instead and binds none of its own views. onViewCreated loads a background
 * image through Picasso, blurring it by default, binds the views and wires the payment button.
 * onStart registers a receiver, clears the selection, requests fresh app content and calls
 * refreshView. refreshView rebuilds the balance, the amount buttons and the payment button from
 * the "balance" object in AppManager's appContent. The selection fields are shared by the amount
 * click listeners, refreshView and the payment button listener.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

// MARK: - Class -
public class BalanceMonerisFragment extends Fragment {

    // MARK: Member Variables

    Context                 context = null;             // Activity context.
    /**
     * Created anew on each onStart and unregistered in onStop, so refresh broadcasts are only
     * handled while the fragment is started.
     */
    BroadcastReceiver       broadcastReceiver = null;   // Broadcast receiver.
    /**
     * Assigned only in the signed-in branch of onViewCreated; the Picasso callback sets its
     * background once the image arrives.
     */
    FrameLayout             frameLayout = null;         // Frame layout reference.
    HorizontalScrollView    reloadButtonScrollview;
    LinearLayout            reloadButtonContainer;
    Button                  selectPaymentMethodButton;
    TextView                virtualCardBalance;
    TextView                paymentAmount;
    /**
     * Null means no amount is selected; refreshView enables the payment button and highlights a
     * button only when this is non-null.
     */
    String                  selectedReloadAmount = null;
    /**
     * Empty means the selected amount has no bonus; kept alongside selectedReloadAmount and reset
     * with it in onStart.
     */
    String                  selectedBonusAmount = "";

    // MARK: - Overridden Methods -

    // METHOD: onAttach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");

        // Only APIs >= 23 have onAttach(Context) so call common method.
        onAttachToContext(context);
    }

    // METHOD: onAttach
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");

        // Only APIs < 23 have onAttach(Activity) so call common method.
        onAttachToContext(activity);
    }

    // METHOD: onAttachToContext
    private void onAttachToContext(Context context) {
        // This context is used later to load animations, build the download credit dialog and
        // create the amount buttons; onDetach clears it.
        this.context = context;
    }

    // METHOD: onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    // METHOD: onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_balance_moneris, container, false);
        return view;
    }

    // METHOD: onViewCreated
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        // Any JSONException from the getJSONObject and getString calls on appContent jumps to the
        // catch, which skips the remaining view setup.
        try {

            // Determine logged in status.
            SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPrefs.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

            // Get arguments.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Only show if logged in.
            if(!loggedIn) {

                // MARK: Custom content for account overview.

                HashMap<String, String> params = new HashMap<String, String>();
                // Records this screen's fragment id, title and back-button flag under the
                // pre-login keys; the flag becomes "Y" or "N" because the map only holds strings.
                params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                // Display Account Overview.
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, params);
            }
            else {

                // MARK: - Load Background Image -

                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // The ImageView is never added to the layout; it only serves as Picasso's target
                // so its drawable can be read in the callback.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_moneris_container);

                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    // Callback: onSuccess
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Determine background image blur status.
                        String bgImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // True when the blur setting is empty or exactly "Y", so blurring is the
                        // default and any other value, such as "N", sets the image unblurred.
                        if((bgImageBlur.isEmpty()) || (!bgImageBlur.isEmpty() && bgImageBlur.equals("Y"))) {
                            try {

                                // Scale original image down by 75% for performance.
                                Bitmap imgBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                // Width and height are multiplied by 0.25 and truncated; for
                                // example 1080x1920 becomes 270x480, and after blurring,
                                // multiplying by 4.00 restores 1080x1920. A width of 1081 also
                                // becomes 270, so it comes back as 1080.
                                Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(imgBitmap, (int)(imgBitmap.getWidth() * 0.25), (int)(imgBitmap.getHeight() * 0.25), false);

                                // Blur image.
                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);

                                // Scale the blurred image back up to its original size.
                                Bitmap upscaledImage = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.00), (int)(blurredBitmap.getHeight() * 4.00), false);

                                // Set the background.
                                backgroundImage.setImageBitmap(upscaledImage);
                                // The ImageView's drawable now wraps the upscaled, blurred bitmap,
                                // and the frame layout uses it as its background.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            catch (java.lang.OutOfMemoryError e) {
                                // Falls back to whatever drawable the ImageView holds, which is
                                // the unblurred image unless setImageBitmap had already run.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                        else {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }

                    // Callback: onError
                    @Override
                    public void onError() {
                        // No background is set on failure, so the frame layout keeps the one from
                        // its layout resource.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Reference views.
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                // These views are kept in fields because refreshView uses them later, from
                // onStart, from amount clicks and from the receiver.
                TextView virtualCardNameText = (TextView)view.findViewById(R.id.text_virtual_card_name);
                virtualCardNameText.setText(virtualCardName);
                virtualCardBalance = (TextView)view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView)view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout)view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView)view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = (Button)view.findViewById(R.id.button_balance_moneris_select_payment_method);

                // Create listener for the select payment method button.
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        // Play default button click sound.
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Determine if amounts have been set and default to "0" for amounts.
                        String reloadAmount = ((selectedReloadAmount != null) ? selectedReloadAmount : "0");
                        String bonusAmount = (!selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0");

                        // Display the next page.
                        HashMap<String, String> params = new HashMap<String, String>();
						// The payment details screen is opened with a back button, so the user can
						// return here, where onStart clears the selection again.
						params.put("com.jalbevel.Swiftwater.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        params.put("com.jalbevel.Swiftwater.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);
						((TabsActivity)getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, params);
                    }
                });

                // Load animations.
                Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                // The same slideInLeftFadeIn instance is started on both the call-to-action text
                // and the scroll view, so the two move together.
                Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                // Reference relative layouts and start animations.
                RelativeLayout relVirtualCardContainer = (RelativeLayout)view.findViewById(R.id.virtual_card_container);
                RelativeLayout relBottomContainer = (RelativeLayout)view.findViewById(R.id.balance_moneris_bottom_container);
                TextView txtCallToAction = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);
                relVirtualCardContainer.startAnimation(slideInTopFadeIn);
                txtCallToAction.startAnimation(slideInLeftFadeIn);
                reloadButtonScrollview.startAnimation(slideInLeftFadeIn);
                relBottomContainer.startAnimation(slideInBottomFadeIn);
            }
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    // METHOD: onStart
    @Override
    public void onStart() {
        // Runs after onViewCreated, so in the signed-in case the view fields are already bound
        // when refreshView is called below.
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Setup an intent filter and register receiver.
        IntentFilter intentFilter = new IntentFilter();
        // Only the app content received action is registered; the receiver then also filters on
        // the source extra.
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BalanceMonerisFragmentReceiver(BalanceMonerisFragment.this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Initialize variables.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // Determine logged in status.
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean loggedIn = sharedPrefs.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

        // Fetch the Moneris customer if it has not been loaded yet and the user is logged in.
        if((AppManager.getInstance().monerisCustomer == null) && (loggedIn)) {
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }

        // Fetch app content for updated account balance.
        ((BaseActivity)getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Refresh view.
        if(loggedIn) {
            refreshView();
        }
    }

    // METHOD: onStop
    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Unregister receiver.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    // METHOD: onDetach
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no context after detach; refreshView must not run after
        // this, since it builds views and dialogs with this field.
        context = null;
    }

    // MARK: - Methods -

    // METHOD: refreshView
    private void refreshView() {
        // Rebuilds the whole screen from appContent's "balance" object and the two selection
        // fields; it runs from onStart, from each amount click and from the receiver.
        Log.i("INFO", "Refresh View...");

        // Determine button enabled status.
        boolean buttonEnabled = ((selectedReloadAmount != null) ? true : false);

        // Set button icon.
        Drawable buttonBackgroundDrawable;
        // Before Lollipop only getDrawable(int) exists; from API 21 the overload taking a theme,
        // passed as null here, is used.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // The disabled drawable is loaded first and replaced only when an amount is selected.
        if(buttonEnabled) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // Get currency symbol.
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Determine if download alert has been displayed.  Only execute this code once.
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The persisted flag limits the credit alert to one showing for as long as this preference
        // is kept.
        boolean acctDownloadCreditAlertDisplayed = sharedPrefs.getBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The credit is read twice: as a string for the message, and as a double for the check.
        // optDouble yields NaN when the value is missing or not numeric, and NaN > 0.00 is false,
        // so then no alert is shown. For example "5.00" passes and is shown as "$5.00" with a "$"
        // symbol.
        if((AppManager.getInstance().appContent.optJSONObject("balance").optDouble("downloadCredit") > 0.00) && (!acctDownloadCreditAlertDisplayed)) {

            // Get first name.
            String firstName = sharedPrefs.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

            // Build title.
            String title;
            // An empty stored first name falls back to the localized congratulations string.
            if(firstName.isEmpty()) {
                title = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS");
            }
            else {
                title = "Congratulations, " + firstName + "!";
            }

            // Build message.
            String message = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            // Display alert notification.
            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Write the preference to indicate the alert has been displayed.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // The flag is written right after show(), so the alert does not appear again even if
            // the user never taps OK; commit writes synchronously.
            editor.commit();
        }

        // Display balance.
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // A missing balanceAmount gives an empty string, so only the currency symbol is shown.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Save current scroll position and remove all child views from the container.
        int scrollPos = this.reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        // MARK: Create buttons using content.
        int amountPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int amountMargin = AppManager.getInstance().getPixelValueFromDpValue(5);
        String amounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // The setting is a comma-separated list; runs of two or three commas are collapsed first.
        // For example "10.00+2,,20.00" becomes "10.00+2,20.00" and splits into two entries.
        amounts = amounts.replace(",,,", ",");
        amounts = amounts.replace(",,", ",");
        String[] amountArray = amounts.split(",");
        for(final String amount : amountArray) {

            // Extract amount and bonus.
            String bonusAmount = "";
            // The bonus is the text after the last "+" and the reload amount the text before the
            // first "+". "25.00+5" gives reload "25.00" and bonus "5"; "25.00+" keeps an empty
            // bonus because "+" is the last character.
            if(amount.lastIndexOf("+") >= 0) {
                if((amount.lastIndexOf("+") + 1) < amount.length()) {
                    bonusAmount = amount.substring(amount.lastIndexOf("+") + 1);
                }
            }
            String reloadAmount = amount;
            if(amount.indexOf("+") >= 0) {
                reloadAmount = amount.substring(0, amount.indexOf("+"));
            }

            // Create layout.
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Set the background on the layout.
            Drawable amountBackgroundDrawable;
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                amountBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else {
                amountBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // Highlighting compares reload strings only, so two entries with the same reload
            // amount but different bonuses are both highlighted.
            if((selectedReloadAmount != null) && (reloadAmount.equals(selectedReloadAmount))) {
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    amountBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
                else {
                    amountBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Set layout properties and add to linear layout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(amountMargin, 0, amountMargin, 0);
            layout.setLayoutParams(layoutParams);
            layout.setBackground(amountBackgroundDrawable);
            layout.setPadding(amountPadding, amountPadding, amountPadding, amountPadding);
            layout.setClickable(true);
            layout.setGravity(Gravity.CENTER);
            // Final copies for the click listener; a click stores them in the selection fields and
            // calls refreshView, which rebuilds every button with the new highlight.
            final String selectedReload = reloadAmount;
            final String selectedBonus = bonusAmount;
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Save reload amounts.
                    Log.i("INFO", "Selected Reload Amount [" + selectedReload + "], Bonus Amount [" + selectedBonus + "]");
                    selectedReloadAmount = selectedReload;
                    selectedBonusAmount = selectedBonus;

                    // Refresh view.
                    refreshView();
                }
            });

            // Create reload text view.
            TextView txtAmount = new TextView(context);
            // Every ".00" is removed from the text, so "25.00" shows as "$25" while "25.50" stays
            // as it is.
            txtAmount.setText(currencySymbol + reloadAmount.replace(".00", ""));
            txtAmount.setPadding(0, 0, 0, 0);
            txtAmount.setAllCaps(false);
            txtAmount.setGravity(Gravity.CENTER);
            txtAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            txtAmount.setTextSize(18);
            txtAmount.setTextColor(Color.rgb(255, 255, 255));
            txtAmount.setBackgroundColor(Color.TRANSPARENT);
            txtAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            layout.addView(txtAmount);

            // Create bonus text view.
            if(!bonusAmount.isEmpty()) {
                TextView txtBonusAmount = new TextView(context);
                txtBonusAmount.setText("+ " + currencySymbol + bonusAmount + " FREE");
                txtBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                txtBonusAmount.setAllCaps(false);
                txtBonusAmount.setGravity(Gravity.CENTER);
                txtBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                txtBonusAmount.setTextSize(11);
                txtBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                txtBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                txtBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                layout.addView(txtBonusAmount);
            }

            // Add the layout to the reload button container.
            reloadButtonContainer.addView(layout);
        }

        // Restore scroll position.
        this.reloadButtonScrollview.setScrollX(scrollPos);

        // Determine color for payment amount.
        int amountColor = Color.rgb(255, 255, 0);
        // Yellow marks the "Select reload amount above" prompt; white is used once an amount is
        // selected.
        if(selectedReloadAmount != null) {
            amountColor = Color.rgb(255, 255, 255);
        }

        // Determine subtotal text.
        String amountText = "Select reload amount above";
        if(selectedReloadAmount != null) {
            // ".00" is stripped from the reload amount but not from the bonus. For example, reload
            // "25.00" with bonus "5" gives "$25 (+ $5 FREE)".
            amountText = currencySymbol + selectedReloadAmount.replace(".00", "");
            if(!selectedBonusAmount.isEmpty()) {
                amountText = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
            }
        }
        paymentAmount.setText(amountText);
        paymentAmount.setTextColor(amountColor);

        // Enable or disable the 'Select Payment Method' button.
        selectPaymentMethodButton.setEnabled(buttonEnabled);
        selectPaymentMethodButton.setBackground(buttonBackgroundDrawable);
    }

    // MARK: - BalanceMonerisFragmentReceiver Class -
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        // MARK: Member Variables

        private BalanceMonerisFragment fragment = null;

        // MARK: - Methods -

        // Method: BalanceMonerisFragmentReceiver
        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {
            this.fragment = fragment;
        }

        // Method: onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only app content broadcasts are handled; the constant is written first in the source
            // comparison, so a missing source extra is simply ignored.
            if(intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");
                if("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH".equals(source)) {
                    // Reached only when the content was fetched with this screen's refresh source
                    // tag, the one requested in onStart.
                    fragment.refreshView();
                }
            }
        }
    }
}
