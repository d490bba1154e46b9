/*
 * Sets up, through Robolectric shadows, the device conditions the tests and the launcher need: an
 * active Wi-Fi network, mounted external storage with a chosen free block count, and an installed
 * app whose signature is the debug key's certificate. It also fixes the port and URL form of the
 * GameServer. `waitFor` lets the main looper and the app's background threads move forward
 * together until a condition holds.
 */
package com.u3u2.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What Android itself does around the app, for the tests and the launcher.
 */
public class AndroidPart {
	/**
	 * Every test binds this one port, so each server must be stopped before the next test starts
	 * one.
	 */
	public static final int SERVER_PORT = 18765;

	// a file that the game's server stand-in serves
	public static String url(String file) {
		return "http://localhost:" + SERVER_PORT + "/" + file;
	}

	// the app as installed: signed with the build's debug key, as the update package is
	public static void signWithDebugKey(Context context) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream("target/debug.keystore")) {
			keyStore.load(in, "android".toCharArray());
		}
		// Only the certificate under the alias androiddebugkey is used. It becomes the installed
		// package's only signature, so a signature comparison with a downloaded package signed by
		// the same key can match.
		byte[] certificate = keyStore.getCertificate("androiddebugkey").getEncoded();
		PackageManager pm = context.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
	}

	public static void wifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	// a card that is mounted, with so many blocks free
	public static void freeStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total blocks are twice the free ones, and free and available are equal, so
		// `freeStorage(0)` leaves no room at all.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks * 2, freeBlocks, freeBlocks);
	}

	// runs the main looper, in step with the clock, until the app's threads have brought about what is awaited
	public static void waitFor(BooleanSupplier awaited, Duration step) throws InterruptedException {
		// There are at most 1000 rounds. With a step of 100 ms, that is up to 100 s of looper time
		// and at least 10 s of real time. The real sleep gives background threads time to post
		// their results.
		for (int i = 0; i < 1000 && !awaited.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Thread.sleep(10);
		}
		if (!awaited.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
