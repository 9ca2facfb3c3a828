/*
 * Shows a signed-in user's car wash usage history fetched from a web service, or sends a
 * signed-out user to the account overview screen instead. onViewCreated checks the stored login
 * flag. When the user is signed in, it wires the back button and toolbar, then getCarWashUsage
 * queues a GET request on the shared Volley queue held by AppManager. The success callback stores
 * the returned JSON array and calls refreshUsage, which rebuilds CarWashUsageItem objects and
 * binds them to the list through CarWashUsageItemArrayAdapter. The attached context is kept from
 * onAttach until onDetach, and code that may run after detach falls back to the activity or the
 * AppManager instance.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be a TabsActivity, since both navigation paths out of this screen cast
 * getActivity() to it and call displayFragment.
 */
public class CarWashUsageFragment extends Fragment {

    // Context //
    Context context;

    // Layout Elements //
    FrameLayout frameLayout;
    /**
     * Assigned only in the signed-in branch of onViewCreated, just before getCarWashUsage first
     * changes its visibility.
     */
    ListView listView;
    TextView infoMessage;

    // Data //
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<>();
    /**
     * Holds the last array received from the usage service; onResponse sets it before calling
     * refreshUsage, which reads it.
     */
    JSONArray jsonCarWashUsage;

    /**
     * On API 23 and later the framework calls this overload, whose base implementation also
     * invokes onAttach(Activity); older levels call only the Activity overload, so both store the
     * context and a double assignment does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");

        // The last two arguments ensure LayoutParams are inflated properly //
        View rootView = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // Get Settings //
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = settings.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);
        // The fragment must be created with an arguments bundle; these values are read before the
        // login check because the signed-out branch forwards them under pre-login keys.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // User Is Logged In //
        if (userLoggedIn) {

            // Back Button //
            ImageView backImageView = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
            // Back navigation replaces this screen with the "More" fragment, with no back button
            // and no extra settings.
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    // Click Sound Effect //
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Configure Back Button Image //
            AppManager.getInstance().configureBackButtonImage(context, backImageView);

            // Configure Components //
            listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

            // Configure Navigation Bar Appearance //
            TextView navigationBarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
            // The toolbar title comes from the localized string table rather than the layout, and
            // is set before AppManager styles the title, layout and back image together.
            navigationBarTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_MENU_ITEM_USAGE_HISTORY"));
            RelativeLayout navigationBarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);
            AppManager.getInstance().configureNavigationBarAppearance(context, navigationBarLayout, navigationBarTitle, backImageView);

            // Get Car Wash Usage //
            getCarWashUsage();
        }
        else {

            // Every value handed to the account overview screen is a String, so the back button
            // flag is encoded as "Y" for true and "N" for false.
            HashMap<String, String> preLoginSettingsMap = new HashMap<>();
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\n" +
                    "history of all your usage\n" +
                    "in the app.");
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\n" +
                    "to create your account.");
            preLoginSettingsMap.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
                    "to access your account.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginSettingsMap);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment no longer refers to the host after detach; refreshUsage and the
        // adapter check for null and substitute another context.
        context = null;
    }

    /**
     * Rebuilds the whole list from jsonCarWashUsage instead of appending to it, so a repeated
     * response never duplicates rows.
     */
    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");

        // Clear Existing Usage List //
        carWashUsageList.clear();

