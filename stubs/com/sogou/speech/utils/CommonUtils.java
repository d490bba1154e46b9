package com.sogou.speech.utils;

import android.util.Log;

/**
 * Stand-in for the speech SDK's audio helper: there is no speaker here, so what would be played is
 * logged under the tag "CommonUtils" with its length.
 */
public class CommonUtils {
	public static final String LOG_TAG = "CommonUtils";

	public static void playAudio(byte[] audio) {
		Log.i(LOG_TAG, "playAudio " + audio.length + " bytes");
	}
}
