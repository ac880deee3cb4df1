/*
 * Sets the calling thread's Android priority to urgent-display through applyThreadPriority, which
 * applies only its high-priority argument.
 */
package com.zenvilin.android.engine.base.gl;

import android.os.Process;

public class ThreadPriorityHelper {
	
	
	public static void setUrgentDisplayPriority(String key) {
		applyThreadPriority(key, Process.THREAD_PRIORITY_URGENT_DISPLAY , Process.THREAD_PRIORITY_DEFAULT);
	}
	
	static void applyThreadPriority(String key, int highPriority, int lowPriority) {
		Process.setThreadPriority(highPriority);
	}
}