        // Recreate Usage List //
        for (int i = 0 ; i < jsonCarWashUsage.length() ; i++) {
            // optString yields an empty string for a missing key instead of throwing, so, for
            // example, an entry without a price later renders as plain "One-Time Purchase".
            JSONObject jsonItem = jsonCarWashUsage.optJSONObject(i);
            String programName = jsonItem.optString("programName");
            String source = jsonItem.optString("source");
            String locationName = jsonItem.optString("locationName");
            String price = jsonItem.optString("price");
            String createDateTimeUTC = jsonItem.optString("createDateTimeUTC");
            carWashUsageList.add(new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC));
        }

        // A response can arrive after onDetach has cleared context, so the adapter falls back to
        // the activity and then to the AppManager instance.
        Context adapterContext = context;
        if (adapterContext == null) {
            adapterContext = getActivity() == null ? AppManager.getInstance() : getActivity();
        }

        // A new adapter is created on each refresh and given the same list object, so the next
        // clear of carWashUsageList changes what it displays.
        CarWashUsageItemArrayAdapter carWashUsageItemArrayAdapter = new CarWashUsageItemArrayAdapter(adapterContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        listView.setAdapter(carWashUsageItemArrayAdapter);
        carWashUsageItemArrayAdapter.notifyDataSetChanged();

        // With zero rows, the list is hidden and a message is shown, reversing the visibility that
        // onResponse set just before this call.
        if (carWashUsageList.isEmpty()) {
            String defaultEmptyMessage = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_NO_USAGE_YET");
            JSONObject carWashServicesContent = AppManager.getInstance().appContent.optJSONObject("carwashservices");
            String emptyMessage = carWashServicesContent.optString("carWashUsageHistoryEmptyMessage");
            // The configured message is used only when it is neither empty nor the literal text
            // "null", which org.json returns when the field holds JSON null; otherwise the
            // localized default applies.
            emptyMessage = !emptyMessage.isEmpty() && !emptyMessage.equals("null") ? emptyMessage : defaultEmptyMessage;
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(emptyMessage);
        }
    }

    /**
     * Each call issues one request and moves the screen through three states: loading text here,
     * the list on success, and error text on failure.
     */
    private void getCarWashUsage() {
        Log.i("INFO", "Get Car Wash Usage");

        // The list stays hidden behind "Loading..." until a response arrives. On failure the
        // error listener replaces this text with an error message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = settings.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobile-backend.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");
                    listView.setVisibility(View.VISIBLE);
                    infoMessage.setVisibility(View.GONE);
                    jsonCarWashUsage = response;
                    refreshUsage();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                    listView.setVisibility(View.GONE);
                    infoMessage.setVisibility(View.VISIBLE);
                    infoMessage.setText("Unable to load usage history. Please try again later.");
                }
            }
        );

        // Caching is off, so each visit fetches fresh history. A maximum retry count of -1 makes
        // the first failure final, because Volley's retry count of 1 after that failure already
        // exceeds it.
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously, and the views change only when one of the two listeners
        // above is called.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * A non-static inner class, so getView can fall back to the enclosing fragment's getActivity()
     * when its own context field is null.
     */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A fresh row view is inflated for each position and convertView is not used, so every
         * call builds the row from scratch from values.get(position).
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context inflaterContext = context;
            if (inflaterContext == null) {
                inflaterContext = getActivity() == null ? AppManager.getInstance() : getActivity();
            }

            LayoutInflater layoutInflater = (LayoutInflater) inflaterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            CarWashUsageItem carWashUsageItem = values.get(position);

            TextView textViewProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textViewProgramName.setText(carWashUsageItem.getProgramName());

            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            // Location names are shown only when the app content lists more than one location;
            // with zero or one location, the field is set to GONE.
            int locationNameVisibility = locations.length() > 1 ? View.VISIBLE : View.GONE;

            TextView textViewLocationName = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            textViewLocationName.setText(carWashUsageItem.getLocationName());
            textViewLocationName.setVisibility(locationNameVisibility);

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // An empty price gives "One-Time Purchase"; otherwise the currency symbol and price
            // are appended, so "$" and "8.00" give "One-Time Purchase ($8.00)". The next two lines
            // override this for MEMBER and FLEET, so any other source value keeps the purchase
            // text.
            String source = carWashUsageItem.getPrice().equals("") ? "One-Time Purchase" : "One-Time Purchase (" + currencySymbol + carWashUsageItem.getPrice() + ")";
            source = carWashUsageItem.getSource().equals("MEMBER") ? "Membership Use" : source;
            source = carWashUsageItem.getSource().equals("FLEET") ? "Fleet Account Use" : source;
            TextView textViewSource = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            textViewSource.setText(source);

            TextView textViewDateTime = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);

            // Format Usage Timestamp (Milliseconds) As Date And Time //
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy\nh:mm a");
            // createDateTimeUTC is parsed as epoch milliseconds. The pattern prints the day, short
            // month name and year, then, on a second line, the 12-hour time with AM/PM, in the
            // device's default time zone and locale.
            String dateTime = simpleDateFormat.format(new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC())));

            textViewDateTime.setText(dateTime);

            return rowView;
        }

    }

    /**
     * Holds the five string fields exactly as they were read from one JSON entry; they are set
     * once in the constructor and only read afterward.
     */
    public class CarWashUsageItem {

        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }

        public String getSource() {
            return source;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getPrice() {
            return price;
        }

        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }

    }

}
