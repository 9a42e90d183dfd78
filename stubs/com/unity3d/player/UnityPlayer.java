// Stand-in for the Unity engine, which cannot be had here: a message for a scene object is logged
// under its own tag instead of being delivered.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    /**
     * Unity would call the named object's method with the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
