package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's host activity: the engine itself is not rebuilt here, so the
 * game's activity is a plain Activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
