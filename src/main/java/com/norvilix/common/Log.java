package com.norvilix.common;

/**
 * The app's own log: writes to android's log.
 */
public class Log {
	public static void info(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
