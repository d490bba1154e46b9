/*
 * Checks MultiDownLoadManager.downFile against a local GameServer that serves a seeded random
 * file. The cases are a full download that must match byte for byte with exactly one success
 * callback, a download with no callback, a server that answers every request with the whole file,
 * and the error codes returned for a missing file or too little storage. setUp starts a fresh
 * server before each test and tearDown stops it. Results arrive in the shared finished list, which
 * callBack fills.
 */
package com.u3u2.main.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.u3u2.main.AndroidPart;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The segmented download.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDownLoadManagerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Synchronized because downFinished may run on a download thread while the test thread reads
	 * the list.
	 */
	private final List<Integer> finished = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Only downFinished is recorded; progress and speed calls are dropped.
	 */
	private final ProgressCallBack callBack = new ProgressCallBack() {
		public void updateProgress(float progress) {
		}

		public void updateSpeed(float speed) {
		}

		public void downFinished(int state) {
			finished.add(state);
		}
	};
	private HttpServer server;
	/**
	 * 100003 bytes is 12 full 8192-byte server buffers plus 1699 bytes, and Random(7) gives the
	 * same bytes on every run.
	 */
	private byte[] data = new byte[100003];
	private File target;

	@Before
	public void setUp() throws Exception {
		File served = temp.newFolder("www");
		new Random(7).nextBytes(data);
		Files.write(new File(served, "data.bin").toPath(), data);
		// A rate of 0 makes GameServer send 8192-byte buffers with no sleeps.
		server = GameServer.start(AndroidPart.SERVER_PORT, served, 0);
		// The sdcard/u3u2 folder is not made here; only the first test creates it before
		// downloading.
		target = new File(temp.newFolder("sdcard"), "u3u2/data.bin");
	}

	@After
	public void tearDown() {
		// Every test binds the same SERVER_PORT, so this server has to be stopped before the next
		// setUp.
		server.stop(0);
	}

	@Test
	public void segmentsArriveByteForByteAndFinishOnce() throws Exception {
		AndroidPart.freeStorage(1000);
		// An unrelated file in the target folder must still exist after the download.
		File other = new File(target.getParentFile(), "other.txt");
		other.getParentFile().mkdirs();
		other.createNewFile();
		new MultiDownLoadManager().downFile(AndroidPart.url("data.bin"), target.getPath(), callBack);
		AndroidPart.waitFor(() -> !finished.isEmpty(), Duration.ofMillis(100));
		// The pause gives any second downFinished call time to arrive, so the singleton comparison
		// shows there was exactly one.
		Thread.sleep(200);
		assertEquals(Collections.singletonList(MultiDownLoadManager.DOWN_LOAD_SUCCESS), finished);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		assertTrue(other.exists());
	}

	@Test
	public void withoutCallBackTheDownloadStillEnds() throws Exception {
		AndroidPart.freeStorage(1000);
		new MultiDownLoadManager().downFile(AndroidPart.url("data.bin"), target.getPath(), null);
		AndroidPart.waitFor(() -> target.length() == data.length && Arrays.equals(data, read(target)), Duration.ofMillis(100));
	}

	@Test
	public void serverIgnoringRangeIsAnError() throws Exception {
		AndroidPart.freeStorage(1000);
		// Answers every request with 200 and the whole file, whatever Range header it carries.
		HttpServer whole = HttpServer.create(new InetSocketAddress("localhost", AndroidPart.SERVER_PORT + 1), 0);
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		whole.start();
		try {
			new MultiDownLoadManager().downFile("http://localhost:" + (AndroidPart.SERVER_PORT + 1) + "/data.bin",
					target.getPath(), callBack);
			AndroidPart.waitFor(() -> !finished.isEmpty(), Duration.ofMillis(100));
			Thread.sleep(200);
			assertTrue(finished.contains(MultiDownLoadManager.DOWN_LOAD_ERROR));
			assertFalse(finished.contains(MultiDownLoadManager.DOWN_LOAD_SUCCESS));
			assertEquals(data.length, target.length());
		} finally {
			whole.stop(0);
		}
	}

	/**
	 * Rethrows IOException unchecked, so the waitFor condition lambda needs no try block.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void noLengthOrNoRoomStopsBeforeDownloading() throws Exception {
		AndroidPart.freeStorage(1000);
		MultiDownLoadManager manager = new MultiDownLoadManager();
		// GameServer answers missing.bin with 404. Both errors come back as downFile's return
		// value, and the last assertion shows downFinished is never called for them.
		assertEquals(MultiDownLoadManager.ERROR_INTERNET, manager.downFile(AndroidPart.url("missing.bin"), target.getPath(), callBack));
		AndroidPart.freeStorage(10);
		assertEquals(MultiDownLoadManager.ERROR_SDCARD_NO_SPACE, manager.downFile(AndroidPart.url("data.bin"), target.getPath(), callBack));
		assertEquals(Collections.emptyList(), finished);
	}
}
