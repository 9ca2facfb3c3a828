// Stand-in for the OneSignal 3.x push SDK (see README): the content of a notification.
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String rawPayload;
}
