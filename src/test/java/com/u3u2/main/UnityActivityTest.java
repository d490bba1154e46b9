/*
 * Checks UnityActivity's calls for the game: the analytics calls, the file and app-id helpers,
 * voice chat, and sound playback. Effects are observed through Robolectric's log, under the tags
 * of the ReYun, UnityPlayer and CommonUtils classes, and through the files a GameServer receives
 * at its upload path. Voice tests queue samples and recognised text with `CoreControl.hear`, then
 * call `StartListener` and `StopListener`. They wait for the message to the game, because upload
 * and sending happen off the main thread.
 */
package com.u3u2.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.reyun.sdk.ReYun;
import com.sogou.speech.framework.CoreControl;
import com.sogou.speech.utils.CommonUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's host and the calls that the game makes on it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
	private static final String UPLOAD_URL = "http://localhost:" + AndroidPart.SERVER_PORT + GameServer.UPLOAD_PATH;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private File serve() throws Exception {
		File served = temp.newFolder("www");
		server = GameServer.start(AndroidPart.SERVER_PORT, served, 0);
		return served;
	}

	/**
	 * Gives only the message texts for one tag, in the order they were logged.
	 */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startStartsAnalytics() {
		Robolectric.buildActivity(UnityActivity.class).setup();
		// Starting the activity alone must bring exactly one analytics init, with the package name
		// and an empty second value.
		assertEquals(Arrays.asList("init[com.u3u2.main, ]"), logged(ReYun.LOG_TAG));
	}

	@Test
	public void filesFolderIsMadeAndAppIdIsPackage() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		File folder = activity.getFilesDir();
		// The folder is deleted first, so `getTheFilesDir` must create it again.
		folder.delete();
		assertEquals(folder.getAbsolutePath(), activity.getTheFilesDir());
		assertTrue(folder.isDirectory());
		assertEquals("com.u3u2.main", activity.getAppID());
	}

	@Test
	public void analyticsCallsArePassedOn() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Sets the ID that `ReYun_Game_GetDeviceId` must return.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		UnityActivity.ReYun_Game_Login("ann", 3, "s1");
		UnityActivity.ReYun_Game_Register("ann", "guest", 1, "s1");
		UnityActivity.ReYun_Game_Event("quest", "a", "b");
		UnityActivity.ReYun_Game_SetEvent("shop", "c", "d");
		UnityActivity.ReYun_Game_SetPayMent("t9", "card", "CNY", 6.0f, 60.0f, "gems", 60L, 3);
		UnityActivity.ReYun_Game_SetEconomy("sword", 2L, 30.0f, 3);
		assertEquals("device-7", UnityActivity.ReYun_Game_GetDeviceId());
		// Calls are logged in call order after the init. `SetEvent` is logged as "event" like
		// `Event`, and floats print as "6.0".
		assertEquals(Arrays.asList("init[com.u3u2.main, ]", "login[ann, 3, s1, ]",
				"register[ann, guest, UNKNOWN, 1, s1]", "event[quest, a, b]", "event[shop, c, d]",
				"payment[t9, card, CNY, 6.0, 60.0, gems, 60, 3]", "economy[sword, 2, 30.0, 3]"),
				logged(ReYun.LOG_TAG));
	}

	@Test
	public void voiceChatUploadsRecordingAndSendsTextToGame() throws Exception {
		File served = serve();
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		activity.setRecUploadURL(UPLOAD_URL);
		// Four samples and two result lists. The text for the game is the first choice of each
		// list joined: "你好" + "世界".
		CoreControl.hear(new short[] { 1, -2, 300, 32767 },
				Arrays.asList(Arrays.asList("你好", "你号"), Arrays.asList("世界")));
		activity.StartListener();
		activity.StopListener();
		AndroidPart.waitFor(() -> !logged(UnityPlayer.LOG_TAG).isEmpty(), Duration.ofMillis(100));
		File[] uploads = served.listFiles();
		assertEquals(1, uploads.length);
		// Samples are stored as 16-bit little-endian: 1 gives 1,0; -2 gives -2,-1; 300 (0x012C)
		// gives 44,1; 32767 gives -1,127.
		assertArrayEquals(new byte[] { 1, 0, -2, -1, 44, 1, -1, 127 }, Files.readAllBytes(uploads[0].toPath()));
		String url = AndroidPart.url(uploads[0].getName());
		// Eight uploaded bytes give 8 / 3600.0 × 3 + 0.5 ≈ 0.507, formatted with one decimal as
		// UnityActivity must send it.
		String length = String.format("%.1f", 8 / 3600.0 * 3 + 0.5);
		assertEquals(Arrays.asList("ScriptsRoot.onChat(" + url + "|你好世界|" + length + ")"), logged(UnityPlayer.LOG_TAG));
	}

	@Test
	public void failedUploadStillSendsTextAndNextChatStandsAlone() throws Exception {
		File served = serve();
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Uploading to a path the server doesn't accept fails. The game still gets the text, with
		// an empty URL and length 0.
		activity.setRecUploadURL(AndroidPart.url("no-upload-here"));
		CoreControl.hear(new short[] { 5, 6 }, Arrays.asList(Arrays.asList("你好")));
		activity.StartListener();
		activity.StopListener();
		AndroidPart.waitFor(() -> !logged(UnityPlayer.LOG_TAG).isEmpty(), Duration.ofMillis(100));
		activity.setRecUploadURL(UPLOAD_URL);
		CoreControl.hear(new short[] { 7 }, Arrays.asList(Arrays.asList("世界")));
		activity.StartListener();
		activity.StopListener();
		AndroidPart.waitFor(() -> logged(UnityPlayer.LOG_TAG).size() == 2, Duration.ofMillis(100));
		String url = AndroidPart.url(served.listFiles()[0].getName());
		String length = String.format("%.1f", 2 / 3600.0 * 3 + 0.5);
		assertEquals(Arrays.asList("ScriptsRoot.onChat(|你好|0)", "ScriptsRoot.onChat(" + url + "|世界|" + length + ")"),
				logged(UnityPlayer.LOG_TAG));
		// The second chat uploads only its own single sample, so the wave buffer holds 2 bytes and
		// nothing from the failed first chat.
		assertEquals(2, activity.mWaveBuffer.size());
	}

	@Test
	public void nothingHeardSendsNothingToGame() throws Exception {
		File served = serve();
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		activity.setRecUploadURL(UPLOAD_URL);
		activity.StartListener();
		activity.StopListener();
		// There is no event to wait for here, so real time and one looper idle give a wrong upload
		// or message the chance to appear.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, served.listFiles().length);
		assertEquals(Collections.emptyList(), logged(UnityPlayer.LOG_TAG));
	}

	@Test
	public void soundIsDownloadedAndPlayed() throws Exception {
		Files.write(new File(serve(), "ding.wav").toPath(), new byte[1234]);
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		activity.PlaySound(AndroidPart.url("ding.wav"));
		AndroidPart.waitFor(() -> !logged(CommonUtils.LOG_TAG).isEmpty(), Duration.ofMillis(100));
		// The played sound must be exactly the 1234 bytes served.
		assertEquals(Arrays.asList("playAudio 1234 bytes"), logged(CommonUtils.LOG_TAG));
	}
}
