/*
 * Runs the player's screen as a custom ViewGroup. It places each child at the absolute x/y in its
 * LayoutParams and centres the GL surface in the display, letterboxing it when the aspect ratio is
 * preserved, with two bar views covering the leftover margins. On each frame, dispatchDraw calls
 * update1 while app objects changed recently. update1 polls CoreLib for camera, capture, URL,
 * text-selection popup, memo dialog, app object and text-input requests, then update2 swaps GL
 * buffers and sizes the bars. Touches are turned into GL-relative coordinates and forwarded to
 * CoreLib as press, move and release events. The static content and display sizes written by
 * positionGlView are read by every method that places overlays.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ViewLayout;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Children must carry this class's LayoutParams: checkLayoutParams rejects any other kind, and
 * onMeasure and onLayout skip views whose params are not of that type.
 */
public class MTopLayout extends ViewGroup
{
    /**
     * Set in init from the screen-size bucket (xlarge 1.0, large 1.5, normal 2.0, small 1.0) and
     * handed to the GL view. Because it is static, the most recently constructed layout decides
     * the value that every caller of getDpiScale sees. An undefined size bucket leaves the
     * previous value in place.
     */
    public static float mDpiScale = 1.0f;

    Activity mActivity;
    MGLSurfaceView mGlView;
    MImageView mAspectBar1;
    MImageView mAspectBar2;
    boolean mVideoHidden = true;
    
    
    /**
     * Pixel size of the centred content area, written only by positionGlView through the setters.
     * update2, positionAppObjects, update1 and the text-edit placement read it to turn core
     * coordinates into screen coordinates.
     */
    private static double mContentWidth;
    private static double mContentHeight;
    

    /**
     * Copy of mContentInfo's width and height, refreshed each time positionGlView runs with
     * content loaded; their ratio is the aspect ratio that letterboxing keeps.
     */
    double mOrigContentWidth;
    double mOrigContentHeight;
    /**
     * Supplied by setContentInfo. setOrientation and onLayout read its orientation with no null
     * check, so it has to be set before the view is first laid out or resized.
     */
    private ContentInfo mContentInfo;
    /**
     * Filled once in init. The count is 0 without camera hardware and 1 below Gingerbread,
     * otherwise the device count. defaultCameraId is the last back-facing camera found.
     * cameraCurrentlyLocked records which id is open and is advanced modulo numberOfCameras when
     * switching.
     */
    int numberOfCameras;
    int cameraCurrentlyLocked;
    int defaultCameraId;
    
    /**
     * Raised by notifyOrientationChanged and consumed by the next onLayout, which re-runs every
     * geometry setter once and then clears it.
     */
    static boolean mOrientationChanged = false;

    protected OnMessageListener mOnMessageListener;
    protected OnLaunchAppListener mOnLaunchAppListener;
    
    public static double getContentWidth() {
		return mContentWidth;
	}

	public static void setContentWidth(double contentWidth) {
		mContentWidth = contentWidth;
	}

	public static double getContentHeight() {
		return mContentHeight;
	}

	public static void setContentHeight(double contentHeight) {
		mContentHeight = contentHeight;
	}

	public static double getDisplayWidth() {
		return mDisplayWidth;
	}

	public static void setDisplayWidth(double displayWidth) {
		mDisplayWidth = displayWidth;
	}

	public static double getDisplayHeight() {
		return mDisplayHeight;
	}

	public static void setDisplayHeight(double displayHeight) {
		mDisplayHeight = displayHeight;
	}

	private static double mDisplayWidth;
	private static double mDisplayHeight;

    /**
     * Recorded by notifyOrientationChanged; true only after a landscape notification.
     */
    static boolean mIsLandscape = false;
    
    /**
     * When true, onLayout requests sensor orientation on every pass instead of the orientation
     * fixed by the content.
     */
    static boolean mRotatableVideo = false;

    private static String mContentDir; // path to directory files
    
    /**
     * Global switch read by positionAppObjects on each update: false makes every app object
     * INVISIBLE, while true still lets an object's own visible flag hide it.
     */
    static boolean mShowAppLayer = true;
   
    View allListView;
    /**
     * Toggled only between 0 and 250 by setTrackVideos; isTrackVideos reports whether it is 0.
     */
    private int vidStationaryDelay = 0;
    /**
     * Result of the GL update in update1. update2 swaps buffers only when a redraw happened in the
     * same cycle, so update1 must always run before update2.
     */
    boolean mGlRedraw = false;
    boolean mAppObjectsChanged = false;
    /**
     * Time of the last update1 in which any app object's info changed, or 0. While it is non-zero,
     * dispatchDraw keeps running update1 and update2. It returns to 0 once more than 1000 ms pass
     * with no change: a change at t=5000 with none after it is cleared by the first update after
     * t=6000. Until a change is recorded or update() is called, dispatchDraw only draws the
     * children.
     */
    long mAppObjectsChangedTime = 0;
    static final long mAppObjectsChangedReportDuration = 1000;

    /**
     * Reused request record. CoreLib.checkSupportInfo refills its flags at the start of each
     * update1, and the popup button handlers later read the selected text from it.
     */
    SupportInfo mSupportInfo = new SupportInfo();
    long mStationaryStartTime = -1;
    
    // Fps Tracking
    int mFpsFrames = 0;
    /**
     * Start of the current fps window, or -1 before doFps first runs.
     */
    long mFpsStartTime = -1;

    // Video flags
    boolean mForceVideoStop = false;

    private boolean mVideoStopping = false;


    
    /**
     * App object views keyed by the core's object id. handleAppObjects fills and empties it, and
     * positionAppObjects, bringAppObjectsToFront and setAppObjecetsVisible walk it.
     */
    HashMap<Long, AppObjectData> mAppObjects = new HashMap<Long, AppObjectData>();
    /**
     * One EditText per core text-edit id, created on first use and later reshown rather than
     * recreated. preEditText holds the id of the one shown most recently and starts at 0.
     */
    HashMap<Long, EditText> mTextEditObjects = new HashMap<Long, EditText>();
    /**
     * Clip rectangle per app object view. positionAppObjects refreshes it, dispatchDraw applies
     * it, and it is removed together with its view.
     */
    HashMap<View, Rect> mViewClipRegions = new HashMap<View, Rect>();
    Long preEditText = 0L;
    AppObjectInfo mAppObjectInfo = new AppObjectInfo(); // Cache to reduce heap usage
    /**
     * Rows for the list panel; listMode chooses which one allListAdapter shows. Both lists are
     * cleared and refilled from CoreLib instead of being edited in place.
     */
    ArrayList<ListData> memoList = new ArrayList<ListData>();
    ArrayList<ListData> searchList = new ArrayList<ListData>();

    // View Position
    Point mContentOrigin = new Point();
    /**
     * When true, positionGlView letterboxes the content and update2 sizes the two bars to fill the
     * margins. The core can flip it through its setPreserveAspectRatio request.
     */
    boolean mPreserveAspectRatio = true;
    
    /**
     * Last GL-relative position per pointer id, stored on press and removed on release. Move
     * events go out only for ids present here whose position actually changed.
     */
    private HashMap<Integer, Point2D> mEventPrevCoords = new HashMap<Integer, Point2D>();
    
    
    Point2D mEventPt = new Point2D(); // Cache variable to prevent unnecessary heap usage
    
    
    /**
     * Input method service, fetched once in init and used to show and hide the keyboard for the
     * memo dialog.
     */
    InputMethodManager imm;
    
    
    /**
     * Preview view and open camera. Both are null until activeCamera succeeds; disableCameara
     * releases the camera, while the preview reference stays set after removal.
     */
    private CameraPreview mPreview = null;
    
    Camera mCamera = null;
    
    /**
     * Inflated overlay views. The memo dialog is added in init; the selection popup is added only
     * when it is first shown.
     */
    View dialogMemoView;
    View selectedTextView;
    
    
    ListView listview;
    
    /**
     * true shows memoList with delete buttons; false shows searchList and switches the panel
     * header to its search widgets.
     */
    boolean listMode = true;
    
    
    
    /**
     * Memo text last received from the core, placed into the memo dialog's field; emptied by
     * clearMemoEditText.
     */
    String strSelectedMemo;
    
    allListAdapter la;
    
    /**
     * Last search term. getView uses its length and its position inside each hit to highlight it,
     * so it is assigned before listMode turns false and the list redraws.
     */
    String searchingKeyword;
    

    public static float getDpiScale()
    {
        return mDpiScale;
    }
    
    public static String getModelName() 
    {
    	return android.os.Build.MODEL;
    }
    
    public static String getOsVersion()
    {
    	return android.os.Build.VERSION.RELEASE;
    }


    /**
     * Adds absolute x and y offsets inside this layout; onMeasure and onLayout place each child at
     * (x, y) with its measured size. The copy constructor leaves x and y at 0.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public int x, y;
        public LayoutParams(int w, int h, int x_, int y_)
        {
            super(w, h);
            x = x_;
            y = y_;
        }
        public LayoutParams(ViewGroup.LayoutParams o)
        {
            super(o);
        }
    }
    
    /**
     * Each constructor casts the context to Activity, so the layout can only be built with an
     * Activity context; any other context throws ClassCastException.
     */
    public MTopLayout(Context context)
    {
        super(context);
        init( (Activity)context );
    }
    
