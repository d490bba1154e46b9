/*
 * Downloads a file from the URL given in the start intent to the given path, showing progress in a
 * custom notification. On success, if the file parses as a package archive, it opens the file with
 * ACTION_VIEW. onCreate builds the notification once, and onStart reads the intent extras and
 * launches a DownLoadTask. The download manager reports through updateProgress, which reaches
 * onProgressUpdate on the UI thread, and through downFinished, which posts the final state and
 * stops the service. All layout, string and view ids are looked up by name through
 * ResourceIdManager. When ResourceIdManager.isGc() is true, the service stops without doing
 * anything.
 */
package com.u3u2.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.u3u2.main.util.HttpHelp;
import com.u3u2.main.util.MultiDownLoadManager;
import com.u3u2.main.util.ProgressCallBack;
import com.u3u2.main.util.ResourceIdManager;

import java.io.File;

/**
 * 升级程序的Service，在Service中完成下载的功能
 */
public class UpdateService extends Service {

	/**
	 * Both extras are required; if either is missing, onStart returns without downloading.
	 */
	public static final String DOWN_URL_KEY = "down_url";
	public static final String TARGET_FILE = "target_file_name";

	private NotificationManager mNMgr;
	public static final String LOGTAG = "UpdateService";
	/**
	 * Changes to these views appear only when mNMgr.notify(0, mNotification) is called again.
	 */
	RemoteViews mContentView;
	MultiDownLoadManager multiDownLoadMgr;

	private Notification mNotification;

	/**
	 * Each onStart overwrites these fields, and the running DownLoadTask reads them from the
	 * fields.
	 */
	private String mUrl;
	private String mFileName;

