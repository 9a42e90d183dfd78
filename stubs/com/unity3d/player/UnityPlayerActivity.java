// Stand-in for the Unity engine's activity, which cannot be had here: a plain Activity, nothing more.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's version creates and shows the player view; this one does not.
 */
public class UnityPlayerActivity extends Activity {
}
