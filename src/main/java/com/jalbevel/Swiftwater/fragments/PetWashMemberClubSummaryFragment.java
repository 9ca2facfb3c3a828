/*
 * Shows a signed-in member's pet wash plans for the current location and lets them pick one before
 * going on to check-in. onViewCreated greets the user from shared preferences, wires the start
 * button and calls getPetsPlans, which disables the button, shows a loading message and queues a
 * GET request on AppManager's shared request queue. A successful response is stored in
 * jsonPetsPlans and handed to refreshView, which rebuilds the PetPlan list, binds a fresh
 * PetPlanArrayAdapter and sets the button state. Tapping a row stores its pet and plan ids in
 * selectedPetId and selectedPlanId and calls refreshView again to redraw the highlight; the start
 * button passes those ids on to the check-in screen.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSummaryFragment extends Fragment {
    /**
     * Set by either onAttach overload and cleared to null in onDetach; the request callbacks test
     * it for null before touching any view, and dialogs and the adapter are built from it.
     */
    Context context;

    /**
     * Last successful response from getPetsPlans. refreshView rebuilds petsPlans from it on every
     * call, so the list is empty until the first response arrives.
     */
    JSONArray jsonPetsPlans = null;

    /**
     * Backing list shared with the current adapter; refreshView clears and refills this same list
     * rather than replacing it.
     */
    ArrayList<PetPlan> petsPlans = new ArrayList<PetPlan>();

    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;

    /**
     * The chosen row's ids, set by a row tap or by refreshView when exactly one plan exists. Start
     * washing goes ahead only when both are non-null, and getView compares against both to pick
     * the highlighted row.
     */
    String selectedPetId = null;
    String selectedPlanId = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Platforms before API level 23 call only this overload, so it also routes to
     * onAttachToContext to keep context set there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");

        View view = layoutInflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);

        return(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

        // The first name defaults to an empty string, which selects the plain "Welcome!" greeting;
        // any stored name X gives "Welcome, X!".
        String userFirstName = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

        String welcomeText = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";

        ((TextView) view.findViewById(R.id.text_pet_wash_member_club_summary_welcome)).setText(welcomeText);

        // Looked up once here and reused by refreshView and getPetsPlans, so these fields must be
        // assigned before getPetsPlans runs at the end of this method.
        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_pets_plans);

        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_no_plans);

        startWashingButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_start_washing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed START WASHING");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The button is enabled whenever any plan is listed, not only once a row is
                // chosen, so with two or more plans and no tap yet this branch shows the reminder
                // dialog instead.
                if (selectedPetId != null && selectedPlanId != null) {
                    // The two ids travel under the same keys the change-plan link in getView uses.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("com.jalbevel.Swiftwater.KEY_PET_ID", selectedPetId);
                    params.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", selectedPlanId);

                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubCheckIn", "", false, params);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select the pet wash plan above that you are using for this visit before proceeding.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Runs last because getPetsPlans and its callbacks write to the view fields assigned
        // above.
        getPetsPlans();
   }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStop...");

        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");

        super.onDetach();

        // Clearing context here is what lets late request callbacks detect that the fragment has
        // gone and return early.
        this.context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Rebuilds from jsonPetsPlans on each call, so a row tap redraws from the stored response
        // without another request. optString yields an empty string for a missing key, so absent
        // fields show as blank text.
        petsPlans.clear();

        if (jsonPetsPlans != null) {
            for (int i = 0; i < jsonPetsPlans.length(); i++) {
                JSONObject jsonObject = jsonPetsPlans.optJSONObject(i);

                String sPetId = jsonObject.optString("petId");
                String sPlanId = jsonObject.optString("planId");
                String sPlanName = jsonObject.optString("planName");
                String sPlanLimits = jsonObject.optString("planLimits");
                String sPlanUsage = jsonObject.optString("planUsage");
                String sDiscountPlan = jsonObject.optString("discountPlan");

                petsPlans.add(new PetPlan(sPetId, sPlanId, sPlanName, sPlanLimits, sPlanUsage, sDiscountPlan));
            }
        }

        // With exactly one plan it is chosen automatically, so the button can proceed without a
        // tap; with two or more, whatever selection already exists is left unchanged.
        if (petsPlans.size() == 1) {
            PetPlan petPlan = petsPlans.get(0);
            selectedPetId = petPlan.getPetId();
            selectedPlanId = petPlan.getPlanId();
        }

        // A new adapter makes every row go through getView again and re-read the selected ids,
        // which is how a tap moves the highlight.
        PetPlanArrayAdapter adapter = new PetPlanArrayAdapter(context, R.layout.list_row_pet_plan, petsPlans);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setExpanded(true);

        // Only the empty case is handled here; for a non-empty response the success listener has
        // already made the list visible and hidden the message before calling this.
        if (petsPlans.isEmpty()) {
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        boolean enable = false;
        Drawable background;

        // getDrawable(int, Theme) exists from Lollipop (API 21) on; earlier versions use the
        // deprecated one-argument form. The disabled look is the default and is replaced below
        // when plans exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (!petsPlans.isEmpty()) {
            enable = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // Enabled exactly when at least one plan is listed; whether a row is selected is checked
        // on click, not here.
        startWashingButton.setEnabled(enable);
        startWashingButton.setBackground(background);
    }

    private void getPetsPlans() {
        Log.i("INFO", "Get Pets Plans...");

        Drawable background;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // The button stays disabled and the list hidden until a response reaches refreshView. A
        // Retry from the error dialog comes back here and resets the screen to this loading state.
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(background);

        listView.setVisibility(View.GONE);

        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to empty strings and go through Uri.encode, so characters such as
        // '@' or '&' in them are percent-encoded and cannot split the query string.
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // The app id from AppManager is appended as is, while the email and location id are
        // encoded.
        String sURL = "https://www.mobile-backend.example/ws/mobile/getpetsplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&locationid=" + Uri.encode(sLocationId);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.i("INFO", "Web Service Response (Get Pets Plans) = [" + jsonArray.toString() + "]");

                // The plans can arrive after the fragment detaches, when onDetach has cleared the
                // stored context; a screen that has gone shows nothing.
                if (context == null) {
                    return;
                }

                // The raw array is kept so later refreshView calls from row taps can rebuild the
                // list without fetching again.
                jsonPetsPlans = jsonArray;

                // Made visible before refreshView, which hides the list again and shows "No Plans"
                // if the array is empty.
                listView.setVisibility(View.VISIBLE);

                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        // Logs the failure, shows it in place of "Loading..." and offers to run getPetsPlans
        // again. The list stays hidden and the button stays disabled until plans arrive.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pets Plans)... Error Message [" + error.getMessage() + "]");

                if (context == null) {
                    return;
                }

                // Replaces "Loading..."; the list stays hidden because only the success listener
                // makes it visible.
                infoMessage.setText("Unable to load plans.");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Oops!");
                alertDialog.setMessage("Your pet wash plans could not be loaded. Please check your connection and try again.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getPetsPlans();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, sURL, null, listener, errorListener);
        // With caching off, each call, a retry included, goes to the server instead of reusing an
        // earlier response.
        request.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "]");
    }

    /**
     * Non-static inner class, so getView reads and writes the fragment's selectedPetId and
     * selectedPlanId and calls its refreshView and getActivity. Its own context field shadows the
     * fragment's field of the same name.
     */
    public class PetPlanArrayAdapter extends ArrayAdapter<PetPlan> {
        private final Context context;
        private final int resourceId;
        private final List<PetPlan> values;

        public PetPlanArrayAdapter(Context context, int layoutResourceId, List<PetPlan> values) {
            super(context, layoutResourceId, values);
            this.context = context;
            this.resourceId = layoutResourceId;
            this.values = values;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so a fresh row is inflated for every position on each
            // call, and the listeners below are attached to that new row.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            PetPlan petPlan = values.get(position);

            // Final so the click listeners below can capture this row's ids.
            final String sPetId = petPlan.getPetId();
            final String sPlanId = petPlan.getPlanId();
            final String sPlanName = petPlan.getPlanName();
            String sPlanLimits = petPlan.getPlanLimits();
            String sPlanUsage = petPlan.getPlanUsage();

            Drawable background;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
            } else {
                background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }

            // A row counts as selected when both its pet id and its plan id match, so only that
            // row gets the highlight and the checkmark.
            boolean rowSelected = selectedPetId != null && selectedPetId.equals(sPetId) && selectedPlanId != null && selectedPlanId.equals(sPlanId);
            if (rowSelected) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
                } else {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }

            rowView.setBackground(background);

            ImageView selectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            selectedCheckmark.setVisibility(rowSelected ? View.VISIBLE : View.GONE);

            // Assign values to the UI elements.
            ((TextView) rowView.findViewById(R.id.text_membership_plan)).setText(sPlanName);
            ((TextView) rowView.findViewById(R.id.text_membership_plan_limits)).setText(sPlanLimits);
            ((TextView) rowView.findViewById(R.id.text_membership_plan_usage)).setText(sPlanUsage);

            TextView changePlanButton = (TextView) rowView.findViewById(R.id.text_membership_change_plan);

            // Opens the plan-update screen with this row's ids whether or not the row is selected;
            // displayFragment gets true here, where start washing passes false.
            changePlanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CHANGE PLAN");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("com.jalbevel.Swiftwater.KEY_PET_ID", sPetId);
                    params.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", sPlanId);

                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", true, params);
                }
            });

            // Example: with rows (pet A, plan 1) and (pet A, plan 2), tapping the second sets the
            // ids to A and 2; refreshView then rebuilds the adapter and only that row matches both
            // ids, so only it gets the selected background and checkmark.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Pet ID [" + sPetId + "], Plan ID [" + sPlanId + "]");

                    selectedPetId = sPetId;
                    selectedPlanId = sPlanId;

                    refreshView();
                }
            });

            return rowView;
        }
    }

    /**
     * Holder for one object from the response array; each field holds what optString returned for
     * its key, an empty string when the key is missing. Nothing changes the fields after
     * construction.
     */
    public class PetPlan {
        private String petId;
        private String planId;
        private String planName;
        private String planLimits;
        private String planUsage;
        private String discountPlan;

        public PetPlan(String petId, String planId, String planName, String planLimits, String planUsage, String discountPlan) {
            this.petId = petId;
            this.planId = planId;
            this.planName = planName;
            this.planLimits = planLimits;
            this.planUsage = planUsage;
            this.discountPlan = discountPlan;
        }

        public String getPetId() {
            return this.petId;
        }

        public String getPlanId() {
            return this.planId;
        }

        public String getPlanName() {
            return this.planName;
        }

        public String getPlanLimits() {
            return this.planLimits;
        }

        public String getPlanUsage() {
            return this.planUsage;
        }

        public String getDiscountPlan() {
            return this.discountPlan;
        }
    }
}
