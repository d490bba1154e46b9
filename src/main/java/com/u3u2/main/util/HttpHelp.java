/*
 * Reports the device's network state and makes the app's HTTP calls. Every request goes through
 * `request`, which sends a GET or a POST, reads the whole answer into memory and always
 * disconnects. The JSON helpers decode those bytes as UTF-8. `isDownLoadForgound` decides from a
 * HEAD request whether an update package is small enough to download in the foreground. The single
 * instance is re-pointed at the latest Context on each `getInstance` call, so `checkNetState` and
 * `commonGetUrlRequest` use whichever Context asked last.
 */
package com.u3u2.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能：网络状态和与服务器的HTTP请求
 */
public class HttpHelp {

	public static final int NET_NONE = 0;
	public static final int NET_MOBILE = 1;
	public static final int NET_WIFI = 2;

	// 超过此大小的安装包交给后台服务下载
	public static final int FORGROUND_MAX_LENGTH = 5 * 1024 * 1024;

	private static HttpHelp httpHelp;
	private Context mContext;

	private HttpHelp() {
	}

	public static synchronized HttpHelp getInstance(Context context) {
		if (httpHelp == null) {
			httpHelp = new HttpHelp();
		}
		// The Context is replaced on every call, not only when the instance is made.
		httpHelp.mContext = context;
		return httpHelp;
	}

	/**
	 * @return 0:没有联网;1:手机流量;2:WIFI
	 */
	public int checkNetState() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		// Any connected network that is not Wi-Fi counts as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}

	// 向服务器询问安装包的长度，不超过限制的在前台下载
	public boolean isDownLoadForgound(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("HEAD");
			// `getContentLength` is -1 when the server sends no length, so a package of unknown
			// size also counts as small. The limit is 5 × 1024 × 1024 = 5242880 bytes, so 5242881
			// bytes goes to the background.
			return conn.getContentLength() <= FORGROUND_MAX_LENGTH;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GETs the URL held in the string resource urlId, filled with params, and parses the answer.
	 */
	public JSONObject commonGetUrlRequest(int urlId, String[] params) throws KukaException {
		// The resource string is a format pattern: with two `%s` and params {"a", "1"}, both are
		// filled in order.
		String url = String.format(mContext.getString(urlId), (Object[]) params);
		try {
			return new JSONObject(new String(DownLoad(url), "UTF-8"));
		} catch (IOException | JSONException e) {
			// Both a failed transfer and an answer that is not JSON become KukaException, with the
			// URL as the message.
			throw new KukaException(url, e);
		}
	}

	public byte[] DownLoad(String url) throws IOException {
		return request(url, null);
	}

	public JSONObject uploadPostUrlRequest(String url, byte[] data) throws IOException, JSONException {
		return new JSONObject(new String(request(url, data), "UTF-8"));
	}

	// GET, or POST of body when it is not null; returns the answer's bytes
	private byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// On an error status, such as 404, `getInputStream` throws IOException, so a missing
			// file never yields an empty answer.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int readNum;
			while ((readNum = in.read(buffer)) != -1) {
				answer.write(buffer, 0, readNum);
			}
			in.close();
			return answer.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	public static String getMIMEType(String fileName) {
		// The extension is the text after the last dot, in lower case: "Update.APK" gives "apk". A
		// name without a dot is taken whole.
		String end = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if ("apk".equals(end)) {
			return "application/vnd.android.package-archive";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		// Extensions unknown to MimeTypeMap fall back to the wildcard type.
		return type == null ? "*/*" : type;
	}

	/**
	 * A request to the server that failed or got no usable answer.
	 */
	public static class KukaException extends Exception {
		public KukaException(String url, Throwable cause) {
			super(url, cause);
		}
	}
}
