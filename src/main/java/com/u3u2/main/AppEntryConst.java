/*
 * Holds the storage folder and screen size that the start-up checks find and other classes read.
 */
package com.u3u2.main;

/**
 * Values that VerifyActivity finds at start and the rest of the app reads.
 */
public class AppEntryConst {
	// folder of update.apk on the external storage, ending in "/"
	public static String FILE_PATH;
	// screen size found by the screen check
	public static int SCENE_WIDTH_PIXELS;
	public static int SCENE_HEIGHT_PIXELS;
}
