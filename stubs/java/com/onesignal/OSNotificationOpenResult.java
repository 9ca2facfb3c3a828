// Stand-in for the OneSignal 3.x push SDK (see README): a notification the user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
