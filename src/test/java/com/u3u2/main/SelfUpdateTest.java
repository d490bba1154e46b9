/*
 * Exercises VerifyActivity's version check against a GameServer that serves a per-test folder.
 * `offer` writes version.json into that folder and only then starts the server, so a test that
 * never calls it has nothing listening. Each test sets storage, Wi-Fi and the debug-key signature,
 * then starts VerifyActivity. It waits, through AndroidPart.waitFor, for either a started activity
 * or a dialog. Installer intents are checked for the package MIME type and file path, and
 * `controller` is kept so a test can pause and resume the activity as the installer's return.
 */
package com.u3u2.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.u3u2.main.util.HttpHelp;

import gameserver.GameServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The version check and the self-update against the game's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SelfUpdateTest {
	/**
	 * Tests never serve this file directly; they copy it into their own folder. UpdateServiceTest
	 * reads it too.
	 */
	static final File UPDATE_APK = new File("target/www/update.apk");
	/**
	 * Matches what HttpHelp.getMIMEType returns for ".apk".
	 */
	static final String APK_TYPE = "application/vnd.android.package-archive";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;
	private File served;
	private HttpServer server;
	private ActivityController<VerifyActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AndroidPart.wifi(app);
		// 1000 free blocks is enough for the package; tooLittleSpaceShowsSpaceDialog drops it to
		// 0.
		AndroidPart.freeStorage(1000);
		AndroidPart.signWithDebugKey(app);
		served = temp.newFolder("www");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	// the server offers versionCode, to be downloaded from file
	private void offer(String versionCode, String file) throws Exception {
		Files.write(new File(served, "version.json").toPath(), ("{\"latestVersionInfo\": {\"versionName\": \"v\","
				+ " \"versionCode\": \"" + versionCode + "\", \"downloadUrl\": \"" + AndroidPart.url(file) + "\"}}")
				.getBytes(StandardCharsets.UTF_8));
		// The server is started only here and stopped in tearDown.
		server = GameServer.start(AndroidPart.SERVER_PORT, served, 0);
	}

	private VerifyActivity start() {
		controller = Robolectric.buildActivity(VerifyActivity.class).setup();
		return controller.get();
	}

	private Intent awaitStarted(VerifyActivity activity) throws InterruptedException {
		// Waits with `peek` so the intent is still there, then `get` takes it off the queue.
		AndroidPart.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, Duration.ofMillis(100));
		return shadowOf(activity).getNextStartedActivity();
	}

	private void awaitDialog(VerifyActivity activity, String name) throws InterruptedException {
		// Waits for any dialog, then `dialogSaying` asserts that it shows and carries the named
		// string resource.
		AndroidPart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofMillis(100));
		VerifyActivityTest.dialogSaying(activity, name);
	}

	private static void assertInstaller(Intent intent, File apk) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(APK_TYPE, intent.getType());
		// The intent's data must point at the package file's absolute path.
		assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
	}

	// an update.apk left by an earlier run: the package that the build signed as version 2
	private File leftover() throws Exception {
		// This path is where the app finds a leftover: leftoverOfServerVersionIsInstalledAtOnce
		// expects the installer on this very file.
		File apk = new File(Environment.getExternalStorageDirectory(), "u3u2/update.apk");
		apk.getParentFile().mkdirs();
		Files.copy(UPDATE_APK.toPath(), apk.toPath());
		return apk;
	}

	@Test
	public void sameVersionGoesToGame() throws Exception {
		offer("1", "update.apk");
		VerifyActivity activity = start();
		// With versionCode 1 offered, no package is fetched and UnityActivity is the first
		// activity started.
		assertEquals(UnityActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
	}

	@Test
	public void serverDownShowsNetworkError() throws Exception {
		// No `offer`, so no server runs and the version request fails.
		awaitDialog(start(), "network_error_hint");
	}

	@Test
	public void smallPackageIsDownloadedThenInstalledThenGameOnReturn() throws Exception {
		Files.copy(UPDATE_APK.toPath(), new File(served, "update.apk").toPath());
		offer("2", "update.apk");
		VerifyActivity activity = start();
		File apk = new File(AppEntryConst.FILE_PATH, "update.apk");
		assertInstaller(awaitStarted(activity), apk);
		// The downloaded file must be byte-for-byte the served package.
		assertArrayEquals(Files.readAllBytes(UPDATE_APK.toPath()), Files.readAllBytes(apk.toPath()));
		// Pausing and resuming is the return from the installer, which must lead to the game.
		controller.pause().resume();
		assertEquals(UnityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingPackageShowsNetworkError() throws Exception {
		// The version answer names a file the server lacks, so the download gets a 404.
		offer("2", "missing.apk");
		awaitDialog(start(), "network_error_hint");
	}

	@Test
	public void tooLittleSpaceShowsSpaceDialog() throws Exception {
		// Free space is set to zero before the start, so the space check fails even though the
		// package is served.
		AndroidPart.freeStorage(0);
		Files.copy(UPDATE_APK.toPath(), new File(served, "update.apk").toPath());
		offer("2", "update.apk");
		awaitDialog(start(), "sdcard_not_enough_space");
	}

	@Test
	public void leftoverOfServerVersionIsInstalledAtOnce() throws Exception {
		File apk = leftover();
		// No update.apk is copied into the served folder, so the installer can only have come from
		// the leftover.
		offer("2", "update.apk");
		assertInstaller(awaitStarted(start()), apk);
	}

	@Test
	public void leftoverOfOtherVersionIsDeletedAndRunningServiceIsNotStartedAgain() throws Exception {
		File apk = leftover();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, UpdateService.class);
		// UpdateService is reported as already running, so the app must not start it again.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// The offered code 3 differs from the leftover's version, so the leftover must be deleted.
		offer("3", "update.apk");
		awaitDialog(start(), "downloading_back");
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void largePackageGoesToUpdateService() throws Exception {
		try (RandomAccessFile big = new RandomAccessFile(new File(served, "big.apk"), "rw")) {
			// A sparse file of 5242881 bytes, one byte over the foreground limit, so the HEAD
			// length sends the download to UpdateService.
			big.setLength(HttpHelp.FORGROUND_MAX_LENGTH + 1);
		}
		offer("2", "big.apk");
		awaitDialog(start(), "downloading_back");
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(AndroidPart.url("big.apk"), service.getStringExtra("down_url"));
		// FILE_PATH already ends in "/", so plain concatenation gives the file path.
		assertEquals(AppEntryConst.FILE_PATH + "update.apk", service.getStringExtra("target_file_name"));
	}
}
