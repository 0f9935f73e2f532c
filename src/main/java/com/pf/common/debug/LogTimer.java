/*
 * Writes timing lines under the tag LogTime, but only after setEnabled(true); all state is static
 * and shared by every caller. resetStep starts a new step, and log reports time since the previous
 * log or reset, since the last reset, and since class load.
 */
package com.pf.common.debug;

import android.util.Log;

public class LogTimer {

	private static boolean enabled = false;
	private static long startTime = 0;
	private static long resetTime = 0;
	private static long lastLogTime = 0;
	static {
		startTime = System.currentTimeMillis();
	}
	
	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	public static void resetStep() {
		if ( enabled ) {
			long prev = lastLogTime;
			lastLogTime = resetTime = System.currentTimeMillis();
			
			// prev is 0 only before the first log or reset, so the previous-step figure is left
			// out then.
			String percentage = (prev == 0) ? "" : String.format(" Previous Step: [%5d ms]", (lastLogTime - prev));
			
			Log.d("LogTime", "Reset Log Time: " + lastLogTime + percentage);
		}	
	}

	public static void log(Object...message) {
		if ( enabled ) {
			long curTime = System.currentTimeMillis();
			// Before any log or reset, lastLogTime is 0, so the first figure is the full epoch
			// time.
			long showTime = curTime - lastLogTime;
			lastLogTime = curTime;
			
			com.pf.common.utility.Log.LogRecord lr = new com.pf.common.utility.Log.LogRecord(Thread.currentThread().getStackTrace()[3], message);
			Log.d("LogTime", String.format("[%,5d ms/%,5d ms/%,7d ms] : ", showTime, (lastLogTime-resetTime), (lastLogTime-startTime)) + lr.message);
		}	
	}
}
