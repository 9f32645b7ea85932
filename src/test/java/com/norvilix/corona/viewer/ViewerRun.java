package com.norvilix.corona.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ansca.corona.CoronaActivity;

import kr.co.welrirex.playercore.MTopLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the launcher: brings up the engine's activity, puts content
 * where its download puts it, starts the viewer as the engine does, and steps the main looper a
 * bounded number of tasks (the viewer's main loop re-posts itself, so idle() never returns).
 */
public final class ViewerRun {
	private ViewerRun() { }

	public static CoronaActivity engine() {
		return Robolectric.buildActivity(CoronaActivity.class).setup().get();
	}

	/** The engine's .norvilix/NAME folder, as the viewer finds it. */
	public static File contentDir(CoronaActivity engine, String name) {
		File cache = engine.getExternalCacheDir() != null ? engine.getExternalCacheDir() : engine.getCacheDir();
		return new File(cache, ".norvilix" + File.separator + name);
	}

	public static Intent intent(CoronaActivity engine, String contentsPath) {
		Intent intent = new Intent(engine, Player4UxActivity.class);
		intent.putExtra(Player4UxActivity.EXTRA_CONTENTS_PATH, contentsPath);
		return intent;
	}

	/** Starts the viewer by hand through resume; setup() would never return. */
	public static ActivityController<Player4UxActivity> start(Intent intent) {
		// The player core keeps the app layer setting in a static, which outlives an earlier
		// viewer in this test process; a viewer starts with it on, as in a new process.
		ReflectionHelpers.setStaticField(MTopLayout.class, "mShowAppLayer", true);
		return Robolectric.buildActivity(Player4UxActivity.class, intent).create().start().postCreate(null).resume();
	}

	/** Writes the document into the content folder NAME, starts the viewer on it and shows it. */
	public static ActivityController<Player4UxActivity> open(CoronaActivity engine, String name, String document)
			throws IOException {
		File dir = contentDir(engine, name);
		dir.mkdirs();
		Files.write(new File(dir, "document.st").toPath(), document.getBytes("UTF-8"));
		ActivityController<Player4UxActivity> viewer = start(intent(engine, name));
		show(viewer.get());
		return viewer;
	}

	/**
	 * Steps a few frames, drawing the view as the window would: Robolectric never draws it, and
	 * while app objects change, MTopLayout updates only as it draws.
	 */
	public static void frames(View view) {
		for (int i = 0; i < 4; i++) {
			step(3);
			view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
					Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * Attaches the activity's window so its views are measured, laid out and drawn as the looper
	 * steps; ActivityController.visible() would idle the looper and never return.
	 */
	public static void show(Activity activity) {
		ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
	}

	/** Runs up to n main-looper tasks. */
	public static void step(int n) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < n; i++) {
			runOneOrWait(looper);
		}
	}

	/** Steps until the condition holds or maxTasks tasks ran; background tasks get time to post. */
	public static boolean stepUntil(BooleanSupplier condition, int maxTasks) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < maxTasks; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			runOneOrWait(looper);
		}
		return condition.getAsBoolean();
	}

	/** Steps until the condition holds or ms of real time passed (for the viewer's timed threads). */
	public static boolean waitUntil(BooleanSupplier condition, long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			runOneOrWait(looper);
		}
		return true;
	}

	/** Runs the next task, advancing the clock to it; with none queued, gives background tasks time. */
	private static void runOneOrWait(ShadowLooper looper) {
		if (looper.getNextScheduledTaskTime().isZero()) {
			sleep();
		} else {
			looper.runOneTask();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A short tap at (x, y) in the view's own coordinates. */
	public static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent release = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(press);
		view.dispatchTouchEvent(release);
		press.recycle();
		release.recycle();
	}
}
