/*
 * Drives the viewer's content screen from its real start under Robolectric: each test writes a
 * document behind a fixed 640 x 480 header, reads the viewer's private MTopLayout by reflection,
 * then taps it in document pixels and asserts on layout params, visibility, recorded canvas calls
 * and shadow state. The fields run, activity and layout are set by open and shared by every
 * helper, and close tears down only the viewer opened last. After each tap, frames runs, because
 * the layout updates only as it draws; an assertion made before that would see the old state.
 */
package kr.co.welrirex.playercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvilix.corona.viewer.Player4UxActivity;
import com.norvilix.corona.viewer.ViewerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The content screen's jobs from the viewer's start, on the default 320 x 470 portrait screen: a
 * 640 x 480 document shows at 320 x 240, 115 pixels down, so document pixels are halved.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreenTest {
	/**
	 * Holds only the viewer opened last; a test that opens twice must pause or destroy the earlier
	 * one itself, as several tests below do.
	 */
	ActivityController<Player4UxActivity> run;
	Player4UxActivity activity;
	MTopLayout layout;

	void open(String document) throws Exception {
		// Each call builds a new engine activity and rewrites the content folder "t", so a second
		// open in one test replaces the first document.
		run = ViewerRun.open(ViewerRun.engine(), "t", "version 1\ncontent 640 480 0\n" + document);
		activity = run.get();
		// The tests share MTopLayout's package, so after this reflective read they use its
		// package-visible fields directly.
		layout = ReflectionHelpers.getField(activity, "mLayout");
		// Lets the first layout passes and draws run before any test asserts on positions.
		frames();
	}

	/** Destroyed, the screen resets ViewLayout's rates for the tests after it. */
	@After
	public void close() {
		// A test that already destroyed its viewer would otherwise have it destroyed a second time
		// here.
		if (!activity.isDestroyed()) {
			run.pause().stop().destroy();
		}
	}

	void frames() {
		ViewerRun.frames(layout);
	}

	/** A tap at document pixels. */
	void tap(int x, int y) {
		// Halves with integer division and adds the 115-pixel top offset: document (400, 270)
		// becomes layout (200, 250), and an odd coordinate such as 51 rounds down to 25.
		ViewerRun.tap(layout, x / 2, 115 + y / 2);
		frames();
	}

	/**
	 * Compares the four values as one string, so a failure shows the whole placement at once.
	 */
	static void assertPlace(View view, int x, int y, int w, int h) {
		MTopLayout.LayoutParams p = (MTopLayout.LayoutParams) view.getLayoutParams();
		assertEquals(x + "," + y + " " + w + "x" + h, p.x + "," + p.y + " " + p.width + "x" + p.height);
	}

	/**
	 * The canvas has no bitmap; its shadow records each draw call as text, which tests search for
	 * substrings such as "draw color -16777216", the signed int form of opaque black.
	 */
	static String drawn(View view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	<T extends View> T find(String id) {
		// getIdentifier gives 0 for an unknown name, so a misspelt id only surfaces later, when
		// the result is clicked or measured.
		return layout.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	/** The view's params centre it on the GL view. */
	void assertCentred(View view) {
		MTopLayout.LayoutParams p = (MTopLayout.LayoutParams) view.getLayoutParams();
		MTopLayout.LayoutParams gl = (MTopLayout.LayoutParams) layout.mGlView.getLayoutParams();
		// A tolerance of 1 pixel absorbs the integer halving of odd widths and heights.
		assertEquals(gl.x + gl.width / 2, p.x + p.width / 2, 1);
		assertEquals(gl.y + gl.height / 2, p.y + p.height / 2, 1);
	}

	@Test
	public void screenOpensWithFrameCentredAndLaysOutAgainOnRotation() throws Exception {
		open("");
		// 640 x 480 scaled to the 320 width gives 320 x 240, and (470 - 240) / 2 = 115; the lower
		// bar then starts at 115 + 240 = 355.
		assertPlace(layout.mGlView, 0, 115, 320, 240);
		assertEquals(115, layout.mAspectBar1.getHeight());
		assertEquals(355, layout.mAspectBar2.getTop());
		assertTrue(drawn(layout.mAspectBar1).contains("draw color -16777216"));
		assertTrue(drawn(layout.mGlView).startsWith("Bitmap (320 x 240)draw color -1"));
		assertEquals(View.GONE, layout.dim.getVisibility());
		// The video view must be a child above index 0, not left out of the layout.
		assertTrue(layout.indexOfChild(VideoManager.videoView) > 0);
		assertCentred(layout.allListView);
		assertCentred(layout.dialogMemoView);

		turn("+land");
		// In landscape, 470 x 320, the scale is 320 / 480, so the width is 640 * 2 / 3 = 426 after
		// truncation and x is (470 - 426) / 2 = 22.
		assertPlace(layout.mGlView, 22, 0, 426, 320);
		assertEquals(View.GONE, layout.mAspectBar1.getVisibility());
		assertCentred(layout.allListView);
		assertCentred(layout.dialogMemoView);
		for (View panel : new View[] { layout.allListView, layout.dialogMemoView }) { // laid out for the turned screen
			MTopLayout.LayoutParams p = (MTopLayout.LayoutParams) panel.getLayoutParams();
			assertTrue(p.x >= 0 && p.y >= 0 && p.x + p.width <= 470 && p.y + p.height <= 320);
		}

		// Destroys the landscape viewer before opening another, so only one viewer drives the main
		// looper.
		run.pause().stop().destroy();
		open("content 800 600 2\ntext 1 100 100 400 100 pie\n"); // both ways, from landscape to portrait: the panels' own views fit too
		turn("+port");
		// Taps in layout pixels rather than through tap(), whose fixed halving and 115 offset hold
		// only for the first document in portrait.
		ViewerRun.tap(layout, 100, 170); // the popup's main row fits its frame and the screen, and Web searches
		frames();
		int[] frame = shown(layout.selectedTextView);
		for (int i = 1; i <= 5; i++) {
			int[] at = shown(find("ntv_customdialog_btn_" + i));
			// Each of the five buttons must lie inside both the popup frame and the 320 x 470
			// portrait screen.
			assertTrue(i + " at " + at[0] + "," + at[1], at[0] >= frame[0] && at[1] >= frame[1]
				&& at[2] <= Math.min(320, frame[2]) && at[3] <= Math.min(470, frame[3]));
		}
		tapCentre(find("ntv_customdialog_btn_5"));
		assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(activity).getNextStartedActivity().getAction());
		// Runs the memo flow twice, through the List button and then the Write button, and checks
		// every panel button that ends up shown.
		for (String list : new String[] { "ntv_customdialog_memo_btn_2", "ntv_customdialog_memo_btn_1" }) { // List, Write
			ViewerRun.tap(layout, 100, 170);
			frames();
			find("ntv_customdialog_btn_2").performClick();
			find(list).performClick();
			frames();
			for (String id : new String[] { "ntv_dialogmemo_btn_save", "ntv_listview_top_btn_close", "ntv_dialogmemo_btn_close" }) {
				View view = find(id);
				int[] at = shown(view);
				// A hidden view is skipped; a shown one must lie wholly on the screen.
				assertTrue(id, !view.isShown() || at[0] >= 0 && at[1] >= 0 && at[2] <= 320 && at[3] <= 470);
				// Each shown close button is tapped at its centre and must hide its own view.
				if (view.isShown() && id.endsWith("close")) {
					tapCentre(view);
					assertFalse(view.isShown());
				}
			}
		}
	}

	/** Where the view shows in the window: left, top, right, bottom. */
	static int[] shown(View view) {
		// getLocationInWindow gives only the top-left corner; the right and bottom edges add the
		// view's size.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new int[] { at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight() };
	}

	void tapCentre(View view) {
		int[] at = shown(view);
		// Passes window coordinates to a tap in the layout's own coordinates, so the two agree
		// only while the layout sits at the window's origin.
		ViewerRun.tap(layout, (at[0] + at[2]) / 2, (at[1] + at[3]) / 2);
		frames();
	}

	void turn(String qualifiers) {
		// Turns off the viewer's main loop while the configuration and size change, so no frame
		// runs halfway through the change.
		ReflectionHelpers.setField(activity, "mRunMainLoop", false);
		// A qualifier starting with "+" changes only the named part of the current configuration.
		RuntimeEnvironment.setQualifiers(qualifiers);
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		((ShadowViewRootImpl) Shadow.extract(layout.getViewRootImpl())).callDispatchResized();
		ReflectionHelpers.setField(activity, "mRunMainLoop", true);
		((Handler) ReflectionHelpers.getField(activity, "mMainLoopHandler")).post(ReflectionHelpers.getField(activity, "mMainLoopCallback"));
		frames();
	}

	@Test
	public void appObjectsShowAtTheirRectsClippedUntilHiddenOrRemoved() throws Exception {
		open("image 5 100 100 200 100 120 110 100 50 none.png\nweb 6 300 200 200 100 300 200 100 100 html <p>hi</p>\n"
			+ "button 0 400 100 60 app_layer off\nbutton 100 400 100 60 app_layer on\nbutton 200 400 100 60 remove 5\n");
		View image = layout.mAppObjects.get(5L).view;
		View web = layout.mAppObjects.get(6L).view;
		// Document 100, 100, 200 x 100 halves to 50 x 100 and then 50, 115 + 50 = 165 on the
		// screen.
		assertPlace(image, 50, 165, 100, 50);
		assertPlace(web, 150, 215, 100, 50);
		// The clip comes from the image's second rect, 120 110 100 50: left 60, top 115 + 55 =
		// 170, right (120 + 100) / 2 = 110, bottom 115 + 160 / 2 = 195.
		assertEquals(new Rect(60, 170, 110, 195), layout.mViewClipRegions.get(image));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(layout.indexOfChild(layout.allListView) > layout.indexOfChild(web));
		// The canvas notes the save count at which clipRect(Rect) is called and clears it when
		// restoreToCount drops below that count. It throws on the Region.Op form, so that form
		// must never be used.
		int[] clipLevel = {0}; // the save count a clip was set at, 0 once a restore undoes it
		layout.draw(new Canvas() {
			@Override public boolean clipRect(Rect rect) { clipLevel[0] = getSaveCount(); return true; }
			@Override public boolean clipRect(Rect rect, Region.Op op) { throw new IllegalArgumentException(op + ": refused from API 28"); }
			@Override public void restoreToCount(int count) { clipLevel[0] = count < clipLevel[0] ? 0 : clipLevel[0]; }
		});
		// A zero here means every clip set while drawing was undone by a restore.
		assertEquals(0, clipLevel[0]);
		// The three buttons span document x 0-100, 100-200 and 200-300 at y 400-460; the taps hit
		// app_layer off, then app_layer on, then remove 5.
		tap(50, 430);
		assertEquals(View.INVISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		tap(150, 430);
		assertEquals(View.VISIBLE, image.getVisibility());
		tap(250, 430);
		// Removing object 5 takes its view out of the layout and leaves the web view in place.
		assertEquals(-1, layout.indexOfChild(image));
		assertTrue(layout.indexOfChild(web) > 0);
	}

	@Test
	public void textInputOpensAtItsPlaceHandsItsTextOverAndCloses() throws Exception {
		open("input 7 512 384 256 96 20 1 0\n");
		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		tap(400, 270);
		EditText edit = layout.mTextEditObjects.get(7L);
		assertPlace(edit, 160, 235, 80, 30);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		edit.setText("hello");
		// The Done action hides the editor and hands its text to the core, whose next frame draws
		// it.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		frames();
		assertEquals(View.GONE, edit.getVisibility());
		Canvas frame = new Canvas();
		// A canvas without a bitmap records drawn text, so the first text event must carry the
		// typed word.
		CoreLib.drawFrame(frame, 320, 240, false);
		assertEquals("hello", shadowOf(frame).getDrawnTextEvent(0).text);

		tap(400, 270);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// A tap away from the input closes the editor and the soft keyboard.
		tap(10, 10);
		assertEquals(View.GONE, edit.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/**
	 * The buttons are 80 document pixels wide along the top row, so x 40, 120, 200, 280, 360, 440
	 * and 520 hit them in order. camera_on's rect, 100 100 200 150, halves to the preview's 50,
	 * 165, 100 x 75.
	 */
	static final String CAMERA = "button 0 0 80 60 camera_on 100 100 200 150\nbutton 80 0 80 60 camera_off\n"
		+ "button 160 0 80 60 photo_camera_off\nbutton 240 0 80 60 camera_switch\nbutton 320 0 80 60 take_picture\n"
		+ "button 400 0 80 60 album\nbutton 480 0 80 60 photo_save 100 200 300 100\nphoto 0 300 100 100\n";

	/**
	 * Sets the camera feature flag and registers one camera info for each facing, with the array
	 * index as the camera id.
	 */
	public static void cameras(boolean feature, int... facings) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, feature);
		for (int i = 0; i < facings.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[i];
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	String frameDescription() {
		Canvas frame = new Canvas();
		CoreLib.drawFrame(frame, 320, 240, false);
		return shadowOf(frame).getDescription();
	}

	@Test
	public void cameraShowsSwitchesTakesPicturesAndTheFrameIsSaved() throws Exception {
		cameras(true, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open(CAMERA);
		tap(40, 30);
		// Child index 2 is where the preview view sits while the camera is on.
		View preview = layout.getChildAt(2);
		assertPlace(preview, 50, 165, 100, 75);
		Camera camera = layout.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		tap(360, 30);
		// The picture reaches the frame only after autofocus reports success; its file is named
		// after camera id 0.
		assertFalse(frameDescription().contains("camera_0.jpg"));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(frameDescription().contains("camera_0.jpg"));
		tap(280, 30);
		// Switching releases camera 0 and opens camera 1, so the next picture is camera_1.jpg.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		tap(360, 30);
		assertTrue(frameDescription().contains("camera_1.jpg"));
		// A second camera_on tap removes the preview.
		tap(40, 30);
		assertEquals(-1, layout.indexOfChild(preview));
		// camera_off and photo_camera_off must each remove a preview that camera_on just added.
		for (int off : new int[] {120, 200}) {
			tap(40, 30);
			assertTrue(layout.getChildAt(2) instanceof CameraPreview);
			tap(off, 30);
			assertFalse(layout.getChildAt(2) instanceof CameraPreview);
		}
		tap(440, 30);
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		// The album button starts an image pick for a result, with request code 111.
		assertEquals(111, album.requestCode);
		assertEquals("image/*", album.intent.getType());

		// Marks one pixel in the bitmap the GL view shows. photo_save's rect, 100 200 300 100,
		// halves to origin 50, 100 and size 150 x 50 in GL view pixels, so pixel (60, 110) lands
		// at (10, 10) in the saved image.
		Bitmap shown = ReflectionHelpers.getField(layout.mGlView, "mFrontBuffer");
		shown.setPixel(60, 110, 0xffff0000);
		tap(520, 30);
		assertEquals("The screen was saved.", ShadowToast.getTextOfLatestToast());
		File[] saved = activity.getExternalCacheDir().listFiles((d, n) -> n.startsWith("capture_"));
		// The test runs on the JVM, so the saved file is read back with the desktop ImageIO
		// library.
		java.awt.image.BufferedImage region = javax.imageio.ImageIO.read(saved[0]);
		assertEquals(150, region.getWidth());
		assertEquals(0xffff0000, region.getRGB(10, 10));
	}

	@Test
	public void oneCameraCannotSwitchAndWithoutACameraOnlyToasts() throws Exception {
		cameras(true, Camera.CameraInfo.CAMERA_FACING_BACK);
		open(CAMERA);
		tap(40, 30);
		tap(280, 30);
		// With only the back camera registered, the switch button gives an alert instead of
		// opening another camera.
		assertEquals("Sorry, Can't using other Camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		run.pause();
		// No cameras are registered here, only the feature flag turned off.
		cameras(false);
		open(CAMERA);
		tap(40, 30);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("No camera found ! You Can't using camera.", ShadowToast.getTextOfLatestToast());
		assertFalse(layout.getChildAt(2) instanceof CameraPreview);
	}

	@Test
	public void pauseStopsTheScreenResumeRestartsItDestroyReleasesIt() throws Exception {
		cameras(true, Camera.CameraInfo.CAMERA_FACING_BACK);
		open(CAMERA);
		tap(40, 30);
		Camera camera = layout.mCamera;
		// Pausing releases the camera, removes its preview, pauses the video and stops the GL view
		// from updating.
		run.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(layout.getChildAt(2) instanceof CameraPreview);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(VideoManager.videoView).getCurrentVideoState());
		assertFalse(layout.mGlView.update());
		run.resume();
		assertEquals(ShadowVideoView.RESUME, shadowOf(VideoManager.videoView).getCurrentVideoState());
		assertTrue(layout.mGlView.update());
		// Destroying removes the video view from the layout and unloads the content.
		run.pause().stop().destroy();
		assertEquals(-1, layout.indexOfChild(VideoManager.videoView));
		assertFalse(layout.mGlView.isContentLoaded());
	}

	@Test
	public void viewLayoutKeepsSizesCentresOffsetsContentPixelsAndFindsRatesAgain() throws Exception {
		open("content 640 480 2\ntext 1 40 300 400 40 apple pie\ntext 2 500 100 140 40 edge\n");
		FrameLayout.LayoutParams list = (FrameLayout.LayoutParams) layout.listview.getLayoutParams();
		assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, list.width);
		assertEquals(9, list.leftMargin);
		assertEquals(33, list.topMargin);
		// The tap hits text 1 (40-440, 300-340). The popup opens under its bottom edge: x 40 / 2 =
		// 20, y 115 + 340 / 2 = 285.
		tap(100, 320);
		MTopLayout.LayoutParams panel = (MTopLayout.LayoutParams) layout.allListView.getLayoutParams();
		assertTrue(panel.y >= 0 && panel.y + panel.height <= layout.getHeight()); // the list fits the screen
		assertPlace(layout.selectedTextView, 20, 285, 215, 44);
		assertEquals(0, find("ntv_customdialog_btn_1").getLeft());
		assertEquals(43, find("ntv_customdialog_btn_2").getLeft());
		View arrow = find("ntv_customdialog_arrow_up");
		// The arrow is centred on the 215-wide popup, within 1 pixel.
		assertEquals(107, arrow.getLeft() + arrow.getWidth() / 2, 1);
		tap(560, 120);
		// Text 2 lies at the right edge, so the popup's x is clamped to keep its 215 width on the
		// 320 screen.
		assertEquals(320 - 215, ((MTopLayout.LayoutParams) layout.selectedTextView.getLayoutParams()).x);

		run.pause().stop().destroy();
		// Applies to the next viewer; the list panel then spans the full 470 landscape width.
		RuntimeEnvironment.setQualifiers("+land");
		open("content 640 480 2\ntext 1 40 300 400 40 apple pie\n");
		assertEquals(470, layout.allListView.getLayoutParams().width);
		ViewerRun.tap(layout, 100, 210);
		frames();
		find("ntv_customdialog_btn_2").performClick();
		find("ntv_customdialog_memo_btn_1").performClick();
		frames();
		TextView save = find("ntv_dialogmemo_btn_save");
		// The save button's text size may not exceed the button's height.
		assertTrue(save.getTextSize() <= save.getHeight()); // its word fits
	}
}
