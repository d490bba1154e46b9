/*
 * Downloads one URL into a local file by splitting it into byte ranges that parallel threads fetch
 * at once. downFile clears the target path, reads the content length, checks free external storage
 * and presizes a RandomAccessFile. It then starts threadMax DownFileThread instances, each writing
 * its own range at its own offsets. The threads share the open file (locked per write), the
 * completeLength counter and a CountDownLatch; the thread that counts the latch down to zero
 * reports success and closes the file. Meanwhile a one-second CountDownTimer turns the growth of
 * completeLength into speed and percent progress for the ProgressCallBack.
 */
package com.u3u2.main.util;

import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/*
 * 功能：多线程分段下载管理类
 */
public class MultiDownLoadManager {

	public static final String LOG_TAG = "MultiDownLoadManager";

	// 下载任务队列
	private ArrayList<Thread> taskList;
	// 回调接口
	ProgressCallBack callBack;
	// 文件总长度
	private int totalLength;
	// 记录已经下载的字节数
	private long completeLength;
	// 线程最多同时开5个
	public static int THREAD_MAX_DEF = 5;


	/**
	 * State codes passed to downFinished; downFile also returns DOWN_LOAD_ERROR from its last line
	 * once threads are started, so the outcome of a started download comes through the callback.
	 */
	public static final int DOWN_LOAD_ERROR = 0;
	public static final int DOWN_LOAD_SUCCESS = 1;
	
	/**
	 * Return codes of downFile; ERROR_INVALID shares the value 0 with DOWN_LOAD_ERROR.
	 */
	public static final int ERROR_INVALID = 0;
	public static final int ERROR_SDCARD_NO_SPACE = 1;
	public static final int ERROR_INTERNET = 2;
	public static final int ERROR_IO = 3;
	/**
	 * Holds one count per segment thread and is replaced on each downFile call.
	 */
	private CountDownLatch latch;
	
	// constructor
	public MultiDownLoadManager() {
		taskList = new ArrayList<Thread>();
	}

	// 默认下载
	public int downFile(String update_url, String path, ProgressCallBack call) {
		return downFile(update_url, path, call, THREAD_MAX_DEF);
	}

	// 按 threadMax 个线程分段下载
	public int downFile(final String update_url, final String path,
			ProgressCallBack call, int threadMax) {

		completeLength = 0;
		totalLength = 0;
		// The latch reaches zero only after every one of the threadMax segments has counted down;
		// a threadMax of 0 makes the later division throw ArithmeticException, which neither catch
		// block handles.
		latch = new CountDownLatch(threadMax);
		
		// Reset together with completeLength so the first tick measures from zero.
		oldReadCount = 0;
		// 清空缓存
		taskList.clear();

		// Stops a timer left running by an earlier call before the shared counters are reused.
		speedTimer.cancel();
		callBack = call;

		URL url = null;
		Log.d(LOG_TAG, "MultiDownLoadManager downFile update_url=" + update_url
				+ ";path=" + path);
		try {
			File zipFile = new File(path);
			// A folder standing at the target path is removed; an old copy of the file is
			// replaced below.
			if (zipFile.isDirectory()) {
				deleteSDCardFolder(zipFile);
			}
			if (zipFile.exists()) {
				zipFile.delete();
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "  exists");
			} else {
				File pFile = zipFile.getParentFile();
				if (!pFile.exists()) {
					pFile.mkdirs();
				}
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "not  exists");
			}

			// 根据情况，分配多线程下载

