package com.sogou.speech.listener;

import android.os.Bundle;

import java.util.List;

/**
 * Stand-in for the speech SDK's listener: the callbacks that CoreControl gives its caller.
 */
public interface OutsideCallListener {
	void onReadyForSpeech(Bundle params);

	void onBeginningOfSpeech();

	void onBufferReceived(short[] voiceBuffer);

	void onRmsChanged(float rmsdB);

	void onEndOfSpeech(String result);

	// the whole recording, 16-bit samples as little-endian bytes
	void onEndOfSpeech(byte[] voiceData);

	void onPartResults(List<List<String>> results);

	// one list of choices a recognised part, best first
	void onResults(List<List<String>> results);

	void onError(int err);

	void onQuitQuietly(int err);
}
