/*
 * Turns the "locations" array of networkAppContent into a list that backs both the row adapter and
 * the click listener, so a clicked position always indexes the row that was drawn. Each row shows
 * the location's image, name, address and "city, state". A tap saves the row's appId and
 * locationId to the shared preferences, opens the summary screen and closes this one.
 */
package com.jalbevel.Swiftwater.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the car washes of the network (the "locations" of AppManager.networkAppContent) for the
 * user to pick one. The pick is stored under KEY_APP_ID_SELECTED and KEY_LOCATION_ID_SELECTED, and
 * a fresh NetworkAppSummaryActivity replaces the old one, which reads the selection only in
 * onCreate.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside NetworkAppLocationsActivity onCreate...");
        setContentView(R.layout.activity_network_app_locations);
        ((TextView) findViewById(R.id.top_toolbar_network_app_locations_title)).setText("Select Your Car Wash");

        // Final so the anonymous click listener can read it; rows keep the order of the JSON
        // array.
        final List<JSONObject> locations=new ArrayList<JSONObject>();
        // Expects networkAppContent to be loaded already and to hold a "locations" array before
        // this screen opens.
        JSONArray locationsArray=AppManager.getInstance().networkAppContent.optJSONArray("locations");
        for (int i=0; i<locationsArray.length(); i++) {
            locations.add(locationsArray.optJSONObject(i));
        }

        ListView listView=(ListView) findViewById(R.id.listview_network_app_locations);
        listView.setAdapter(new ArrayAdapter<JSONObject>(this,R.layout.list_row_network_app_location,locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row the ListView hands back and inflates a new one only when
                // there is none.
                View rowView=(convertView!=null) ? convertView : getLayoutInflater().inflate(R.layout.list_row_network_app_location,parent,false);
                JSONObject location=getItem(position);
                ImageView image=(ImageView) rowView.findViewById(R.id.img_network_app_location_image);
                // Missing URLs come back from optString as "", and trim() turns whitespace-only
                // URLs into "" as well.
                String imageUrl=location.optString("imageUrl").trim();
                // Picasso rejects an empty path, so a blank URL is passed as null, which leaves
                // only the placeholder drawable in the row.
                Picasso.with(NetworkAppLocationsActivity.this).load(imageUrl.isEmpty() ? null : imageUrl).placeholder(R.drawable.networkapp_location_loading).into(image);
                ((TextView) rowView.findViewById(R.id.text_network_app_location_name)).setText(location.optString("locationName"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_address)).setText(location.optString("address"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_city_state)).setText(location.optString("city")+", "+location.optString("state"));
                return rowView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // Reads from the same list the adapter draws, so position 0 is the first location
                // of the JSON array.
                JSONObject location=locations.get(position);
                Log.i("INFO","Selected Car Wash... App ID ["+location.optString("appId")+"], Location ID ["+location.optString("locationId")+"]");
                SharedPreferences sharedPreferences=getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                // commit() writes before it returns, so both ids are stored before the new summary
                // screen reads them.
                sharedPreferences.edit().putString("com.jalbevel.Swiftwater.KEY_APP_ID_SELECTED",location.optString("appId"))
                        .putString("com.jalbevel.Swiftwater.KEY_LOCATION_ID_SELECTED",location.optString("locationId")).commit();
                // CLEAR_TOP finishes the summary below and starts a new one, which shows the pick.
                Intent intent=new Intent(NetworkAppLocationsActivity.this,NetworkAppSummaryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Also closes this screen when no summary screen was below it for CLEAR_TOP to
                // clear.
                finish();
            }
        });
    }
}
