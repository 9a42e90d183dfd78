// Stand-in for the QuickSDK core, which cannot be had here: init readies the http client and
// answers success on the main looper, exit answers at once, and each lifecycle call is logged.
package com.quicksdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.net.Connect;

/**
 * The notifiers must be set before init, because the runnable posted to the main looper reads
 * initNotifier when it runs. Exit answers on the caller's thread, isSDKShowExitDialog is always
 * false, and the lifecycle methods only log their names and ignore their arguments.
 */
public class Sdk {

    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String productCode, String productKey) {
        Log.i(QuickSDK.TAG, "init productCode=" + productCode);
        Connect.getInstance().open();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                QuickSDK.getInstance().initNotifier.onSuccess();
            }
        });
    }

    public boolean isSDKShowExitDialog() {
        return false;
    }

    public void exit(Activity activity) {
        QuickSDK.getInstance().exitNotifier.onSuccess();
    }

    private static void called(String name) {
        Log.i(QuickSDK.TAG, "Sdk." + name);
    }

    public void onCreate(Activity activity) { called("onCreate"); }
    public void onStart(Activity activity) { called("onStart"); }
    public void onRestart(Activity activity) { called("onRestart"); }
    public void onResume(Activity activity) { called("onResume"); }
    public void onPause(Activity activity) { called("onPause"); }
    public void onStop(Activity activity) { called("onStop"); }
    public void onDestroy(Activity activity) { called("onDestroy"); }
    public void onNewIntent(Intent intent) { called("onNewIntent"); }
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { called("onActivityResult"); }
    public void onWindowFocusChanged(boolean hasFocus) { called("onWindowFocusChanged"); }
    public void onSaveInstanceState(Bundle outState) { called("onSaveInstanceState"); }
    public void onRestoreInstanceState(Bundle savedInstanceState) { called("onRestoreInstanceState"); }
    public void onConfigurationChanged(Configuration newConfig) { called("onConfigurationChanged"); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { called("onRequestPermissionsResult"); }
}
