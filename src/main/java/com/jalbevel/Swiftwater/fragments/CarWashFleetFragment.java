/*
 * Shows the fleet car wash screen, or sends the user to another screen based on login state, a
 * stored fleet wash code and the app content held by AppManager. When the view is created, a
 * logged-out user goes to sign-in, carrying this fragment's arguments along. A user with a stored
 * wash code goes to the wash-code screen, and an active fleet member goes to a screen chosen by
 * the membership activation method. Otherwise the fragment asks the host activity to refresh app
 * content, then builds an invitation view with a styled background, logo, text colors and a
 * contact button. A receiver registered in onStart and unregistered in onStop runs the membership
 * check again when a refresh tagged with this fragment's source arrives.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetFragment extends Fragment {
	/**
	 * Set by whichever onAttach runs and cleared in onDetach. The logo load, animations and font
	 * setup read it, so they rely on the fragment still being attached.
	 */
	Context context;
	/**
	 * A new receiver is created on every onStart, and onStop unregisters that same instance, so
	 * each start/stop pair uses one receiver.
	 */
	BroadcastReceiver broadcastReceiver;
	Button contactUsButton;
	/**
	 * Assigned only in the non-member branch of onViewCreated, and read later by the Picasso
	 * callback once the background image has loaded.
	 */
	FrameLayout frameLayout;
	
	/**
	 * In android.app.Fragment, onAttach(Context) calls onAttach(Activity) when the host is an
	 * activity, so on newer platforms the context may be stored twice with the same object.
	 */
	@Override
    public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
		onAttachToContext(context);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.i("INFO", "Inside CarWashFleetFragment onStart...");

		// The filter admits only the app-content broadcast, and onReceive further narrows it by
		// source.
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
		
		broadcastReceiver = new CarWashFleetFragmentReceiver(this);
		// Registered with the host activity, so getActivity() must be non-null when the fragment
		// starts.
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Log.i("INFO", "Inside CarWashFleetFragment onStop...");

		// Must pair with the registration in onStart, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // A missing flag defaults to false, so a fresh install is treated as logged out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

            // Precondition: the fragment must be created with an arguments Bundle. A null Bundle
            // raises NullPointerException, which the JSONException handler below does not catch.
            String preLoginFragmentId = this.getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (! userLoggedIn) {
                // The sign-in screen takes a string map, so the back-button boolean is stored as
                // "Y" or "N" next to this fragment's id and title.
                HashMap<String, String> bundle = new HashMap<>();

                bundle.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                bundle.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                bundle.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));
                bundle.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));

                ((TabsActivity)getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SIGN_IN"), false, bundle);
            } else {
                // The empty default means a missing key counts as no wash code, so the flow falls
                // through to the membership checks.
                String washCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET", "");

                if (! washCode.isEmpty()) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
                } else {
                    // getJSONObject throws JSONException when the section is missing, which ends
                    // the whole method in the catch with nothing set up. optString returns "" when
                    // the key is absent, so only an exact "Y" counts as active.
                    JSONObject jsonObject = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
                    String activeFleetMember = jsonObject.optString("activeMember");
                    Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMember + "]");

                    if (activeFleetMember.equals("Y")) {
                        JSONObject membershipJsonObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
                        String activationMethod = membershipJsonObject.optString("memberActivationMethod");

                        // Routing example: "attendant" opens the QR scan, "lpr" opens the
                        // plate-recognition instructions, and any other value, including "", opens
                        // fleet check-in.
                        if (activationMethod.equals("attendant")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                        } else if (activationMethod.equals("lpr")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
                        } else {
                            ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                        }
                    } else {
                        ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_FLEET_REFRESH");

                        jsonObject = AppManager.getInstance().appContent.getJSONObject("styles");
                        // getString throws if the key is absent, which skips all remaining setup,
                        // including the logo, text and button.
                        final String backgroundImageUrl = jsonObject.getString("viewBackgroundImageUrl");
                        // Off-screen ImageView used only as the Picasso target; its drawable is
                        // then copied into the container's background.
                        final ImageView img = new ImageView(view.getContext());

                        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);

                        Callback callback = new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // The blur applies when the flag is empty or "Y"; any other value
                                // leaves the image unblurred.
                                if (viewBackgroundImageBlur.isEmpty() || (! viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                    try {
                                        // Blur at quarter size, then scale back up
                                        Bitmap image = ((BitmapDrawable) img.getDrawable()).getBitmap();
                                        // Example: a 1081x1920 image shrinks to 270x480, is
                                        // blurred, then grows to 1080x1920. Blurring the small
                                        // copy costs far less, and the truncating casts can drop a
                                        // few edge pixels.
                                        int newWidth = (int) (image.getWidth() * 0.25);
                                        int newHeight = (int) (image.getHeight() * 0.25);

                                        image = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
                                        image = AppManager.getInstance().blurImage(image);

                                        newWidth = (int) (image.getWidth() * 4.0);
                                        newHeight = (int) (image.getHeight() * 4.0);

                                        image = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
                                        img.setImageBitmap(image);

                                        frameLayout.setBackground(img.getDrawable());
                                    } catch (OutOfMemoryError e) {
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                        frameLayout.setBackground(img.getDrawable());
                                    }
                                } else {
                                    frameLayout.setBackground(img.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        };

                        Picasso.with(view.getContext()).load(backgroundImageUrl).into(img, callback);

                        jsonObject = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
                        String appLogoImageUrl = jsonObject.getString("carWashLogoImageUrl");
                        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);

                        // Uses the fragment's stored context rather than the view's, so it depends
                        // on onAttach having run.
                        Picasso.with(context)
                                .load(appLogoImageUrl)
                                .into(imageView);

                        jsonObject = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
                        String inviationText = jsonObject.getString("carWashFleetInvitationText");
                        TextView invitationTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);

                        invitationTextView.setText(inviationText);

                        contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);

                        contactUsButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed CONTACT US...");

                                contactSupport();
                            }
                        });

                        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                        TextView titleTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);

                        // The text color is applied only when the value contains "rgb" and is
                        // parsed by getColorWithRGB; other formats leave the layout colors
                        // unchanged.
                        if (!carWashMembershipTextColor.isEmpty()) {
                            if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                                int fontColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                                titleTextView.setTextColor(fontColor);
                                invitationTextView.setTextColor(fontColor);
                            }
                        }

                        String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                        String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                        boolean gradient = true;

                        // optString returns the text "null" for a JSON null value, so that case is
                        // rejected along with empty or non-rgb values. Both corners must pass for
                        // the gradient to be used.
                        if (topLeftColor == null || "null".equals(topLeftColor) || topLeftColor.isEmpty() || topLeftColor.indexOf("rgb") < 0) {
                            gradient = false;
                        }

                        if (bottomRightColor == null || "null".equals(bottomRightColor) || bottomRightColor.isEmpty() || bottomRightColor.indexOf("rgb") < 0) {
                            gradient = false;
                        }

                        if (gradient) {
                            final int colorTopLeft = AppManager.getInstance().getColorWithRGB(topLeftColor);
                            final int colorBottomRight = AppManager.getInstance().getColorWithRGB(bottomRightColor);

                            int[] colors = {colorTopLeft, colorBottomRight};
                            // Despite the top-left and bottom-right names, TOP_BOTTOM orientation
                            // puts the first color at the top edge and the second at the bottom.
                            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                            // An 8 dp corner radius is converted to pixels so the rounding looks
                            // the same across screen densities.
                            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            drawable.setShape(GradientDrawable.RECTANGLE);

                            contactUsButton.setBackground(drawable);
                        } else if (! carWashMembershipButtonColor.isEmpty()) {
                            if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                                GradientDrawable drawable = new GradientDrawable();

                                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                drawable.setShape(GradientDrawable.RECTANGLE);
                                drawable.setColor(buttonColor);

                                contactUsButton.setBackground(drawable);
                            }
                        }

                        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                        // One animation instance is shared by the title and the invitation text,
                        // so both slide in together.
                        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                        imageView.startAnimation(slideInTopFadeInAnimation);
                        titleTextView.startAnimation(slideInLeftFadeInAnimation);
                        invitationTextView.startAnimation(slideInLeftFadeInAnimation);
                        contactUsButton.startAnimation(slideInBottomFadeInAnimation);

                        titleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
                        contactUsButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));

                        // Runs after the button text is set, so the font applies to the final
                        // label.
                        AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
                    }
                }
            }

        } catch (JSONException e) {
            // Steps done before the exception stay in effect, such as the refresh request or an
            // image load already started; the rest of the setup is skipped.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashFleetFragment onDetach...");

		super.onDetach();

		// Cleared so the fragment no longer refers to the activity after detach; any later use of
		// context sees null.
		context = null;
	}

	private void contactSupport() {
		// Only an exact "email" chooses email; any other value, including a missing one, falls
		// through to dialing the phone number.
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

		if (! contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
			String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
			Intent i = new Intent(Intent.ACTION_SEND);

			i.setType("text/email");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			// The leading blank lines leave room for the user's message above the device details:
			// manufacturer, model and OS release.
			i.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" +
					"-------------------------------------\nTo help us debug issues:\n" +
					Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " +
					Build.VERSION.RELEASE + ", v1.5");

			// The chooser lets the user pick which app sends the email, with "Send Email" as its
			// title.
			startActivity(Intent.createChooser(i, "Send Email"));
		} else {
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is needed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);

			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		}
	}

	/**
	 * Repeats the routing from onViewCreated, but reads the sections with optJSONObject; when the
	 * user is not active it does nothing and the invitation stays on screen.
	 */
	private void checkActiveFleetMemberStatus() {
		String activeFleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");

		Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMember + "]");

		if (activeFleetMember.equals("Y")) {
			JSONObject membershipJsonObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
			String activationMethod = membershipJsonObject.optString("memberActivationMethod");

			if (activationMethod.equals("attendant")) {
				((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
			} else if (activationMethod.equals("lpr")) {
				((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
			} else {
				((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
			}
		}
	}

	/**
	 * Holds the fragment passed to its constructor so onReceive can call the fragment's private
	 * check.
	 */
	public class CarWashFleetFragmentReceiver extends BroadcastReceiver {
		private CarWashFleetFragment fragment = null;

		public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
			// The filter already limits the action; the source test then ignores content refreshes
			// requested by other screens.
			if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				String source = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");

				if ("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_FLEET_REFRESH".equals(source)) {
					fragment.checkActiveFleetMemberStatus();
				}
			}
		}
	}
}
