// Stand-in for the OneSignal 3.x push SDK (see README): its Firebase range is not served here.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The members of OneSignal 3.x that the app calls. The player id and push token are made once per
 * install and kept in this stand-in's own preferences; tags are kept in memory. A push is
 * delivered with {@link #deliver}, as the push service would.
 */
public final class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** What startInit hands back: set the handlers, then init. */
    public static final class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.context = context;
            OneSignal.receivedHandler = receivedHandler;
            OneSignal.openedHandler = openedHandler;
        }
    }

    private static Context context;
    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static final JSONObject tags = new JSONObject();

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Answers on the main thread with this install's player id and push token. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        SharedPreferences preferences = context.getSharedPreferences("com.onesignal.standin", Context.MODE_PRIVATE);
        String playerId = preferences.getString("playerId", "");
        String pushToken = preferences.getString("pushToken", "");
        if (playerId.isEmpty()) {
            playerId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("playerId", playerId).putString("pushToken", pushToken).commit();
        }
        final String userId = playerId;
        final String registrationId = pushToken;
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(userId, registrationId));
    }

    public static void sendTags(JSONObject newTags) {
        synchronized (tags) {
            try {
                for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    tags.put(key, newTags.get(key));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * A push arriving for this install: the received handler hears of it and, when the user opens
     * it, the opened handler too.
     */
    public static void deliver(String body, JSONObject rawPayload, boolean appInFocus, boolean opened) {
        OSNotification notification = new OSNotification();
        notification.isAppInFocus = appInFocus;
        notification.payload = new OSNotificationPayload();
        notification.payload.body = body;
        notification.payload.rawPayload = rawPayload == null ? "{}" : rawPayload.toString();
        if (receivedHandler != null) {
            receivedHandler.notificationReceived(notification);
        }
        if (opened && openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            openedHandler.notificationOpened(result);
        }
    }
}
