/*
 * Tests UpdateService's background download through its notification. setUp prepares resource
 * lookup and 1000 free blocks. It serves a signed package and a non-package text file from a
 * GameServer whose third argument is 20000, and it fixes a target path under a temporary folder.
 * `download` builds the service with the URL and target extras and gives it one start command.
 * `shown` reads the loading text by inflating the RemoteViews of notification 0. Tests wait until
 * that text shows progress, completion or error.
 */
package com.u3u2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.u3u2.main.util.ResourceIdManager;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background download of UpdateService and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HttpServer server;
	private File target;

	@Before
	public void setUp() throws Exception {
		// Loaded with the app's R class name before any service is built.
		ResourceIdManager.getInstance().init("com.u3u2.main.R");
		AndroidPart.freeStorage(1000);
		File served = temp.newFolder("www");
		Files.copy(SelfUpdateTest.UPDATE_APK.toPath(), new File(served, "update.apk").toPath());
		Files.write(new File(served, "notes.txt").toPath(), "not a package".getBytes());
		// slow enough for the percent to be seen
		server = GameServer.start(AndroidPart.SERVER_PORT, served, 20000);
		// Only the temporary folder exists; the u3u2 subfolder is not created here.
		target = new File(temp.newFolder("sdcard"), "u3u2/update.apk");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private UpdateService download(String file) {
		Intent intent = new Intent()
				.putExtra(UpdateService.DOWN_URL_KEY, AndroidPart.url(file))
				.putExtra(UpdateService.TARGET_FILE, target.getPath());
		// One start command (flags 0, start id 1) begins the download.
		return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
	}

	private static String shown(UpdateService service) {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Before the service posts notification 0 there is no notification, so the text is "".
		Notification notification = shadowOf(nm).getNotification(0);
		if (notification == null) {
			return "";
		}
		// The RemoteViews are inflated to read the text view the notification would show.
		TextView text = notification.contentView.apply(service, null).findViewById(R.id.loading_text);
		return text.getText().toString();
	}

	@Test
	public void percentIsShownThenInstallerWhenDone() throws Exception {
		UpdateService service = download("update.apk");
		// Waits for a text such as "已下载 42.5%", with one decimal.
		AndroidPart.waitFor(() -> shown(service).matches("已下载 \\d+\\.\\d%"), Duration.ofMillis(100));
		AndroidPart.waitFor(() -> shadowOf(service).peekNextStartedActivity() != null, Duration.ofMillis(100));
		Intent installer = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(SelfUpdateTest.APK_TYPE, installer.getType());
		assertEquals(target.getAbsolutePath(), installer.getData().getPath());
		// When done, the notification's text must change to `down_over`.
		assertEquals(service.getString(R.string.down_over), shown(service));
	}

	@Test
	public void downloadThatIsNoPackageOrMissingShowsDownloadError() throws Exception {
		for (String file : new String[] { "notes.txt", "missing.apk" }) {
			((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			UpdateService service = download(file);
			AndroidPart.waitFor(() -> shown(service).equals(service.getString(R.string.down_error)), Duration.ofMillis(100));
			// Neither a file that is not a package nor a 404 may lead to the installer.
			assertNull(shadowOf(service).getNextStartedActivity());
		}
	}
}
