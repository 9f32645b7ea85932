/*
 * Stand-in for the Corona game engine's CoronaEnvironment, which is not rebuilt here. The engine's
 * app hosts the viewer; this answers only what the viewer asks of it: the engine's running activity
 * (CoronaActivity, a plain stand-in that registers itself when created) and its application context.
 */
package com.ansca.corona;

import android.content.Context;

public class CoronaEnvironment {
	private static CoronaActivity sActivity;

	static void setCoronaActivity(CoronaActivity activity) {
		sActivity = activity;
	}

	public static CoronaActivity getCoronaActivity() {
		return sActivity;
	}

	public static Context getApplicationContext() {
		return sActivity.getApplicationContext();
	}
}
