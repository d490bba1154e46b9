package com.u3u2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.reyun.sdk.ReYun;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's host and the calls that the game makes on it (J10 to J14).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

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
		assertEquals(Arrays.asList("init[com.u3u2.main, ]"), logged(ReYun.LOG_TAG));
	}

	@Test
	public void filesFolderIsMadeAndAppIdIsPackage() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		File folder = activity.getFilesDir();
		folder.delete();
		assertEquals(folder.getAbsolutePath(), activity.getTheFilesDir());
		assertTrue(folder.isDirectory());
		assertEquals("com.u3u2.main", activity.getAppID());
	}

	@Test
	public void analyticsCallsArePassedOn() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		UnityActivity.ReYun_Game_Login("ann", 3, "s1");
		UnityActivity.ReYun_Game_Register("ann", "guest", 1, "s1");
		UnityActivity.ReYun_Game_Event("quest", "a", "b");
		UnityActivity.ReYun_Game_SetEvent("shop", "c", "d");
		UnityActivity.ReYun_Game_SetPayMent("t9", "card", "CNY", 6.0f, 60.0f, "gems", 60L, 3);
		UnityActivity.ReYun_Game_SetEconomy("sword", 2L, 30.0f, 3);
		assertEquals("device-7", UnityActivity.ReYun_Game_GetDeviceId());
		assertEquals(Arrays.asList("init[com.u3u2.main, ]", "login[ann, 3, s1, ]",
				"register[ann, guest, UNKNOWN, 1, s1]", "event[quest, a, b]", "event[shop, c, d]",
				"payment[t9, card, CNY, 6.0, 60.0, gems, 60, 3]", "economy[sword, 2, 30.0, 3]"),
				logged(ReYun.LOG_TAG));
	}
}
