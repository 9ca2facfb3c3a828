// Stand-in for Google Play services Vision / the camera (see README): the result code of the Play services check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
