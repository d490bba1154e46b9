/*
 * Connects a Unity game to the CoreControl speech recognizer, to an audio upload, and to ReYun
 * reporting. Unity calls StartListener and StopListener. The recognizer callbacks post messages to
 * mHandler, so the shared fields change only in handleMessage. Two results must both arrive before
 * the game hears anything: the URL from uploading the recorded audio (MSG_ON_FINISH_UPLOAD) and
 * the recognised text (MSG_ON_RESULT). Whichever arrives second posts MSG_ON_SENDUNITY, which
 * sends both to Unity and clears them. The static ReYun_Game_* methods pass game events straight
 * through to ReYun.
 */
package com.u3u2.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.reyun.sdk.ReYun;
import com.sogou.speech.framework.CoreControl;
import com.sogou.speech.listener.OutsideCallListener;
import com.sogou.speech.utils.CommonUtils;
import com.u3u2.main.util.HttpHelp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * U3U2 main activity, communicate with Unity U3D
 *
 */

public class UnityActivity extends UnityPlayerNativeActivity implements
		OutsideCallListener {

	/**
	 * mStatus moves through these values: LISTENING in StartListener, WORKING in StopListener,
	 * DEFAULT on a result, and ERROR on an error or a quiet quit.
	 */
	public static final int DEFAULT = 0; // 初始状态
	public static final int LISTENING = 1; // 正在录音
	public static final int WORKING = 2; // 正在上传录音
	public static final int ERROR = 3; // 录音时出错
	/**
	 * These are the Message.what codes that mHandler switches on.
	 */
	public static final int MSG_ON_RECORDSTOP = 0;
	public static final int MSG_ON_RESULT = 1;
	public static final int MSG_ON_ERROR = 2;
	public static final int MSG_ON_ENDOFSPEECH = 4;
	public static final int MSG_ON_PART_RESULT = 5;
	public static final int MSG_ON_QUIT_QUIETLY = 6;
	public static final int MSG_ON_FINISH_UPLOAD = 10;
	public static final int MSG_ON_SENDUNITY = 11;

	private CoreControl mCore;
	int mSpeechStart;
	private int mStatus = DEFAULT;
	private boolean mEndpointed = false;
	/**
	 * These two flags form the handshake between upload and recognition. Each is set when its half
	 * is done, and MSG_ON_SENDUNITY clears both.
	 */
	private boolean hadupload = false;
	private boolean hadtransfer = false;
	/**
	 * These are the three parts of the string sent to Unity. After every send they are reset to
	 * "", "" and "0".
	 */
	private String uploadurl = "";
	private String transferstring = "";
	private String speedlength = "0";
	private Context mCtx;

	/**
	 * This buffer holds the raw recorded samples, two bytes per sample. StartListener empties it.
	 */
	final ByteArrayOutputStream mWaveBuffer = new ByteArrayOutputStream();
	
	/**
	 * Each entry is one list of alternatives from the recognizer. The list is recreated for every
	 * session by StartListener.
	 */
	List<List<String>> wholeResult;
	
	/**
	 * setRecUploadURL can replace this target, and the new value applies to later uploads.
	 */
	private String recUploadURL = "http://upload.example/tapfaster/uploadfile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("$$$$$$" + getCacheDir().getAbsolutePath()
				+ "$$$$$$");
		super.onCreate(savedInstanceState);
		
		// The application context, not the activity, is handed to CoreControl and HttpHelp.
		mCtx = this.getApplicationContext();

		ReYun.initWithKeyAndChannelId(getApplicationContext(), "");
	}

	public void StartListener() {
		android.util.Log.i("unity", "now StartListener");
		// Old text and audio are discarded before the new recognizer starts, so nothing from a
		// previous session is mixed into this one.
		wholeResult = new ArrayList<List<String>>();
		mWaveBuffer.reset();
		
		mCore = new CoreControl(0, 1, 0, 1, 0, 0, 0, 0, 2, "",
				mCtx, false, "/sdcard/sgvoice/error/", false,
				"/sdcard/sgvoice/a/", 30, true, true);
		// The listener is registered before startListening, so callbacks from the very start reach
		// this activity.
		mCore.setRecognizingListener(this);
		
		mStatus = LISTENING;
		mCore.startListening();
	}

	public void StopListener() {
		android.util.Log.i("unity", "now StopListener");
		// This needs a prior StartListener call; otherwise mCore is null and this line throws.
		mStatus = WORKING;
		mCore.stopListening();
	}

	/***
	 * 播放网络中的音频文件
	 * @param filename
	 */
	public void PlaySound(String filename) {
		android.util.Log.i("nceo", "now play sound1" + filename);
		// The method returns at once; the download and playback run on the AsyncTask's background
		// thread.
		new PlayMusicTask().execute(filename);
	}
	
	public class PlayMusicTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String filename = params[0];
			try {
				byte[] b = HttpHelp.getInstance(mCtx).DownLoad(filename);
				android.util.Log.i("nceo", "now had download" + b.length);
				// Any exception while downloading or playing is swallowed, so a failure gives no
				// sound and no log.
				CommonUtils.playAudio(b);
			} catch (Exception e) {
			}
			return null;
		}
	}

	private void cancelListening() {
		mStatus = DEFAULT;
		mCore.cancelListening();
		mCore.destroy();
	}

	public void onBeginningOfSpeech() {
		// This is a byte offset into mWaveBuffer, two bytes per sample.
		mSpeechStart = mWaveBuffer.size();
	}

	@Override
	public void onBufferReceived(short[] voiceBuffer) {
		// store each sample as two little-endian bytes
		for (short singlebuf : voiceBuffer) {
			try {
				// For example, the sample 0x1234 is written as 0x34 and then 0x12.
				mWaveBuffer.write((byte) (singlebuf & 0x00FF));
				mWaveBuffer.write((byte) ((singlebuf >> 8) & 0x00FF));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onEndOfSpeech(String result) {
	}

	/**
	 * 录音结束后和上传
	 */
	public void onEndOfSpeech(byte[] voiceData) {
		try {
			// The upload runs on whatever thread calls this method. The server's JSON reply must
			// contain a "url" field.
			JSONObject js = HttpHelp.getInstance(mCtx).uploadPostUrlRequest(recUploadURL, voiceData);
			android.util.Log.i("nceo", "now had upload" + voiceData.length);
			String filename = (String) js.get("url");
			Message msg = mHandler.obtainMessage(MSG_ON_FINISH_UPLOAD);
			uploadurl = filename;
			// Worked examples: 36000 bytes gives 36000/3600*3 + 0.5 = 30.5, sent as "30.5"; 10000
			// bytes gives 8.83, formatted as "8.8".
			double d = voiceData.length / 3600.0 * 3 + 0.5;
			speedlength = String.format("%.1f", d);
			android.util.Log.i("nceo", "args:::::" + voiceData.length);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			// no url: the text still goes to the game when it comes
			mHandler.obtainMessage(MSG_ON_FINISH_UPLOAD).sendToTarget();
		}
	}
	
	public void setRecUploadURL(String url) {
		recUploadURL = url;
	}
	
	@Override
	public void onError(int err) {
		// The error code travels in the Bundle under "ERROR" and is handled on the handler's
		// thread.
		Message msg = mHandler.obtainMessage(MSG_ON_ERROR);
		Bundle b = new Bundle();
		b.putInt("ERROR", err);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void onPartResults(List<List<String>> results) {
	}

	@Override
	public void onQuitQuietly(int err) {
		Message msg = mHandler.obtainMessage(MSG_ON_QUIT_QUIETLY);
		Bundle b = new Bundle();
		b.putInt("ERROR", err);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	public void onResults(List<List<String>> results) {
		// The list itself is passed on, and handleMessage copies it into wholeResult.
		Message msg = mHandler.obtainMessage(MSG_ON_RESULT);
		msg.obj = results;
		msg.sendToTarget();
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	/**
	 * 获取应用的files文件夹路径
	 * @return
	 */
	public String getTheFilesDir(){
	    // The chmod process is not waited for, and its failures are only printed, so the
	    // permissions may not be set yet when the path is returned.
	    File folder = this.getFilesDir();
	    if(!folder.exists()){
	        folder.mkdirs();
	      //临时赋予最大权限，777对应的二进制为111,111,111，对应的UGO为User，Group和Other具有读取、写入和执行权限
	        String command = "chmod 777 " + folder.getAbsolutePath();
	        Runtime runtime = Runtime.getRuntime();
	        try {
	            runtime.exec(command);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return folder.getAbsolutePath(); //返回该应用files文件夹下的路径
	}
	
	/**
	 * 获取包名，即APPID
	 * @return
	 */
	public String getAppID(){
		return this.getPackageName();
	}
	
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs the
	 * activity. Every recognizer outcome is funnelled through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ON_ENDOFSPEECH:
				// speech ended: rewind the recorded samples and clear the buffer
				mStatus = WORKING;
				mEndpointed = true;
				ShortBuffer buf = ByteBuffer.wrap(mWaveBuffer.toByteArray())
						.order(ByteOrder.nativeOrder()).asShortBuffer();
				buf.position(0);
				mWaveBuffer.reset();
				break;
			case MSG_ON_RESULT:
				mStatus = DEFAULT;
				
				// Each inner list is copied into wholeResult, then the first alternative of every
				// entry is concatenated. Example: [["hello","hallo"],["world"]] gives
				// "helloworld". Every inner list must hold at least one item, because get(0) is
				// read.
				List<List<String>> ds = (List<List<String>>) msg.obj;
				int tmpAmount = ds.size();
				String deContents = "";
				for(int i = 0; i < tmpAmount; i++){
					List<String> tmpS = new ArrayList<String>();
					for(int j = 0; j < ds.get(i).size(); j++){
						tmpS.add(ds.get(i).get(j));
					}
					wholeResult.add(tmpS);
				}
				for(int i = 0; i < wholeResult.size(); i++){
					deContents = deContents + wholeResult.get(i).get(0);
				}
				transferstring = deContents;
				hadtransfer = true;
				// If the upload already finished, this side completes the handshake.
				if (hadupload) {
					Message tmsg = mHandler.obtainMessage(MSG_ON_SENDUNITY);
					tmsg.sendToTarget();
				}
				// The recognizer is released, and the next StartListener builds a fresh one.
				mCore.destroy();
				break;
			// Partial lists are also appended to wholeResult, so they become part of the text
			// joined by a later MSG_ON_RESULT.
			case MSG_ON_PART_RESULT:
				mStatus = DEFAULT;
				
				List<List<String>> ds1 = (List<List<String>>) msg.obj;
				int tmpAmount1 = ds1.size();
				String deContents1 = "";
				for(int i = 0; i < tmpAmount1; i++){
					List<String> tmpS = new ArrayList<String>();
					for(int j = 0; j < ds1.get(i).size(); j++){
						tmpS.add(ds1.get(i).get(j));
					}
					wholeResult.add(tmpS);
				}
				for(int i = 0; i < wholeResult.size(); i++){
					deContents1 = deContents1 + wholeResult.get(i).get(0);
				}
				break;
			// A quiet quit marks ERROR and releases the recognizer. This branch sends nothing to
			// Unity.
			case MSG_ON_QUIT_QUIETLY:
				String deContents2 = "";
				byte[] mTimeout = mWaveBuffer.toByteArray();
				mStatus = ERROR;
				Bundle b1 = msg.getData();
				int error1 = b1.getInt("ERROR");
				
				for (int i = 0; i < wholeResult.size(); i++) {
					deContents2 = deContents2 + wholeResult.get(i).get(0);
				}
				
				mCore.destroy();
				break;
			case MSG_ON_RECORDSTOP:
				// The chunks are flattened in order into one array. For example, chunks of lengths
				// 3 and 2 give five samples.
				ArrayList<short[]> al = (ArrayList<short[]>) msg.obj;
				int alSize = al.size();
				int alNumSize = 0;
				for(int i = 0; i < alSize; i++){
					alNumSize += al.get(i).length;
				}
				short[] shtAl = new short[alNumSize];
				
				short[][] alArrays = al.toArray(new short[alSize][]);
				int tmp = 0;
				for(int i = 0; i < alSize; i++){
					for(int j = 0; j < alArrays[i].length; j++){
						shtAl[tmp] = alArrays[i][j];
						tmp++;
					}
				}
				break;
			// An error marks ERROR and releases the recognizer without notifying Unity.
			case MSG_ON_ERROR:
				byte[] mTimeout1 = mWaveBuffer.toByteArray();
				mStatus = ERROR;
				Bundle b = msg.getData();
				int error = b.getInt("ERROR");

				mCore.destroy();
				break;
			case MSG_ON_SENDUNITY:
				hadtransfer = false;
				hadupload = false;
				// The format is url|text|speedlength. After a failed upload the URL is empty, for
				// example "|hello|0".
				UnityPlayer.UnitySendMessage("ScriptsRoot", "onChat", uploadurl
						+ "|" + transferstring + "|" + speedlength);
				android.util.Log.d("UnityPlayer", "#########2 call UnityPlayer.UnitySendMessage " + uploadurl + "|" + transferstring);
				transferstring = "";
				uploadurl = "";
				speedlength = "0";
				break;
			case MSG_ON_FINISH_UPLOAD:
				// If the text is already here, this side completes the handshake.
				hadupload = true;
				if (hadtransfer) {
					Message tmsg = mHandler.obtainMessage(MSG_ON_SENDUNITY);
					tmsg.sendToTarget();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The final argument is always an empty string.
	 */
	public static void ReYun_Game_Login(String accountId, int level,
			String server) {
		ReYun.setLoginWithAccountID(accountId, level, server, "");
	}

	public static void ReYun_Game_Event(String eventid, String msg1, String msg2) {
		ReYun.setNEvent(eventid, msg1, msg2);
	}

	public static void ReYun_Game_Register(String accountid,
			String accounttype, int level, String server) {
		// Gender is always reported as UNKNOWN.
		ReYun.setRegisterWithAccountID(accountid, accounttype,
				ReYun.Gender.UNKNOWN, level, server);
	}

	public static void ReYun_Game_SetPayMent(String transactionId,
			String paymentType, String currencyType,
			float currencyAmount, float virtualCoinAmount, String iapName,
			long iapAmount, int level) {
		ReYun.setPayment(transactionId, paymentType, currencyType,
				currencyAmount, virtualCoinAmount, iapName, iapAmount,
				level);
	}

	public static void ReYun_Game_SetEconomy(String item,long amount, float price, int level) {
		ReYun.setEconomy(item, amount, price, level);
	}

	public static void ReYun_Game_SetEvent(String msg, String msg1, String msg2) {
		ReYun.setNEvent(msg, msg1, msg2);
	}
	
	/**
	 * The result comes straight from ReYun.getDeviceId.
	 */
	public static String ReYun_Game_GetDeviceId(){
		return ReYun.getDeviceId();
	}
}
