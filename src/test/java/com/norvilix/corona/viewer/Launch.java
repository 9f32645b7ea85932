/*
 * Launches from JVM system properties either AngelPlayerAct, on one media path or a comma list in
 * launch.player, or the viewer on content copied in from launch.viewer files or named by
 * launch.embedded, and prints to standard output what shows. After start and after each
 * launch.events entry (back, positive, negative or an x,y tap, separated by semicolons), run steps
 * the fake clock a millisecond at a time and runs due main-looper tasks. It then destroys a
 * finished activity and prints the dialog, new toasts, started intents and visible views. Lens and
 * Device stand in for the camera and media player, and under native graphics the last drawn frame
 * becomes target/launch.png.
 */
package com.norvilix.corona.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.angelplayer.AngelPlayerAct;
import com.norvilix.angelplayer.AngelPlayerManager;
import com.norvilix.angelplayer.AngelPlayerTest;

import kr.co.welrirex.playercore.ContentScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Starts the viewer or the player as the engine's app would; prints what shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AngelPlayerTest.Device.class, Launch.Lens.class })
public class Launch {
	/** The device's camera: it focuses, then takes a JPEG of a plain grey scene. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/**
		 * The camera this shadow stands for, handed back to its callbacks.
		 */
		@RealObject Camera mCamera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Posted rather than called directly, so focus completes on a later looper task,
			// always reporting success.
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, mCamera));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A 64 by 48 grey picture compressed at quality 90; only the jpeg callback is invoked,
			// synchronously, while shutter and raw are never called.
			Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			scene.eraseColor(Color.GRAY);
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			scene.compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), mCamera);
		}
	}

	// How many shown toasts have been printed so far; kept across run calls so each toast is
	// printed once.
	private int mToasts;
	// The last frame run drew, saved as the PNG at the end.
	private Bitmap mScreen;

	@Test
	public void launch() throws Exception {
		// Qualifiers such as screen size take effect before the engine activity is built.
		if (System.getProperty("launch.qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers"));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 10000 ms duration with no preparation delay, as in
		// AngelPlayerTest.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ContentScreenTest.cameras(true, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		CoronaActivity engine = ViewerRun.engine();
		String player = System.getProperty("launch.player");
		ActivityController<? extends Activity> controller;
		Intent intent;
		if (player != null) {
			// A comma means a list, e.g. a.mpu,b.mpu starts a bunch of two; anything else is one
			// file.
			if (player.contains(",")) {
				new AngelPlayerManager(engine).startPlayContentBunch(new ArrayList<String>(Arrays.asList(player.split(","))));
			} else {
				new AngelPlayerManager(engine).startPlayContent(player);
			}
			intent = shadowOf(engine).getNextStartedActivity();
			// Taken off the engine's started list and driven from create through resume.
			controller = Robolectric.buildActivity(AngelPlayerAct.class, intent).create().start().postCreate(null).resume();
		} else {
			String name = System.getProperty("launch.embedded");
			ArrayList<String> names = new ArrayList<String>();
			if (name == null) {
				for (String path : System.getProperty("launch.viewer").split(",")) {
					// Drops only the last extension: /x/story.v2.zip gives story.v2; a .mpu source
					// keeps .mpu in its content folder and anything else is stored as .zip.
					String n = new File(path).getName().replaceFirst("\\.[^.]*$", "");
					File to = new File(ViewerRun.contentDir(engine, n), n + (path.endsWith(".mpu") ? ".mpu" : ".zip"));
					to.getParentFile().mkdirs();
					Files.copy(new File(path).toPath(), to.toPath());
					names.add(n);
				}
				// Several copied files give a comma name such as a,b.
				name = String.join(",", names);
			}
			// 2^20 blocks total, free and available, so the viewer never sees storage as short
			// here.
			ShadowStatFs.registerStats(ViewerRun.contentDir(engine, name), 1 << 20, 1 << 20, 1 << 20);
			// is_embed only when nothing was copied, that is, when launch.embedded named the
			// content; is_array only for more than one copied file.
			intent = ViewerRun.intent(engine, name).putExtra("is_embed", names.isEmpty()).putExtra("is_array", names.size() > 1);
			for (String extra : new String[] { "track_videos", "antialiasing" }) {
				// Added only when the property exists; Boolean.getBoolean is true just for the
				// text true, in any case.
				if (System.getProperty("launch." + extra) != null) intent.putExtra(extra, Boolean.getBoolean("launch." + extra));
			}
			controller = ViewerRun.start(intent);
		}
		out("started " + intent + " " + intent.getExtras());
		Activity shown = controller.get();
		ViewerRun.show(shown);
		run(controller, "start");
		String events = System.getProperty("launch.events", "");
		// An empty launch.events gives no events rather than one empty event.
		for (String event : events.isEmpty() ? new String[0] : events.split(";")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (event.equals("back")) {
				// Back goes to a showing dialog's window if there is one, otherwise to the
				// activity's.
				View target = (dialog != null && dialog.isShowing() ? dialog.getWindow() : shown.getWindow()).getDecorView();
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (event.matches("positive|negative")) {
				dialog.getButton(event.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			} else {
				// Any other event is an x,y position on the window, e.g. 100,200.
				String[] xy = event.split(",");
				ViewerRun.tap(shown.getWindow().getDecorView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			}
			run(controller, event);
		}
		// Software graphics give no real pixels, and mScreen stays null if the window never got a
		// width.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE || mScreen == null) {
			return; // only native graphics draw true pixels (Linux on Arm has none), and only a drawn window
		}
		try (FileOutputStream stream = new FileOutputStream("target/launch.png")) {
			mScreen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	/** Steps a ms at a time, draws the window, prints what shows; a finished activity is destroyed. */
	private void run(ActivityController<? extends Activity> controller, String after) throws InterruptedException {
		// Held once, so the same activity can still be reported after it has been destroyed.
		Activity activity = controller.get();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// launch.steps defaults to 3000, about 3 s of simulated time per call.
		for (int i = Integer.getInteger("launch.steps", 3000); i > 0; i--) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			// Also lets real time pass, so threads outside the looper progress alongside the fake
			// clock.
			Thread.sleep(1);
			Duration next = looper.getNextScheduledTaskTime();
			// getNextScheduledTaskTime is zero when nothing is queued; otherwise at most one due
			// task runs per simulated millisecond.
			if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
			}
			// A finishing activity is torn down once; the isDestroyed check prevents a second
			// teardown.
			if (activity.isFinishing() && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
			View decor = activity.getWindow().getDecorView();
			// Draws on every 16th step, 187 frames in 3000 steps, and only once layout has given
			// the window a width.
			if (i % 16 == 0 && decor.getWidth() > 0 && !activity.isDestroyed()) {
				mScreen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(mScreen));
			}
		}
		out("after " + after + (activity.isDestroyed() ? " (destroyed):" : ":"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			out("  dialog \"" + shadowOf(alert).getTitle() + "\": \"" + shadowOf(alert).getMessage() + "\" ["
					+ alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		// Prints only toasts shown since the last report, reading each one's text field from its
		// shadow by reflection.
		for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
			out("  toast \"" + ReflectionHelpers.getField(shadowOf(shadowOf(activity.getApplication()).getShownToasts().get(mToasts)), "text") + "\"");
		}
		// Drains the application's started-activity list, printing each intent once.
		for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;) {
			out("  started " + i + " " + i.getExtras());
		}
		panels(activity.findViewById(android.R.id.content), "  ");
	}

	/** Prints the visible views, three levels down. */
	private static void panels(View view, String indent) {
		// Stops when indent reaches 8 characters: from two spaces it prints children at 2, 4 and 6
		// spaces, three levels.
		for (int i = 0; view instanceof ViewGroup && indent.length() < 8 && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// Only visible views with a laid-out or measured width are printed or descended into.
			if (child.getVisibility() == View.VISIBLE && (child.getWidth() > 0 || child.getMeasuredWidth() > 0)) {
				// Ids whose top byte is 0x7f are the app's own resources and print their entry
				// name; framework ids and unset ids print none.
				String id = child.getId() >>> 24 == 0x7f ? " " + child.getResources().getResourceEntryName(child.getId()) : "";
				String text = child instanceof TextView ? " \"" + ((TextView) child).getText() + "\"" : "";
				out(indent + child.getClass().getSimpleName() + id + text);
				panels(child, indent + "  ");
			}
		}
	}

	// The prefix marks these lines in the test output.
	private static void out(String line) {
		System.out.println("[launch] " + line);
	}
}
