/*
 * Tests the start-up gates of VerifyActivity: a missing card, no network, mobile data and screen
 * size. Each dialog is checked by the string resource it shows and answered by clicking a button.
 * `start` runs the activity and advances the looper by `DELAY_TIME`, so checks posted with that
 * delay have run. Mounted storage is the default for every test. Without the Wi-Fi setting,
 * Robolectric's default connected mobile network applies, which brings the mobile-data dialog.
 */
package com.u3u2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The gates of VerifyActivity: storage, network and screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private VerifyActivity start() {
		ActivityController<VerifyActivity> controller = Robolectric.buildActivity(VerifyActivity.class).setup();
		// The checks are posted with `DELAY_TIME`, so the looper is moved past it before any
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyActivity.DELAY_TIME));
		return controller.get();
	}

	private static String string(VerifyActivity activity, String name) {
		// Resolves a string by its resource name, so tests can name strings in text.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	/**
	 * Package-visible so SelfUpdateTest can assert its dialogs the same way.
	 */
	static AlertDialog dialogSaying(VerifyActivity activity, String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(activity, name), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as `finish` or a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nextStarted(VerifyActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void storageNotMountedShowsDialogThatFinishes() {
		// Both an unmounted and a removed card must show `no_sdcard_hint`.
		for (String state : new String[] { Environment.MEDIA_UNMOUNTED, Environment.MEDIA_REMOVED }) {
			ShadowEnvironment.setExternalStorageState(state);
			VerifyActivity activity = start();
			press(dialogSaying(activity, "no_sdcard_hint"), AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void noNetworkShowsErrorThatFinishes() {
		Context context = RuntimeEnvironment.getApplication();
		// No active network makes `checkNetState` return `NET_NONE`.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		VerifyActivity activity = start();
		press(dialogSaying(activity, "network_error_hint"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mobileDataChangeNetworkGoesToGame() {
		VerifyActivity activity = start();
		// The negative button on the mobile-data dialog goes straight to the game and finishes
		// VerifyActivity.
		press(dialogSaying(activity, "network_3g_hint"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(UnityActivity.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mobileDataContinueChecksScreenThenContinueChecksVersion() {
		VerifyActivity activity = start();
		press(dialogSaying(activity, "network_3g_hint"), AlertDialog.BUTTON_POSITIVE);
		// Continuing posts the screen check with the same delay. The default screen is not the
		// 480×800 one, so `screen_hint` is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyActivity.DELAY_TIME));
		press(dialogSaying(activity, "screen_hint"), AlertDialog.BUTTON_POSITIVE);
		TextView hint = activity.findViewById(R.id.hint);
		assertEquals(string(activity, "check_self_version"), hint.getText().toString());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void wifiAndLargeScreenCheckVersionAtOnce() {
		// Wi-Fi skips the mobile-data dialog, and the configured screen passes the screen check,
		// so the version check begins with no dialog.
		AndroidPart.wifi(RuntimeEnvironment.getApplication());
		VerifyActivity activity = start();
		assertEquals(480, AppEntryConst.SCENE_WIDTH_PIXELS);
		// The screen check stores the 480×800 size the configuration gives.
		assertEquals(800, AppEntryConst.SCENE_HEIGHT_PIXELS);
		TextView hint = activity.findViewById(R.id.hint);
		assertEquals(string(activity, "check_self_version"), hint.getText().toString());
	}
}