	/**
	 * The task doubles as the manager's ProgressCallBack, so progress and completion arrive on the
	 * same object.
	 */
	class DownLoadTask extends AsyncTask<Integer, Float, Boolean> implements
			ProgressCallBack {

		/*
		 * when download progress changes, show it in the progress bar
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			Log.d(LOGTAG, "download progress = " + values[0]);
			// Progress is a percentage out of 100. The bar truncates it and the text keeps the
			// float, so 42.7 gives bar position 42 and the text "42.7%" inside the down_percenet
			// string.
			int string_down_percent = ResourceIdManager.getInstance().getId(
					"string.down_percenet");
			int id_loading_bar = ResourceIdManager.getInstance().getId(
					"id.loading_bar");
			int id_loading_text = ResourceIdManager.getInstance().getId(
					"id.loading_text");
			mContentView.setProgressBar(id_loading_bar, 100,
					values[0].intValue(), false);
			String downPercent = String.format(getResources().getString(
					string_down_percent), values[0] + "%");
			mContentView.setTextViewText(id_loading_text, downPercent);
			// Reusing id 0 replaces the same notification rather than adding a new one.
			mNMgr.notify(0, mNotification);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			File file = new File(mFileName);
			// Any earlier file at the target path is removed, so the download starts from nothing.
			if (file.exists()) {
				file.delete();
			}

			// a download that does not start gives no callback of its own
			if (multiDownLoadMgr.downFile(mUrl, mFileName, this, 1) != MultiDownLoadManager.DOWN_LOAD_ERROR) {
				downFinished(MultiDownLoadManager.DOWN_LOAD_ERROR);
			}
			// The return value is always true and onPostExecute ignores it; the outcome is
			// reported only through downFinished.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		public void updateProgress(float progress) {
			// publishProgress may be called from a background thread and delivers the value to
			// onProgressUpdate on the UI thread.
			publishProgress(progress);
		}

		@Override
		public void updateSpeed(float readCount) {
		}

		/*
		 * when download finished, show the result and open the downloaded package
		 */
		@Override
		public void downFinished(int state) {

			int id_loading_bar = ResourceIdManager.getInstance().getId(
					"id.loading_bar");
			int id_loading_text = ResourceIdManager.getInstance().getId(
					"id.loading_text");
			int string_down_over = ResourceIdManager.getInstance().getId(
					"string.down_over");
			int string_down_error = ResourceIdManager.getInstance().getId(
					"string.down_error");

			// The bar is filled to 100 whatever the outcome, and only the text shows success or
			// error.
			mContentView.setProgressBar(id_loading_bar, 100, 100, false);
			String downPercent = getResources().getString(string_down_over);
			String downError = getResources().getString(string_down_error);

			if (state == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				mContentView.setTextViewText(id_loading_text, downPercent);
			} else {
				mContentView.setTextViewText(id_loading_text, downError);
			}

			if (state == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				File file = new File(mFileName);
				// getPackageArchiveInfo returns null for a file that is not a parseable package,
				// so only a valid archive is opened.
				PackageInfo packageInfo = getPackageManager()
						.getPackageArchiveInfo(mFileName,
								PackageManager.GET_ACTIVITIES);
				if (file.exists() && packageInfo != null) {
					Log.d(LOGTAG, "file name =" + file.getAbsolutePath());
					Intent intent = new Intent();
					// NEW_TASK is required because the activity is started from a Service context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							HttpHelp.getMIMEType(mFileName));

					PendingIntent contentIntent = PendingIntent
							.getActivity(UpdateService.this, 0, intent,
									0);

					// The notification's tap target is switched from the empty intent to the same
					// view intent, so the file can be opened again later.
					mNotification.contentIntent = contentIntent;
					startActivity(intent);
				} else {
					// A missing or unparseable file replaces the success text with the error text.
					mContentView.setTextViewText(id_loading_text, downError);
					Log.d(LOGTAG, "file not exsits");
					Log.d(LOGTAG, "file name =" + file.getAbsolutePath());
				}
			}
			// posts the outcome: the final text, and the installer for a tap after a download
			mNMgr.notify(0, mNotification);
			// The service stops after one download, whatever the outcome.
			UpdateService.this.stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started only; it cannot be bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "\u4e0b\u8f7d\u670d\u52a1\u88ab\u521d\u59cb\u5316");
		// Without ResourceIdManager data, no ids can be resolved, so the service stops before
		// building anything.
		if (ResourceIdManager.getInstance().isGc()) {
			Log.d(LOGTAG,
					"\u5e94\u7528\u5df2\u7ecf\u88ab\u9000\u51fa,\u5b9e\u4f8b\u6570\u636e\u5df2\u7ecf\u88ab\u56de\u6536\uff0c\u6ca1\u6709\u529e\u6cd5\u5f00\u542f\u4e0b\u8f7d\u670d\u52a1");
			stopSelf();
			return;
		}
		Log.d(LOGTAG,
				"\u5b58\u5728\u8d44\u6e90\uff0c\u6ca1\u6709\u88ab\u56de\u6536\uff0c\u53ef\u4ee5\u5f00\u542f");
		multiDownLoadMgr = new MultiDownLoadManager();
		int layout_loading_bar = ResourceIdManager.getInstance().getId(
				"layout.loading_bar");
		int drawable_icon = ResourceIdManager.getInstance().getId(
				"drawable.icon");
		int string_app_name = ResourceIdManager.getInstance().getId(
				"string.app_name");
		int id_loading_bar = ResourceIdManager.getInstance().getId(
				"id.loading_bar");
		mNMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification(drawable_icon, getResources()
				.getString(string_app_name), System.currentTimeMillis());
		mContentView = new RemoteViews(getPackageName(), layout_loading_bar);
		// The bar starts as indeterminate until the first progress update.
		mContentView.setProgressBar(id_loading_bar, 100, 0, true);
		// An empty intent serves as the tap target until a successful download replaces it.
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		mNotification.contentIntent = contentIntent;
		mNotification.contentView = mContentView;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(LOGTAG, "\u4e0b\u8f7d\u670d\u52a1\u88ab\u521d\u59cb\u5316");
		// The check is repeated because onStart still runs after an early return from onCreate,
		// when multiDownLoadMgr and the notification are still null.
		if (ResourceIdManager.getInstance().isGc()) {
			Log.d(LOGTAG,
					"\u5e94\u7528\u5df2\u7ecf\u88ab\u9000\u51fa,\u5b9e\u4f8b\u6570\u636e\u5df2\u7ecf\u88ab\u56de\u6536\uff0c\u6ca1\u6709\u529e\u6cd5\u5f00\u542f\u4e0b\u8f7d\u670d\u52a1");
			stopSelf();
			return;
		}
		Log.d(LOGTAG,
				"\u5b58\u5728\u8d44\u6e90\uff0c\u6ca1\u6709\u88ab\u56de\u6536\uff0c\u53ef\u4ee5\u5f00\u542f");
		Log.d(LOGTAG, "\u4e0b\u8f7d\u670d\u52a1\u88ab\u521d\u59cb\u5316");
		if (intent != null) {
			mUrl = intent.getStringExtra(DOWN_URL_KEY);
			mFileName = intent.getStringExtra(TARGET_FILE);
			if (mUrl == null) {
				Log.d(LOGTAG,
						"\u4e0b\u8f7d\u670d\u52a1\u7684\u5730\u5740\u6ca1\u6709\u6536\u5230\uff0c\u4e0d\u5f00\u542f\u4e0b\u8f7d\u4efb\u52a1");
				return;
			}
			if (mFileName == null) {
				Log.d(LOGTAG,
						"\u4e0b\u8f7d\u670d\u52a1\u7684\u5b58\u50a8\u8def\u5f84\u6ca1\u6709\u6536\u5230,\u4e0d\u5f00\u542f\u4e0b\u8f7d\u4efb\u52a1");
				return;
			}
			// The task takes no parameters and reads mUrl and mFileName from the fields.
			new DownLoadTask().execute();
		} else {
			Log.d(LOGTAG,
					"\u4e0b\u8f7d\u670d\u52a1\u6ca1\u6709\u63a5\u53d7\u7684\u542f\u52a8\u4e0b\u8f7d\u7684\u610f\u56fe");
		}
		Log.d(LOGTAG, "onStart url =" + mUrl);
	}

}
