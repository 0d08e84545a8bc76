/*
 * Static wrappers that forward debug and error lines to android.util.Log.
 */
package com.soldatra.soundqr.dec.sdk;

import android.util.Log;

class AppLog
{
	static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
