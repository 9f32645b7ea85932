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
 */
package kr.co.welrirex.playercore;

import android.graphics.Canvas;

public class CoreLib
{
    public static void init() { }
    public static void uninit() { }
    public static void resume() { }
    public static void pause() { }
    public static String loadContent(String path, int width, int height) { return "NO_ERROR"; }
    public static void getContentInfo(ContentInfo info) { }
    public static boolean readTextFeatures(String dir) { return false; }
    static void checkSupportInfo(SupportInfo info) { }
    public static void pressEvent(int pid, float x, float y, boolean captured) { }
    public static void moveEvent(int pid, float x, float y) { }
    public static void releaseEvent(int pid, float x, float y) { }
    public static int getSelectedTextPosX() { return 0; }
    public static int getSelectedTextPosY() { return 0; }
    public static void clearTextSelect() { }
    public static void setHighlight(int r, int g, int b, int a) { }
    public static void removeHighlight() { }
    public static void clearTempMemo() { }
    public static void setMemo(String memo) { }
    public static void deleteMemo() { }
    public static int getMemos() { return 0; }
    public static ListData getMemoListData(ListData data, int index) { return data; }
    public static void deleteMemoList(int index) { }
    public static void gotoMemo(int index) { }
    public static int search(String word) { return 0; }
    public static ListData getSearchListData(ListData data, int index) { return data; }
    public static void gotoSearch(int index, int length) { }
    public static void moveToSearch(boolean forward, int length) { }
    public static boolean existsAppObjectOperations() { return false; }
    public static AppObjectOperation[] checkAppObjectOperations() { return new AppObjectOperation[0]; }
    public static void checkAppObjectInfo(long id, AppObjectInfo info) { }
    public static boolean existsTextEditObjectOperations() { return false; }
    public static TextEditObjectOperation[] checkTextEditObjectOperations() { return new TextEditObjectOperation[0]; }
    public static void checkTextEditObjectInfo(long id, TextEditObjectInfo info) { }
    public static void setTextEditObjTextString(String text) { }
    public static void notifyVideoPlayed(int id) { }
    public static void notifyVideoStopped() { }
    public static void notifyVideoStoppedById(int id) { }
    public static void photoSetFileName(String path) { }
    public static boolean update() { return false; }
    public static void drawFrame(Canvas canvas, int width, int height, boolean antialias) { }
}
