/*
 * A lazily created singleton whose configureGeofence walks the locations of appContent. It does
 * nothing unless content is loaded and fine location permission is granted. Each location with
 * numeric latitude, longitude and radius gets an explicit broadcast alert that carries its
 * locationId. A location whose numbers fail to parse is logged and skipped while the rest still
 * register, and synchronized keeps two concurrent runs from interleaving.
 */
package com.jalbevel.Swiftwater.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers a proximity alert with the framework LocationManager around each location of the app
 * content. BaseActivity runs it off the main thread after each content load.
 */
public class GeofenceConfigurationManager {

    public static final String ACTION_PROXIMITY_ALERT="com.jalbevel.Swiftwater.PROXIMITY_ALERT";

    private static GeofenceConfigurationManager instance;

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized GeofenceConfigurationManager getInstance() {
        if (instance==null) {
            instance=new GeofenceConfigurationManager();
        }
        return instance;
    }

    public synchronized void configureGeofence() {
        AppManager appManager=AppManager.getInstance();
        JSONObject appContent=appManager.appContent;
        // Permission is checked against the application object, which also supplies the
        // LocationManager.
        if (appContent==null || ContextCompat.checkSelfPermission(appManager,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO","Geofences Not Configured... No Content or No Location Permission");
            return;
        }
        LocationManager locationManager=(LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
        JSONArray locations=appContent.optJSONArray("locations");
        for (int i=0; locations!=null && i<locations.length(); i++) {
            JSONObject location=locations.optJSONObject(i);
            try {
                String locationId=location.optString("locationId");
                // optString gives "" for a missing field and parseDouble("") throws
                // NumberFormatException, so such a location is skipped by the catch below.
                double latitude=Double.parseDouble(location.optString("latitude"));
                double longitude=Double.parseDouble(location.optString("longitude"));
                float radius=Float.parseFloat(location.optString("detectionRadiusMeters"));
                // setPackage limits delivery to this app, and the extra tells the receiver which
                // location fired.
                Intent intent=new Intent(ACTION_PROXIMITY_ALERT).setPackage(appManager.getPackageName()).putExtra("locationId",locationId);
                // One request code per location keeps each alert's intent apart; the same code
                // again replaces the earlier alert.
                PendingIntent pendingIntent=PendingIntent.getBroadcast(appManager,locationId.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                // An expiration of -1 means the alert never expires.
                locationManager.addProximityAlert(latitude,longitude,radius,-1,pendingIntent);
                Log.i("INFO","Geofence Configured for Location ["+locationId+"]");
            }
            catch (NumberFormatException | SecurityException e) {
                Log.i("INFO","Geofence Not Configured for Location ["+i+"]... "+e.getMessage());
            }
        }
    }
}