			url = new URL(update_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// This connection only supplies the length, which is -1 when the server sends none.
			totalLength = conn.getContentLength();
			Log.d(LOG_TAG, "totalLength is " + totalLength);
			// Checked before the file is grown, so a full card is reported without writing
			// anything.
			boolean hasSpace = checkEnoughSpace(totalLength);
			if(!hasSpace){
				conn.disconnect();
				return ERROR_SDCARD_NO_SPACE;
			}
			
			RandomAccessFile randomFile = new RandomAccessFile(zipFile, "rw");
			Log.d(LOG_TAG, "RandomAccessFile create success");
			
			if(totalLength > 0){
				// Presizing lets every thread seek to any offset inside its range.
				randomFile.setLength(totalLength);
			}else{
				Log.d(LOG_TAG, "the connect totallength is " 
						  + totalLength + " is invalid");
				randomFile.close();
				conn.disconnect();
				return ERROR_INTERNET;
			}

			conn.disconnect();
			// Started only once the file is sized and the length is known, since onTick divides by
			// totalLength.
			speedTimer.start();

			// 分 threadMax 段写入文件，最后一段包含余数
			int packageLength = totalLength / threadMax;
			int leftLength = totalLength % threadMax;

			for (int i = 0; i < threadMax; i++) {
				int startPos = packageLength * i;
				// Example: totalLength 10003, threadMax 5 gives packageLength 2000 and leftLength
				// 3, so ranges are 0-1999 through 6000-7999, and the last becomes 8000-10002.
				int endPos = packageLength * (i + 1) - 1;

				if (i == threadMax - 1) {
					endPos = endPos + leftLength;
				}

				Log.d(LOG_TAG, "startPos is " + startPos);
				Log.d(LOG_TAG, "endPos is " + endPos);

				// All threads share the one RandomAccessFile and callback.
				Thread thread = new DownFileThread(update_url, path, startPos,
						endPos, randomFile, callBack);
				thread.start();
				taskList.add(thread);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(callBack != null){
				callBack.downFinished(DOWN_LOAD_ERROR);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_IO;
		}
		return DOWN_LOAD_ERROR;
	}

	class DownFileThread extends Thread {

		private RandomAccessFile outFile;
		private int startPos;
		private int endPos;
		private String update_url;
		private String file_path;
		private ProgressCallBack callBack;

		public DownFileThread(String url, String path, int startPos,
				int endPos, RandomAccessFile file, ProgressCallBack callBack) {
			this.update_url = url;
			this.file_path = path;
			this.startPos = startPos;
			this.endPos = endPos;
			this.outFile = file;
			this.callBack = callBack;
		}

		@Override
		public void run() {

			URL url = null;
			Log.d(LOG_TAG, getName() + " start");
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				url = new URL(update_url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// HTTP ranges are inclusive at both ends, matching endPos as computed above.
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
				conn.connect();
				conn.setReadTimeout(60 * 1000);
				// A server that ignores Range sends the whole file from byte 0, which fits the
				// first segment only.
				if (startPos > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("range not served: " + conn.getResponseCode());
				}

				is = conn.getInputStream();

				bis = new BufferedInputStream(is);

				byte[] buffer = new byte[2048]; // 2k
				int readNum = 0;
				int pos = startPos;

				while ((readNum = bis.read(buffer)) != -1) {
					// Locking the shared file keeps each seek and write together, so another
					// thread cannot move the file pointer between them.
					synchronized (outFile) {
						outFile.seek(pos);
						outFile.write(buffer, 0, readNum);
						// 累计已下载字节数
						completeLength = completeLength + readNum;
					}

					// pos advances within this segment only, independent of the shared file
					// pointer.
					pos += readNum;
				}

				// 本段下载完成，最后一个完成的线程通知回调
				conn.disconnect();
				boolean last;
				// Decrementing and reading the count under one lock means exactly one thread sees
				// zero and runs the finish steps.
				synchronized (latch) {
					latch.countDown();
					last = latch.getCount() <= 0;
				}
				Log.d(LOG_TAG, "latch count =" + latch.getCount());
				if(last){
					speedTimer.cancel();
					if(callBack != null){
						callBack.downFinished(DOWN_LOAD_SUCCESS);
					}
					// The shared file is closed only by the last segment.
					outFile.close();
					
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				speedTimer.cancel();
				if(callBack != null){
					callBack.downFinished(DOWN_LOAD_ERROR);
				}
				Log.e(LOG_TAG, update_url + " is error");

			} catch (IOException e) {
				e.printStackTrace();
				// 下载失败，通知回调
				speedTimer.cancel();
				if(callBack != null){
					callBack.downFinished(DOWN_LOAD_ERROR);
				}
				Log.e(LOG_TAG, update_url + "download error");

			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "close inputstream error");
				}
			}

		}
	}

