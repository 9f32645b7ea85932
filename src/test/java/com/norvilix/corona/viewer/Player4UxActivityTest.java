/*
 * Exercises Player4UxActivity through ViewerRun, which supplies the engine activity, content
 * folders, intents and stepping. Tests cover downloaded zips, already extracted document.st files,
 * embedded content, handing .mpu files to AngelPlayerAct, load errors, the back-key flow, content
 * messages and app launches, album photos, lifecycle handling and a zip entry leaving its folder.
 * Each test writes files into a name's content folder, opens the viewer with open or content, then
 * taps the content at fractions of its size and answers dialogs with press. The latest dialog and
 * toast come from Robolectric's shadows, so each check follows the action that raised them.
 */
package com.norvilix.corona.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.angelplayer.AngelPlayerAct;
import com.norvilix.corona.download.CoronaDownloadManager;
import com.norvilix.tomokidsPororoAdEng.R;

import kr.co.welrirex.playercore.ContentInfo;
import kr.co.welrirex.playercore.CoreLib;
import kr.co.welrirex.playercore.MGLSurfaceView;
import kr.co.welrirex.playercore.VideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Player4UxActivityTest {
	static final String DOC = "version 1\ncontent 1024 768 1\n";
	/**
	 * A fresh engine per test from setUp; ViewerRun builds intents and content folders from it.
	 */
	CoronaActivity engine;
	/**
	 * The controller of the viewer opened last, for the lifecycle steps tests take.
	 */
	ActivityController<Player4UxActivity> ctl;

	@Before
	public void setUp() {
		engine = ViewerRun.engine();
	}

	/**
	 * The content folder for name, created if absent, where tests place zips, .mpu files and
	 * document.st.
	 */
	File dir(String name) {
		File dir = ViewerRun.contentDir(engine, name);
		dir.mkdirs();
		return dir;
	}

	/** Writes a zip of (name, text) pairs. */
	static File zip(File file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// entries alternates entry name and text and must have an even count, e.g. "img/", ""
			// writes an empty directory entry.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return file;
	}

	static void write(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes());
		}
	}

	/**
	 * Starts the viewer and shows its window through ViewerRun, keeping ctl for later lifecycle
	 * calls.
	 */
	Player4UxActivity open(Intent intent) {
		ctl = ViewerRun.start(intent);
		Player4UxActivity a = ctl.get();
		ViewerRun.show(a);
		return a;
	}

	Player4UxActivity open(String name) {
		return open(ViewerRun.intent(engine, name));
	}

	/** Opens an extracted document of the given lines after the version and size lines. */
	Player4UxActivity content(String name, String lines) throws IOException {
		// Writes the document through ViewerRun.open, then steps with a limit of 500 until the GL
		// view has a width, so later taps land on laid-out content.
		ctl = ViewerRun.open(engine, name, DOC + lines);
		Player4UxActivity a = ctl.get();
		assertTrue(ViewerRun.stepUntil(() -> gl(a).getWidth() > 0, 500));
		return a;
	}

	static MGLSurfaceView gl(Player4UxActivity a) {
		// Returns the first MGLSurfaceView among mLayout's children; the content tests rely on
		// there being one.
		for (int i = 0;; i++) {
			if (a.mLayout.getChildAt(i) instanceof MGLSurfaceView) {
				return (MGLSurfaceView) a.mLayout.getChildAt(i);
			}
		}
	}

	/** Taps the shown content at fractions of its width and height. */
	static void tap(Player4UxActivity a, float fx, float fy) {
		View gl = gl(a);
		// Fractions map onto the GL view's bounds inside mLayout: fx 0.5 on a view at left 0 and
		// 800 wide taps x 400.
		ViewerRun.tap(a.mLayout, gl.getLeft() + fx * gl.getWidth(), gl.getTop() + fy * gl.getHeight());
		// Steps 20 after the tap so its handling has run before the caller asserts.
		ViewerRun.step(20);
	}

	static void back(Activity a) {
		// Calls onKeyDown directly with no key-up, so only the activity's own key-down handling
		// runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		// The latest dialog Robolectric saw, possibly from an earlier viewer in the same test; one
		// test compares it to show no new dialog appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		// Clicks that button on the latest dialog, then steps 20 so work its handler posts has
		// run.
		dialog().getButton(button).performClick();
		ViewerRun.step(20);
	}

	static Bundle config() {
		Bundle config = new Bundle();
		// One font setting, checked later in CoreLib's text features and in the written
		// xmlConfig.xml.
		config.putString("font", "serif");
		return config;
	}

	@Test
	public void downloadedZipShowsProgressThenTheContent() throws Exception {
		// A zip, so the viewer unzips first: the progress layout shows with its animation running
		// before any content exists.
		zip(new File(dir("c"), "c.zip"), "document.st", DOC, "img/", "", "img/a.txt", "a");
		Player4UxActivity a = open(ViewerRun.intent(engine, "c").putExtra(Player4UxActivity.EXTRA_XML_CONFIG, config()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_layout).getVisibility());
		assertTrue(((AnimationDrawable) ((ImageView) a.findViewById(R.id.unzipAni)).getDrawable()).isRunning());
		// The status moves to unzip_start1 before the layout is built; once loaded, progress reads
		// 100% and is hidden, and later the status shows unzip_start2.
		assertTrue(ViewerRun.waitUntil(() -> text(a, R.id.installstart_text).equals(a.getString(R.string.unzip_start1)), 9000));
		assertTrue(ViewerRun.waitUntil(() -> a.mLayout != null, 9000));
		// The config bundle ends up in CoreLib's text features, read here by reflection.
		assertEquals("serif", ((Map<?, ?>) ReflectionHelpers.getStaticField(CoreLib.class, "mTextFeatures")).get("font"));
		assertEquals("100%", text(a, R.id.current_progress_text));
		assertEquals(View.GONE, a.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(a.findViewById(R.id.main_frame), a.mLayout.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertTrue(ViewerRun.waitUntil(() -> text(a, R.id.installstart_text).equals(a.getString(R.string.unzip_start2)), 9000));
	}

	@Test
	public void extractedContentOpensAtOnceWithTheExtrasHandedOn() throws Exception {
		// With document.st already in the folder there is no unzip, so mLayout is shown as soon as
		// open returns.
		write(new File(dir("c"), "document.st"), DOC);
		Player4UxActivity a = open(ViewerRun.intent(engine, "c").putExtra(Player4UxActivity.TRACK_VIDEOS, false)
				.putExtra(Player4UxActivity.ANTIALIASING, true).putExtra(Player4UxActivity.EXTRA_XML_CONFIG, config()));
		assertTrue(a.mLayout.isShown());
		assertFalse(a.mLayout.isTrackVideos());
		assertTrue(a.mLayout.isAntialiasing());
		// The bundle is also written beside the content as xmlConfig.xml.
		assertTrue(new String(Files.readAllBytes(new File(dir("c"), "xmlConfig.xml").toPath())).contains("<font>serif</font>"));
	}

	@Test
	public void embeddedContentIsCopiedInUnlessStorageIsShortAndAgainOnceThereIsRoom() {
		Intent intent = ViewerRun.intent(engine, "sample").putExtra(Player4UxActivity.IS_EMBED, true);
		File dir = ViewerRun.contentDir(engine, "sample");
		// registerStats takes total, free and available blocks; 100 total with none free makes the
		// copy refused with a notification dialog.
		ShadowStatFs.registerStats(dir, 100, 0, 0);
		Player4UxActivity refused = open(intent);
		assertTrue(ViewerRun.waitUntil(() -> dialog() != null, 9000));
		assertEquals(refused.getString(R.string.notification), shadowOf(dialog()).getTitle().toString());

		// With all 100 blocks free the same intent copies the embedded content, sun.png among it,
		// and loads it.
		ShadowStatFs.registerStats(dir, 100, 100, 100);
		Player4UxActivity a = open(intent);
		assertTrue(ViewerRun.waitUntil(() -> a.mLayout != null, 9000));
		assertTrue(new File(dir("sample"), "sun.png").exists());
	}

	@Test
	public void videoOpensThePlayerAndFinishesOnItsReturn() throws Exception {
		// An empty .mpu in the folder makes the viewer pass its absolute path, as a one-item list,
		// to AngelPlayerAct for a result.
		File mpu = new File(dir("v"), "v.mpu");
		mpu.createNewFile();
		Player4UxActivity a = open("v");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AngelPlayerAct.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Arrays.asList(mpu.getAbsolutePath()), started.intent.getStringArrayListExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH));
		assertFalse(a.isFinishing());
		// The returned result finishes the viewer.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void listOpensThePlayerOnEachMpu() {
		// a,b with IS_ARRAY gives one list of each name's .mpu in its own folder, in order, with
		// the bunch flag set.
		Player4UxActivity a = open(ViewerRun.intent(engine, "a,b").putExtra(Player4UxActivity.IS_ARRAY, true));
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList(new File(dir("a"), "a.mpu").getAbsolutePath(), new File(dir("b"), "b.mpu").getAbsolutePath()),
				started.getStringArrayListExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH));
		assertTrue(started.getBooleanExtra(AngelPlayerAct.INTENTKEY_ISBUNCHCONTENT, false));
	}

	@Test
	public void loadErrorsWarnOrToastAndFinish() throws Exception {
		// A zip without document.st loads nothing; the dialog names the missing document.st path
		// and OK finishes.
		zip(new File(dir("c"), "c.zip"), "other.txt", "x");
		Player4UxActivity a = open("c");
		assertTrue(ViewerRun.waitUntil(() -> dialog() != null, 9000));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(new File(dir("c"), "document.st").getPath()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// A version 2 document gets the version-mismatch message.
		write(new File(dir("v"), "document.st"), "version 2\n");
		Player4UxActivity v = open("v");
		assertEquals(v.getString(R.string.object_version_mismatch), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(v.isFinishing());

		// An unknown object on the document's third line finishes at once with a toast naming the
		// line, and no layout is made.
		write(new File(dir("o"), "document.st"), DOC + "bogus\n");
		Player4UxActivity o = open("o");
		assertTrue(o.isFinishing() && o.mLayout == null && ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.showedToast("Could not open file: line 3: unknown object bogus"));

		// A .zip that is not a zip fails during the unzip and finishes with the construct-error
		// toast.
		write(new File(dir("b"), "b.zip"), "not a zip");
		Player4UxActivity b = open("b");
		assertTrue(ViewerRun.waitUntil(b::isFinishing, 9000));
		assertEquals(b.getString(R.string.contents_construct_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedGpuRenderingSendsToTheDeveloperSettings() {
		// With persist.sys.ui.hw set to true the viewer asks first; OK opens the developer
		// settings and finishes.
		ShadowSystemProperties.override("persist.sys.ui.hw", "true");
		Player4UxActivity a = open("c");
		assertEquals(a.getString(R.string.force_gpu_notify), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksBeforeQuittingStopsAFullScreenVideoAndWaitsForTheUnzip() throws Exception {
		// One button covering the whole 1024 by 768 content plays v.mp4 full screen, so a tap
		// anywhere hits it.
		Player4UxActivity a = content("c", "button 0 0 1024 768 video v.mp4\n");
		tap(a, 0.5f, 0.3f);
		assertTrue(VideoManager.isPlayingFullscreenVideo());
		// Back first stops the full-screen video and asks nothing; only the next back asks to
		// quit.
		back(a);
		assertFalse(VideoManager.isPlayingFullscreenVideo());
		assertNull(dialog());
		back(a);
		assertEquals(a.getString(R.string.really_quit), shadowOf(dialog()).getMessage().toString());
		// Negative keeps the viewer; positive after another back quits.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back(a);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		zip(new File(dir("z"), "z.zip"), "document.st", DOC);
		// While z.zip is still unzipping, back shows no new dialog: the latest stays the earlier
		// quit dialog.
		Dialog quit = dialog();
		back(open("z"));
		assertEquals(quit, dialog());
	}

	@Test
	public void contentMessagesAndAppLaunches() throws Exception {
		// A static flag that persists across viewers; reset so the effect of __continue can be
		// seen.
		Viewer.isFromPlayer = false;
		// __continue finishes the viewer and sets Viewer.isFromPlayer.
		Player4UxActivity c = content("c", "button 0 0 1024 768 message __continue\n");
		tap(c, 0.5f, 0.3f);
		assertTrue(c.isFinishing() && Viewer.isFromPlayer);
		ctl.pause(); // its main loop would take the next viewer's messages off the shared queue

		// Four 256-wide buttons split the 1024-wide content; fractions 0.1, 0.4, 0.6 and 0.9 give
		// about 102, 410, 614 and 922, one tap in each.
		Player4UxActivity a = content("m", "button 0 0 256 768 message __capture\nbutton 256 0 256 768 message capture_wall\n"
				+ "button 512 0 256 768 app market://x\nbutton 768 0 256 768 message bye\n");
		// __capture toasts the capture message; the next tap's capture_wall sets the system
		// wallpaper.
		tap(a, 0.1f, 0.3f);
		assertEquals(a.getString(R.string.screen_capture_msg), ShadowToast.getTextOfLatestToast());
		tap(a, 0.4f, 0.3f);
		assertTrue(shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		tap(a, 0.6f, 0.3f);
		assertEquals(Uri.parse("market://x"), shadowOf(a).getNextStartedActivity().getData());
		// From here startActivity fails for intents no activity resolves, so the second app tap
		// only logs that the URL could not open.
		shadowOf(a.getApplication()).checkActivities(true);
		tap(a, 0.6f, 0.3f);
		assertTrue(ViewerRun.stepUntil(() -> ShadowLog.getLogsForTag("Player4UX").stream()
				.anyMatch(l -> l.msg.startsWith("Couldn't open appLaunchUrl")), 200));
		// bye finishes the viewer and leaves isFromPlayer false.
		tap(a, 0.9f, 0.3f);
		assertTrue(a.isFinishing() && !Viewer.isFromPlayer);
	}

	/** No getBitmap of its own: the platform's decodes the picked content instead of a blank bitmap. */
	@Implements(MediaStore.Images.Media.class)
	public static class PlatformMedia { }

	@Test
	@Config(shadows = PlatformMedia.class)
	public void albumPhotoIsSavedForTheCore() throws Exception {
		// Tapping the album button asks the picker for a photo with request code 111.
		Player4UxActivity a = content("c", "button 0 0 1024 768 album\nphoto 0 0 10 10\n");
		tap(a, 0.5f, 0.3f);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(111, pick.requestCode);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap picked = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xff2244cc);
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picked URI resolves to a 4 by 4 PNG of one colour, which the platform decoder reads
		// because PlatformMedia replaces Robolectric's getBitmap.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Bitmap shown = ReflectionHelpers.getStaticField(CoreLib.class, "mPhoto");
		// The core's photo is the decoded picture, checked by one pixel's colour.
		assertEquals(0xff2244cc, shown.getPixel(1, 1));
	}

	@Test
	public void pauseAndResumeStopTheLoopAndDestroyReleasesAll() throws Exception {
		// Marks the shared download manager paused, so the destroy below can be seen to unpause
		// it.
		ReflectionHelpers.setField(CoronaDownloadManager.getInstance(), "paused", true);
		Player4UxActivity a = content("c", "");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ctl.pause();
		// While paused the viewer's loop stops posting, so the main looper goes idle within 50
		// steps; resume queues work again.
		assertTrue(ViewerRun.stepUntil(looper::isIdle, 50));
		ctl.resume();
		assertFalse(looper.isIdle());
		// Destroy unpauses downloads, unloads the content from the GL view and clears the core's
		// content info to width 0.
		ctl.pause().stop().destroy();
		assertFalse(CoronaDownloadManager.getInstance().isPaused());
		assertFalse(gl(a).isContentLoaded());
		ContentInfo info = new ContentInfo();
		CoreLib.getContentInfo(info);
		assertEquals(0, info.width);
	}

	@Test
	public void zipEntryOutsideTheFolderIsRefused() throws Exception {
		// ../evil.txt would land beside the content folder; the viewer finishes without writing
		// it.
		zip(new File(dir("c"), "c.zip"), "../evil.txt", "x", "document.st", DOC);
		Player4UxActivity a = open("c");
		assertTrue(ViewerRun.waitUntil(a::isFinishing, 9000));
		assertFalse(new File(dir("c").getParentFile(), "evil.txt").exists());
	}
}
