package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: a message meant for the game is logged under the tag
 * "Unity" as "object.method(argument)".
 */
public class UnityPlayer {
	public static final String LOG_TAG = "Unity";

	/**
	 * Unity would call the named method on the named GameObject in the running scene; this stub
	 * only logs the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String argument) {
		Log.i(LOG_TAG, gameObject + "." + method + "(" + argument + ")");
	}
}
