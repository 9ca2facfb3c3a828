/*
 * Shows a signed-in user's loyalty points balance and a list of rewards read from the shared app
 * content, and lets the user redeem a reward through a web service call. Users who are not signed
 * in are sent to an account overview screen before any of this view is built. onViewCreated styles
 * the screen and calls refreshView, which fills rewardItems and binds it through
 * LoyaltyRewardItemArrayAdapter. Each row's redeem button leads to a confirm dialog, then
 * redeemLoyaltyPointsReward, then either an error dialog or processSuccessfulRedemption. That
 * success path asks the activity for fresh app content, and the receiver registered between
 * onStart and onStop calls refreshView again when content arrives tagged with the balance-refresh
 * source.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on the platform Fragment class, so attachment, view creation and receiver registration
 * follow the platform lifecycle; the inner classes are non-static and reach the fragment's fields
 * and private methods directly.
 */
public class LoyaltyPointsFragment extends Fragment {

    //
    // Class Properties
    //

    Context context;
    /**
     * Balance label and reward list, both looked up in onViewCreated after the sign-in check;
     * refreshView writes into them, so it must not run before they are found.
     */
    TextView loyaltyPointsBalance;
    ListView listView;
    /**
     * Single list reused across refreshes: refreshView clears and refills it, and the adapter is
     * handed this same list, so row positions index straight into it.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<LoyaltyPointsRewardItem>();
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;
    /**
     * Created afresh in each onStart and unregistered in onStop, so a registration exists only
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Container whose background is replaced by the downloaded image once Picasso's callback
     * fires; held as a field so that callback can reach it.
     */
    FrameLayout frameLayout;


    //
    // Class Methods (onAttach)
    //

    @Override
    public void onAttach(Context context) {
        // Both attach overloads store the context through onAttachToContext, so the field is set
        // whichever overload the running API level delivers.
        super.onAttach(context);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    //
    // Class Methods (onAttachToActivity)
    //

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Deprecated overload kept for API levels that only call the Activity form; an Activity is
        // a Context, so it feeds the same setter.
        super.onAttach(activity);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    //
    // Class Methods (onAttachToContext)
    //

    private void onAttachToContext(Context context) {
        // Kept until onDetach clears it; dialogs, animations, fonts and the adapter all read it,
        // so code running after detach has to check it for null.
        this.context = context;
    }


    //
    // Class Methods (onStart)
    //

    public void onStart() {

        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();

        // Register the Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        // Only content-received broadcasts are heard here; the receiver further filters by the
        // source extra before refreshing.
        filter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        this.broadcastReceiver = new LoyaltyPointsFragment.LoyaltyPointsFragmentReceiver(this);
        // Registered on the host activity rather than the fragment, which is why onStop
        // unregisters through getActivity using this same receiver object.
        getActivity().registerReceiver(broadcastReceiver, filter);

    }


    //
    // Class Methods (onStop)
    //

    public void onStop() {

        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        // Pairs with onStart: the receiver stored there is the one removed below, so content
        // broadcasts after stop no longer refresh the view.
        super.onStop();

        // Unregister the Broadcast Receiver
        getActivity().unregisterReceiver(this.broadcastReceiver);

    }


    //
    // Class Methods (onCreate)
    //

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }


    //
    // Class Methods (onCreateView)
    //

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");

        // Inflate the layout for this Fragment
        View view = layoutInflater.inflate(R.layout.fragment_loyalty_points,container, false);