    public MTopLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init( (Activity)context );
    }

    public MTopLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init( (Activity)context );
    }

    /**
     * 콤포넌트들을 창조하고 배치한다.
     */
    
    private void init(Activity activity)
    {
        // Builds the child stack in a fixed order: GL surface, the two aspect bars, the dim
        // overlay, the memo dialog, then the list panel. Children added later draw on top, and
        // handleAppObjects raises the bars and panels again after adding app objects.
        mActivity = activity;
        
        // Clears the flag so this group is not treated as having nothing of its own to draw.
        setWillNotDraw(false);
        
        // Init static instances. The code below results in the singletons getting created.
        BroadcastMessageQueue.init();
        
        // Detect screen size
        int screenLayout = getResources().getConfiguration().screenLayout;
           
        // The size field holds values, not independent bits, so the order of the tests matters.
        // LARGE (3) also passes the NORMAL test (3 & 2 == 2) and the SMALL test (3 & 1 == 1),
        // which is why LARGE is checked before them. XLARGE (4) passes only its own test.
        if((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        	mDpiScale = 1.0f;
        else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            mDpiScale = 1.5f;
        else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            mDpiScale = 2.0f;
        else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        	mDpiScale = 1.0f;

    					
        //화면에 보일 최종출구 view를 만든다.
        mGlView = new MGLSurfaceView(activity,this,mDpiScale);
        // The GL view is child 0, so every overlay added afterwards draws above it.
        addView(mGlView);
        
        // Init VideoManager and video view
        VideoManager.init(activity, this);
    
        // Camera 를 사용할수 있는가 검사한다.
        if (checkCameraHardware(mActivity)) {
        	// Below Gingerbread the per-camera API is not available, so one camera with id 0 is
        	// assumed. Otherwise the loop overwrites defaultCameraId on each back-facing match, so
        	// the last such camera wins, and the id stays 0 when none faces back.
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        	{
        		numberOfCameras = 1;
            	defaultCameraId = 0;
        	}
        	else
        	{
        		numberOfCameras = Camera.getNumberOfCameras();
            	CameraInfo cameraInfo = new CameraInfo();
            	for (int i = 0; i < numberOfCameras; i++) {
            		Camera.getCameraInfo(i, cameraInfo);
            		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
            			defaultCameraId = i;
            		}
            	}
        	}
		}
        else
        {
        	// Without camera hardware, a count of 0 makes the modulo in switchCameraFrontBehind
        	// unusable, but that path needs an open camera first.
        	numberOfCameras = 0;
        	defaultCameraId = 0;
        }
        // Create the aspect ratio bars (used to position video)
        mAspectBar1 = new MImageView(mActivity);
        // Bars that cover the letterbox margins; update2 sizes them each cycle and
        // notifyOrientationChanged hides them in landscape.
        addView(mAspectBar1);
        
        mAspectBar2 = new MImageView(mActivity);
        addView(mAspectBar2);
        

        // Full-screen overlay shown behind the memo dialog and list panel. While it is VISIBLE,
        // onTouchEvent forwards nothing to the core. It fills the parent from (0, 0).
        dim = new ImageView(mActivity);
        dim.setBackgroundColor(0x99000000);
        dim.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
        dim.setVisibility(View.GONE);
        addView(dim);
        
        imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        

        // Layouts and ids are looked up by name with getIdentifier, so these names must exist in
        // the host app's package. A missing name yields 0, and inflating id 0 throws. The popup is
        // only inflated here and not added to the layout yet.
        selectedTextView = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getResources().getIdentifier("ntv_selectedtextview", "layout", mActivity.getPackageName()), null);
        setSelectedTextViewLayout();
        setSelectedTextViewEvent();
        dialogMemoView = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getResources().getIdentifier("ntv_dialogmemo", "layout", mActivity.getPackageName()), null);
        addView(dialogMemoView);
        dialogMemoView.setVisibility(GONE);
        setDialogMemoViewLayout();
        setDialogMemoViewEvent();
        allListView = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getResources().getIdentifier("ntv_listview", "layout", mActivity.getPackageName()), null);
        addView(allListView);
        allListView.setVisibility(GONE);
        setAllListViewLayout();
        setAllListViewEvent();
        
        
        // The adapter is created after the panel is inflated because getCount and getView reach
        // into allListView for header widgets.
        listview = (ListView)allListView.findViewById(getResources().getIdentifier("ntv_listview_list", "id", mActivity.getPackageName()));
        
        la = new allListAdapter();
        
        Log.e("test", ""+listview);
        Log.e("test", ""+la);
        
        listview.setAdapter(la);
    }

    /**
     * Resumes audio, video and the core before the GL view, then reloads the text features from
     * the content directory. startContent or setContentDir must have run first, otherwise the core
     * receives the initial null directory.
     */
    public void onResume()
    {
        //Resume SoundPool
        AudioManager.loadAllAudio();
        
        //Resume MediaPlayer
        VideoManager.resume();


        //core resume
        CoreLib.resume();
    
        mGlView.resume();
        
        Log.e("test", "LoadXml path ="+getContentDir());
        if( CoreLib.readTextFeatures(getContentDir()) )
        	Log.e("test", "LoadXml Complated");
        else
        	Log.e("test", "LoadXml Failed");
    }

    /**
     * Pauses in the same order as onResume and also releases the camera, so a preview never
     * survives a pause; the core has to request the camera again afterwards.
     */
    public void onPause()
    {
    	//Pause SoundPool
    	AudioManager.saveAllAudio();
    	
    	//Pause MediaPlayer
    	VideoManager.pause();
    	
    	//Core pause
        CoreLib.pause();
    
        mGlView.pause();
        
        disableCameara();
    }
    
    /**
     * Tears down video, the camera preview, GL and audio, then resets ViewLayout's shared width
     * and height rates to NOT_GIVEN.
     */
    public void onDestroy()
    {
        // Release VideoManager 
        VideoManager.onDestroy();
        
        // Release camera Object.
        removeView(mPreview);
        
        // End GL
        mGlView.onDestroy();
    
        AudioManager.stopAllAudio();
    
        // Reset view height/width rate
        ViewLayout.setWidthRate(ViewLayout.NOT_GIVEN);
        ViewLayout.setHeightRate(ViewLayout.NOT_GIVEN);
    }
    
    /**
     * Chooses backgrounds and reference sizes by mContentInfo.orientation: 0 uses the wide set
     * (list 640x687, memo dialog 614x682) and 1 the tall set (640x960, 614x771). Any other value,
     * such as 2, changes nothing and leaves isOrientationHor as it was. The sizes go to ViewLayout
     * together with the GL view's current size.
     */
    public void setOrientation()
    {
    	 Log.e("test","changed Configuration");
        switch (mContentInfo.orientation) {
        case 0:
        	Log.e("test","changed Landscape");
        	// update1 reads this flag to pick the same wide or tall sizes when it repositions the
        	// dialog and list.
        	isOrientationHor = true;
					
        	this.findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg_hor", "drawable", mActivity.getPackageName()));
					this.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background_hor", "drawable", mActivity.getPackageName()));
        	
  					allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 687, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
            ViewLayout.setLayoutParam(mActivity, listview, 640, 540, ViewLayout.NOT_GIVEN, 80);
            dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 482, 50, 110);
        		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 602, ViewLayout.NOT_GIVEN, 80);	
            break;
        case 1:
        	Log.e("test","changed Portrait");
        	isOrientationHor = false;
					
        	this.findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg", "drawable", mActivity.getPackageName()));
					this.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background", "drawable", mActivity.getPackageName()));
					
					
        	allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
            ViewLayout.setLayoutParam(mActivity, listview, 640, 860, ViewLayout.NOT_GIVEN, 80);
            dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 571, 50, 110);
        		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 691, ViewLayout.NOT_GIVEN, 80);
            break;
        }
    }

    /**
     * Measures all children, then takes the furthest right and bottom edge among visible children
     * that have this class's params. For example, a child at x=100 measured 200 wide makes the
     * width at least 300. The result is raised to the suggested minimum and fitted to the parent's
     * specs with resolveSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;

        // Find rightmost and bottom-most child
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams vlp = child.getLayoutParams();
                if (vlp instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) vlp;
                    
                    int childRight = lp.x + child.getMeasuredWidth();
                    int childBottom = lp.y + child.getMeasuredHeight();
                    
                    maxWidth = Math.max(maxWidth, childRight);
                    maxHeight = Math.max(maxHeight, childBottom);
                }
            }
        }

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // Report our final dimensions.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    /**
     * Views added without params get wrap_content at (0, 0). This is how the inflated panels,
     * which are inflated with no parent, end up with params that positionView and ViewLayout can
     * work with.
     */
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }
    
    /**
     * Stored statically, so it affects every instance from the next onLayout on.
     */
    public static void setOrientationForVideo(boolean rotatableVideo) {
		mRotatableVideo = rotatableVideo;
	}
    
    /**
     * 방향이 바뀌었음을 기록하고 aspect ratio bar 들을 보이거나 숨긴다.
     */
    public void notifyOrientationChanged(int orientation)
    {
        mOrientationChanged = true;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mIsLandscape = true;
            mAspectBar1.setVisibility(View.GONE);
            mAspectBar2.setVisibility(View.GONE);
        }
        else
        {
            mIsLandscape = false;
            mAspectBar1.setVisibility(View.VISIBLE);
            mAspectBar2.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * 새로운 위치로 콤포넌드 들을 배치한다.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	// While fullscreen video plays, app objects are set GONE on every layout pass.
    	// positionAppObjects sets them visible again, but onLayout runs at the end of update1
    	// after it, so GONE wins in that cycle.
    	if(MVideoView.isFullScreen == true)
    	{
    		setAppObjecetsVisible(false);
    	}
    	
    	
    	
    	// Re-requests orientation on every layout pass. Rotatable video gets the sensor. Otherwise
    	// content orientation 0 maps to landscape, 1 to portrait and 2 to sensor, and other values
    	// leave the current request unchanged.
    	if(mRotatableVideo)
    	{
    		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	else
    	{
    		switch (mContentInfo.orientation) {
    			//esLandscape:
    		case 0:
    			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			break;

    			//esPortrait:
    		case 1:
    			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			break;

    			//esBoth:
    		case 2:
    			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    			break;

    		}
    	}
    	// Runs all geometry setters once after an orientation change. positionGlView goes first to
    	// recentre the GL view and refresh the static sizes. setOrientation goes last, so for
    	// orientation 0 its wide sizes replace the tall defaults that the list and memo setters
    	// just applied.
    	if(mOrientationChanged)
        {
    		positionGlView();
    		setAllListViewLayout();
    		setDialogMemoViewLayout();
    		setSelectedTextViewLayout();
    		setOrientation();
             mOrientationChanged = false;
        }
    	

        
        // Position each child at its absolute coordinates
        int count = getChildCount();
        // Places each child at its params' x/y with its measured size. GONE children and children
        // without this class's params keep their previous bounds.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams vlp = child.getLayoutParams();
                if (vlp instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) vlp;
                    
                    int childLeft = lp.x;
                    int childTop = lp.y;
                    child.layout(childLeft, childTop,
                            childLeft + child.getMeasuredWidth(),
                            childTop + child.getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Drives the frame cycle: update1 before the children are drawn and update2 after.
     * appObjectsChanged is checked again because update1 may have cleared the timestamp, in which
     * case update2 and its buffer swap are skipped for this draw.
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        if(appObjectsChanged())
            update1();
        
        // Draw the children
        long drawingTime = getDrawingTime();
        
        // Clip apply
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // Only app object views have clip rectangles. The save and restoreToCount pair
                // keeps one child's clip from narrowing the next child's drawing.
                Rect r = mViewClipRegions.get(child);
                int saved = canvas.save();
                
                if(r != null)
                    canvas.clipRect(r);

                drawChild(canvas, child, drawingTime);
                canvas.restoreToCount(saved);
            }
        }
        
        if(appObjectsChanged())
            update2();
    }
    
    /**
     * True while the change timestamp set by update1 is still live, that is, non-zero.
     */
    public boolean appObjectsChanged() {
		return mAppObjectsChangedTime > 0;
	}

    /**
     * Counts frames and logs the average once a window passes 1000 ms, then starts a new window:
     * 45 frames over 1500 ms logs 30 fps. The first call starts the window, and the count resets
     * to 0 before the increment, so each new window starts at 1.
     */
    void doFps() {
        if(mFpsStartTime < 0)
            mFpsStartTime = System.currentTimeMillis();

        long curFpsTime = System.currentTimeMillis();
        long deltaTime = (curFpsTime - mFpsStartTime);

        if(deltaTime > 1000)
        {
            Log.i("Player4UX", mFpsFrames / (deltaTime / 1000.0D) + " fps");
            mFpsStartTime = curFpsTime;
            mFpsFrames = 0;
        }
        mFpsFrames++;
    }
    
    /**
     * 요소들의 갱신과 배치를 진행한다.
     */
    void update1()
    {
        // Set camera
        CoreLib.checkSupportInfo(mSupportInfo);
        
        // Each flag is a request for this cycle from the freshly filled mSupportInfo. Several can
        // be set at once and they are handled in this fixed order, camera actions first.
        if(mSupportInfo.photoTakePicture)
		{
			takePictureCamera();
		}
        
        if(mSupportInfo.photoCameraSwitch)
        {
        	switchCameraFrontBehind();
        }
        
        // Screen capture runs only while no camera is open, cropping to the core's photoSave
        // rectangle (see screenCapture). The toast appears only when a file path came back.
        if(mSupportInfo.photoSave)
        {
        	if(mCamera == null)
        	{
	        	String capturePath = screenCapture(false);
	        	Log.e("test",capturePath+"");
	        	if( capturePath != null)
	        	{
	        		Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
	        	}
        	}
        }
        
        // Opens a picker for any image type; the result returns to the activity's onActivityResult
        // with request code 111.
        if(mSupportInfo.photoAlbum)
        {
        	
        	Intent i = new Intent();
        	i.setAction(Intent.ACTION_GET_CONTENT);
        	i.setType("image/*");
        	mActivity.startActivityForResult(i, 111);
        }
        
        // Works as a toggle: it opens the camera when closed and closes it when open. The core's
        // rectangle is in content coordinates, so the letterbox margin is added; for example,
        // display 1280 and content 1024 wide gives an x offset of 128.
        if(mSupportInfo.photoCameraOn)
        {
        	Log.e("test","Core Call ActiveCamera");
        	if(mCamera == null)
            {
        		Log.e("test","photoCameraOn Parameter : "+mSupportInfo.photoCameraOnX+" / "+mSupportInfo.photoCameraOnY+" / "+mSupportInfo.photoCameraOnWidth+" / "+mSupportInfo.photoCameraOnHeight);
				int x = (int)((mDisplayWidth-mContentWidth )/2);
				int y = (int)((mDisplayHeight-mContentHeight)/2);
				activeCamera(mSupportInfo.photoCameraOnX+x, mSupportInfo.photoCameraOnY+y, mSupportInfo.photoCameraOnWidth, mSupportInfo.photoCameraOnHeight);
            }
            else
            	disableCameara();
            	
        }
        
        // Both off flags simply release the camera; disableCameara copes with it already being
        // closed.
        if(mSupportInfo.cameraOff)
        	disableCameara();
        
        if(mSupportInfo.photoCameraOff)
        	disableCameara();
        
        
        // Returns the popup to its main button row and hides every sub-page, so the next time it
        // is shown it starts on the first page.
        if(mSupportInfo.clearSelectedTextPart)
        {
        	selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
			    selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    selectedTextView.setVisibility(GONE);
				Log.e("test", "Clear SelectedTextPart !!");
        }
        
        // The popup is added to this layout lazily on its first show, with its tag serving as the
        // already-added marker; afterwards it is only hidden and shown.
        if(mSupportInfo.showSelectedTextPart)
        {
			selectedTextView.setVisibility(VISIBLE);
			Log.e("test", "Catched SelectedTextPart !!");
			
			
			if(selectedTextView.getTag() != null)
				Log.e("test", "not null");
			else
			{
				selectedTextView.setTag("selectedTextView");
				addView(selectedTextView);
				Log.e("test", "null");
			}
				
			

			// Positions the popup at the selection point reported by the core, passing the
			// orientation and the display and content sizes along with it.
			int coreX = CoreLib.getSelectedTextPosX();
			int coreY = CoreLib.getSelectedTextPosY();
			
			selectedTextView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, selectedTextView, 430, 90, coreX, coreY, true, mGlView.mWidth, mGlView.mHeight, isOrientationHor, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));

			Log.e("test", "selectedTextView : "+selectedTextView.getWidth()+" "+selectedTextView.getHeight()+" "+coreX+" "+coreY);
			
		  Log.e("test", "Completed SelectedTextPart !!");
		  
		  // Also resizes the memo dialog and list panel with the same wide or tall reference sizes
		  // that setOrientation uses, so they match whatever the popup leads to.
		  if(isOrientationHor) 
		  {
		      dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight, true, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			  allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 687, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false,  mGlView.mWidth, mGlView.mHeight, true, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
		  }
		  else
		  {
		      dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			  allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false,  mGlView.mWidth, mGlView.mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
        }
        }
        
        // Opens the memo dialog pre-filled with the memo reported by the core, shows the dim
        // overlay and asks for the soft keyboard on the memo field.
        if(mSupportInfo.isSelectedMemo)
        {
        	if(isOrientationHor)
        	{
		      dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight, true, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			  allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 687, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false,  mGlView.mWidth, mGlView.mHeight, true, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
        	}
		  	else
		  	{
		      dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			  allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false,  mGlView.mWidth, mGlView.mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
		  	}
        	
        	Log.e("test", "isSelectedMemo !!");
        	
        	strSelectedMemo = mSupportInfo.strSelectedMemo;
        	
        	Log.e("test", "Edittext str = "+((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString());
        	dialogMemoView.setVisibility(VISIBLE);
        	dim.setVisibility(VISIBLE);
        	
        	((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setText(strSelectedMemo);
        	Log.e("test", "Memo str = "+strSelectedMemo);
        	
        	imm.showSoftInput(dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 0);
        }
        
        if(mSupportInfo.showUrl)
        {
        	String url = mSupportInfo.url;
        	
        	if (!url.matches("^.+:\\/\\/.*$"))
			{
              url = "http://" + url;
            }
        	
        	Uri uri = Uri.parse(url);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	
        	// If no activity can open the URL, the failure is only logged.
        	try
        	{
        		mActivity.startActivity(intent);
        	}catch (Exception e) {
        		Log.e("Player4UX", "Couldn't open URL: " + url + ". " + e.getMessage());
			}
        }
        
        // Changing the mode changes the content size, so the GL view is re-centred right away
        // rather than waiting for an orientation change.
        if (mSupportInfo.setPreserveAspectRatio) {
			mPreserveAspectRatio = mSupportInfo.preserveAspectRatio;
            // Reposition the GL View so the video player is positioned correctly (enabling or disabling preserve aspect ratio changes the size of the video player as well)
            positionGlView();

		}
        
        // Takes effect on the next positionAppObjects run, which applies it to every app object.
        if (mSupportInfo.setShowAppLayer) {
			mShowAppLayer = mSupportInfo.showAppLayer;
		}
    
        // Forwarded only when a launch listener is set; otherwise the request is dropped.
        if(mSupportInfo.showAppLaunchUrl) {
			String url = mSupportInfo.appLaunchUrl;
			if(mOnLaunchAppListener != null)
				mOnLaunchAppListener.onLaunchApp(url);
		}
        
        // Send broadcast messages
        while(BroadcastMessageQueue.size() > 0)
        {
            // Drains the whole queue every cycle; messages are discarded when no listener is
            // registered.
            String message = BroadcastMessageQueue.poll();
            if(mOnMessageListener != null)
                mOnMessageListener.onMessage(message);
        }
        
        // Update core
        mGlRedraw = mGlView.update();
        if(mGlRedraw)
            mGlView.draw();
        // App objects and text edits are created or removed before positioning, so new views are
        // placed in the same cycle.
        handleAppObjects();
        handleTextEditObjects();
        
        boolean appObjectsChanged = positionAppObjects();
        
        // Update
        long curTime = System.currentTimeMillis();
        // A change refreshes the timestamp. With no change, the timestamp is cleared once it is
        // over 1000 ms old, which stops dispatchDraw from running further updates.
        if(appObjectsChanged)
        	mAppObjectsChangedTime = curTime;
        else if(curTime - mAppObjectsChangedTime > mAppObjectsChangedReportDuration){
        	mAppObjectsChangedTime = 0;
        }
        
        // measure(0, 0) passes unspecified specs, so the size comes from the children. layout then
        // runs onLayout, which applies every params change made above.
        measure(0, 0);
        layout(0, 0, getRight(), getBottom());
    }
    
    /**
     * With aspect preservation, the bars fill the margins around the content, or around the video
     * when fullscreen video plays. If the content height equals the display height, the margins
     * are left and right: display 1280x800 with content 1066x800 gives barDim 107, so the first
     * bar is 107 wide at x 0 and the second starts at x 1173. Otherwise the bars are top and
     * bottom. Without aspect preservation both bars shrink to 0x0.
     */
    void update2(){

        if(mGlRedraw)
            mGlView.swapBuffers();

        if (mPreserveAspectRatio) {
			int curWidth = (int)(mContentWidth);
			int curHeight = (int)(mContentHeight);
			// Fullscreen video is measured by its own size, not the content area.
			if(VideoManager.isPlayingFullscreenVideo()){
				curWidth = VideoManager.getVideoWidth();
				curHeight = VideoManager.getVideoHeight();
			}
			if(getDisplayHeight() == curHeight){				
				int barDim = (int)(getDisplayWidth() - curWidth) / 2; 
				positionView(mAspectBar1, 0, 0, barDim, curHeight);
				positionView(mAspectBar2, (int) getDisplayWidth() - barDim, 0, (int) getDisplayWidth(), (int) getDisplayHeight());
			}
			else{			
				int barDim = (int)(getDisplayHeight() - curHeight) / 2;
				positionView(mAspectBar1, 0, 0, (int) getDisplayWidth(), barDim);
				positionView(mAspectBar2, 0, (int) getDisplayHeight() - barDim, (int) getDisplayWidth(), (int) getDisplayHeight());
			}
        }
		else {
			positionView(mAspectBar1, 0, 0, 0, 0);
			positionView(mAspectBar2, 0, 0, 0, 0);
		}
    }

    /**
     * Unlike dispatchDraw, runs both halves of the cycle unconditionally.
     */
    public void update() {
        update1();
        update2();
	}

    /**
     * Fullscreen playback is only paused, with its controller hidden. Inline playback instead sets
     * mForceVideoStop and reports the stop to the core, both in general and for the current video
     * id.
     */
    public void stopVideo()
    {
    	
  		if (MVideoView.isFullScreen)
  		{
            MVideoView.isFullScreen = false;

            VideoManager.pause();
            
            		if(MVideoView.mMediaController.isShowing())
        				MVideoView.mMediaController.hide();
            		
        		}
        		else
        		{
        		mForceVideoStop = true;
        			CoreLib.notifyVideoStopped();
        			CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);

        		
        	}
    }
    
    /**
     * Reports a failed video to the core exactly as an inline stop does.
     */
    void notifyVideoError(){
        {
            mForceVideoStop = true;
            CoreLib.notifyVideoStopped();
            CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
        }
    }
    
    /**
     * Applies the core's queued operations. Type 1 creates a view: appObjectType 0 is an image
     * decoded from the content directory, and any other value is a WebView. Every other type
     * removes the view with that id and its clip region. After the batch the bars, dim, memo
     * dialog and list panel are raised again, so newly added objects stay beneath them.
     */
    void handleAppObjects()
    {
        if(CoreLib.existsAppObjectOperations())
        {
            // Create, destroy, and modify the app objects
            AppObjectOperation[] appObjOps = CoreLib.checkAppObjectOperations();
            
            for(AppObjectOperation appObjOp : appObjOps)
            {
            	Log.e("test", "appobj type : "+appObjOp.type);
                // 1: create
                if(appObjOp.type == 1)
                {
                    // 0: image
                    if(appObjOp.appObjectType == 0)
                    {
                        MImageView view = new MImageView(mActivity);
                        // stringData is a path relative to the content directory.
                        // BitmapFactory.decodeFile returns null when the file cannot be decoded,
                        // which leaves the view empty.
                        view.setImageBitmap(BitmapFactory.decodeFile(getContentDir() + "/" + appObjOp.stringData));
                        mAppObjects.put(appObjOp.id, new AppObjectData(view));
                        addView(view);
                    }
                    else
                    {
                        WebView view = new WebView(mActivity);
                        view.getSettings().setJavaScriptEnabled(true);
                        view.getSettings().setDomStorageEnabled(true);
                        // Keeps link navigation inside this WebView instead of handing the URL to
                        // another app.
                        view.setWebViewClient(new WebViewClient()
                        {
                             @Override
                             public boolean shouldOverrideUrlLoading(WebView view, String url)
                             {
                                 // Called when user click on the link in the webpage and the browser want to open the link
                                 view.loadUrl(url);
                                 return true;
                             }
                        });
                        // 0: url, otherwise html data
                        if(appObjOp.mode == 0)
                            view.loadUrl(appObjOp.stringData);
                        else
                            view.loadData(appObjOp.stringData, "text/html", null);
                        mAppObjects.put(appObjOp.id, new AppObjectData(view));
                        view.requestFocus(View.FOCUS_DOWN);
                        // Requests focus on press and release so that fields inside the page can
                        // take keyboard input. Returning false lets the WebView still handle the
                        // touch itself.
                        view.setOnTouchListener(new OnTouchListener()
                        {
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_DOWN:
                                    case MotionEvent.ACTION_UP:
                                        if (!v.hasFocus())
                                        {
                                            v.requestFocus();
                                        }
                                        break;
                                }
                                return false;
                            }
                        });
                        addView(view);
                    }
                }
                else
                {
                    // Any operation type other than 1 is treated as a removal of the object with
                    // that id.
                    AppObjectData data = mAppObjects.remove(appObjOp.id);
                    mViewClipRegions.remove(data.view);
                    removeView(data.view);
                }
            }
            
            // Raising in this order leaves the list panel on top, then the memo dialog, the dim
            // overlay and the bars beneath it.
            mAspectBar1.bringToFront();
            mAspectBar2.bringToFront();
            dim.bringToFront();
            dialogMemoView.bringToFront();
            allListView.bringToFront();
        }
    }
    
    /**
     * Type 0 starts editing: an existing EditText for the id is reshown and focused after the
     * previous one is hidden, and a new id gets a fresh single-line EditText sized from the core's
     * info. Type 1 ends editing by hiding the current EditText and the keyboard. Only one EditText
     * is meant to be visible at a time, tracked through preEditText.
     */
    void handleTextEditObjects()
    {
        if(CoreLib.existsTextEditObjectOperations())
        {
            TextEditObjectOperation[] textEditObjOps = CoreLib.checkTextEditObjectOperations();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
    				Context.INPUT_METHOD_SERVICE);
            for(TextEditObjectOperation textEditObjOp : textEditObjOps)
            {
            	//Start Edit Text Process
                if(textEditObjOp.type == 0)
                {
                	// A fresh info object is filled for every start operation, but only the branch
                	// that creates a new EditText reads it.
                	TextEditObjectInfo tempObjInfo = new TextEditObjectInfo();
                    CoreLib.checkTextEditObjectInfo(textEditObjOp.id, tempObjInfo);
					
					if(mTextEditObjects.containsKey(textEditObjOp.id))
					{
						mTextEditObjects.get(preEditText).setFocusable(false);
						mTextEditObjects.get(preEditText).setVisibility(View.GONE);
						mTextEditObjects.get(textEditObjOp.id).setVisibility(View.VISIBLE);
						mTextEditObjects.get(textEditObjOp.id).setFocusable(true);
						mTextEditObjects.get(textEditObjOp.id).setFocusableInTouchMode(true);
						mTextEditObjects.get(textEditObjOp.id).requestFocus();
						preEditText = textEditObjOp.id;
						imm.showSoftInput(mTextEditObjects.get(textEditObjOp.id), InputMethodManager.SHOW_FORCED);
					}
					else
					{
						// The previous EditText is hidden only if one exists, so the first edit,
						// when preEditText is still 0 and unmapped, skips this step.
						if(mTextEditObjects.get(preEditText)!=null){
							mTextEditObjects.get(preEditText).setFocusable(false);
							mTextEditObjects.get(preEditText).setVisibility(View.GONE);
						}
                    
						// The horizontal offset uses the physical display width, while the
						// vertical offset uses the stored display height.
						int screenWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
						
                		EditText editText = new EditText(mActivity);
                		editText.setSingleLine();
                		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                		editText.setTextSize(tempObjInfo.pointSize);
                		
 						// When both flags are set, the italic call replaces the bold one with
 						// BOLD_ITALIC.
 						if(tempObjInfo.bold)
 							editText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
 						if(tempObjInfo.italic)
                    	editText.setTypeface(Typeface.DEFAULT, tempObjInfo.bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
						
                 		Log.i("test", "w = "+tempObjInfo.w+", h = "+tempObjInfo.h+", mContentWidth = "+getContentWidth()+", mContentHeight = "+getContentHeight());
                			// Core sizes and positions are scaled by contentWidth/1024 and
                			// contentHeight/768, multiplying before dividing so small values are
                			// not truncated, then offset by half the margin. For content 1024x600
                			// in 1280x800: w 200 stays 200, h 40 becomes 31, x 100 lands at
                			// 128+100=228, and y 100 at 100+78=178.
                			editText.setLayoutParams(new LayoutParams( 
                    					tempObjInfo.w*(int)getContentWidth()/1024,
                						tempObjInfo.h*(int)getContentHeight()/768, 
                    					(int)(screenWidth-(int)(getContentWidth()))/2 + tempObjInfo.x*((int)getContentWidth())/1024,
                						(int)(getDisplayHeight()-getContentHeight())/2 + tempObjInfo.y*((int)getContentHeight())/768));
							
								//text editor event
								editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        								
									// On IME Done, the current EditText is hidden and its text
									// sent to the core. Returning false lets the default Done
									// handling run as well.
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            						
											 if(actionId == EditorInfo.IME_ACTION_DONE)
                                                {
												 	mTextEditObjects.get(preEditText).setFocusable(false);
												 	mTextEditObjects.get(preEditText).setVisibility(View.GONE);

            										CoreLib.setTextEditObjTextString(editText.getText().toString());
                                                }
											return false;
										}
								});

							// The new EditText becomes the current one before it is added and
							// focused, so a later end or Done operation hides this view.
							mTextEditObjects.put(textEditObjOp.id, editText);
							preEditText = textEditObjOp.id;
							addView(editText);
							editText.requestFocus();
							
							imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
						}
                }
                //End Edit Text Process
                else if(textEditObjOp.type == 1)
                {
                	// Ends editing for whichever EditText preEditText names, regardless of the id
                	// in the operation.
                	if(mTextEditObjects.get(preEditText)!=null)
                	{
						mTextEditObjects.get(preEditText).setFocusable(false);
						mTextEditObjects.get(preEditText).setVisibility(View.GONE);

						imm.hideSoftInputFromWindow(mTextEditObjects.get(preEditText).getWindowToken(), 0);
					}
                }
            }
        }
    }

    /**
     * For each app object, refreshes the shared mAppObjectInfo from the core, offsets its position
     * and clip rectangle by the letterbox margin, and stores a clone when it differs from the last
     * stored info. Returns true if any object changed, which keeps dispatchDraw's update cycle
     * alive.
     */
    boolean positionAppObjects()
    {
        boolean appObjectChanged = false;
        
        // Apply settings to app objects
        for(Map.Entry<Long, AppObjectData> pairs: mAppObjects.entrySet())
        {
            long id = pairs.getKey();
            AppObjectData data = pairs.getValue(); 

            // Update core information
            CoreLib.checkAppObjectInfo(id, mAppObjectInfo);
            
            // The margin is recomputed per object from the static sizes, so positionGlView must
            // have run with content loaded.
            int x = (int)((mDisplayWidth-mContentWidth )/2);
			int y = (int)((mDisplayHeight-mContentHeight)/2);

            
            // Position
            positionView(data.view, mAppObjectInfo.x+x, mAppObjectInfo.y+y, mAppObjectInfo.width, mAppObjectInfo.height);
            // The clip is stored as left, top, right, bottom: clipX 10 with a margin of 128 and
            // clipWidth 50 gives left 138 and right 188.
            int cx = mAppObjectInfo.clipX+x;
            int cy = mAppObjectInfo.clipY+y;
            int ct = cx+mAppObjectInfo.clipWidth;
            int cb = cy+mAppObjectInfo.clipHeight;
            mViewClipRegions.put(data.view, new Rect(cx, cy, ct, cb));
            
            // Check if the information has changed
            if (!AppObjectInfo.equals(mAppObjectInfo, data.info)) {
                appObjectChanged = true;
                data.info = mAppObjectInfo.clone();
            }
            
            // The global app-layer switch is applied first; the object's own visible flag can then
            // only hide it further.
            if(mShowAppLayer){
            	data.view.setVisibility (View.VISIBLE);
            }else{
            	data.view.setVisibility (View.INVISIBLE);
            }
            
            if(!mAppObjectInfo.visible){
            	data.view.setVisibility (View.INVISIBLE);
            }
        }
        return appObjectChanged;
    }
    
    
    /**
     * Fits the content's design size into the current view size. With aspect preservation, content
     * wider than the display keeps the full width and shrinks its height; otherwise it keeps the
     * full height and shrinks its width. Content 1024x768 (1.333) in 1280x800 (1.6) becomes 1066
     * wide, with origin x 640-533=107. Nothing happens until the GL view reports that content is
     * loaded.
     */
    void positionGlView()
    {
        int displayWidth = getWidth();
        int displayHeight = getHeight();
        if(mGlView.isContentLoaded())
        {
            mOrigContentWidth = mContentInfo.width;
            mOrigContentHeight = mContentInfo.height;

            double contentAspect = (mOrigContentWidth/mOrigContentHeight);
            double displayAspect = (displayWidth/(double)displayHeight);

            // Starts from the full view size; without aspect preservation the content simply
            // stretches to fill it.
            setContentWidth(displayWidth);
            setContentHeight(displayHeight);
            if( mPreserveAspectRatio ) {
                if(contentAspect > displayAspect)
					setContentHeight((int)(getContentWidth() / contentAspect));
				else
					setContentWidth((int)(getContentHeight() * contentAspect));
            }

            // The display size is stored only here, so a layout that never loads content keeps the
            // earlier static values.
            setDisplayWidth(displayWidth);
            setDisplayHeight(displayHeight);
            mContentOrigin.x = (int) (displayWidth/2 - getContentWidth()/2);
            mContentOrigin.y = (int) (displayHeight/2 - getContentHeight()/2);

            positionView(mGlView, mContentOrigin.x, mContentOrigin.y, (int)getContentWidth(), (int)getContentHeight());
        }

    }
    
    /**
     * True only when vidStationaryDelay is 0, the value setTrackVideos(true) stores.
     */
    public boolean isTrackVideos()
    {
        return vidStationaryDelay == 0;
    }

    public void setTrackVideos(boolean value)
    {
        if(value)
            vidStationaryDelay = 0;
        else
            vidStationaryDelay = 250;
    }
    
    public void setAntialiasing(boolean value)
    {
        mGlView.setAntialiasing(value);
    }

    public boolean isAntialiasing()
    {
        return mGlView.isAntialiasing();
    }
    
    /**
     * Changes the view's existing params and reapplies them, so the view must already hold this
     * class's LayoutParams or the cast throws. The new bounds take effect at the next layout pass.
     */
    public static void positionView(View view, int x, int y, int w, int h)
    {
        LayoutParams rParams = (LayoutParams)view.getLayoutParams();
        rParams.x = x;
        rParams.y = y;
        rParams.width = w;
        rParams.height = h;
        view.setLayoutParams(rParams);
    }
    
    /**
     * Makes addView replace any foreign params with generateLayoutParams output instead of keeping
     * them.
     */
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    public void setContentInfo(ContentInfo contentInfo)
    {
        mContentInfo = contentInfo;
    }

    public ContentInfo getContentInfo()
    {
        return mContentInfo;
    }
    
    public static String getContentDir()
    {
        return mContentDir;
    }

    public static void setContentDir(String path)
    {
        mContentDir = path;
    }
    
    public static int getCurrentVideoTime() {
		return VideoManager.currentTime();
	}
    
    /**
     * Pairs an app object's view with the info last seen for it; positionAppObjects compares the
     * core's current info against this to detect changes.
     */
    class AppObjectData
    {
       View view;
       AppObjectInfo info;
       
        public AppObjectData(View view)
        {
            this.view = view;
            this.info = new AppObjectInfo();
        }
    }
    
    /**
     * Local content is read from the app's private files directory and path is ignored; otherwise
     * path itself is the directory. Either way the document is document.st in that directory, and
     * the directory becomes the static content dir used for images and text features.
     */
    public void startContent(String path, boolean local)
    {
        String baseDir = local ? mActivity.getFilesDir().getAbsolutePath() : path;
        String contentPath = baseDir + "/document.st";
        setContentDir(baseDir);
        mGlView.startContent(contentPath);

        // Reset the video
        VideoManager.hideVideoPlayer();
    }

	/**
	 * Recentres the GL view for the new size, reapplies the orientation sizing and, during
	 * fullscreen video, stretches the player to the new content size before the superclass is
	 * notified.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
	    positionGlView();
	    VideoManager.videoView.setFullScreen();
	    
	    setOrientation();
	    	
	  	if (VideoManager.isPlayingFullscreenVideo())
	  	{
	  		VideoManager.positionVideoPlayer(0,0, (int)getContentWidth(), (int)getContentHeight());
	  	}

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public static boolean getShowAppLayer() 
    {
		return mShowAppLayer;
	}
    
	/**
	 * Raises each app object above the other children in HashMap iteration order, which is
	 * unspecified, so their relative stacking can change.
	 */
	public void bringAppObjectsToFront()
    {
        ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
        for (AppObjectData appObject : appObjects) 
        {
            appObject.view.bringToFront();
        }
    }
    
    /**
     * Hides with GONE rather than INVISIBLE, so hidden objects are also skipped by measure and
     * layout. The next positionAppObjects run sets visibility again.
     */
    public void setAppObjecetsVisible(boolean visible)
    {
    	if(visible)
    	{
    		ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
    		for (AppObjectData appObject : appObjects) 
    		{
    			appObject.view.setVisibility(VISIBLE);
    		}
    	}
    	else
    	{
    		ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
    		for (AppObjectData appObject : appObjects) 
    		{
    			appObject.view.setVisibility(GONE);
    		}
    	}
    }
  
    /**
     * Camera 를 사용할수 있는가 검사.
     * @param context
     * @return
     */
	private boolean checkCameraHardware(Context context) 
    {
		// Shows a toast on every failed check, and the check runs both in init and on every
		// activeCamera call.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
	        // this device has a camera
			Log.e("test", "Number of available camera");
			return true;
		} 
		else 
		{
	        // no camera on this device    
			Toast.makeText(context, "No camera found ! You Can't using camera.", Toast.LENGTH_SHORT).show();
			return false;
	    }
	} 
	
	/**
	 * 터치 이벤트를 코어에 전달한다.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Handles three cases. While the dim overlay is shown, the event is not consumed and
        // nothing reaches the core. Outside the GL area, only release actions are forwarded, so a
        // pointer pressed inside and dragged out still ends. Inside the GL area, every action is
        // forwarded and the event is consumed.
        boolean eventHandled = false;//no click event hanling for behind the dialogs
        
        if(dim.getVisibility() == VISIBLE)
        {
        	Log.e("test", "onTouchEvent in dim");
        }
        else if(!isTouchingInDrawingRegion(event))
        {
	        //break pressed button state from last multitouch press down event
	        final int action = event.getAction();
	        // Outside the GL area, presses and moves are ignored; only primary and secondary
	        // pointer releases reach the core.
	        switch (action & MotionEvent.ACTION_MASK)
	        {
				case MotionEvent.ACTION_UP:
					if (!MVideoView.isFullScreen)
		            {
		                // A single-touch release uses pointer index 0; its stored press is dropped
		                // before the core is told.
		                int thisPid = event.getPointerId(0);//In the event of a single touch, We assume that first registered id is 0.
		                mEventPt.set(event.getX(0), event.getY(0));
				
		                mEventPrevCoords.remove(thisPid);
		                CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
		                eventHandled = true;
		            }
		            break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!MVideoView.isFullScreen)
                {
                	// The pointer index sits in the action's index bits; for example, action
                	// 0x0106 is POINTER_UP for pointer index 1.
                	int thisPid = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                	mEventPt.set(event.getX((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT), event.getY((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                    //send release event to core
                	mEventPrevCoords.remove(thisPid);
                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
                    eventHandled = true;
                }
                break;
			}
        }
        else
        {	
        	// eventCaptured is passed to pressEvent as true unless a playing video lies under the
        	// touch.
        	boolean mIsVideo = true;
        	boolean eventCaptured = false;
        	if (VideoManager.isPlaying() && VideoManager.isTouchingInVideoRegion(event))
        		mIsVideo = true;
        	else
        		mIsVideo = false;

        	if ( !mIsVideo )
        		eventCaptured = true;

	        final int action = event.getAction();
	        switch (action & MotionEvent.ACTION_MASK)
	        {
	            // Presses store the starting point so that later moves for this pointer can be
	            // compared and forwarded.
	            case MotionEvent.ACTION_DOWN:
	                // When the pointer is pressed in this area we deliver it to the core right away.
	                if (!MVideoView.isFullScreen)
	                {
	                    int thisPid = event.getPointerId(0);//In the event of a single touch, We assume that first registered id is 0
	                    mEventPt.set(event.getX(0), event.getY(0));
	                    mEventPrevCoords.put(thisPid, new Point2D(mEventPt));
	                    CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, eventCaptured); 
	                }
	
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	                if (!MVideoView.isFullScreen)
	                {
	                	int thisPid = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	                	mEventPt.set(event.getX((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT), event.getY((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));
	                	mEventPrevCoords.put(thisPid, new Point2D(mEventPt));
	                	CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, eventCaptured); 
	                }
	
	                break;
	
	            case MotionEvent.ACTION_MOVE:
	                // We only send movement for pointers that are pressed
	                if (!MVideoView.isFullScreen)
	                {
	                    for(int i = 0; i < event.getPointerCount(); i++)
	                    {
	                        int thisPid = event.getPointerId(i);
	                        mEventPt.set(event.getX(i), event.getY(i));
	                        
	                        // Only send the event if the position changed
	                        Point2D prevPt = mEventPrevCoords.get(thisPid);
	                        // Pointers without a stored press, such as ones that went down outside
	                        // the GL area, never produce move events.
	                        if(prevPt != null && !prevPt.equals(mEventPt))
	                        {
	                        	CoreLib.moveEvent(thisPid, mEventPt.x, mEventPt.y); 
	                            prevPt.set(mEventPt);
	                        }

	                    }
	                }
	
	                break;
	
	            case MotionEvent.ACTION_UP:
	                // In the event of a single touch, We assume that first registered id is 0, so the pointer index will always be 0
	                if(VideoManager.isPlayingFullscreenVideo()) {
	                	int thisPid = event.getPointerId(0);
	                	mEventPt.set(event.getX(0), event.getY(0));
		
	                	mEventPrevCoords.remove(thisPid);
	                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
	                } else if(VideoManager.isTouchingInVideoRegion(event) && VideoManager.mShowControls == true && !MVideoView.isFullScreen) {
	                	if (event.getEventTime() - event.getDownTime() < 150) {
	                		if (MVideoView.controllerIsShowing()) {
	                			MVideoView.mMediaController.hide();
	                		} else {
	                			MVideoView.mMediaController.show();
	                		}
	                	}
	                } else {
	                    int thisPid = event.getPointerId(0);
	                    mEventPt.set(event.getX(0), event.getY(0));
		
	                    mEventPrevCoords.remove(thisPid);
	                    CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
	                }
	
	                break;

	            case MotionEvent.ACTION_POINTER_UP:
	                if (!MVideoView.isFullScreen)
	                {
	                	int thisPid = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	                	mEventPt.set(event.getX((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT), event.getY((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));

	                	mEventPrevCoords.remove(thisPid);
	                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
	                }
	                break;

	        }
	        // Every touch inside the GL area is consumed, even when no branch forwarded it.
	        eventHandled = true;
        }

        return eventHandled;
    }
    
    /**
     * Strict bounds test against the GL view's params using the first pointer's position; points
     * exactly on an edge count as outside.
     */
    private boolean isTouchingInDrawingRegion(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        
        LayoutParams layoutParam = (LayoutParams)mGlView.getLayoutParams();
        return x > ( layoutParam.x ) && x < ( layoutParam.x + layoutParam.width ) && y > (layoutParam.y ) && y < (
            layoutParam.y + layoutParam.height );
    }
    
    public interface OnMessageListener
    {
        public void onMessage(String message);
    }
    
    public interface OnLaunchAppListener
    {
        public void onLaunchApp(String url);
    }
    
    public void setOnMessageListener(OnMessageListener l)
    {
        mOnMessageListener = l;
    }
    
    public void setOnLaunchAppListener(OnLaunchAppListener l)
    {
        mOnLaunchAppListener = l;
    }
    

        /**
         * For a partial capture, the core's top-based y is turned into a bottom-based one: GL
         * height 800, photoSaveY 100 and height 200 give y 500. Returns null when the GL view is
         * missing or the capture throws IOException.
         */
        public String screenCapture(boolean isFull) {
		 if(mGlView != null) {
		 	try {
		 		Log.e("test", (int)mSupportInfo.photoSaveX+" / "+(mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight)+" / "+(int)mSupportInfo.photoSaveWidth+" / "+(int)mSupportInfo.photoSaveHeight);
		 		Log.e("test", mGlView.mWidth+" / "+mGlView.mHeight);
		 		return isFull ? mGlView.screenCapture() : mGlView.screenCapture((int)mSupportInfo.photoSaveX, mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight, (int)mSupportInfo.photoSaveWidth, (int)mSupportInfo.photoSaveHeight);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Opens a camera only when none is open; calls made while one is open change nothing. The
	 * preview is inserted at child index 2, kept invisible until the camera is attached, and
	 * clamped to the GL view's size. If opening fails, the preview is removed, a toast is shown
	 * and the method returns.
	 */
	public void activeCamera(float x, float y, float width, float height)
	{
		  // 카메라를 사용하기전에 카메라가 device에 있는가를 검사한다.
        if (checkCameraHardware(mActivity)) 
        {
        	if(getContentInfo().orientation == 1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
        	{
	        	// Portrait content can't use the camera on SDK 7 or lower.
				Toast.makeText(mActivity, "Camera Can't active, You need that update to GingerBread(SDK 2.3)", Toast.LENGTH_LONG).show();
        	}
        	else
        	{
	        	if(mCamera == null)
	            {
        			mPreview = new CameraPreview(mActivity, mActivity, defaultCameraId, this);
        			addView(mPreview, 2);
        			mPreview.setVisibility(View.INVISIBLE);
        			if(width > mGlView.mWidth) width = mGlView.mWidth;
        			if(height > mGlView.mHeight) height = mGlView.mHeight;
        			try 
        			{
        				// Camera.open() without an id opens the first back-facing camera, and
        				// cameraCurrentlyLocked is then set to defaultCameraId.
        				mCamera = Camera.open();
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        				Toast.makeText(mActivity, "System can't open camera. You need to reset memory or other using camera apps.", Toast.LENGTH_LONG).show();
        				System.gc();
        				removeView(mPreview);
        				return;
					}
        			cameraCurrentlyLocked = defaultCameraId;
        			mPreview.setCamera(mCamera, (int)width, (int)height);
        			positionView(mPreview, (int)x, (int)y, (int)width, (int)height);
        			mPreview.setVisibility(View.VISIBLE);
        			Log.e("test","cameraParameter in active : "+(int)x+" / "+(int)y+" / "+(int)width+" / "+(int)height);
        			Log.e("test", "camera active");
	            }
        	}
        }
        // Logs every child, including the preview just inserted.
        for(int i = 0; i < getChildCount(); i++)
        {
        	Log.e("test", getChildAt(i).toString());
        }
        	
	}
	
	/**
	 * Needs an open camera; below Gingerbread it only shows a toast. Otherwise it releases the
	 * current camera and opens the next id modulo numberOfCameras. With a single camera, a dialog
	 * is shown and the same id is reopened.
	 */
	public void switchCameraFrontBehind()
	{
		Log.e("test", "switchCameraFrontBehind in MTopLayout");
		if(mCamera != null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		        	Toast.makeText(mActivity, "You need that update to GingerBread(SDK 2.3)", Toast.LENGTH_LONG).show();
		        else
		        {
		        	if(numberOfCameras == 1)
                	{
                		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                		builder.setMessage("Sorry, Can't using other Camera")
                			   .setNeutralButton("Close", null);
                		AlertDialog alert = builder.create();
                		alert.show();
                	}
                	// release the current camera
					if (mCamera != null) {
						// The preview stops using the camera before release, so it never holds a
						// released camera.
						mCamera.stopPreview();
						mPreview.setCamera(null);
						mCamera.release();
						mCamera = null;
					}
		
					// swap the id of the camera to be used
					mCamera = Camera.open((cameraCurrentlyLocked + 1) % numberOfCameras);
					cameraCurrentlyLocked = (cameraCurrentlyLocked + 1) % numberOfCameras;
		
					mPreview.switchCamera(mCamera, mPreview.getWidth(), mPreview.getHeight());
		        }
		}
		else
		{
			Toast.makeText(mActivity, "Sorry, Camera did not actived", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With camera id 0 open, the shot waits for autofocus and is dropped if focusing fails; any
	 * other id shoots at once. Without an open camera only a toast is shown.
	 */
	public void takePictureCamera()
	{
		if(mCamera != null)
		{
			if (cameraCurrentlyLocked == 0) {// Front Camera일경우 AutoFocus가 지원되지 않는다.
				mCamera.autoFocus(new Camera.AutoFocusCallback() 
				{
					@Override
					public void onAutoFocus(boolean success, Camera camera) 
					{
						if (success) 
						{
							mPreview.takePictureCamera(cameraCurrentlyLocked);
						}
					}
				});
			} 
			else 
			mPreview.takePictureCamera(cameraCurrentlyLocked);
		}
		else
		{
			Toast.makeText(mActivity, "Sorry, Camera did not actived", Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Hides and detaches the preview if one exists, then detaches the camera from it and releases
     * it. The mPreview reference itself stays set after removal.
     */
    public void disableCameara()
    {
    	Log.e("test", "camera disabled");
    	if(mPreview != null)
        {
        	mPreview.setVisibility(View.INVISIBLE);
			removeView(mPreview);
        }
    	if (mCamera != null) 
		{
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
			Log.e("test", "camera released");
		}
    }
    
    // Pointer position relative to the GL view
    class Point2D
    {
    	/**
    	 * Holds a position relative to the GL view's top-left corner, reused for touch tracking to
    	 * avoid allocations.
    	 */
    	public float x;
        public float y;
        
        public Point2D() {
            x = 0.0f;
            y = 0.0f;
        }
        
        public Point2D(Point2D rhs) {
            x = rhs.x;
            y = rhs.y;
        }

        /**
         * Exact float comparison, used so that a move is forwarded only when the coordinates
         * really changed.
         */
        boolean equals(Point2D rhs)  { return x == rhs.x && y == rhs.y; }
        void set(Point2D rhs)        { x = rhs.x; y = rhs.y; }
        /**
         * Converts view coordinates to GL-relative ones using the GL view's current params; a
         * touch at x 300 with the GL view at x 128 stores 172.
         */
        void set(float x, float y)   {  LayoutParams layoutParam = (LayoutParams)mGlView.getLayoutParams(); this.x = (x - layoutParam.x ); this.y = ( y - layoutParam.y); }
        
        /**
         * A point counts as a click when it lies within 8 pixels of the other on both axes.
         */
        public boolean isClick( Point2D rhs )
        {
        	float absX = Math.abs( this.x - rhs.x );
        	float absY = Math.abs( this.y - rhs.y );
        	return absX < 8.0f && absY < 8.0f;
        }
    }

	/**
	 * Declared here but created in init before the panels; its visibility gates touch forwarding
	 * to the core.
	 */
	ImageView dim;

		/**
		 * Feeds the list panel from memoList or searchList according to listMode. getCount also
		 * switches the header between the memo and search widgets, so the header follows the mode
		 * whenever the list asks for its count.
		 */
		public class allListAdapter extends BaseAdapter {
			
			/**
			 * Holder for the row currently being bound; replaced on every getView call.
			 */
			private ViewHolder holder;
			
			class ViewHolder {
				TextView tv1;
				TextView tv2;
				ImageView move;
				ImageView delete;
			}
			
			
			

			@Override
			public int getCount() {
				int ea;
				if(listMode)
				{
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())).setVisibility(View.GONE);
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())).setVisibility(View.GONE);
					ea = memoList.size();
				}
				else
				{
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())).setVisibility(View.GONE);
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
					allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
					ea = searchList.size();
				}
				return ea;
			}

			@Override
			public Object getItem(int position) {
				// Items are their own positions; rows read the lists directly by position.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled rows reuse their holder from the tag; only freshly inflated rows get
				// their sizes applied.
				if (convertView == null) 
				{
					LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					convertView = li.inflate(getResources().getIdentifier("ntv_listview_row", "layout", mActivity.getPackageName()), null);
					
					holder = new ViewHolder();
					
					holder.tv1 = (TextView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_textview_1", "id", mActivity.getPackageName()));
					holder.tv2 = (TextView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_textview_2", "id", mActivity.getPackageName()));
					holder.move = (ImageView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_btn_move", "id", mActivity.getPackageName()));
					holder.delete = (ImageView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_btn_delete", "id", mActivity.getPackageName()));
					
					convertView.setTag(holder);
					
					applyListRowResolution(holder);
		        }
		        else
				{
		            holder = (ViewHolder) convertView.getTag();
		        }
				
				ListData data = null;
				
				// An out-of-range position leaves data null and the row shows placeholder text
				// instead of failing.
				try
				{
					if(listMode)
					{
						data = memoList.get(position);
						holder.delete.setVisibility(View.VISIBLE);
					}
					else
					{
						data = searchList.get(position);
						holder.delete.setVisibility(View.GONE);
					}
				}
				catch(Exception e) {}
				Log.e("test", "listview Pos : "+position);
				if(data != null)
				{
					if(listMode)
					{
						holder.tv1.setText(""+(position+1));
						holder.tv2.setText(data.tv1);
					}
					else
					{
						holder.tv1.setText(""+(position+1));
						
						// Search rows show a window of up to 7 characters either side of the match
						// at index tv5 in text tv4. With 40 characters of text and a 3-letter
						// keyword, a match at 20 gives 13..30, a match at 5 gives 0..15, and a
						// match at 35 gives 23..40. The bounds are then clamped to the text
						// length.
						int searchTextLength = searchingKeyword.length();
						int searchTextObjLength = data.tv4.length();
						
						
						// Cut a window of text around the match
						int textIndex;
						int searchIndex;
						if(data.tv5 < 7)
						{
							textIndex = 0;
							searchIndex = data.tv5+searchTextLength+7;
						}
						else if((data.tv5+searchTextLength+7) > searchTextObjLength)
						{
							textIndex = (searchTextObjLength-searchTextLength-14); 
							searchIndex = searchTextObjLength;
						}
						else
						{
							textIndex = data.tv5-7;
							searchIndex = data.tv5+searchTextLength+7;
						}
							
						if(searchIndex > data.tv4.length())
							searchIndex = data.tv4.length();
						if(textIndex < 0)
							textIndex = 0;
						
						Log.e("test", textIndex+" / "+searchIndex);
						
						// The first occurrence of the keyword in the window, found with
						// case-sensitive indexOf, is wrapped in a font colour tag and rendered
						// through Html.fromHtml; the rest of the window is passed through
						// unescaped.
						String coloredString = "<font color=\"#ff0000\">";
						coloredString += searchingKeyword;
				        coloredString += "</font>";
						
						
						String oldSource = data.tv4.substring(textIndex, searchIndex);
						
						
						int start_index = oldSource.indexOf(searchingKeyword);
						
						// end_index is inclusive, so the text after the keyword starts at
						// end_index + 1.
						int end_index = start_index + searchingKeyword.length() - 1;
						
						String splitStringBegin = oldSource.substring(0, start_index);
						String splitStringEnd = oldSource.substring(end_index+1, oldSource.length());
						
						String newSource = splitStringBegin+coloredString+splitStringEnd;
						
						Spanned spanned = Html.fromHtml(newSource);
						
						
						
						holder.tv2.setText(spanned);
					}
				}
				else
				{
					holder.tv1.setText("temp");
					holder.tv2.setText("temp");
				}
				
				// Jumps the document to this row's memo or search hit, then closes the panel and
				// the dim overlay.
				holder.move.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if(listMode)
							CoreLib.gotoMemo(position);
						else
						{
							CoreLib.gotoSearch(position, searchingKeyword.length());
							
							Log.e("test", "edittext length : "+((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).getText().length());
						}
						allListView.setVisibility(GONE);
						dim.setVisibility(GONE);
					}
				});
				// Deletes the memo in the core, then rebuilds memoList from scratch so that row
				// positions match the core's indices again.
				holder.delete.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v)
					{
						if(listMode)
						{
							CoreLib.deleteMemoList(position);
							
							memoList.clear();
							
							int memosEA = CoreLib.getMemos();
							Log.e("test", "memolist Ea : "+memosEA);
							
							for(int i = 0; i < memosEA; i++)
							{
								ListData ld = new ListData();
								ld = CoreLib.getMemoListData(ld, i);
								
								Log.e("test", "memoListData number : "+i);
								Log.e("test", "memoListData tv1 : "+ld.tv1);
								Log.e("test", "memoListData tv2 : "+ld.tv2);
								Log.e("test", "memoListData tv3 : "+ld.tv3);
								memoList.add(ld);
							}
							
							la.notifyDataSetChanged();
						}
					}
				});

				return convertView;
			}
			
			
		}
		
		
		/**
		 * Set by setOrientation; update1 reads it to choose wide or tall panel sizes.
		 */
		boolean isOrientationHor = false;
		
		/**
		 * Sizes are in ViewLayout reference units, and text size scales with the height rate: a
		 * rate of 1.5 gives 18.
		 */
		public void applyListRowResolution(allListAdapter.ViewHolder holder)
		{
			ViewLayout.setLayoutParam(mActivity, holder.tv1, 100, 43, 40, ViewLayout.NOT_GIVEN);
			holder.tv1.setTextSize(12f*ViewLayout.getHeightRate());
			holder.tv1.setSingleLine(true);
			ViewLayout.setLayoutParam(mActivity, holder.tv2, 280, 43, 140, ViewLayout.NOT_GIVEN);
			holder.tv2.setTextSize(12f*ViewLayout.getHeightRate());
			holder.tv2.setSingleLine(true);
			ViewLayout.setLayoutParam(mActivity, holder.move, 49, 30, 440, 6);
			ViewLayout.setLayoutParam(mActivity, holder.delete, 49, 30, 509, 6);
		}
		
		/**
		 * Sizes the popup's pages and buttons. The five main-row buttons step 86 units apart (0 to
		 * 344), spanning the 430-unit search page.
		 */
		private void setSelectedTextViewLayout()
		{
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewLayout.NOT_GIVEN, 18);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewLayout.NOT_GIVEN, 18);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewLayout.NOT_GIVEN, 18);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewLayout.NOT_GIVEN, 18);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())), 430, 56, ViewLayout.NOT_GIVEN, 18);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1", "id", mActivity.getPackageName())),86, 56, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_2", "id", mActivity.getPackageName())),86, 56, 86, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_3", "id", mActivity.getPackageName())),86, 56, 172, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_4", "id", mActivity.getPackageName())),86, 56, 258, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_5", "id", mActivity.getPackageName())),86, 56, 344, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1", "id", mActivity.getPackageName())),86, 56, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_2", "id", mActivity.getPackageName())),86, 56, 86, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_1", "id", mActivity.getPackageName())),86, 56, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_2", "id", mActivity.getPackageName())),86, 56, 86, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_3", "id", mActivity.getPackageName())),86, 56, 172, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_4", "id", mActivity.getPackageName())),86, 56, 258, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_5", "id", mActivity.getPackageName())),86, 56, 344, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_1", "id", mActivity.getPackageName())),86, 56, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_2", "id", mActivity.getPackageName())),86, 56, 86, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext_background", "id", mActivity.getPackageName())),304, 40, 7, 7);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName())),264, 40, 27, 7);
			((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setTextSize(12f*ViewLayout.getHeightRate());
			((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_1", "id", mActivity.getPackageName())),38, 30, 265, 13);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_2", "id", mActivity.getPackageName())),48, 40, 316, 6);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_3", "id", mActivity.getPackageName())),48, 40, 364, 6);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_arrow_up", "id", mActivity.getPackageName())),27, 18, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
			ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_arrow_down", "id", mActivity.getPackageName())),27, 18, ViewLayout.NOT_GIVEN, 72);
		}
		
		/**
		 * Wires the popup as pages. Main buttons 1, 2 and 4 open the highlight, memo and search
		 * pages; button 3 copies the selection and button 5 starts a web search. The highlight
		 * buttons set or remove a colour, the memo buttons open the memo dialog or list, and the
		 * search buttons list all hits or step through them.
		 */
		private void setSelectedTextViewEvent()
		{
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    	selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    	selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Copies the core's selected text and then clears the selection in the core.
					ClipboardManager clipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(mSupportInfo.strSelectedTextPart);
					
					selectedTextView.setVisibility(GONE);
					CoreLib.clearTextSelect();
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_4", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    	selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
			    	((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setText(mSupportInfo.strSelectedTextPart);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_5", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					// Any failure to start the web search, such as no matching activity, is
					// ignored.
					try
					{
						Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
				        intent.putExtra(SearchManager.QUERY, mSupportInfo.strSelectedTextPart); 
				        mActivity.startActivity(intent);
					}
			        catch (Exception e)
					{
			        	//ignore
					}
				}
			});
			// Opens the colour sub-page; the five buttons below differ only in the four values
			// passed to setHighlight, and each closes the popup.
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.GONE);
			    	selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					// Removes the highlight through the core and closes the popup.
					CoreLib.removeHighlight();
			    	selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					CoreLib.setHighlight(255, 0, 28, 255);
				    selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					CoreLib.setHighlight(251, 149, 40, 255);
				    selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					CoreLib.setHighlight(254, 232, 99, 255);
				    selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_4", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					CoreLib.setHighlight(139, 230, 252, 255);
				    selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_5", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					CoreLib.setHighlight(139, 252, 168, 255);
				    selectedTextView.setVisibility(GONE);
				}
			});
			// Opens an empty memo dialog after telling the core to clear its temporary memo.
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					selectedTextView.setVisibility(GONE);
				    dialogMemoView.setVisibility(VISIBLE);
				    dim.setVisibility(View.VISIBLE);
					
				    CoreLib.clearTempMemo();
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					// Rebuilds memoList from the core, switches to memo mode, then shows the list
					// panel and dim and closes the popup.
					memoList.clear();
					
					listMode = true;
			    	
			    	int memosEA = CoreLib.getMemos();
					Log.e("test", "memolist Ea : "+memosEA);
					
					for(int i = 0; i < memosEA; i++)
					{
						ListData ld = new ListData();
						ld = CoreLib.getMemoListData(ld, i);
						
						Log.e("test", "memoListData number : "+i);
						Log.e("test", "memoListData tv1 : "+ld.tv1);
						Log.e("test", "memoListData tv2 : "+ld.tv2);
						Log.e("test", "memoListData tv3 : "+ld.tv3);
						memoList.add(ld);
					}
					
					la.notifyDataSetChanged();
					
					allListView.setVisibility(VISIBLE);
					dim.setVisibility(View.VISIBLE);
					selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					// Runs a full search and shows every hit in the list panel. The popup's search
					// text is copied into the panel's own search field so that a search started
					// there begins from it.
					listMode = false;
					
					searchList.clear();
					searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
					int searchEA = CoreLib.search(searchingKeyword);
					Log.e("test", "searchlist Ea : "+searchEA);
					
					for(int i = 0; i < searchEA; i++)
					{
						ListData ld = new ListData();
						ld = CoreLib.getSearchListData(ld, i);
						
						Log.e("test", "searchListData number : "+i);
						Log.e("test", "searchListData tv4 : "+ld.tv4);
						Log.e("test", "searchListData tv5 : "+ld.tv5);
						searchList.add(ld);
					}
					
					((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setText(((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString());
					
					la.notifyDataSetChanged();
					
					allListView.setVisibility(VISIBLE);
					dim.setVisibility(View.VISIBLE);
					selectedTextView.setVisibility(GONE);
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					// Re-runs the search with the current text, then moves the core with false;
					// btn_3 below does the same with true. Both pass the keyword length.
					searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
					int searchEA = CoreLib.search(searchingKeyword);
					Log.e("test", "searchlist Ea : "+searchEA);

					CoreLib.moveToSearch(false, searchingKeyword.length());
				}
			});
			selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
					int searchEA = CoreLib.search(searchingKeyword);
					Log.e("test", "searchlist Ea : "+searchEA);

					CoreLib.moveToSearch(true, ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().length());
				}
			});
		}

		/**
		 * Always applies the tall 614x771 dialog size; setOrientation replaces it for orientation
		 * 0.
		 */
		private void setDialogMemoViewLayout()
		{
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
			
			ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_top", "id", mActivity.getPackageName())), 614, 80, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 571, 50, 110);
            ((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setTextSize(12f*ViewLayout.getHeightRate());
			((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
		 		  	
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 691, ViewLayout.NOT_GIVEN, 80);
            
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_save", "id", mActivity.getPackageName())), 68, 31, 40, 35);
            ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_close", "id", mActivity.getPackageName())), 68, 31, 503, 35);
		}
		
		private void setDialogMemoViewEvent()
		{
			// Empty text deletes the memo in the core and other text saves it; both paths close
			// the dialog through clearMemoEditText.
			dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_save", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if(((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString().contentEquals(""))
						CoreLib.deleteMemo();
					else
					{
						CoreLib.setMemo(((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString());
					}
					clearMemoEditText();
				}
			});
			dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_close", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Close saves nothing typed; it deletes the memo only when the field is empty,
					// then closes the dialog.
					if(((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString().contentEquals(""))

						CoreLib.deleteMemo();
					clearMemoEditText();
				}
			});
		}

		/**
		 * Empties the field and stored memo, hides the keyboard, and hides both the dialog and the
		 * dim overlay.
		 */
		public void clearMemoEditText()
		{
			((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setText("");
            strSelectedMemo = "";
            imm.hideSoftInputFromWindow(dialogMemoView.getWindowToken(), 0);
	    	dialogMemoView.setVisibility(GONE);
	    	dim.setVisibility(View.GONE);
		}

		/**
		 * Always applies the tall 640x960 panel size; setOrientation replaces it for orientation
		 * 0.
		 */
		private void setAllListViewLayout()
		{
			Log.e("test", "alllistview call");
			
	        allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, false, mGlView.mWidth, mGlView.mHeight));
			Log.e("test", "alllistview end");
			ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())), 86, 25, 277, 23);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())), 86, 25, 43, 23);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())), 438, 37, 149, 19);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext_background", "id", mActivity.getPackageName())), 379, 37, ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName())), 270, 37, 25, ViewLayout.NOT_GIVEN);
            ((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setTextSize(12f*ViewLayout.getHeightRate());
			((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_btn_search", "id", mActivity.getPackageName())), 59, 37, 320, ViewLayout.NOT_GIVEN);
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_btn_close", "id", mActivity.getPackageName())), 66, 35, 551, 23);


            // Only the list's position is set here; its size comes from setOrientation.
            ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_list", "id", mActivity.getPackageName())), ViewLayout.NOT_GIVEN, ViewLayout.NOT_GIVEN, 18, 68);
			
		}
		
		/**
		 * Searches using the panel's own field and refreshes the list in place; unlike the popup's
		 * search, it closes nothing.
		 */
		private void setAllListViewEvent()
		{
			allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_btn_search", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					listMode = false;
					
					searchList.clear();
					searchingKeyword = ((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
					int searchEA = CoreLib.search(searchingKeyword);
					Log.e("test", "searchlist Ea : "+searchEA);
					
					for(int i = 0; i < searchEA; i++)
					{
						ListData ld = new ListData();
						ld = CoreLib.getSearchListData(ld, i);
						
						Log.e("test", "searchListData number : "+i);
						Log.e("test", "searchListData tv4 : "+ld.tv4);
						Log.e("test", "searchListData tv5 : "+ld.tv5);
						searchList.add(ld);
					}

					la.notifyDataSetChanged();
					
					Log.e("test", "listview height : "+listview.getHeight());
					
				}
			});
			allListView.findViewById(getResources().getIdentifier("ntv_listview_top_btn_close", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Closing hides only the panel and the dim overlay; the lists keep their
					// contents for the next time it opens.
					allListView.setVisibility(GONE);
					dim.setVisibility(View.GONE);
				}
			});
		}
	}
