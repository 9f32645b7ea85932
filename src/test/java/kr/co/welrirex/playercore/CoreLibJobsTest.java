/*
 * Drives the viewer's core through a 1024 x 768 document: open reuses one engine, starts a viewer
 * and steps the main looper, and the helpers map document pixels to layout coordinates through the
 * GL view's params and the content size. Taps, drags and clicks each draw frames afterwards, so
 * the core sees the input before the next assertion. Results are read back from what the core
 * draws into a bare canvas, from popup and list views, from MTopLayout's fields and from the
 * activities the viewer starts.
 */
package kr.co.welrirex.playercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.corona.viewer.Player4UxActivity;
import com.norvilix.corona.viewer.ViewerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The jobs of the core's stand-in, from the viewer's start, with taps on the content screen. */
@RunWith(RobolectricTestRunner.class)
public class CoreLibJobsTest {
	static final String HEAD = "version 1\ncontent 1024 768 0\n";
	static final String TEXTS = HEAD + "text 1 40 30 944 44 apple pie and apple cake\n"
		+ "text 2 40 400 944 44 green apple\ntext 3 40 600 944 44 plain\n";
	CoronaActivity engine;
	Player4UxActivity activity;
	MTopLayout layout;

	void open(String document) throws Exception {
		// The engine is built once per test, so a second open reuses it and its content folder
		// "t".
		engine = engine != null ? engine : ViewerRun.engine();
		activity = ViewerRun.open(engine, "t", document).get();
		// Steps 20 tasks so the document has loaded before the layout is read; unlike tap, this
		// open draws no frames.
		ViewerRun.step(20);
		layout = ReflectionHelpers.getField(activity, "mLayout");
	}

	/** Layout coordinates of document pixel x (i 0) or y (i 1). */
	float at(int i, float v) {
		MTopLayout.LayoutParams gl = (MTopLayout.LayoutParams) layout.mGlView.getLayoutParams();
		// Scales by the content size over the document size and adds the GL view's offset: on a
		// 320-wide content with gl.x 0, document x 500 maps to 500 * 320 / 1024 = 156.25.
		return i == 0 ? gl.x + v * (float) MTopLayout.getContentWidth() / 1024 : gl.y + v * (float) MTopLayout.getContentHeight() / 768;
	}

	/** A tap at document pixels (x, y), through MTopLayout. */
	void tap(float x, float y) {
		ViewerRun.tap(layout, at(0, x), at(1, y));
		frames();
	}

