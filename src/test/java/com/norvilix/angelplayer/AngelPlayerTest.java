/*
 * Drives AngelPlayerManager from a Robolectric CoronaActivity and checks the AngelPlayerAct it
 * starts: intent flags and request codes, the byte range each file is handed to the media player,
 * the resume-state text file kept beside a single file, stepping through a list, the on-screen
 * controller and the error alerts. The Device shadow records every setDataSource range in static
 * lists that setUp clears. setUp also gives all media a 10 s duration and captures each new
 * MediaPlayer into mPlayer. Each test calls a manager start method, then play builds the activity
 * from the intent the host recorded, and idle moves time on.
 */
package com.norvilix.angelplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.tomokidsPororoAdEng.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AngelPlayerTest.Device.class)
public class AngelPlayerTest {
	/**
	 * The media device, also the launcher's; records the offset and length each player is given, and
	 * cannot read sRejected bytes. A call in a wrong state posts an error, as on a device, where Robolectric's throws.
	 */
	@Implements(MediaPlayer.class)
	public static class Device extends ShadowMediaPlayer {
		/**
		 * Static because every player gets its own shadow instance while tests read across
		 * players; one entry per setDataSource call in call order, recorded before any rejection
		 * so a refused item still appears.
		 */
		static List<Long> sOffsets = new ArrayList<>(), sLengths = new ArrayList<>();
		/**
		 * A setDataSource length equal to this throws IOException; setUp resets it to -1, which no
		 * length in these tests equals.
		 */
		static long sRejected = -1;

		{
			// Runs for every shadow instance, so each new player, including each item of a list,
			// gets the device-like error behaviour.
			setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		}

		@Implementation
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			sOffsets.add(offset);
			sLengths.add(length);
			// Checked after recording, so sLengths holds the refused length too, as
			// unreadableNextItemAlertsAndOkFinishes asserts with [100, 200].
			if (length == sRejected) {
				throw new IOException("unreadable");
			}
			super.setDataSource(fd, offset, length);
		}

