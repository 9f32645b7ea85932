package com.norvilix.corona.viewer;

/**
 * State that the viewer leaves for the app that started it.
 */
public class Viewer {
	// True when the content asked to go on (its __continue message).
	public static boolean isFromPlayer = false;
}
