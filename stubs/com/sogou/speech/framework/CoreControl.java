package com.sogou.speech.framework;

import android.content.Context;
import android.os.Bundle;

import com.sogou.speech.listener.OutsideCallListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Stand-in for the speech SDK's microphone and cloud recognizer, neither of which can be had
 * here. What it hears comes from its caller: hear() gives the next utterance, its 16-bit samples
 * and the recognizer's result lists for them. The constructor's settings are the real SDK's and
 * are not used.
 */
public class CoreControl {
	public static final int ERROR_NO_SPEECH = 6;

	private static short[] nextSamples;
	private static List<List<String>> nextResults;

	private OutsideCallListener listener;
	private short[] samples;
	private List<List<String>> results;
	private volatile boolean stopped;

	public CoreControl(int setting1, int setting2, int setting3, int setting4, int setting5, int setting6,
			int setting7, int setting8, int setting9, String key, Context context, boolean saveErrors,
			String errorFolder, boolean saveAudio, String audioFolder, int maxSeconds, boolean option1,
			boolean option2) {
	}

	// what the next startListening hears
	public static synchronized void hear(short[] samples, List<List<String>> results) {
		nextSamples = samples;
		nextResults = results;
	}

	public void setRecognizingListener(OutsideCallListener listener) {
		this.listener = listener;
	}

	public void startListening() {
		synchronized (CoreControl.class) {
			samples = nextSamples;
			results = nextResults;
			nextSamples = null;
			nextResults = null;
		}
		stopped = false;
		listener.onReadyForSpeech(new Bundle());
		if (samples != null && samples.length > 0) {
			listener.onBeginningOfSpeech();
			listener.onBufferReceived(samples);
		}
	}

	// ends the recording on a thread of its own, then gives the recording and what was recognised
	public void stopListening() {
		new Thread() {
			@Override
			public void run() {
				if (stopped) {
					return;
				}
				if (samples == null || samples.length == 0) {
					listener.onError(ERROR_NO_SPEECH);
					return;
				}
				ByteBuffer voiceData = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				voiceData.asShortBuffer().put(samples);
				listener.onEndOfSpeech(voiceData.array());
				if (!stopped) {
					listener.onResults(results);
				}
			}
		}.start();
	}

	public void cancelListening() {
		stopped = true;
	}

	public void destroy() {
		stopped = true;
	}
}
