/*
 * Robolectric tests that open a viewer on a two-button document (one full-screen video and one
 * region video) and check the video view's state, placement and overlays as taps, player callbacks
 * and lifecycle events arrive. Setup applies the current configuration, lets the viewer run, then
 * takes the shared VideoManager video view and its parent layout, which every tap goes to. Each
 * test drives the player through listeners fetched from the video view's shadow and steps the
 * viewer so that layout and core updates land before it asserts.
 */
package kr.co.welrirex.playercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowVideoView.PAUSE;
import static org.robolectric.shadows.ShadowVideoView.RESUME;
import static org.robolectric.shadows.ShadowVideoView.START;
import static org.robolectric.shadows.ShadowVideoView.STOP;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import com.norvilix.corona.viewer.Player4UxActivity;
import com.norvilix.corona.viewer.ViewerRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Videos started by taps on the document's video buttons. In portrait the 1024x768 document shows
 * as 320x240 at (0, 115) of the 320x470 display: its region 64 256 512 288 is the rect 20 195 160 90.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInContentTest {
  private ActivityController<Player4UxActivity> viewer;
  private MTopLayout top;
  private MVideoView video;

  @Before
  public void open() throws Exception {
    // Both buttons span the top 128 document pixels; the first plays a.mp4 full screen and the
    // second plays b.mp4 in its region, both with controls.
    viewer = ViewerRun.open(ViewerRun.engine(), "v", "version 1\ncontent 1024 768 0\n"
        + "button 0 0 512 128 video a.mp4 controls\n"
        + "button 512 0 512 128 region b.mp4 64 256 512 288 controls\n");
    // As the platform does once the viewer asks for an orientation (here it stays as it is).
    viewer.get().onConfigurationChanged(viewer.get().getResources().getConfiguration());
    ViewerRun.step(50);
    video = VideoManager.videoView;
    // Taps go to this parent layout, so tap coordinates are in display pixels, not in document
    // pixels.
    top = (MTopLayout) video.getParent();
  }

  /** Pausing leaves full screen: MVideoView.isFullScreen is static and outlives this viewer. */
  @After
  public void pause() {
    viewer.pause();
  }

  private void tap(int x, int y) {
    ViewerRun.tap(top, x, y);
    ViewerRun.step(20);
  }

  /** The player says it is prepared, with a w x h video. */
  private void prepared(int w, int h) {
    shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
      @Override public int getVideoWidth() { return w; }
      @Override public int getVideoHeight() { return h; }
    });
    ViewerRun.step(20);
  }

  private void back() {
    viewer.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  private static void assertRect(View view, int x, int y, int w, int h) {
    // Position and size are joined into one string so that a failure shows all four values at
    // once.
    assertEquals(x + "," + y + " " + w + "x" + h,
        view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
  }

  private void assertClosed() {
    assertEquals(STOP, shadowOf(video).getCurrentVideoState());
    assertEquals(View.INVISIBLE, video.getVisibility());
  }

  /** Landscape, as the viewer asks for this document: it shows as 427x320 at (21, 0) of 470x320. */
  @Test
  @Config(qualifiers = "land")
  public void fullScreenVideoFillsTheDisplayTogglesControllerEndsAndStopsOnBack() {
    for (int run = 0; run < 2; run++) {
      // In landscape the scale is 427/1024, so (100, 20) is content (79, 20), or about document
      // (189, 48): the first button.
      tap(100, 20);
      assertTrue(shadowOf(video).getVideoPath().endsWith("/v/a.mp4"));
      assertEquals(START, shadowOf(video).getCurrentVideoState());
      assertTrue(VideoManager.mVideoCoverFrame.isShown());
      // The same 16:9 video both times: the second must drop its cover too.
      prepared(640, 360);
      assertNull(VideoManager.mVideoCoverFrame.getParent());
      // A 16:9 video across the 470-wide display is 264 high (470 * 9 / 16 = 264.4), leaving (320
      // - 264) / 2 = 28 above it.
      assertRect(video, 0, 28, 470, 264);
      // The display's centre lies on the playing video, so these taps toggle its full-screen
      // controller.
      tap(235, 136);
      assertTrue(MVideoView.fullControllerIsShowing());
      tap(235, 136);
      assertFalse(MVideoView.fullControllerIsShowing());
      if (run == 0) {
        // The completion listener gets a null player, so the close path must not need one.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
      } else {
        back();
      }
      assertClosed();
    }
  }

  @Test
  public void regionVideoAfterAFullScreenOneCoverControllerAndFullScreenToggle() {
    // At scale 320/1024, (80, 135) is document (256, 64) in the first button and (240, 135) is
    // document (768, 64) in the second.
    tap(80, 135);
    back();
    tap(240, 135);
    prepared(640, 360);
    // The region 64 256 512 288 scales to 20 80 160 90, and the 115 offset moves it to 20 195.
    assertRect(video, 20, 195, 160, 90);
    assertTrue(VideoManager.mVideoCoverFrame.isShown()); // till frames play
    video.seekTo(500);
    ViewerRun.step(20);
    assertNull(VideoManager.mVideoCoverFrame.getParent());
    // (100, 238) falls inside the region video's rect 20..180 by 195..285, so the tap reaches the
    // video and not the document.
    tap(100, 238);
    VideoControllerView controller = MVideoView.mMediaController;
    assertTrue(controller.isShowing());
    assertTrue(controller.getTop() >= video.getBottom());
    tap(100, 238);
    assertFalse(controller.isShowing());
    tap(100, 238);
    // The full-screen button is a private field of the controller, so reflection reaches it.
    View fullScreen = ReflectionHelpers.getField(controller, "mFullscreenButton");
    fullScreen.performClick();
    ViewerRun.step(20);
    // 16:9 fitted to the 320x240 content, black bars above and below.
    assertRect(video, 0, 145, 320, 180);
    assertEquals(145, video.mAspectBar1.getBottom());
    assertEquals(325, video.mAspectBar2.getTop());
    assertTrue(video.mAspectBar1.isShown() && video.mAspectBar2.isShown());
    fullScreen.performClick();
    ViewerRun.step(20);
    assertRect(video, 20, 195, 160, 90);
  }

  @Test
  public void fullScreenToggleFitsATallVideoToTheContentHeight() {
    tap(240, 135);
    prepared(480, 640);
    ((View) ReflectionHelpers.getField(MVideoView.mMediaController, "mFullscreenButton")).performClick();
    ViewerRun.step(20);
    // A 3:4 video fitted to the 240 height is 180 wide, centred at (320 - 180) / 2 = 70.
    assertRect(video, 70, 115, 180, 240);
  }

  @Test
  public void pausingTheViewerPausesTheVideoAndResumingResumesIt() {
    tap(80, 135);
    prepared(640, 360);
    viewer.pause();
    assertEquals(PAUSE, shadowOf(video).getCurrentVideoState());
    viewer.resume();
    assertEquals(RESUME, shadowOf(video).getCurrentVideoState());
  }

  @Test
  public void failingVideoSaysSoAndCloses() {
    tap(80, 135);
    // A true result means the error listener has handled the error.
    assertTrue(shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    assertEquals("Could not play video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertClosed();
  }

  @Test
  public void regionLeavingTheContentPausesAndHidesAndComingBackStartsIt() {
    ShadowBuild.setModel("SHW-M500W");
    tap(240, 135);
    prepared(640, 360);
    // A region far to the left of the content should pause the video, zero its width and show the
    // cover frame over it.
    VideoManager.setRegion(-200, 30, 160, 90);
    assertEquals(PAUSE, shadowOf(video).getCurrentVideoState());
    assertEquals(0, video.getLayoutParams().width);
    assertEquals(View.VISIBLE, VideoManager.mLayoutOverFrame.getVisibility());
    ViewerRun.step(20); // the core places it in the content again
    assertEquals(START, shadowOf(video).getCurrentVideoState());
    assertRect(video, 20, 195, 160, 90);
    assertEquals(View.INVISIBLE, VideoManager.mLayoutOverFrame.getVisibility());
  }
}