		/** A real player without media answers 0; Robolectric's throws. */
		@Implementation
		protected int getDuration() {
			// getDataSource stays null until super.setDataSource is reached, so a player whose
			// source was refused or never set reports 0.
			return getDataSource() == null ? 0 : super.getDuration();
		}
	}

	/**
	 * Expected intent flags: the plain start methods send only no-animation, while the overloads
	 * given a flag send that flag instead, as the TOP cases show.
	 */
	private static final int NO_ANIM = Intent.FLAG_ACTIVITY_NO_ANIMATION, TOP = Intent.FLAG_ACTIVITY_CLEAR_TOP;
	/**
	 * A fresh folder per test; media files and their .txt state files are written here.
	 */
	@Rule public TemporaryFolder mDir = new TemporaryFolder();
	private AngelPlayerManager mManager;
	private CoronaActivity mHost;
	private ActivityController<AngelPlayerAct> mRun;
	private MediaPlayer mPlayer;

	@Before
	public void setUp() {
		// These statics outlive each test, so they are reset before the host is built.
		Device.sOffsets.clear();
		Device.sLengths.clear();
		Device.sRejected = -1;
		// Every source reports a 10000 ms duration and no preparation delay, so a file ends after
		// 10 s of idle time; the list and end-of-file tests rely on this.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Keeps the most recently created player, so tests can check the play state of the one the
		// activity uses.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
		// Mounted storage lets the player read and write state files; backKeyExitResumesThere…
		// unmounts it to show neither happens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mHost = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		// Start calls on the manager land in the host's shadow started-activity list, which play
		// reads.
		mManager = new AngelPlayerManager(mHost);
	}

	/**
	 * Writes head's bytes padded with zeros to exactly size bytes and returns the path; e.g.
	 * ("a.mp4", "NTVDATA", 2048) gives a 2048-byte file beginning with those seven bytes.
	 */
	private String file(String name, String head, int size) throws IOException {
		File f = new File(mDir.getRoot(), name);
		Files.write(f.toPath(), Arrays.copyOf(head.getBytes(), size));
		return f.getPath();
	}

	/**
	 * Returns the whole file as text, or null when it was never written, so tests can assert that
	 * no state file appeared.
	 */
	private String text(String name) throws IOException {
		File f = new File(mDir.getRoot(), name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	/** Starts the player as the host's last call asked, after checking its flags and request code. */
	private AngelPlayerAct play(int flags, int requestCode) {
		// Takes the next intent off the host's started list, so each call matches exactly one
		// start.
		Intent started = shadowOf(mHost).getNextStartedActivity();
		assertEquals(flags, started.getFlags());
		// A negative code marks a start not made for a result and skips that check.
		if (requestCode >= 0) {
			IntentForResult forResult = shadowOf(mHost).getNextStartedActivityForResult();
			assertEquals(requestCode, forResult.requestCode);
		}
		// setup runs create through visible, so the player prepares and starts; mRun is kept so
		// tests can pause, stop and destroy it later.
		mRun = Robolectric.buildActivity(AngelPlayerAct.class, started).setup();
		return mRun.get();
	}

	private static void touch(AngelPlayerAct act) {
		// A single ACTION_DOWN at (160, 300); once the player is prepared, one touch shows the
		// controller bar.
		act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
	}

	/** The controller's bar: prev, play/pause, time, seek bar, time, full screen, next. */
	private static ViewGroup bar(AngelPlayerAct act) {
		ViewGroup frame = act.findViewById(R.id.videoSurfaceContainer);
		// Child 1 of the video frame holds the controller, whose first child is the bar; fewer
		// than two children means no controller is attached, reported as null.
		return frame.getChildCount() < 2 ? null : (ViewGroup) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
	}

	private static void idle(int ms) {
		// Advances the main looper's clock by ms and runs everything that falls due, which drives
		// playback completion and controller timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void oneFilePlaysPastEitherHeaderElseWhole() throws IOException {
		mManager.startPlayContent(file("a.mp4", "NTVDATA", 2048));
		assertTrue(play(NO_ANIM, -1).isPlaying());
		mManager.startPlayContent(file("b.mp4", "TOMOKIDS_VOD_DRM", 1024), TOP);
		assertTrue(play(TOP, -1).isPlaying());
		// The for-result start keeps the default no-animation flag and carries request code 7.
		mManager.startPlayContentForResult(file("c.mp4", "....ftyp", 1024), 7);
		assertTrue(play(NO_ANIM, 7).isPlaying());
		// A recognised header makes the player skip 512 bytes: 2048 − 512 = 1536 and 1024 − 512 =
		// 512; the ftyp file has none and is handed over from offset 0 with the fixed length
		// asserted, not its size.
		assertEquals(Arrays.asList(512L, 512L, 0L), Device.sOffsets);
		assertEquals(Arrays.asList(1536L, 512L, 0x7ffffffffffffffL), Device.sLengths);
	}

	/** Plays the file and leaves it at 4 s, by the back key or not; gives the second it started at. */
	private int playAndLeave(String name, boolean byBackKey) throws IOException {
		mManager.startPlayContent(new File(mDir.getRoot(), name).getPath());
		AngelPlayerAct act = play(NO_ANIM, -1);
		// Read right after setup, so it is where playback began, from saved state or from 0.
		int start = act.getCurrentPosition() / 1000;
		// Seeks to 4 s; idle(0) runs the posted seek so 4000 is the position at exit.
		act.seekTo(4000);
		idle(0);
		// Only this path finishes the activity itself; otherwise the controller tears it down,
		// which the state asserts treat as a different exit.
		if (byBackKey) {
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(act.isFinishing());
		}
		// Tears the activity down either way; callers check the state file only after this
		// returns.
		mRun.pause().stop().destroy();
		return start;
	}

	@Test
	public void backKeyExitResumesThereOtherExitRestartsNothingWhileUnmounted() throws IOException {
		// Trace: back key at 4 s writes state 1 at 4000; an unmounted run starts at 0 and leaves
		// that file alone; the next mounted run resumes at 4 s and, left without the back key,
		// writes state 0 at 0, so the last run starts at 0.
		file("ep.mp4", "NTVDATA", 1024);
		assertEquals(0, playAndLeave("ep.mp4", true));
		assertEquals("{\"state\":1,\"playingTime\":4000}", text("ep.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, playAndLeave("ep.mp4", false));
		assertEquals("{\"state\":1,\"playingTime\":4000}", text("ep.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(4, playAndLeave("ep.mp4", false));
		assertEquals("{\"state\":0,\"playingTime\":0}", text("ep.txt"));
		assertEquals(0, playAndLeave("ep.mp4", false));
	}

	@Test
	public void nameWithNoDotKeepsItsStateBesideIt() throws IOException {
		// The folder name has a dot but the file has none, so the dot in the folder is not taken
		// as an extension and the state file is the full path plus .txt.
		mDir.newFolder("d.v");
		file("d.v/ep", "NTVDATA", 1024);
		assertEquals(0, playAndLeave("d.v/ep", true));
		assertEquals(4, playAndLeave("d.v/ep", false));
		assertEquals("{\"state\":0,\"playingTime\":0}", text("d.v/ep.txt"));
	}

	@Test
	public void listStepsByPrevNextGoesOnAtEachEndAndKeepsNoState() throws IOException {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// Sizes 612, 712 and 812 less the 512-byte header give played lengths 100, 200 and
			// 300, which tell the items apart in sLengths.
			list.add(file(i + ".mp4", "NTVDATA", 512 + 100 * i));
		}
		// A resume state for item 1; the list neither reads it (start is at 0) nor overwrites it.
		Files.write(new File(mDir.getRoot(), "1.txt").toPath(), "{\"state\":1,\"playingTime\":4000}".getBytes());
		mManager.startPlayContentBunch(list);
		play(NO_ANIM, -1);
		mRun.pause().stop().destroy();
		mManager.startPlayContentBunch(list, TOP);
		play(TOP, -1);
		mRun.pause().stop().destroy();
		mManager.startPlayContentBunchForResult(list, 9);
		AngelPlayerAct act = play(NO_ANIM, 9);
		assertEquals(0, act.getCurrentPosition() / 1000);
		touch(act);
		View prev = bar(act).getChildAt(0), next = bar(act).getChildAt(6);
		assertTrue(prev.isShown() && next.isShown());
		prev.performClick();
		next.performClick();
		next.performClick();
		next.performClick();
		prev.performClick();
		// Three starts of item 1, then: prev on the first item adds nothing, next loads 200 then
		// 300, next on the last item adds nothing, prev loads 200 again.
		assertEquals(Arrays.asList(100L, 100L, 100L, 200L, 300L, 200L), Device.sLengths);
		// The bar is gone within 5 s without a touch; after 10 s in all, item 2 ends and item 3
		// loads as the seventh entry, 300, with the bar shown again.
		idle(5000);
		assertNull(bar(act));
		idle(5000);
		assertNotNull(bar(act));
		assertEquals(300L, (long) Device.sLengths.get(6));
		assertTrue(act.isPlaying());
		assertFalse(act.isFinishing());
		// Item 3 plays its 10 s and, being last, finishes the activity.
		idle(10000);
		assertTrue(act.isFinishing());
		mRun.pause().stop().destroy();
		assertEquals("{\"state\":1,\"playingTime\":4000}", text("1.txt"));
		assertNull(text("2.txt"));
		assertNull(text("3.txt"));
	}

	@Test
	public void wrongContentAlertCannotBeCancelledAndOkFinishes() {
		// No file exists at this path, so the player shows its wrong-content alert.
		mManager.startPlayContent(new File(mDir.getRoot(), "none.mp4").getPath());
		AngelPlayerAct act = play(NO_ANIM, -1);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back leaves the alert up; only the positive button, once its posted work runs, finishes
		// the activity.
		alert.onBackPressed();
		assertTrue(alert.isShowing());
		assertFalse(act.isFinishing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(act.isFinishing());
	}

	@Test
	public void touchShowsControllerOncePreparedWhichDrivesThePlayer() throws IOException {
		// 100 zero bytes, played for the single-file controller checks.
		mManager.startPlayContent(file("v.mp4", "", 100));
		Intent intent = shadowOf(mHost).getNextStartedActivity();
		// Only created, not started, so the player is not prepared yet and a touch shows no bar.
		mRun = Robolectric.buildActivity(AngelPlayerAct.class, intent).create();
		AngelPlayerAct act = mRun.get();
		touch(act);
		assertNull(bar(act));
		mRun.start().postCreate(null).resume().visible();
		touch(act);
		ViewGroup bar = bar(act);
		// Next is hidden when only one file plays.
		assertEquals(View.GONE, bar.getChildAt(6).getVisibility());
		// Play/pause toggles the captured player: pause first, then play.
		bar.getChildAt(1).performClick();
		assertFalse(mPlayer.isPlaying());
		bar.getChildAt(1).performClick();
		assertTrue(mPlayer.isPlaying());
		SeekBar seek = (SeekBar) bar.getChildAt(3);
		// Progress 500 lands at 5000 ms of the 10000 ms duration; idle(0) runs the seek.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		idle(0);
		assertEquals(5000, mPlayer.getCurrentPosition());
		// A new touch refreshes the bar: progress 500, elapsed 00:05, total 00:10.
		touch(act);
		assertEquals(500, seek.getProgress());
		assertEquals("00:05", ((TextView) bar.getChildAt(2)).getText().toString());
		assertEquals("00:10", ((TextView) bar.getChildAt(4)).getText().toString());
		// With no touch for 3 s the bar is removed.
		idle(3000);
		assertNull(bar(act));
	}

	@Test
	public void badStateFileStartsAtZeroAndEndOfFileFinishesWritingStateZero() throws IOException {
		// An empty and a malformed state file each make playback start at 0 instead of failing.
		for (String bad : new String[] {"", "{state:"}) {
			Files.write(new File(mDir.getRoot(), "ep.txt").toPath(), bad.getBytes());
			mManager.startPlayContent(file("ep.mp4", "NTVDATA", 1024));
			AngelPlayerAct act = play(NO_ANIM, -1);
			assertEquals(0, act.getCurrentPosition() / 1000);
			// Reaching the end after 10 s finishes the activity and rewrites the file as state 0
			// at 0.
			idle(10000);
			assertTrue(act.isFinishing());
			mRun.pause().stop().destroy();
			assertEquals("{\"state\":0,\"playingTime\":0}", text("ep.txt"));
		}
	}

	@Test
	public void unreadableNextItemAlertsAndOkFinishes() throws IOException {
		// The second item's played length, 712 − 512 = 200, is refused.
		Device.sRejected = 200;
		mManager.startPlayContentBunch(new ArrayList<>(Arrays.asList(file("1.mp4", "NTVDATA", 612), file("2.mp4", "NTVDATA", 712))));
		AngelPlayerAct act = play(NO_ANIM, -1);
		// After the first item's 10 s the player loads item 2, whose setDataSource throws; the
		// activity stays open with an alert until OK is pressed.
		idle(10000);
		assertEquals(Arrays.asList(100L, 200L), Device.sLengths);
		assertFalse(act.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(act.isFinishing());
	}
}
