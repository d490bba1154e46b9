/*
 * Runs the whole app start once and prints what each screen shows. It makes the Android conditions
 * with AndroidPart and starts the GameServer with 512 as its third argument. Then, in 100 ms
 * rounds, it advances the main looper and checks first for a showing dialog, then for a started
 * service, then for a started activity. Dialogs and UnityActivity end the run. Services are built
 * and started by hand. An installer intent is answered by pausing and resuming the current
 * activity. Any other activity replaces the one being described.
 */
package com.u3u2.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (mvn -B test -Dtest=Launcher): the game's server stand-in serves target/www, which
 * offers the app's package as version 2, on a slow line; then the app is launched as Android
 * would, on Wi-Fi, a 480×800 screen and free storage. Android's part is played here and no more:
 * it starts what the app starts, comes back from the installer, advances the clock, and prints
 * what each screen shows until UnityActivity is up or a dialog waits for the person.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class Launcher {
	/**
	 * The last printed text, so an unchanged screen is printed once and not every round.
	 */
	private String shown = "";

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidPart.wifi(app);
		AndroidPart.freeStorage(100000);
		AndroidPart.signWithDebugKey(app);
		HttpServer server = GameServer.start(AndroidPart.SERVER_PORT, new File("target/www"), 512);
		try {
			// This is the activity the manifest marks as the launcher; the test does not name it.
			ActivityController<? extends Activity> controller =
					start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			// 600 rounds of 100 ms looper time plus 100 ms real sleep, about a minute. If neither
			// end is reached, the test returns without an assertion after the loop.
			for (int i = 0; i < 600; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					// A showing dialog waits for a person, so the run stops at the first one and
					// prints its text and buttons.
					show(dialogOf(dialog));
					return;
				}
				show(screenOf(controller.get()));
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null) {
					System.out.println("start service " + service.getComponent().getShortClassName());
					// Robolectric only records `startService`, so the service is created and given
					// one start command (flags 0, start id 1) here.
					Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
				}
				Intent started = shadowOf(app).getNextStartedActivity();
				if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
					System.out.println("installer: " + started.getData() + " (" + started.getType() + "); back to the app");
					// The installer is not run. Pausing and resuming is the return to the app,
					// after which SelfUpdateTest expects UnityActivity to be started.
					controller.pause().resume();
				} else if (started != null) {
					// From here, screens are read from the new activity.
					controller = start(started);
					if (controller.get() instanceof UnityActivity) {
						System.out.println("UnityActivity is up");
						return;
					}
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The intent must name its component, since the class is loaded from that name.
	 */
	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	private void show(String screen) {
		if (!screen.equals(shown)) {
			System.out.println(screen);
			shown = screen;
		}
	}

	/**
	 * Gives, for example, "dialog: <message> [OK] [Cancel]". Only buttons that exist and are
	 * visible are listed.
	 */
	private static String dialogOf(AlertDialog dialog) {
		StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getMessage());
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				text.append(" [").append(button.getText()).append("]");
			}
		}
		return text.toString();
	}

	private static String screenOf(Activity activity) {
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName() + ":");
		describe(activity.findViewById(android.R.id.content), text);
		return text.toString();
	}

	/**
	 * Walks the view tree depth first. GONE and INVISIBLE subtrees are skipped, and empty text
	 * views add nothing. Buttons are TextViews, so their labels appear too. A ProgressBar adds its
	 * raw progress value followed by "%".
	 */
	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			text.append("  ").append(((TextView) view).getText());
		} else if (view instanceof ProgressBar) {
			text.append("  [").append(((ProgressBar) view).getProgress()).append("%]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