	/** Press at (x, y), move to (x2, y2) and release there. */
	void drag(float x, float y, float x2, float y2) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Action 0 is ACTION_DOWN, so the press uses (x, y), and the move and release both use
			// (x2, y2).
			MotionEvent e = MotionEvent.obtain(0, 0, action, at(0, action == 0 ? x : x2), at(1, action == 0 ? y : y2), 0);
			layout.dispatchTouchEvent(e);
		}
		frames();
	}

	void frames() {
		ViewerRun.frames(layout);
	}

	View find(View root, String id) {
		return root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	void click(View root, String... ids) {
		for (String id : ids) {
			find(root, id).performClick();
			frames();
		}
	}

	void type(View root, String id, String text) {
		((EditText) find(root, id)).setText(text);
	}

	/**
	 * The colour of the last rect the core's frame draws over document pixels (x, y), 0 if none
	 * (drawing into a Canvas records its rects here; it does not rasterize).
	 */
	int marked(float x, float y) {
		Canvas canvas = new Canvas();
		CoreLib.drawFrame(canvas, 1024, 768, false);
		ShadowCanvas frame = shadowOf(canvas);
		int colour = 0;
		// Later rects overwrite earlier ones, so the colour that results is the rect drawn last
		// over the point.
		for (int i = 0; i < frame.getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent rect = frame.getDrawnRect(i);
			colour = rect.rect.contains(x, y) ? rect.paint.getColor() : colour;
		}
		return colour;
	}

	int popupY() {
		return ((MTopLayout.LayoutParams) layout.selectedTextView.getLayoutParams()).y;
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void textPopupHighlightsCopiesWebSearchesAndSearches() throws Exception {
		open(TEXTS);
		View popup = layout.selectedTextView;
		// The five highlight colours, in the order of buttons btn_1_1_1 to btn_1_1_5.
		int[] colours = {0xffff001c, 0xfffb9528, 0xfffee863, 0xff8be6fc, 0xff8bfca8};
		for (int i = 0; i < 5; i++) {
			tap(500, 50);
			assertEquals(View.VISIBLE, popup.getVisibility());
			assertEquals(View.VISIBLE, find(popup, "ntv_customdialog_layout_main").getVisibility()); // also after a colour
			click(popup, "ntv_customdialog_btn_1", "ntv_customdialog_btn_1_1", "ntv_customdialog_btn_1_1_" + (i + 1));
			assertEquals(View.GONE, popup.getVisibility());
			// (50, 33) lies inside text 1, which spans 40-984 by 30-74.
			assertEquals(colours[i], marked(50, 33));
		}
		tap(500, 50);
		click(popup, "ntv_customdialog_btn_1", "ntv_customdialog_btn_1_2");
		// btn_1_2 removes the highlight, so nothing coloured is drawn there any more.
		assertEquals(0, marked(50, 33));
		tap(500, 50);
		// Leaves the popup on its colour row; the tap on text 2 must still reopen it on its main
		// row.
		click(popup, "ntv_customdialog_btn_1");
		tap(500, 420); // another text: the popup opens on its main row
		assertEquals(View.VISIBLE, find(popup, "ntv_customdialog_layout_main").getVisibility());

		tap(500, 50);
		MTopLayout.LayoutParams gl = (MTopLayout.LayoutParams) layout.mGlView.getLayoutParams();
		// The popup opens below text 1's bottom edge, 30 + 44 = 74 document pixels, scaled and
		// offset like any y.
		assertEquals(gl.y + Math.round(74 * MTopLayout.getContentHeight() / 768), popupY());
		click(popup, "ntv_customdialog_btn_3");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("apple pie and apple cake", clipboard.getText().toString());

		tap(500, 50);
		click(popup, "ntv_customdialog_btn_5");
		Intent web = started();
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		assertEquals("apple pie and apple cake", web.getStringExtra(SearchManager.QUERY));

		click(popup, "ntv_customdialog_btn_4");
		assertEquals("apple pie and apple cake", ((EditText) find(popup, "ntv_customdialog_search_edittext")).getText().toString());
		type(popup, "ntv_customdialog_search_edittext", "apple");
		// Text 1 holds "apple" twice, so two clicks on next reach its second hit and a third moves
		// to text 2 further down.
		click(popup, "ntv_customdialog_search_btn_3", "ntv_customdialog_search_btn_3");
		int secondX = ((MTopLayout.LayoutParams) popup.getLayoutParams()).x;
		int firstRowY = popupY();
		click(popup, "ntv_customdialog_search_btn_3");
		assertTrue(popupY() > firstRowY);
		assertEquals("apple", layout.mSupportInfo.strSelectedTextPart);
		// Going back a hit restores both the x and the y of the earlier position.
		click(popup, "ntv_customdialog_search_btn_2");
		assertEquals(secondX, ((MTopLayout.LayoutParams) popup.getLayoutParams()).x);
		assertEquals(firstRowY, popupY());
		click(popup, "ntv_customdialog_search_btn_1");
		assertEquals(View.VISIBLE, layout.allListView.getVisibility());
		// The list holds every hit: two in text 1 and one in text 2.
		assertEquals(3, layout.listview.getAdapter().getCount());
	}

	@Test
	public void memosAreWrittenOpenedDeletedAndListed() throws Exception {
		open(TEXTS);
		View popup = layout.selectedTextView;
		View dialog = layout.dialogMemoView;
		String[] memos = {"sweet", "sour"};
		for (int i = 0; i < 2; i++) {
			tap(500, i == 0 ? 50 : 420);
			click(popup, "ntv_customdialog_btn_2", "ntv_customdialog_memo_btn_1");
			assertEquals(View.VISIBLE, dialog.getVisibility());
			type(dialog, "ntv_dialogmemo_edittext", memos[i]);
			click(dialog, "ntv_dialogmemo_btn_save");
			assertEquals(View.GONE, dialog.getVisibility());
		}
		tap(500, 50);
		// A text that has a memo opens the memo dialog directly, showing that memo.
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("sweet", ((EditText) find(dialog, "ntv_dialogmemo_edittext")).getText().toString());
		click(dialog, "ntv_dialogmemo_btn_close");
		assertEquals(View.GONE, dialog.getVisibility());

		// Text 3 has no memo, so the tap opens the popup, and the memo list then shows both memos.
		tap(500, 620);
		click(popup, "ntv_customdialog_btn_2", "ntv_customdialog_memo_btn_2");
		assertEquals(View.VISIBLE, layout.allListView.getVisibility());
		assertEquals(2, layout.la.getCount());
		View row = layout.la.getView(1, null, layout.listview);
		assertEquals("sour", ((TextView) find(row, "ntv_listview_row_textview_2")).getText().toString());
		// Moving to a memo's row closes the list and selects the memo's text.
		click(row, "ntv_listview_row_btn_move");
		assertEquals(View.GONE, layout.allListView.getVisibility());
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("green apple", layout.mSupportInfo.strSelectedTextPart);

		click(popup, "ntv_customdialog_memo_btn_2");
		click(layout.la.getView(0, null, layout.listview), "ntv_listview_row_btn_delete");
		assertEquals(1, layout.memoList.size());
		assertEquals("sour", layout.memoList.get(0).tv1);
		click(layout.allListView, "ntv_listview_top_btn_close");

		tap(500, 420);
		// Saving an empty memo removes it, so the next tap on text 2 opens the popup rather than
		// the dialog.
		type(dialog, "ntv_dialogmemo_edittext", "");
		click(dialog, "ntv_dialogmemo_btn_save");
		tap(500, 420);
		assertEquals(View.GONE, dialog.getVisibility());
		assertEquals(View.VISIBLE, popup.getVisibility());
	}

	@Test
	public void searchListSearchesAgainAndGoesToAHit() throws Exception {
		open(TEXTS);
		View popup = layout.selectedTextView;
		View list = layout.allListView;
		tap(500, 50);
		click(popup, "ntv_customdialog_btn_4");
		type(popup, "ntv_customdialog_search_edittext", "apple");
		click(popup, "ntv_customdialog_search_btn_1");
		assertEquals(3, layout.la.getCount());
		// Searching again from the list narrows it to the one text containing "apple pie".
		type(list, "ntv_listview_top_search_edittext", "apple pie");
		click(list, "ntv_listview_top_search_btn_search");
		assertEquals(1, layout.la.getCount());
		type(list, "ntv_listview_top_search_edittext", "");

		View row = layout.la.getView(0, null, layout.listview);
		Spanned shown = (Spanned) ((TextView) find(row, "ntv_listview_row_textview_2")).getText();
		// The row marks the hit within its text with a red foreground span.
		ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals("apple pie", shown.subSequence(shown.getSpanStart(red), shown.getSpanEnd(red)).toString());
		assertEquals(0xffff0000, red.getForegroundColor());
		click(row, "ntv_listview_row_btn_move");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("apple pie", layout.mSupportInfo.strSelectedTextPart);
	}

	@Test
	public void buttonsOpenUrlsLaunchAppsSetTheScreenAndMessage() throws Exception {
		open(HEAD + "button 0 0 200 100 url www.example.com\nbutton 200 0 200 100 app market://details?id=x\n"
			+ "button 400 0 200 100 app_layer off\nbutton 600 0 200 100 aspect off\n"
			+ "button 0 200 200 100 message __continue\nweb 10 0 400 100 100 0 400 100 100 html <p>hi</p>\n");
		tap(100, 50);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com", view.getDataString());
		tap(300, 50);
		assertEquals("market://details?id=x", started().getDataString());

		View image = layout.mAppObjects.get(10L).view;
		assertEquals(View.VISIBLE, image.getVisibility());
		tap(500, 50);
		assertEquals(View.INVISIBLE, image.getVisibility());

		// With the aspect on, the GL view is shorter than the screen; aspect off makes it fill the
		// height.
		assertTrue(layout.mGlView.mHeight < layout.getHeight());
		tap(700, 50);
		assertEquals(layout.getHeight(), layout.mGlView.mHeight);

		tap(100, 250);
		// The message __continue finishes the viewer and sets the viewer's isFromPlayer flag.
		assertTrue(activity.isFinishing());
		assertTrue(com.norvilix.corona.viewer.Viewer.isFromPlayer);
	}

	@Test
	public void loadErrorsGiveTheMismatchDialogOrTheReason() throws Exception {
		open("version 2\ncontent 1024 768 0\n");
		int id = activity.getResources().getIdentifier("object_version_mismatch", "string", activity.getPackageName());
		assertEquals(activity.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		open(HEAD + "circle 1 2 3\n");
		assertTrue(ShadowToast.showedToast("Could not open file: line 3: unknown object circle"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTapsFlagsHoldForOneFrameOnly() throws Exception {
		open(TEXTS + "button 0 200 200 100 url a.b\n");
		tap(100, 250);
		frames();
		assertEquals("http://a.b", started().getDataString());
		// A second read finds no further intent, so the url tap acted on one frame only, despite
		// the extra frames.
		assertNull(started());
		tap(500, 50);
		click(layout.selectedTextView, "ntv_customdialog_btn_3");
		frames();
		// After copy hides the popup, it stays hidden through later frames.
		assertEquals(View.GONE, layout.selectedTextView.getVisibility());
	}

	@Test
	public void aReleaseOutsideThePressedObjectIsNoTap() throws Exception {
		open(TEXTS);
		// The press is on text 1 and the release on text 2, so no tap happens and the popup is
		// never added to the layout.
		drag(500, 50, 500, 420);
		assertNull(layout.selectedTextView.getParent());
		// A release still inside text 1 counts as a tap on it.
		drag(500, 50, 700, 60);
		assertEquals(View.VISIBLE, layout.selectedTextView.getVisibility());
		assertEquals("apple pie and apple cake", layout.mSupportInfo.strSelectedTextPart);
		// The press falls between texts 1 and 2, and the release on no text is still a tap, which
		// closes the popup.
		drag(500, 300, 520, 500);
		assertEquals(View.GONE, layout.selectedTextView.getVisibility());
	}
}
