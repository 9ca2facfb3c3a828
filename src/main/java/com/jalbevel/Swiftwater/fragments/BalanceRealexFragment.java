/*
 * Shows the logged-in user's stored-value card: its name and balance, a horizontal row of tappable
 * reload amounts that may each carry a bonus, and a pay button that passes the chosen amount to
 * the hosted payment page fragment. onViewCreated binds the fixed views, sets the background image
 * and the animations, and sends users who are not logged in to the account overview instead.
 * onStart clears any selection, registers a receiver and asks the activity to refetch app content
 * tagged with a balance-refresh source. It also redraws at once if the user is logged in, and the
 * receiver redraws again when content with that tag arrives. refreshView rebuilds the whole reload
 * row from AppManager's shared appContent JSON on every call, and a tile click only updates the
 * two selection fields and calls it again.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import org.json.JSONObject;

public class BalanceRealexFragment extends Fragment
{
    /**
     * Set by whichever onAttach overload the platform calls and cleared in onDetach; the dialog,
     * animations and tile views are built from it, so they work only while the fragment is
     * attached.
     */
    Context context;

    FrameLayout frameLayout;
    TextView     virtualCardBalance;
    TextView     paymentAmount;
    Button       payButton;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;

    /**
     * Null means no reload tile is chosen. refreshView reads that to disable the pay button and
     * show the prompt, and onStart resets it to null.
     */
    String selectedReloadAmount   = null;
    /**
     * Empty means the chosen tile has no bonus; it is kept as a string and never null, so the
     * isEmpty checks need no null test.
     */
    String selectedBonusAmount    = "";
    /**
     * Created anew in each onStart and unregistered in onStop, so those two calls must stay
     * paired.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Depending on platform version this overload, the Context one, or both may run; each only
     * stores the context, so running both leaves the same value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retval = null;

        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // attachToRoot is false because the container attaches the returned view itself.
        retval = inflater.inflate(R.layout.fragment_balance_realex, container, false);

        return(retval);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try
        {
            Context appContext = AppManager.getInstance();

            // Login state comes from application-wide preferences and is checked before any
            // balance view is bound.
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

            String preLoginFragmentId      = this.getArguments().getString("FRAGMENT_ID");
            String preMenuItemTitle        = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean preIncludeBackButton   = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A user who is not logged in gets the AccountOverview screen with these copy strings
            // plus this screen's id, title and back-button flag. The return skips all balance
            // binding, which is why onStart checks the same flag before calling refreshView.
            if (!userLoggedIn)
            {
                HashMap <String, String> data = new HashMap<>();

                data.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                data.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preMenuItemTitle);
                // The boolean is stored as Y or N because the map holds only strings.
                data.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preIncludeBackButton) ? "Y" : "N");
                data.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                data.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                data.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                data.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                data.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) this.getActivity()).displayFragment("AccountOverview", "Welcome", preIncludeBackButton, data);

                return;
            }

            // A missing styles, image URL or balance key throws JSONException, which skips the
            // rest of this setup, including the pay button listener and the animations.
            JSONObject appContent = AppManager.getInstance().appContent;

            JSONObject styles = appContent.getJSONObject("styles");

            final String backgroundImageUrl = styles.getString("viewBackgroundImageUrl");

            // This image view is never added to the layout; it only receives the loaded bitmap,
            // whose drawable then becomes the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the setting is absent or exactly Y; any other value uses the
                    // image as loaded.
                    if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y")))
                    {
                        try
                        {
                            // Blur a quarter-size copy, then scale it back up
                            Bitmap bgBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Example: a 1080x1920 image is blurred at 270x480 and scaled back to
                            // 1080x1920; the int casts truncate, so a width of 1081 becomes 270
                            // and then 1080.
                            int scaleWidth  = (int)((double)bgBitmap.getWidth()  * 0.25);
                            int scaleHeight = (int)((double)bgBitmap.getHeight() * 0.25);

                            Bitmap resizeBitmap = Bitmap.createScaledBitmap(bgBitmap, scaleWidth, scaleHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizeBitmap);
                            int finalWidth = (int) ((double) blurredBitmap.getWidth() * 4.0);
                            int finalHeight = (int) ((double) blurredBitmap.getHeight() * 4.0);
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, finalWidth, finalHeight, false));

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure no background is set here.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            JSONObject balance = appContent.getJSONObject("balance");

            String virtualCardName       = balance.getString("virtualCardName");

            TextView textVirtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);

            textVirtualCardName.setText(virtualCardName);

            virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

            reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer  = (LinearLayout)         view.findViewById(R.id.reload_buttons_container);

            paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
            payButton     = (Button)   view.findViewById(R.id.button_balance_realex_pay);

            // The listener reads the selection fields at click time, so it sends whichever tile
            // was chosen last.
            payButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    String fragmentId = "BalanceRealexHostedPaymentPage";
                    String menuTitle  = "";
                    boolean includeBackButton  = false;

                    // The "0" defaults apply only if the button is clicked with nothing selected;
                    // refreshView disables the button in that state.
                    String reloadAmount = "0";

                    if (selectedReloadAmount != null)
                    {
                        reloadAmount = selectedReloadAmount;
                    }

                    String bonusAmount = "0";

                    if (!selectedBonusAmount.isEmpty())
                    {
                        bonusAmount = selectedBonusAmount;
                    }

                    HashMap <String, String> data = new HashMap <> ();

                    data.put("com.jalbevel.Swiftwater.KEY_BALANCE_RELOAD_AMOUNT",      reloadAmount);
                    data.put("com.jalbevel.Swiftwater.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                    ((TabsActivity) getActivity()).displayFragment(fragmentId, menuTitle, includeBackButton, data);
                }
            });

            // These use the context field, so they rely on onAttach having run.
            Animation animSlideInTop    = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animSlideInLeft   = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout topContainer    = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

            TextView panelTitle = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

            topContainer.startAnimation(animSlideInTop);
            panelTitle.startAnimation(animSlideInLeft);
            // The scroll row shares the panel title's slide-from-left animation.
            reloadButtonScrollview.startAnimation(animSlideInLeft);
            bottomContainer.startAnimation(animSlideInBottom);
        }
        catch (JSONException e)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");

        super.onStart();

        IntentFilter intentFilter;

        intentFilter = new IntentFilter();

        // Only app-content responses are listened for; the receiver then filters them by source.
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);

        this.getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // The selection resets on every start, so coming back to this screen shows no tile chosen
        // and the pay button disabled.
        this.selectedReloadAmount = null;
        this.selectedBonusAmount  = "";

        ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // The content request just sent carries the balance-refresh source that the receiver
        // matches, so refreshView runs again with the fresh balance when it arrives; the call
        // below draws from the content already held.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn                = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

        if (userLoggedIn)
        {
            refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");

        super.onStop();

        // Pairs with the registration in onStart; the field holds the receiver from the latest
        // start.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");

        super.onDetach();

        // Dropped so the fragment keeps no reference to the detached host.
        context    = null;
    }

    /**
     * Redraws the balance, reload tiles, selection text and pay button from appContent and the two
     * selection fields. It runs from onStart, from the receiver and from every tile click, so it
     * clears and rebuilds the tile row each time, not adding to it.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The flag lives in preferences, so the credit alert shows at most once, across restarts,
        // until the flag is cleared.
        boolean creditAlertDisplayed     = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String  downloadCreditAmount     = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // A missing or non-numeric downloadCredit shows no alert. The alert appears only while the
        // stored flag is false.
        if ((AppManager.getInstance().appContent.optJSONObject("balance").optDouble("downloadCredit") > 0.0d) && (!creditAlertDisplayed))
        {
            String fullName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

            String dialogTitle = (fullName.isEmpty()) ? AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CONGRATULATIONS") : "Congratulations, " + fullName + "!";
            // The message uses the raw downloadCredit text, so the amount appears exactly as the
            // content supplies it, while optDouble above only decides whether to show it.
            String dialogMessage = "You just earned a FREE " + currencySymbol + downloadCreditAmount + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(dialogTitle);
            dialog.setMessage(dialogMessage);

            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // show does not block, so the flag is written right away, not when OK is tapped.
            dialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("com.jalbevel.Swiftwater.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);

            // commit writes synchronously, so the flag is saved before the balance is drawn.
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        this.virtualCardBalance.setText(currencySymbol + balanceAmount);

        // The scroll offset is saved before the row is emptied and restored after it is rebuilt,
        // so tapping a tile does not jump the row back to its start.
        int  scrollPosition = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        // Padding of 10 dp and margin of 5 dp are converted to pixels for the current screen
        // density.
        int containerPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int containerMargin  = AppManager.getInstance().getPixelValueFromDpValue(5);

        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");

        // Runs of two or three commas collapse to one before splitting; for example
        // "10,,20+2,,,50" becomes "10,20+2,50" and yields three entries.
        String[] amounts = reloadAmounts.replace(",,,", ",").replace(",,", ",").split(",");

        // Each entry is "amount" or "amount+bonus"
        for (final String amountLevel : amounts)
        {
            // The bonus is the text after the last plus, and only if something follows it: "20+2"
            // gives bonus "2", while "20+" gives "" so no bonus line is drawn.
            String bonusAmount = (amountLevel.lastIndexOf("+") >= 0 && amountLevel.lastIndexOf("+") + 1 < amountLevel.length()) ? amountLevel.substring(amountLevel.lastIndexOf("+") + 1) : "";

            // Final copies let the click listener capture this iteration's values.
            final String bonusAmountCopy = bonusAmount;

            String reloadAmount = amountLevel;

            // The reload amount is the text before the first plus, so "20+2" and "20+" both give
            // "20".
            if (reloadAmount.indexOf("+") >= 0)
            {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            final String reloadAmountCopy = reloadAmount;

            LinearLayout linearLayout = new LinearLayout(this.context);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // getDrawable with a theme argument exists only from Lollipop, so older versions use
            // the single-argument form.
            Drawable background = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            // The highlight matches on the amount string, so two entries with the same reload
            // amount would both highlight.
            if (this.selectedReloadAmount != null && reloadAmount.equals(this.selectedReloadAmount))
            {
                background = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            // Width 300 is in raw pixels, unlike the dp-converted padding and margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, height, 1.0f);
            params.setMargins(containerMargin, 0, containerMargin, 0);

            linearLayout.setLayoutParams(params);
            linearLayout.setBackground(background);
            linearLayout.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);

            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO","Selected Reload Amount [" + reloadAmountCopy + "], Bonus Amount [" + bonusAmountCopy + "]");

                    // A click only records the choice; refreshView then redraws every tile so the
                    // highlight, payment text and pay button follow it.
                    selectedReloadAmount = reloadAmountCopy;
                    selectedBonusAmount  = bonusAmountCopy;

                    refreshView();
                }
            });

            TextView amountTextView = new TextView(this.context);
            // Only ".00" is removed for display: "20.00" shows as 20, while "20.50" stays as it
            // is.
            amountTextView.setText(currencySymbol + reloadAmount.replace(".00", ""));

            amountTextView.setPadding(0, 0, 0, 0);
            amountTextView.setAllCaps(false);
            amountTextView.setGravity(Gravity.CENTER);
            amountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountTextView.setTextSize(18.0f);
            amountTextView.setTextColor(Color.rgb(255, 255, 255));
            amountTextView.setBackgroundColor(0);

            amountTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            linearLayout.addView(amountTextView);

            if (!bonusAmount.isEmpty())
            {
                TextView bonusTextView = new TextView(this.context);
                // Unlike the amount, the bonus is shown unchanged, so a bonus of "2.00" keeps its
                // decimals.
                bonusTextView.setText("+ " + currencySymbol + bonusAmount + " BONUS");

                bonusTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusTextView.setAllCaps(false);
                bonusTextView.setGravity(Gravity.CENTER);
                bonusTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusTextView.setTextSize(11.0f);
                bonusTextView.setTextColor(Color.rgb(255, 255, 255));
                bonusTextView.setBackgroundColor(0);

                bonusTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                linearLayout.addView(bonusTextView);
            }

            reloadButtonContainer.addView(linearLayout);
        }

        reloadButtonScrollview.setScrollX(scrollPosition);

        String paymentText = "";

        // Yellow marks the prompt shown with nothing selected; white shows a chosen amount.
        int textColor = (this.selectedReloadAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        if (this.selectedReloadAmount != null)
        {
            if (selectedBonusAmount.isEmpty())
            {
                paymentText = currencySymbol + this.selectedReloadAmount.replace(".00", "");
            }
            else
            {
                // Example: selection "20.00" with bonus "2" reads as 20 followed by "(+ 2 BONUS)",
                // each number preceded by the currency symbol.
                paymentText = currencySymbol + this.selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)";
            }
        }
        else
        {
            paymentText = "Select reload amount above";
        }

        paymentAmount.setText(paymentText);
        paymentAmount.setTextColor(textColor);

        // The pay button is enabled exactly when a tile is selected, the same test that picks the
        // text colour above.
        boolean isEnabled = (this.selectedReloadAmount != null);

        Drawable paymentButtonDisabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        Drawable paymentButtonEnabled  = paymentButtonEnabled  = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);

        Drawable buttonBackground = (isEnabled) ? paymentButtonEnabled : paymentButtonDisabled;

        payButton.setEnabled(isEnabled);
        payButton.setBackground(buttonBackground);
    }

    /**
     * Holds the fragment passed in onStart and calls its private refreshView when matching content
     * arrives.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver
    {
        private BalanceRealexFragment fragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment baseFragment)
        {
            this.fragment = baseFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only content responses tagged with this fragment's refresh source redraw the view.
            // Other sources are ignored.
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                String sourceKey = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");

                // Calling equals on the constant means a missing source extra gives false instead
                // of throwing.
                if ("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH".equals(sourceKey))
                {
                    fragment.refreshView();
                }
            }
        }
    }
}
