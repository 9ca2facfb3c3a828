// Stand-in for the OneSignal 3.x push SDK (see README): a notification as the handlers see it.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
