/*
 * Stand-in for the Corona game engine's activity, which is not rebuilt here: a plain activity that
 * registers itself with CoronaEnvironment when created, so the viewer finds the engine's folders.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
	}
}
