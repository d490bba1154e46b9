/*
 * Receives download progress percent, speed in KB/s, and final state.
 */
package com.u3u2.main.util;

public interface ProgressCallBack {
	void updateProgress(float progress);
	void updateSpeed(float speed);
	void downFinished(int state);
}