        return view;

    }


    //
    // Class Methods (onViewCreated)
    //

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // Sign-in state comes from the shared preferences flag; a missing key reads as false,
        // which sends the user to the account overview below.
        boolean sUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN",false);

        // The fragment requires arguments, since FRAGMENT_ID, MENU_ITEM_TITLE and
        // INCLUDE_BACK_BUTTON are read unconditionally; a missing boolean reads as false.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (! sUserLoggedIn) {

            // Passes this fragment's id, title and back-button flag under pre-login keys, with the
            // flag turned into Y or N because the map holds strings only, plus localized texts for
            // the account screens.
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID",sFragmentId);
            args.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE",sMenuItemTitle);
            args.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",(includeBackButton) ? "Y" : "N");

            args.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE",AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YOUR_POINTS_BALANCE"));
            args.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));
            args.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP"));
            args.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            args.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));

            ((TabsActivity) getActivity()).displayFragment("AccountOverview","Welcome",includeBackButton,args);

            // Returning here leaves the balance label, list and frame layout unset, so none of the
            // setup below runs for a signed-out user.
            return;

        }

        // Expects appContent to hold a styles object; optString yields an empty string when the
        // URL key is absent.
        final String sViewBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // Off-screen ImageView used only as Picasso's target; its drawable is then copied onto the
        // frame layout as a background.
        final ImageView imageView = new ImageView(view.getContext());

        this.frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_points_container);

        // Loading is asynchronous, so the background is set later in onSuccess, after
        // onViewCreated has returned; on failure the layout keeps its own background.
        Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(imageView, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sViewBackgroundImageUrl + "]");

                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blur is skipped only when the flag holds something other than Y: N uses the
                // image as is, while an empty flag or Y takes the blur path.
                if ((! sViewBackgroundImageBlur.isEmpty()) && (! sViewBackgroundImageBlur.equals("Y"))) {

                    LoyaltyPointsFragment.this.frameLayout.setBackground(imageView.getDrawable());

                }

                else {

                    try {

                        // Shrinks to a quarter, blurs, then enlarges four times, so the blur runs
                        // on a sixteenth of the pixels. For 1000 by 800 the blur sees 250 by 200
                        // and the result is 1000 by 800 again; integer truncation can drop up to
                        // three pixels per side, as 1003 becomes 250 and then 1000.
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        int scaledWidth = (int) (bitmap.getWidth() * 0.25);
                        int scaledHeight = (int) (bitmap.getHeight() * 0.25);

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                        scaledWidth = (int) (blurredBitmap.getWidth() * 4.0);
                        scaledHeight = (int) (blurredBitmap.getHeight() * 4.0);

                        scaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaledWidth, scaledHeight, false);

                        // The enlarged bitmap goes through the ImageView so getDrawable hands back
                        // a drawable that setBackground accepts.
                        imageView.setImageBitmap(scaledBitmap);

                        LoyaltyPointsFragment.this.frameLayout.setBackground(imageView.getDrawable());

                    }

                    catch (OutOfMemoryError e) {

                        // Running out of memory while scaling or blurring falls back to the
                        // unblurred image, so a background is still shown.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                        LoyaltyPointsFragment.this.frameLayout.setBackground(imageView.getDrawable());

                    }

                }

            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }

        });

        RelativeLayout loyaltyPointsContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_container);

        String sVirtualCardGradientTopColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        String sVirtualCardGradientBottomColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

        // The gradient is applied only when both colour strings are non-empty and contain rgb;
        // otherwise the container keeps its layout background. Both strings are turned into colour
        // ints by getColorWithRGB and drawn top to bottom.
        if ((! sVirtualCardGradientTopColorValue.isEmpty() && sVirtualCardGradientTopColorValue.indexOf("rgb") >= 0) && (! sVirtualCardGradientBottomColorValue.isEmpty() && sVirtualCardGradientBottomColorValue.indexOf("rgb") >= 0)) {

            int intVirtualCardGradientTopColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColorValue);
            int intVirtualCardGradientBottomColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColorValue);

            int[] rgbValues = {intVirtualCardGradientTopColor,intVirtualCardGradientBottomColor};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, rgbValues);
            // 8 dp is converted to pixels for the current screen so the card's corner rounding
            // stays the same size across densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            loyaltyPointsContainer.setBackground(gradientDrawable);

        }

        this.loyaltyPointsBalance = (TextView) view.findViewById(R.id.text_loyalty_points_balance);
        this.listView = (ListView) view.findViewById(R.id.listview_loyalty_points_rewards);

        // Must follow the two lookups above, because refreshView writes into both views.
        refreshView();

        // Loaded from the stored context, which is already set since attachment precedes view
        // creation; the balance card slides in from the top and the chart from the left.
        Animation animation1 = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
        Animation animation2 = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);

        RelativeLayout rewardChartContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_reward_chart_container);

        loyaltyPointsContainer.startAnimation(animation1);
        rewardChartContainer.startAnimation(animation2);

        TextView textViewTitle = (TextView) view.findViewById(R.id.text_loyalty_points_title);
        TextView textViewRewardChartTitle = (TextView) view.findViewById(R.id.loyalty_points_reward_chart_title);

        textViewTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
        textViewRewardChartTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));

        AppManager.getInstance().configureHeaderFont(this.context,textViewTitle);
        AppManager.getInstance().configureHeaderFont(this.context,textViewRewardChartTitle);

    }


    //
    // Class Methods (onDetach)
    //

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");
        super.onDetach();

        // Cleared so later callbacks can tell the fragment is detached; the success and error
        // paths test this field before building a dialog.
        this.context = null;

    }


    //
    // Private Methods (refreshView)
    //

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Get the Loyalty Points Balance

        String sBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        // The balance is shown exactly as the string in loyaltypoints.balance; the adapter later
        // parses the same field as an integer.
        this.loyaltyPointsBalance.setText(sBalance);

        // Clearing first keeps a refresh from appending duplicates, so the list ends up matching
        // the rewards array one for one.
        this.rewardItems.clear();

        // The loyaltypoints object and its rewards array are required; each element becomes one
        // LoyaltyPointsRewardItem, with missing keys read as empty strings.
        JSONArray jsonArray = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");

        // Load the reward items into a list

        for (int i=0; i < jsonArray.length(); i++) {

            JSONObject item = jsonArray.optJSONObject(i);

            LoyaltyPointsRewardItem loyaltyPointsRewardItem = new LoyaltyPointsRewardItem(item.optString("rewardId"),item.optString("pointsRequired"),item.optString("balanceReward"),item.optString("balanceCreditAmount"),item.optString("title"),item.optString("imageUrl"));

            this.rewardItems.add(loyaltyPointsRewardItem);

        }

        // A new adapter is built on every refresh over the same list, and setting it makes the
        // ListView rebind every row, which rereads the current balance.
        this.loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(this.context,R.layout.list_row_loyalty_points_reward_item,this.rewardItems);

        this.listView.setAdapter(this.loyaltyRewardItemArrayAdapter);
        this.loyaltyRewardItemArrayAdapter.notifyDataSetChanged();

    }


    //
    // Private Methods (displayRedeemConfirmAlert)
    //

    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        // The text differs by reward kind: with balanceReward Y it reads message 1, symbol,
        // amount, message 2, so symbol $ and amount 5 put $5 in the middle; any other reward shows
        // the hand-to-employee text naming its title.
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sRedeemConfirmAlertTitle = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String sRedeemConfirmAlertMessage_1 = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String sRedeemConfirmAlertMessage_2 = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");

        String sRedeemConfirmAlertMessage = (sBalanceReward.equals("Y")) ? sRedeemConfirmAlertMessage_1 + sCurrencySymbol + sBalanceCreditAmount + sRedeemConfirmAlertMessage_2 : "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";

        // Built on the stored context; this dialog only opens from a row click, which happens
        // while the fragment is attached.
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(sRedeemConfirmAlertTitle);
        alertDialog.setMessage(sRedeemConfirmAlertMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_NO"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only Yes triggers the web service call; the dialog is dismissed first and the four
        // values captured from the row are passed through unchanged.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YES"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redeemLoyaltyPointsReward(sRewardItemId,sRewardItemTitle,sBalanceReward,sBalanceCreditAmount);
            }
        });

        alertDialog.show();

    }


    //
    // Private Methods (displayRedeemRewardErrorAlert)
    //

    private void displayRedeemRewardErrorAlert(String sMessage) {

        Log.i("INFO", "Display Redeem Reward Error Alert [" + sMessage + "]");

        // Falls back to the activity when the stored context was cleared, and gives up silently if
        // neither exists, as when the response arrives after the fragment has left its activity.
        Context alertContext = (this.context != null) ? this.context : getActivity();

        if (alertContext == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }


    //
    // Private Methods (processSuccessfulRedemption)
    //

    private void processSuccessfulRedemption(String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {

        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // The response may arrive after detach; returning here skips both the content request and
        // the dialog. When attached, the activity is asked for app content with the
        // balance-refresh source, the same tag the receiver matches before calling refreshView.
        if ((getActivity() == null) || (this.context == null)) {
            return;
        }

        ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        String sFirstName = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME","");

        // Uses the plain congratulations string when no first name is stored, else the comma
        // variant followed by the name and an exclamation mark.
        String sCongratulationsMessage = (sFirstName.isEmpty()) ? AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS") : AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS_COMMA") + sFirstName+ "!";
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String sRedeemRewardItemTitleMessage_1 = "You just added " + sCurrencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";
        String sRedeemRewardItemTitleMessage_1_ITALIAN = "Hai appena aggiunto " + sCurrencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";

        // Only the language code it selects the Italian balance-credit text; any other code,
        // including an empty one, keeps the English text.
        sRedeemRewardItemTitleMessage_1 = (sLanguageCode.equals("it")) ? sRedeemRewardItemTitleMessage_1_ITALIAN : sRedeemRewardItemTitleMessage_1;

        // Rewards whose balanceReward is not Y get a message naming the reward title instead of
        // the credit amount.
        String sRedeemRewardItemTitleMessage = (sBalanceReward.equals("Y")) ? sRedeemRewardItemTitleMessage_1 : "You just redeemed your " + sRewardItemTitle + ". Enjoy!";

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(sCongratulationsMessage);
        alertDialog.setMessage(sRedeemRewardItemTitleMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }


    //
    // Private Methods (redeemLoyaltyPointsReward)
    //

    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        // Email and location id default to empty strings when missing and are percent-encoded with
        // Uri.encode below, as is the reward id; the app id is appended as returned.
        String sUserEmailAddress = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS","");
        String sLocationId = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");

        String sAppId = AppManager.getInstance().getAppId();

        String sUrl = "https://www.loyaltyservice.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + sAppId + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sUserEmailAddress) + "&rewardid=" + Uri.encode(sRewardItemId);

        // Volley delivers both listeners on the main thread, so they can build dialogs directly.
        Response.Listener<JSONObject> jsonObjectResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                try {

                    // A true error flag shows the server's errorMessage, false means success; a
                    // missing error or errorMessage key throws JSONException and falls to the
                    // generic message below.
                    if (response.getBoolean("error")) {

                        String sErrorMessage = response.getString("errorMessage");
                        displayRedeemRewardErrorAlert(sErrorMessage);

                    }

                    else {
                        processSuccessfulRedemption(sRewardItemTitle,sBalanceReward,sBalanceCreditAmount);
                    }

                }

                catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";

                    displayRedeemRewardErrorAlert(sErrorMessage);

                }

            }

        };

        // Network failures and non-success HTTP responses land here and get the same generic text
        // as a malformed response.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";

                displayRedeemRewardErrorAlert(sErrorMessage);

            }

        };

        // With a null body this constructor issues a GET request to the built URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, null, jsonObjectResponseListener, errorListener);
        // Caching is off so each redemption reaches the server rather than reusing an earlier
        // response.
        jsonObjectRequest.setShouldCache(false);
        // A maximum retry count of -1 leaves no retry attempts, so a failed request is reported
        // once through the error listener instead of being resent.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Execute the request in the request queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");

    }


    //
    // LoyaltyPointsRewardItem Class Definition
    //

    public class LoyaltyPointsRewardItem {

        //
        // LoyaltyPointsRewardItem Class Properties
        //

        private String rewardItemId;
        /**
         * All values stay as the strings read from JSON; pointsRequired is parsed only in the
         * adapter, and balanceReward is compared with Y to tell a balance credit from an item
         * reward.
         */
        private String pointsRequired;
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        //
        // LoyaltyPointsRewardItem Class Methods (Constructor)
        //

        public LoyaltyPointsRewardItem(String rewardItemId, String pointsRequired, String balanceReward, String balanceCreditAmount, String title, String imageUrl) {
            this.rewardItemId = rewardItemId;
            this.pointsRequired = pointsRequired;
            this.balanceReward = balanceReward;
            this.balanceCreditAmount = balanceCreditAmount;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        //
        // LoyaltyPointsRewardItem Class Methods (Getters)
        //

        public String getRewardItemId() {
            return rewardItemId;
        }

        public String getPointsRequired() {
            return pointsRequired;
        }

        public String getBalanceReward() {
            return balanceReward;
        }

        public String getBalanceCreditAmount() {
            return balanceCreditAmount;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }


    //
    // LoyaltyRewardItemArrayAdapter Class Definition
    //

    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        //
        // LoyaltyRewardItemArrayAdapter Class Properties
        //

        private final Context context;
        /**
         * values is the fragment's rewardItems list itself, so getView reads whatever refreshView
         * last loaded.
         */
        private final int resourceId;
        private final List<LoyaltyPointsRewardItem> values;

        //
        // LoyaltyRewardItemArrayAdapter Class Methods (Constructor)
        //

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        //
        // LoyaltyRewardItemArrayAdapter Class Methods (getView)
        //

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a fresh row rather than reusing convertView, and wires its own
            // click listener over the values captured below.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            LoyaltyPointsRewardItem loyaltyPointsRewardItem = values.get(position);

            final String sRewardItemId = loyaltyPointsRewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = loyaltyPointsRewardItem.getPointsRequired();
            final String sBalanceReward = loyaltyPointsRewardItem.getBalanceReward();
            final String sBalanceCreditAmount = loyaltyPointsRewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = loyaltyPointsRewardItem.getTitle();

            String sImageUrl = loyaltyPointsRewardItem.getImageUrl();

            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RoundedTransformationBuilder roundedTransformationBuilder = new RoundedTransformationBuilder();
            // Icons get 5 dp rounded corners rather than an oval, and CENTER_CROP fills the view
            // before the corners are cut.
            Transformation transformation = roundedTransformationBuilder.cornerRadiusDp(5).oval(false).build();

            Picasso.with(this.context).load(sImageUrl).transform(transformation).into(imageView);

            TextView rewardItemTitle = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            rewardItemTitle.setText(sRewardItemTitle);

            TextView rewardItemPointsRequired = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            // Shows the required points, a space and the localized points label, so 100 becomes
            // 100 followed by that label.
            rewardItemPointsRequired.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // The balance is reread from app content on every bind, so readiness follows the
            // latest refresh rather than a value stored in the item.
            final String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            // Both strings must hold integers, since Integer.valueOf throws on anything else, an
            // empty string included. With a balance of 120, a 100-point reward is ready and a
            // 150-point reward is not.
            final boolean readyToRedeem = (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired));

            // Below API 21 the theme-less getDrawable is used; newer levels pass a null theme. A
            // reward that is not ready shows the disabled background, yet the button still takes
            // clicks so it can explain the shortfall.
            Drawable drawableDisabled = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            Drawable drawableEnabled = (readyToRedeem) ? ((Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null)) : drawableDisabled;

            Button button = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            button.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));
            button.setBackground(drawableEnabled);

            // Configure the Button Font

            String sButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");

            if (! sButtonFont.isEmpty()) {

                // getFontFileName may return null for an unknown font name, in which case the
                // button keeps its default typeface.
                String sFontFileName = AppManager.getInstance().getFontFileName(sButtonFont);

                if (sFontFileName != null) {
                    Typeface buttonTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + sFontFileName);
                    button.setTypeface(buttonTypeFace);
                }

            }

            final boolean finalReadyToRedeem = readyToRedeem;
            
            // Set Button On-Click Event Handler

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Ready rows open the confirm dialog; others show how many points are missing,
                    // so 150 required with 120 held puts 30 between error messages 1 and 2.
                    if (finalReadyToRedeem) {
                        displayRedeemConfirmAlert(sRewardItemId,sRewardItemTitle,sBalanceReward,sBalanceCreditAmount);
                    }

                    else {

                        Integer pointsShort = Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalance);

                        String sErrorMessage_1 = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String sErrorMessage_2 = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");

                        // context here is the adapter's own field, the fragment context captured
                        // when refreshView built the adapter.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(sErrorMessage_1 + pointsShort + sErrorMessage_2);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();

                    }

                }

            });

            return rowView;

        }

    }


    //
    // LoyaltyPointsFragmentReceiver Class Definition
    //

    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        //
        // LoyaltyPointsFragmentReceiver Class Properties
        //

        private com.jalbevel.Swiftwater.fragments.LoyaltyPointsFragment fragment = null;

        //
        // LoyaltyPointsFragmentReceiver Class Methods (constructor)
        //

        public LoyaltyPointsFragmentReceiver(com.jalbevel.Swiftwater.fragments.LoyaltyPointsFragment fragment){
            // Keeps the fragment whose refreshView is called when a matching broadcast arrives.
            this.fragment = fragment;
        }

        //
        // LoyaltyPointsFragmentReceiver Class Methods (onReceive)
        //

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Matches both the action and the SOURCE extra, so content fetched for any other
            // source is ignored here; comparing from the constant's side means a missing extra
            // simply fails the test.
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String sSource = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");

                if ("com.jalbevel.Swiftwater.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH".equals(sSource)) {

                    // Runs on the main thread, as receivers registered without a handler do, so it
                    // can update the balance label and list directly.
                    this.fragment.refreshView();

                }

            }

        }

    }

}
