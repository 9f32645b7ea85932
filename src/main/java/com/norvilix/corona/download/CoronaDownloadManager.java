package com.norvilix.corona.download;

/**
 * The app's download manager. The viewer pauses downloads while it shows content and resumes them
 * when it closes. This code starts no download itself, so it holds only the paused state that
 * resume lifts.
 */
public class CoronaDownloadManager {
	private static CoronaDownloadManager instance;
	private boolean paused = true;

	public static synchronized CoronaDownloadManager getInstance() {
		if (instance == null) {
			instance = new CoronaDownloadManager();
		}
		return instance;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}
}