	private long oldReadCount; // 历史下载数量
	/**
	 * Ticks every 1000 ms for up to 9999999 ms; onFinish does nothing.
	 */
	CountDownTimer speedTimer = new CountDownTimer(9999999, 1000) {

		public void onTick(long millisUntilFinished) {
			long deltaRead = completeLength - oldReadCount;
			// A negative delta happens right after downFile resets completeLength for a new
			// download. Without a callback there is no one to tell.
			if (deltaRead < 0 || callBack == null) {
				return;
			}

			// Bytes gained over one tick divided by 1024 gives KB per second.
			float speedRead = deltaRead / 1024.0f;
			// 保留2位小数
			speedRead = (long) (speedRead * 100) / 100.0f;

			// Example: deltaRead 5000 gives 4.8828125, truncated to 4.88 before this baseline is
			// moved forward.
			oldReadCount = completeLength;
			callBack.updateSpeed(speedRead);

			if (totalLength > 0 && completeLength > 0) {
				// Per-mille first keeps one decimal: completeLength 2500 of totalLength 10000
				// gives 250, reported as 25.0.
				int progress = (int) (completeLength * 1000 / totalLength);
				callBack.updateProgress(progress / 10.0f);
			}
		}

		public void onFinish() {

		}
	};
	/**
	 * Check the sd card is enough
	 */
	public static final boolean checkEnoughSpace(int length) {

		// Storage that is not mounted for reading and writing counts as no card.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 如果SD不存在，则退出
		    Log.d(LOG_TAG, "checkEnoughSpace no sdcard");
			return false;
		}

		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文
														// 件路径
		StatFs statfs = new StatFs(path.getPath());

		long blocSize = statfs.getBlockSize(); // 获取block的SIZE
		long availaBlock = statfs.getAvailableBlocks(); // 获取BLOCK数量

		// Both factors are long, so large cards do not overflow here.
		long availableSpace = availaBlock * blocSize; // 可使用的存储空间
		// The file needs its own length plus 1024 bytes of headroom.
		int useSapce = length+ 1024 ; //压缩文件是用完，后需要的空间
		
		if (availableSpace < useSapce) {
			Log.d(LOG_TAG, "checkEnoughSpace has no enough space");
			return false;
		}
		Log.d(LOG_TAG, "checkEnoughSpace has enough space");
		return true;

	}
	//rename, then delete the folder and its contents
	public void deleteSDCardFolder(File file) {
		// The folder is first renamed by appending the current milliseconds to its path, then
		// deleted under that new name.
		File tmpFile = new File(file.getAbsolutePath()
				+ System.currentTimeMillis());
		file.renameTo(tmpFile);
		// If the rename fails, tmpFile does not exist and nothing is deleted.
		if (tmpFile.isDirectory()) {
			String[] childFilePath = tmpFile.list();
			for (int i = 0; i < childFilePath.length; i++) {
				File childFile = new File(tmpFile, childFilePath[i]);
				if (childFile.isDirectory()) {
					// Subfolders go through the same rename-and-delete recursion.
					deleteSDCardFolder(childFile);
				} else {
					boolean bDel = childFile.delete();
					if (!bDel) {
						Log.d(LOG_TAG, "deleteSDCardFolder DELETE FAIL");
					}
				}
			}
			// A directory can be removed only after its children are gone.
			tmpFile.delete();
		}
	}
}
