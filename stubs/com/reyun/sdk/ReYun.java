/*
 * initWithKeyAndChannelId stores the application context that getDeviceId later uses to read the
 * Android ID, so initWithKeyAndChannelId must be called before getDeviceId.
 */
package com.reyun.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the analytics SDK: each call is logged under the tag "ReYun" as
 * "call[arguments]" instead of being sent to the analytics service.
 */
public class ReYun {
	public static final String LOG_TAG = "ReYun";

	public enum Gender {
		UNKNOWN
	}

	private static Context context;

	private static void log(String call, Object... args) {
		Log.i(LOG_TAG, call + Arrays.toString(args));
	}

	public static void initWithKeyAndChannelId(Context appContext, String channelId) {
		context = appContext;
		log("init", appContext.getPackageName(), channelId);
	}

	public static void setLoginWithAccountID(String accountId, int level, String server, String gender) {
		log("login", accountId, level, server, gender);
	}

	public static void setRegisterWithAccountID(String accountId, String accountType, Gender gender, int level,
			String server) {
		log("register", accountId, accountType, gender, level, server);
	}

	public static void setNEvent(String eventName, String value1, String value2) {
		log("event", eventName, value1, value2);
	}

	public static void setPayment(String transactionId, String paymentType, String currencyType,
			float currencyAmount, float virtualCoinAmount, String iapName, long iapAmount, int level) {
		log("payment", transactionId, paymentType, currencyType, currencyAmount, virtualCoinAmount, iapName,
				iapAmount, level);
	}

	public static void setEconomy(String itemName, long itemAmount, float itemTotalPrice, int level) {
		log("economy", itemName, itemAmount, itemTotalPrice, level);
	}

	// the device's own id
	public static String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
