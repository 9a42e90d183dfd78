// Stand-in for the QuickSDK device helper, which cannot be had here: the device id is ANDROID_ID.
package com.quicksdk;

import android.app.Activity;
import android.provider.Settings;

public class Extend {

    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    public String getDeviceID(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
