/*
 * Shows a video inside a top-level layout and keeps its letterbox bars and playback controls
 * placed around it. The constructor wires error and completion handling, builds a custom
 * controller and a platform MediaController anchored to the layout, and adds two hidden bar views
 * to that layout. setFullScreen fits the video into a region and stores the result in the full*
 * fields. While the static isFullScreen flag is set, onMeasure applies those stored bounds;
 * otherwise it takes the size its parent offers, and in both cases it redraws the bars and
 * repositions the custom controller. Both controllers live in static fields, so each new instance
 * replaces the ones the static showing checks read.
 */
package kr.co.welrirex.playercore;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

public class MVideoView extends CVideoView implements 
  VideoControllerView.MediaPlayerControl 
{
  /**
   * Parent layout that receives the bar views and anchors both controllers; its stopVideo is
   * called on completion and on pause.
   */
  MTopLayout mLayout;
  public MImageView mAspectBar1;
  public MImageView mAspectBar2;
  static MediaController mfullMediaController;
  /**
   * Static so VideoManager can clear it in deactivate and pause; onMeasure, positionController and
   * onTouchEvent read it.
   */
  public static boolean isFullScreen = false;
  /**
   * Bounds written by setFullScreen and applied by onMeasure while isFullScreen is true; they stay
   * 0 until setFullScreen first runs.
   */
  private int fullX;
  private int fullY;
  private int fullWidth;
  private int fullHeight;
  Context mContext;
  String mPath;
  /**
   * While false, touches never toggle either controller.
   */
  boolean mShowControls = false;
  static VideoControllerView mMediaController;

  public MVideoView(Context context, MTopLayout topView) 
  {  
    super(context);
    mContext = context;
    mLayout = topView;
    mShowControls = false;
    // Returning true marks the error as handled, so MediaPlayer does not also report completion
    // for it.
    setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
          new AlertDialog.Builder(mContext)
            .setTitle("Error")
            .setMessage("Could not play video")
            .setPositiveButton("OK", null)
            .show();
          mLayout.notifyVideoError();
          return true;
      }});
    
    setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mMediaController != null) {
          mMediaController.hide();
        }
        mLayout.stopVideo();
      }
    });
    
    mMediaController = new VideoControllerView(mContext);
    mMediaController.setMediaPlayer(this);
    mMediaController.setAnchorView(mLayout);
    // Starts invisible; positionController makes it visible only once it has a nonzero measured
    // height.
    mMediaController.setVisibility(View.INVISIBLE);
    
    mfullMediaController = new MediaController(mContext);
    mfullMediaController.setMediaPlayer(this);
    mfullMediaController.setEnabled(true);
    mfullMediaController.setAnchorView(mLayout);
    
    mAspectBar1 = new MImageView(mContext);
    mLayout.addView(mAspectBar1);
    mAspectBar2 = new MImageView(mContext);
    mLayout.addView(mAspectBar2);
    
    mAspectBar1.setVisibility(View.GONE);
    mAspectBar2.setVisibility(View.GONE);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Rewrites this view's own layout params on each pass so the parent places it at the stored
    // full-screen bounds; setFullScreen must have run first or the bounds are all 0.
    if (isFullScreen) {
      MTopLayout.LayoutParams wParams = (MTopLayout.LayoutParams)getLayoutParams();
      wParams.x = fullX;
      wParams.y = fullY;
      wParams.width = fullWidth;
      wParams.height = fullHeight;
      setLayoutParams(wParams);
      
      setMeasuredDimension(fullWidth, fullHeight);
      
      drawAspectBars(fullWidth, fullHeight);
      Log.i("test", fullX + ", " + fullY + ", " + fullWidth + ", " + fullHeight);
    }
    else {
      // With a default size of 0, getDefaultSize yields 0 for an UNSPECIFIED spec and the spec's
      // size otherwise.
      int width = getDefaultSize(0, widthMeasureSpec);
      int height = getDefaultSize(0, heightMeasureSpec);
      setMeasuredDimension(width, height);
      // Passing the display size sends drawAspectBars into its left/right branch with a bar width
      // of 0.
      drawAspectBars((int)MTopLayout.getDisplayWidth(),(int)MTopLayout.getDisplayHeight());
    }
    positionController();
  }
  /**
   * Mutates the view's existing params in place, so the view must already carry
   * MTopLayout.LayoutParams; a null view is ignored.
   */
  private void positionView(View view, int x, int y, int w, int h)
  {
    if(view != null){
      MTopLayout.LayoutParams rParams = (MTopLayout.LayoutParams)view.getLayoutParams();
      rParams.x = x;
      rParams.y = y;
      rParams.width = w;
      rParams.height = h;
      view.setLayoutParams(rParams);
    }
  }

  public void onDestroy() {
  }
  
  public void hideController() 
  {
    if (mfullMediaController!= null) {
      mfullMediaController.hide();
    }
    if (mMediaController != null)
    {
      mMediaController.hide();
    }
  }

  public void setShowControls(boolean showControls) {
    mShowControls = showControls;
  }
  
  /**
   * Chooses side bars when curHeight equals the display height and top/bottom bars otherwise,
   * sizing each bar to half the leftover space. With a 1280x720 display and a 960x720 picture,
   * barDim is 160: the left bar covers x 0 to 160, and the right bar starts at x 1120 and is given
   * the full display width and height as its size. With 1280x533, barDim is (720-533)/2 = 93, the
   * top bar is 1280x93 and the bottom bar starts at y 627.
   */
  public void drawAspectBars(int curWidth, int curHeight)
  {
    // video width is smaller than current window
    // match the heights, draw bars on left/right
    if (MTopLayout.getDisplayHeight() == curHeight)
    {
      int barDim = (int)(MTopLayout.getDisplayWidth() - curWidth)/2;
      //left
      positionView(mAspectBar1, 0, 0, barDim, curHeight);
      // right
      positionView(mAspectBar2,(int)MTopLayout.getDisplayWidth()-barDim,
          0,(int)MTopLayout.getDisplayWidth(),(int)MTopLayout.getDisplayHeight());
    }
    // video height is smaller than current window
    // match the widths, draw bars on top/bottom
    else
    {
      int barDim = (int)(MTopLayout.getDisplayHeight() - curHeight)/2;
      positionView(mAspectBar1, 0, 0, (int)MTopLayout.getDisplayWidth(), barDim);
      positionView(mAspectBar2, 0, 
          (int)MTopLayout.getDisplayHeight()-barDim,
          (int)MTopLayout.getDisplayWidth()
          ,(int)MTopLayout.getDisplayHeight());
      
    }
  }
  
  /**
   * Reads the static controller set by the constructor, so an MVideoView must have been built
   * before this is called.
   */
  public static boolean controllerIsShowing()
  {
    return mMediaController.isShowing();
  }
  
  /**
   * Same precondition as controllerIsShowing, for the platform controller.
   */
  public static boolean fullControllerIsShowing()
  {
    return mfullMediaController.isShowing();
  }

  /**
   * Picks a placement by exact match on the DPI scale; the 1.0 and 1.5 cases place the controller
   * the same way, and any other scale leaves its layout untouched. In full screen it spans the
   * display and sits flush with the display bottom; otherwise, at 1.0 and 1.5, it takes this
   * view's x and width and sits on the view's bottom edge.
   */
  public void positionController()
  {
    if(MTopLayout.getDpiScale() == 1.0f)
    {	    	
      if(isFullScreen){
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams((int)MTopLayout.getDisplayWidth(), 
            MTopLayout.LayoutParams.WRAP_CONTENT, 0, (int)MTopLayout.getDisplayHeight()-mMediaController.getHeight()));
      }else{
        MTopLayout.LayoutParams layoutParam = (MTopLayout.LayoutParams)getLayoutParams();
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams(layoutParam.width, 
            MTopLayout.LayoutParams.WRAP_CONTENT, layoutParam.x, layoutParam.y+layoutParam.height - mMediaController.getHeight()));
      }				
    }
    else if(MTopLayout.getDpiScale() == 1.5f)
    {
      if(isFullScreen){
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams((int)MTopLayout.getDisplayWidth(), 
            MTopLayout.LayoutParams.WRAP_CONTENT, 0, (int)MTopLayout.getDisplayHeight()-mMediaController.getHeight()));
      }else{
        MTopLayout.LayoutParams layoutParam = (MTopLayout.LayoutParams)getLayoutParams();
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams(layoutParam.width, 
            MTopLayout.LayoutParams.WRAP_CONTENT, layoutParam.x, layoutParam.y+layoutParam.height - mMediaController.getHeight()));
      }
    }
    else if(MTopLayout.getDpiScale() == 2.0f)
    {
      if(isFullScreen){
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams((int)MTopLayout.getDisplayWidth(), 
            MTopLayout.LayoutParams.WRAP_CONTENT, 0, (int)MTopLayout.getDisplayHeight()-mMediaController.getHeight()));
      }else{
        // At scale 2.0 outside full screen it is centered over the content width at the display
        // bottom: a 1280 display with 1024 content gives x 128.
        mMediaController.setLayoutParams(new MTopLayout.LayoutParams((int)MTopLayout.getContentWidth(), 
            MTopLayout.LayoutParams.WRAP_CONTENT, ((int)MTopLayout.getDisplayWidth()-(int)MTopLayout.getContentWidth())/2, 
            (int)MTopLayout.getDisplayHeight()-mMediaController.getHeight()));
      }
    }
    
    // Before the controller has been laid out its height is 0, so the bottom offsets above ignore
    // it and it stays hidden.
    if(mMediaController.getHeight() != 0){
      mMediaController.setVisibility(View.VISIBLE);
    }

    // Keeps it drawn above the video and the bar views added to the same layout.
    mMediaController.bringToFront();
  }

  /**
   * Uses the whole display as the target region, except in portrait when VideoManager is not in
   * its fullscreen state, where it uses the centered content area; the video is then fitted inside
   * with its aspect ratio kept and centered.
   */
  public void setFullScreen()
  {
    int regionX = 0, regionY = 0, regionWidth = (int)MTopLayout.getDisplayWidth(), 
        regionHeight = (int)MTopLayout.getDisplayHeight();

    int offsetX = (int)((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth())/2.0);
    int offsetY = (int)((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight())/2.0);
    // using standard fullscreen option
    if (!MTopLayout.mIsLandscape && !VideoManager.isPlayingFullscreenVideo())
    {
      regionX = offsetX;
      regionY = offsetY;
      regionWidth = (int)MTopLayout.getContentWidth();
      regionHeight = (int)MTopLayout.getContentHeight();
    }

    fullX = regionX;
    fullY = regionY;
    fullWidth = regionWidth;
    fullHeight = regionHeight;

    int width = getVideoWidth();
    int height = getVideoHeight();
    // Until the player reports a size, width is 0 and the full bounds stay equal to the region.
    if(width > 0) // calculate movie bounds
    {
      float aspect = (float)width / height;
      float regionAspect = (float)regionWidth/regionHeight;
      // if aspect is > than region, fit to width
      if (aspect > regionAspect)
      {
        // With a 1280x720 region and a 1920x800 video (aspect 2.4): fullHeight 533, fullX 0, fullY
        // = 360 + 0 - 266 = 94.
        fullWidth = regionWidth;
        fullHeight = (int)(regionWidth/aspect);
      }
      else
      {
        // if aspect is < region, fit to height
        // With a 1280x720 region (aspect 1.78) and a 640x480 video (aspect 1.33): fullWidth 960,
        // fullHeight 720, fullX = 640 + 0 - 480 = 160.
        fullWidth = (int)(regionHeight*aspect);
        fullHeight = regionHeight;
      }  

      fullX = (regionWidth/2) + regionX - (fullWidth/2);
      fullY = (regionHeight/2) + regionY - (fullHeight/2);
    }
  }

  public void onPause()
  {
    mLayout.stopVideo();
  }
  
  @Override
  public void setVideoPath(String path) {
    super.setVideoPath(path);
    mPath = path;
  }

  /**
   * True only while playing, with a known duration (neither -1 nor 0) and under 300 ms left:
   * duration 10000 at position 9750 leaves 250, so the result is true.
   */
  public boolean isAboutToComplete()
  {
    return isPlaying() && (getDuration() != -1 && getDuration() != 0) 
        && (getDuration()-getCurrentPosition()<300);
  }

  /**
   * The two checks are independent, so when both the full-screen flag and VideoManager's
   * fullscreen state hold, each controller toggles. Returning false leaves the event unconsumed,
   * so after ACTION_DOWN this view gets no further events of that gesture and each touch toggles
   * once.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) 
  {
    if(isFullScreen){
      if(mShowControls)
      {
        if (mMediaController.isShowing())
        {
          mMediaController.hide();
        }
        else
        {
          mMediaController.show();
        }
      }
    }
    if((VideoManager.isPlayingFullscreenVideo())){
      if(mShowControls)
      {
        if (mfullMediaController.isShowing())
        {
          mfullMediaController.hide();
        }
        else
        {
          mfullMediaController.show();
        }
      }
    }

    return false;
  }
  
  @Override
  public boolean isFullScreen() {
    return isFullScreen;
  }

  @Override
  public void toggleFullScreen() {
    if(isFullScreen) {
      isFullScreen = false;
      MTopLayout.setOrientationForVideo(false);
    }
    else {
      isFullScreen = true; 
      setFullScreen();
      MTopLayout.setOrientationForVideo(false);
    }
  }
}
