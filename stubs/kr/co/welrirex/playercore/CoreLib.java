/*
 * Stand-in for the native player core (it renders the document and keeps its selection, memos,
 * highlights, search, app objects, text inputs and videos), which is not rebuilt here. It reads a
 * plain text document of its own and does that work in Java, for the viewer to run on.
 *
 * document.st: UTF-8 text, one object a line; blank lines and lines starting with # are skipped.
 * Numbers are whole document pixels unless said; a rect is "X Y W H".
 *   version 1                               first line; another version fails to load
 *   content W H ORIENTATION                 document size; orientation 0 landscape, 1 portrait, 2 both
 *   text ID X Y W H WORDS...                a text: selectable and searchable
 *   button X Y W H ACTION [ARGS...]         a box labelled with its action; a tap on it does:
 *       url ADDRESS                         opens the address (SupportInfo.showUrl)
 *       app ADDRESS                         asks the app to launch it (showAppLaunchUrl)
 *       message TEXT...                     broadcasts TEXT to the viewer
 *       video FILE [controls]               plays FILE (in the content folder, or a url) full screen
 *       region FILE X Y W H [controls]      plays FILE in that rect
 *       sound FILE                          plays the sound FILE
 *       remove ID                           removes app object ID
 *       camera_on X Y W H                   camera preview in that rect (again: off)
 *       camera_off | photo_camera_off | camera_switch | take_picture | album
 *       photo_save X Y W H                  saves that region of the frame
 *       app_layer on|off                    shows or hides the app objects
 *       aspect on|off                       keeps the document's aspect ratio or fills the screen
 *   image ID X Y W H CX CY CW CH FILE       image app object, clipped to rect CX CY CW CH
 *   web ID X Y W H CX CY CW CH url ADDRESS  web app object on an address
 *   web ID X Y W H CX CY CW CH html HTML... web app object on html data
 *   input ID X Y W H POINTSIZE BOLD ITALIC  text input; rect in the 1024 x 768 space; BOLD, ITALIC 0 or 1
 *   photo X Y W H                           the frame that shows a taken or picked photo
 *
 * Touches come relative to the GL view, in the pixels of the content as shown; rects handed back
 * (app objects, the selection's place, a video region, the camera and photo-save rects) are in
 * those pixels too. A release inside the object its press began in is a tap: on a text it selects
 * the text (or, when the text carries a memo, reports that memo) after reporting the old selection
 * cleared, on an input it starts editing, on nothing it clears the selection; any other tap ends
 * editing. Search hits and memos are selected as parts of their texts. A region video is placed
 * again with VideoManager.setRegion on each update once notifyVideoPlayed says it plays; a stop
 * notified from outside ends the video with VideoManager.deactivate.
 */
