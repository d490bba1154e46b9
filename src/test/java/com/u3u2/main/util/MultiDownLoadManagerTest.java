package com.u3u2.main.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.u3u2.main.AndroidPart;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
 * The segmented download (J9).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDownLoadManagerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final List<Integer> finished = Collections.synchronizedList(new ArrayList<Integer>());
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
	private byte[] data = new byte[100003];
	private File target;

	@Before
	public void setUp() throws Exception {
		File served = temp.newFolder("www");
		new Random(7).nextBytes(data);
		Files.write(new File(served, "data.bin").toPath(), data);
		server = GameServer.start(AndroidPart.SERVER_PORT, served, 0);
		target = new File(temp.newFolder("sdcard"), "u3u2/data.bin");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String url(String file) {
		return "http://localhost:" + AndroidPart.SERVER_PORT + "/" + file;
	}

	@Test
	public void segmentsArriveByteForByteAndFinishOnce() throws Exception {
		AndroidPart.freeStorage(1000);
		new MultiDownLoadManager().downFile(url("data.bin"), target.getPath(), callBack);
		AndroidPart.waitFor(() -> !finished.isEmpty(), Duration.ofMillis(100));
		Thread.sleep(200);
		assertEquals(Collections.singletonList(MultiDownLoadManager.DOWN_LOAD_SUCCESS), finished);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void noLengthOrNoRoomStopsBeforeDownloading() throws Exception {
		AndroidPart.freeStorage(1000);
		MultiDownLoadManager manager = new MultiDownLoadManager();
		assertEquals(MultiDownLoadManager.ERROR_INTERNET, manager.downFile(url("missing.bin"), target.getPath(), callBack));
		AndroidPart.freeStorage(10);
		assertEquals(MultiDownLoadManager.ERROR_SDCARD_NO_SPACE, manager.downFile(url("data.bin"), target.getPath(), callBack));
		assertEquals(Collections.emptyList(), finished);
	}
}
