package com.zebra.rfid.api3;

import android.util.Log;

import java.util.logging.Level;

/**
 * Writes the SDK's messages to the Android log. SEVERE and above go out as errors, WARNING as
 * warnings, INFO as info, and anything finer as debug.
 */
public class RFIDLogger {

	private static final String TAG = "RFIDReader";

	public void log(Level level, String message) {
		int priority;
		if (level.intValue() >= Level.SEVERE.intValue())
			priority = Log.ERROR;
		else if (level.intValue() >= Level.WARNING.intValue())
			priority = Log.WARN;
		else if (level.intValue() >= Level.INFO.intValue())
			priority = Log.INFO;
		else
			priority = Log.DEBUG;
		Log.println(priority, TAG, message);
	}

	/**
	 * detail (a stack trace, for example) goes on the lines after the message.
	 */
	public void log(Level level, String message, String detail) {
		log(level, message + "\n" + detail);
	}
}