package kr.co.welrirex.playercore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CoreLib
{
    static final String NO_ERROR = "NO_ERROR";
    static final int VERSION = 1;

    private static final List<String> ACTIONS = Arrays.asList("url", "app", "message", "video", "region", "sound",
        "remove", "camera_on", "camera_off", "photo_camera_off", "camera_switch", "take_picture", "album", "photo_save",
        "app_layer", "aspect");
    private static final List<String> ONE_ARG = Arrays.asList("url", "app", "message", "video", "sound", "app_layer",
        "aspect");
    private static final int SELECTION_COLOR = 0x553399ff;
    private static final int MEMO_COLOR = 0xffffcc00;

    // The document
    private static String mDir;
    private static int mWidth;
    private static int mHeight;
    private static int mOrientation;
    private static ArrayList<Item> mItems = new ArrayList<Item>();
    private static ArrayList<Text> mTexts = new ArrayList<Text>();
    private static LinkedHashMap<Long, AppObject> mAppObjects = new LinkedHashMap<Long, AppObject>();
    private static HashMap<Long, Input> mInputs = new HashMap<Long, Input>();
    private static RectF mPhotoRect;
    private static Bitmap mPhoto;
    private static HashMap<String, String> mTextFeatures = new HashMap<String, String>();

    // What the calls and touches made of it
    private static SupportInfo mInfo = new SupportInfo();
    private static HashMap<Integer, Item> mPressed = new HashMap<Integer, Item>();
    private static Range mSelection;
    private static ArrayList<Highlight> mHighlights = new ArrayList<Highlight>();
    private static ArrayList<Memo> mMemos = new ArrayList<Memo>();
    private static Memo mMemo;
    private static ArrayList<Range> mHits = new ArrayList<Range>();
    private static String mSearchWord;
    private static int mSearchPos;
    private static ArrayList<AppObjectOperation> mAppObjectOps = new ArrayList<AppObjectOperation>();
    private static ArrayList<TextEditObjectOperation> mTextEditOps = new ArrayList<TextEditObjectOperation>();
    private static Input mEditing;
    private static int mLastVideoId;
    private static int mVideoId;
    private static RectF mVideoRegion;
    private static boolean mVideoPlaying;
    private static boolean mChanged;
    private static boolean mPaused;

    public static void init()
    {
        reset();
    }

    public static void uninit()
    {
        reset();
    }

    public static void resume()
    {
        mPaused = false;
        mChanged = true;
    }

    public static void pause()
    {
        mPaused = true;
    }

    private static void reset()
    {
        mDir = null;
        mWidth = 0;
        mHeight = 0;
        mOrientation = 0;
        mItems.clear();
        mTexts.clear();
        mAppObjects.clear();
        mInputs.clear();
        mPhotoRect = null;
        mPhoto = null;
        mTextFeatures.clear();
        mInfo = new SupportInfo();
        mInfo.showAppLayer = true;
        mInfo.preserveAspectRatio = true;
        mPressed.clear();
        mSelection = null;
        mHighlights.clear();
        mMemos.clear();
        mMemo = null;
        mHits.clear();
        mSearchWord = null;
        mSearchPos = -1;
        mAppObjectOps.clear();
        mTextEditOps.clear();
        mEditing = null;
        mVideoId = 0;
        mVideoRegion = null;
        mVideoPlaying = false;
        mChanged = false;
        mPaused = false;
    }

    /**
     * Reads the document: "NO_ERROR", or "Could not open file: " and why. The viewport size is not
     * used; the document gives its own.
     */
    public static String loadContent(String path, int width, int height)
    {
        reset();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try
            {
                parse(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            reset();
            return "Could not open file: " + e.getMessage();
        }
        mDir = new File(path).getParent();
        for (AppObject object : mAppObjects.values())
            mAppObjectOps.add(object.operation(1));
        mChanged = true;
        return NO_ERROR;
    }

    private static void parse(BufferedReader in) throws IOException
    {
        boolean versionRead = false;
        int number = 0;
        String line;
        while ((line = in.readLine()) != null)
        {
            number++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] t = line.split("\\s+");
            try
            {
                if (!versionRead)
                {
                    if (!t[0].equals("version"))
                        throw new IOException("line " + number + ": no version line");
                    if (Integer.parseInt(t[1]) != VERSION)
                        throw new IOException("Object version mismatch");
                    versionRead = true;
                }
                else if (t[0].equals("content"))
                {
                    mWidth = Integer.parseInt(t[1]);
                    mHeight = Integer.parseInt(t[2]);
                    mOrientation = Integer.parseInt(t[3]);
                }
                else if (t[0].equals("text"))
                {
                    Text text = new Text(Long.parseLong(t[1]), rect(t, 2), rest(t, 6));
                    mItems.add(text);
                    mTexts.add(text);
                }
                else if (t[0].equals("button"))
                {
                    if (!ACTIONS.contains(t[5]))
                        throw new IOException("line " + number + ": unknown button action " + t[5]);
                    mItems.add(new Button(rect(t, 1), Arrays.copyOfRange(t, 5, t.length)));
                }
                else if (t[0].equals("image") || t[0].equals("web"))
                {
                    AppObject object = new AppObject(Long.parseLong(t[1]), rect(t, 2), rect(t, 6));
                    if (t[0].equals("image"))
                        object.data = rest(t, 10);
                    else if (t[10].equals("url") || t[10].equals("html"))
                    {
                        object.type = 1;
                        object.mode = t[10].equals("url") ? 0 : 1;
                        object.data = rest(t, 11);
                    }
                    else
                        throw new IOException("line " + number + ": web wants url or html");
                    mAppObjects.put(object.id, object);
                }
                else if (t[0].equals("input"))
                {
                    Input input = new Input(Long.parseLong(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                        Integer.parseInt(t[4]), Integer.parseInt(t[5]));
                    input.pointSize = Float.parseFloat(t[6]);
                    input.bold = t[7].equals("1");
                    input.italic = t[8].equals("1");
                    mItems.add(input);
                    mInputs.put(input.id, input);
                }
                else if (t[0].equals("photo"))
                    mPhotoRect = rect(t, 1);
                else
                    throw new IOException("line " + number + ": unknown object " + t[0]);
            }
            catch (RuntimeException e)
            {
                throw new IOException("line " + number + ": cannot read \"" + line + "\"");
            }
        }
        if (!versionRead)
            throw new IOException("no version line");
        if (mWidth <= 0 || mHeight <= 0)
            throw new IOException("no content size");
        // Inputs are placed in the 1024 x 768 space; keep their rects in document pixels as well.
        for (Input input : mInputs.values())
            input.rect = new RectF(input.x * mWidth / 1024f, input.y * mHeight / 768f,
                (input.x + input.w) * mWidth / 1024f, (input.y + input.h) * mHeight / 768f);
    }

    private static RectF rect(String[] t, int from)
    {
        float x = Float.parseFloat(t[from]);
        float y = Float.parseFloat(t[from + 1]);
        return new RectF(x, y, x + Float.parseFloat(t[from + 2]), y + Float.parseFloat(t[from + 3]));
    }

    private static String rest(String[] t, int from)
    {
        StringBuilder words = new StringBuilder();
        for (int i = from; i < t.length; i++)
            words.append(i > from ? " " : "").append(t[i]);
        return words.toString();
    }

    public static void getContentInfo(ContentInfo info)
    {
        info.width = mWidth;
        info.height = mHeight;
        info.orientation = mOrientation;
    }

    /**
     * Reads dir/xmlConfig.xml, which the viewer writes. The stand-in draws with its own font, so it
     * only keeps the root's tags with their texts and answers whether the file could be read.
     */
    public static boolean readTextFeatures(String dir)
    {
        try
        {
            FileInputStream in = new FileInputStream(new File(dir, "xmlConfig.xml"));
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2)
                        mTextFeatures.put(parser.getName(), parser.nextText());
            }
            finally
            {
                in.close();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Writes every field; the one-shot flags are true in this one call only.
     */
    static void checkSupportInfo(SupportInfo info)
    {
        info.url = mInfo.url;
        info.showUrl = mInfo.showUrl;
        info.cameraOff = mInfo.cameraOff;
        info.preserveAspectRatio = mInfo.preserveAspectRatio;
        info.setPreserveAspectRatio = mInfo.setPreserveAspectRatio;
        info.photoCameraOff = mInfo.photoCameraOff;
        info.photoCameraOn = mInfo.photoCameraOn;
        info.photoCameraSwitch = mInfo.photoCameraSwitch;
        info.photoTakePicture = mInfo.photoTakePicture;
        info.photoSave = mInfo.photoSave;
        info.photoAlbum = mInfo.photoAlbum;
        info.photoCameraOnX = mInfo.photoCameraOnX;
        info.photoCameraOnY = mInfo.photoCameraOnY;
        info.photoCameraOnWidth = mInfo.photoCameraOnWidth;
        info.photoCameraOnHeight = mInfo.photoCameraOnHeight;
        info.photoSaveX = mInfo.photoSaveX;
        info.photoSaveY = mInfo.photoSaveY;
        info.photoSaveWidth = mInfo.photoSaveWidth;
        info.photoSaveHeight = mInfo.photoSaveHeight;
        info.appLaunchUrl = mInfo.appLaunchUrl;
        info.showAppLaunchUrl = mInfo.showAppLaunchUrl;
        info.showAppLayer = mInfo.showAppLayer;
        info.setShowAppLayer = mInfo.setShowAppLayer;
        info.clearSelectedTextPart = mInfo.clearSelectedTextPart;
        info.showSelectedTextPart = mInfo.showSelectedTextPart;
        info.strSelectedTextPart = mInfo.strSelectedTextPart;
        info.isSelectedMemo = mInfo.isSelectedMemo;
        info.strSelectedMemo = mInfo.strSelectedMemo;

        mInfo.showUrl = false;
        mInfo.cameraOff = false;
        mInfo.setPreserveAspectRatio = false;
        mInfo.photoCameraOff = false;
        mInfo.photoCameraOn = false;
        mInfo.photoCameraSwitch = false;
        mInfo.photoTakePicture = false;
        mInfo.photoSave = false;
        mInfo.photoAlbum = false;
        mInfo.showAppLaunchUrl = false;
        mInfo.setShowAppLayer = false;
        mInfo.clearSelectedTextPart = false;
        mInfo.showSelectedTextPart = false;
        mInfo.isSelectedMemo = false;
    }

    // Shown content pixels per document pixel
    private static float scaleX()
    {
        return mWidth > 0 ? (float)(MTopLayout.getContentWidth() / mWidth) : 0f;
    }

    private static float scaleY()
    {
        return mHeight > 0 ? (float)(MTopLayout.getContentHeight() / mHeight) : 0f;
    }

    // A document rect in shown content pixels: x, y, width, height
    private static int[] shown(RectF rect)
    {
        return new int[] { Math.round(rect.left * scaleX()), Math.round(rect.top * scaleY()),
            Math.round(rect.width() * scaleX()), Math.round(rect.height() * scaleY()) };
    }

    private static Item itemAt(float x, float y)
    {
        float docX = x / scaleX();
        float docY = y / scaleY();
        for (int i = mItems.size() - 1; i >= 0; i--)
            if (mItems.get(i).rect.contains(docX, docY))
                return mItems.get(i);
        return null;
    }

    /**
     * A press that is not captured falls on a playing video, not on the document.
     */
    public static void pressEvent(int pid, float x, float y, boolean captured)
    {
        if (captured)
            mPressed.put(pid, itemAt(x, y));
    }

    /** A move changes nothing; the release decides whether the touch was a tap. */
    public static void moveEvent(int pid, float x, float y)
    {
    }

    public static void releaseEvent(int pid, float x, float y)
    {
        if (!mPressed.containsKey(pid))
            return;
        Item item = mPressed.remove(pid);
        if (item == itemAt(x, y))
            tap(item);
    }

    private static void tap(Item item)
    {
        if (mEditing != null && item != mEditing)
        {
            mTextEditOps.add(textEditOperation(1, mEditing.id));
            mEditing = null;
        }
        if (item == null)
        {
            mSelection = null;
            mInfo.clearSelectedTextPart = true;
        }
        else if (item instanceof Text)
        {
            Text text = (Text)item;
            mInfo.clearSelectedTextPart = mSelection != null;
            mMemo = memoOn(text);
            if (mMemo != null)
            {
                mSelection = mMemo;
                mInfo.isSelectedMemo = true;
                mInfo.strSelectedMemo = mMemo.memo;
            }
            else
                select(new Range(text, 0, text.words.length()));
        }
        else if (item instanceof Button)
            ((Button)item).press();
        else if (item != mEditing)
        {
            mEditing = (Input)item;
            mTextEditOps.add(textEditOperation(0, mEditing.id));
        }
        mChanged = true;
    }

    private static void select(Range range)
    {
        mSelection = range;
        mInfo.showSelectedTextPart = true;
        mInfo.strSelectedTextPart = range.string();
        mChanged = true;
    }

    // Beside the selection: its left end and the text's bottom, in shown content pixels
    public static int getSelectedTextPosX()
    {
        return mSelection == null ? 0 : Math.round(mSelection.text.xAt(mSelection.start) * scaleX());
    }

    public static int getSelectedTextPosY()
    {
        return mSelection == null ? 0 : Math.round(mSelection.text.rect.bottom * scaleY());
    }

    public static void clearTextSelect()
    {
        mSelection = null;
        mInfo.clearSelectedTextPart = true;
        mChanged = true;
    }

    public static void setHighlight(int r, int g, int b, int a)
    {
        Range selection = mSelection;
        if (selection == null)
            return;
        removeHighlight();
        mHighlights.add(new Highlight(selection, Color.argb(a, r, g, b)));
    }

    /** Clears the highlights under the selection. */
    public static void removeHighlight()
    {
        if (mSelection == null)
            return;
        for (int i = mHighlights.size() - 1; i >= 0; i--)
            if (mHighlights.get(i).overlaps(mSelection))
                mHighlights.remove(i);
        mSelection = null;
        mInfo.clearSelectedTextPart = true;
        mChanged = true;
    }

    /** Starts a memo on the selection; setMemo keeps it. */
    public static void clearTempMemo()
    {
        mMemo = mSelection == null ? null : new Memo(mSelection);
    }

    public static void setMemo(String memo)
    {
        if (mMemo == null)
            return;
        mMemo.memo = memo;
        if (!mMemos.contains(mMemo))
            mMemos.add(mMemo);
        mChanged = true;
    }

    public static void deleteMemo()
    {
        mMemos.remove(mMemo);
        mMemo = null;
        mChanged = true;
    }

    private static Memo memoOn(Text text)
    {
        for (Memo memo : mMemos)
            if (memo.text == text)
                return memo;
        return null;
    }

    public static int getMemos()
    {
        return mMemos.size();
    }

    public static ListData getMemoListData(ListData data, int index)
    {
        Memo memo = mMemos.get(index);
        data.tv1 = memo.memo;
        data.tv2 = memo.string();
        data.tv3 = String.valueOf(memo.text.id);
        return data;
    }

    public static void deleteMemoList(int index)
    {
        if (mMemos.remove(index) == mMemo)
            mMemo = null;
        mChanged = true;
    }

    public static void gotoMemo(int index)
    {
        select(mMemos.get(index));
    }

    /** Counts the word's hits over all texts; a new word starts stepping from the first hit again. */
    public static int search(String word)
    {
        mHits.clear();
        if (!word.equals(mSearchWord))
            mSearchPos = -1;
        mSearchWord = word;
        if (word.length() == 0)
            return 0;
        for (Text text : mTexts)
            for (int i = text.words.indexOf(word); i >= 0; i = text.words.indexOf(word, i + word.length()))
                mHits.add(new Range(text, i, i + word.length()));
        return mHits.size();
    }

    public static ListData getSearchListData(ListData data, int index)
    {
        Range hit = mHits.get(index);
        data.tv4 = hit.text.words;
        data.tv5 = hit.start;
        return data;
    }

    public static void gotoSearch(int index, int length)
    {
        Range hit = mHits.get(index);
        mSearchPos = index;
        select(new Range(hit.text, hit.start, Math.min(hit.start + length, hit.text.words.length())));
    }

    public static void moveToSearch(boolean forward, int length)
    {
        int count = mHits.size();
        if (count == 0)
            return;
        if (mSearchPos < 0)
            gotoSearch(forward ? 0 : count - 1, length);
        else
            gotoSearch((mSearchPos + (forward ? 1 : count - 1)) % count, length);
    }

    public static boolean existsAppObjectOperations()
    {
        return !mAppObjectOps.isEmpty();
    }

    public static AppObjectOperation[] checkAppObjectOperations()
    {
        AppObjectOperation[] ops = mAppObjectOps.toArray(new AppObjectOperation[0]);
        mAppObjectOps.clear();
        return ops;
    }

    /** The object's rect and clip rect in shown content pixels; it shows with the app layer. */
    public static void checkAppObjectInfo(long id, AppObjectInfo info)
    {
        AppObject object = mAppObjects.get(id);
        if (object == null)
            return;
        int[] rect = shown(object.rect);
        int[] clip = shown(object.clip);
        info.x = rect[0];
        info.y = rect[1];
        info.width = rect[2];
        info.height = rect[3];
        info.clipX = clip[0];
        info.clipY = clip[1];
        info.clipWidth = clip[2];
        info.clipHeight = clip[3];
        info.visible = true;
    }

    public static boolean existsTextEditObjectOperations()
    {
        return !mTextEditOps.isEmpty();
    }

    public static TextEditObjectOperation[] checkTextEditObjectOperations()
    {
        TextEditObjectOperation[] ops = mTextEditOps.toArray(new TextEditObjectOperation[0]);
        mTextEditOps.clear();
        return ops;
    }

    private static TextEditObjectOperation textEditOperation(int type, long id)
    {
        TextEditObjectOperation op = new TextEditObjectOperation();
        op.type = type;
        op.id = id;
        return op;
    }

    /** The input's rect in the 1024 x 768 space, as the document gives it, and its font. */
    public static void checkTextEditObjectInfo(long id, TextEditObjectInfo info)
    {
        Input input = mInputs.get(id);
        if (input == null)
            return;
        info.x = input.x;
        info.y = input.y;
        info.w = input.w;
        info.h = input.h;
        info.pointSize = input.pointSize;
        info.bold = input.bold;
        info.italic = input.italic;
    }

    /** The input being edited gets its text, and its editing ends (MTopLayout has hidden it). */
    public static void setTextEditObjTextString(String text)
    {
        if (mEditing == null)
            return;
        mEditing.text = text;
        mEditing = null;
        mChanged = true;
    }

    public static void notifyVideoPlayed(int id)
    {
        if (id == mVideoId)
            mVideoPlaying = true;
    }

    public static void notifyVideoStopped()
    {
        endVideo();
    }

    public static void notifyVideoStoppedById(int id)
    {
        if (id == mVideoId)
            endVideo();
    }

    /**
     * The core started no stop: end the video it plays. VideoManager.deactivate calls back into
     * notifyVideoStopped, which then finds no video.
     */
    private static void endVideo()
    {
        if (mVideoId == 0)
            return;
        mVideoId = 0;
        mVideoRegion = null;
        mVideoPlaying = false;
        VideoManager.deactivate();
    }

    public static void photoSetFileName(String path)
    {
        mPhoto = BitmapFactory.decodeFile(path);
        mChanged = true;
    }

    /**
     * Whether the frame changed since the last one. Places a playing region video again.
     */
    public static boolean update()
    {
        if (mPaused)
            return false;
        if (mVideoPlaying && mVideoRegion != null)
        {
            int[] region = shown(mVideoRegion);
            VideoManager.setRegion(region[0], region[1], region[2], region[3]);
        }
        boolean changed = mChanged;
        mChanged = false;
        return changed;
    }

    /**
     * Draws the plain frame: background, texts with highlights, selection and memo marks, buttons
     * as labelled boxes, inputs with their text and the photo, scaled to width x height.
     */
    public static void drawFrame(Canvas canvas, int width, int height, boolean antialias)
    {
        canvas.drawColor(Color.WHITE);
        if (mWidth <= 0 || mHeight <= 0)
            return;
        Paint paint = new Paint();
        paint.setAntiAlias(antialias);
        paint.setFilterBitmap(antialias);
        canvas.save();
        canvas.scale((float)width / mWidth, (float)height / mHeight);
        if (mPhotoRect != null)
        {
            box(canvas, paint, mPhotoRect, 0xffeeeeee);
            if (mPhoto != null)
                canvas.drawBitmap(mPhoto, null, mPhotoRect, paint);
        }
        for (Item item : mItems)
            item.draw(canvas, paint);
        canvas.restore();
    }

    private static void box(Canvas canvas, Paint paint, RectF rect, int color)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // A line of text fitted into the rect's height and width
    private static void label(Canvas canvas, Paint paint, RectF rect, String words, boolean centred)
    {
        fit(paint, rect, words);
        paint.setColor(Color.BLACK);
        float x = centred ? rect.centerX() - paint.measureText(words) / 2 : rect.left;
        canvas.drawText(words, x, rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    private static void fit(Paint paint, RectF rect, String words)
    {
        paint.setTextSize(rect.height() * 0.6f);
        float measured = paint.measureText(words);
        if (measured > rect.width())
            paint.setTextSize(rect.height() * 0.6f * rect.width() / measured);
    }

    private static abstract class Item
    {
        RectF rect;

        abstract void draw(Canvas canvas, Paint paint);
    }

    private static class Text extends Item
    {
        long id;
        String words;

        Text(long id, RectF rect, String words)
        {
            this.id = id;
            this.rect = rect;
            this.words = words;
        }

        // Where character i starts, in document pixels
        float xAt(int i)
        {
            Paint paint = new Paint();
            fit(paint, rect, words);
            return rect.left + paint.measureText(words, 0, i);
        }

        void draw(Canvas canvas, Paint paint)
        {
            for (Highlight highlight : mHighlights)
                if (highlight.text == this)
                    mark(canvas, paint, highlight, highlight.color);
            if (mSelection != null && mSelection.text == this)
                mark(canvas, paint, mSelection, SELECTION_COLOR);
            label(canvas, paint, rect, words, false);
            for (Memo memo : mMemos)
                if (memo.text == this)
                {
                    paint.setColor(MEMO_COLOR);
                    float size = rect.height() / 4;
                    canvas.drawRect(xAt(memo.end), rect.top, xAt(memo.end) + size, rect.top + size, paint);
                }
        }

        void mark(Canvas canvas, Paint paint, Range range, int color)
        {
            paint.setColor(color);
            canvas.drawRect(xAt(range.start), rect.top, xAt(range.end), rect.bottom, paint);
        }
    }

    private static class Button extends Item
    {
        String[] action;

        Button(RectF rect, String[] action)
        {
            this.rect = rect;
            this.action = action;
            // Read what a tap needs now, so that a short or bad line fails the load
            if (action[0].equals("region"))
                rect(action, 2);
            else if (action[0].equals("camera_on") || action[0].equals("photo_save"))
                rect(action, 1);
            else if (action[0].equals("remove"))
                Long.parseLong(action[1]);
            else if (ONE_ARG.contains(action[0]))
                action[1].length();
        }

        void draw(Canvas canvas, Paint paint)
        {
            box(canvas, paint, rect, 0xffdddddd);
            label(canvas, paint, rect, rest(action, 0), true);
        }

        void press()
        {
            String name = action[0];
            String last = action[action.length - 1];
            if (name.equals("url"))
            {
                mInfo.url = action[1];
                mInfo.showUrl = true;
            }
            else if (name.equals("app"))
            {
                mInfo.appLaunchUrl = action[1];
                mInfo.showAppLaunchUrl = true;
            }
            else if (name.equals("message"))
                BroadcastMessageQueue.add(rest(action, 1));
            else if (name.equals("video") || name.equals("region"))
            {
                mVideoId = ++mLastVideoId;
                mVideoPlaying = false;
                mVideoRegion = name.equals("region") ? rect(action, 2) : null;
                boolean isUrl = action[1].contains("://");
                if (mVideoRegion == null)
                    VideoManager.activate(mVideoId, action[1], isUrl, last.equals("controls"), 0f);
                else
                {
                    int[] region = shown(mVideoRegion);
                    VideoManager.activateRegion(mVideoId, action[1], region[0], region[1], region[2], region[3], isUrl,
                        last.equals("controls"), 0f);
                }
            }
            else if (name.equals("sound"))
                AudioManager.play(mDir + "/" + action[1]);
            else if (name.equals("remove"))
            {
                AppObject object = mAppObjects.remove(Long.parseLong(action[1]));
                if (object != null)
                    mAppObjectOps.add(object.operation(2));
            }
            else if (name.equals("camera_on"))
            {
                RectF r = rect(action, 1);
                mInfo.photoCameraOnX = r.left * scaleX();
                mInfo.photoCameraOnY = r.top * scaleY();
                mInfo.photoCameraOnWidth = r.width() * scaleX();
                mInfo.photoCameraOnHeight = r.height() * scaleY();
                mInfo.photoCameraOn = true;
            }
            else if (name.equals("photo_save"))
            {
                RectF r = rect(action, 1);
                mInfo.photoSaveX = r.left * scaleX();
                mInfo.photoSaveY = r.top * scaleY();
                mInfo.photoSaveWidth = r.width() * scaleX();
                mInfo.photoSaveHeight = r.height() * scaleY();
                mInfo.photoSave = true;
            }
            else if (name.equals("camera_off"))
                mInfo.cameraOff = true;
            else if (name.equals("photo_camera_off"))
                mInfo.photoCameraOff = true;
            else if (name.equals("camera_switch"))
                mInfo.photoCameraSwitch = true;
            else if (name.equals("take_picture"))
                mInfo.photoTakePicture = true;
            else if (name.equals("album"))
                mInfo.photoAlbum = true;
            else if (name.equals("app_layer"))
            {
                mInfo.showAppLayer = action[1].equals("on");
                mInfo.setShowAppLayer = true;
            }
            else if (name.equals("aspect"))
            {
                mInfo.preserveAspectRatio = action[1].equals("on");
                mInfo.setPreserveAspectRatio = true;
            }
        }
    }

    private static class Input extends Item
    {
        long id;
        int x, y, w, h;
        float pointSize;
        boolean bold, italic;
        String text = "";

        Input(long id, int x, int y, int w, int h)
        {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        void draw(Canvas canvas, Paint paint)
        {
            box(canvas, paint, rect, Color.WHITE);
            label(canvas, paint, rect, text, false);
        }
    }

    private static class AppObject
    {
        long id;
        RectF rect, clip;
        int type;
        int mode;
        String data;

        AppObject(long id, RectF rect, RectF clip)
        {
            this.id = id;
            this.rect = rect;
            this.clip = clip;
        }

        AppObjectOperation operation(int type)
        {
            AppObjectOperation op = new AppObjectOperation();
            op.type = type;
            op.appObjectType = this.type;
            op.id = id;
            op.stringData = data;
            op.mode = mode;
            return op;
        }
    }

    // Characters start to end of a text
    private static class Range
    {
        Text text;
        int start, end;

        Range(Text text, int start, int end)
        {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        String string()
        {
            return text.words.substring(start, end);
        }

        boolean overlaps(Range other)
        {
            return text == other.text && start < other.end && other.start < end;
        }
    }

    private static class Highlight extends Range
    {
        int color;

        Highlight(Range range, int color)
        {
            super(range.text, range.start, range.end);
            this.color = color;
        }
    }

    private static class Memo extends Range
    {
        String memo = "";

        Memo(Range range)
        {
            super(range.text, range.start, range.end);
        }
    }
}
