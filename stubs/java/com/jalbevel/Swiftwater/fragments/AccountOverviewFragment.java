// Stand-in for the account screens and the account service (see README): a plain sign-in by email and first name.
package com.jalbevel.Swiftwater.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

/**
 * Stands in for "AccountOverview" (and, through its subclass, "AccountSignIn"): shows the title
 * and description its caller passed, takes an email address and a first name, and signs in with
 * no password. It stores KEY_USER_LOGGED_IN, KEY_USER_EMAIL_ADDRESS and KEY_USER_FIRST_NAME,
 * reloads the app content for that email, and once that content has arrived (the app's
 * WEB_SERVICE_APP_CONTENT_RECEIVED broadcast) goes back to the screen of
 * KEY_PRE_LOGIN_FRAGMENT_ID with its title and back-button flag ("Y"/"N").
 */
public class AccountOverviewFragment extends Fragment {

    private HashMap<String,String> params;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalbevel.Swiftwater.SOURCE_SIGN_IN_REFRESH".equals(intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE"))) {
                ((TabsActivity) getActivity()).displayFragment(params.get("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID"),
                        params.get("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE"),
                        "Y".equals(params.get("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")), null);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside "+getClass().getSimpleName()+" onCreateView...");
        return inflater.inflate(R.layout.fragment_account_stand_in, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        params = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        boolean signIn = "AccountSignIn".equals(getArguments().getString("FRAGMENT_ID"));
        String title = signIn ? getArguments().getString("MENU_ITEM_TITLE") : params.get("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE");
        String description = params.get(signIn ? "com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION" : "com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION");
        ((TextView) view.findViewById(R.id.text_account_stand_in_title)).setText(title);
        ((TextView) view.findViewById(R.id.text_account_stand_in_description)).setText(description);

        final EditText email = (EditText) view.findViewById(R.id.edit_account_stand_in_email);
        final EditText firstName = (EditText) view.findViewById(R.id.edit_account_stand_in_first_name);
        final TextView message = (TextView) view.findViewById(R.id.text_account_stand_in_message);
        email.setHint(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_EMAIL_ADDRESS"));
        firstName.setHint(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_FIRST_NAME"));

        Button signInButton = (Button) view.findViewById(R.id.button_account_stand_in_sign_in);
        signInButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SIGN_IN"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed SIGN IN");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                String emailValue = email.getText().toString().trim();
                if (!((BaseActivity) getActivity()).isValidEmail(emailValue)) {
                    message.setText("Please enter a valid email address.");
                    message.setVisibility(View.VISIBLE);
                    return;
                }
                SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", true)
                        .putString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", emailValue)
                        .putString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", firstName.getText().toString().trim()).commit();
                ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_SIGN_IN_REFRESH");
            }
        });
    }
}
