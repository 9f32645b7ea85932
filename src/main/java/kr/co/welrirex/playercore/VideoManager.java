/*
 * Drives a single shared video view through static state: init builds the view, a transparent
 * cover frame with a centered spinner and a black overlay frame, and adds them to the parent in
 * that order, so init must run before any other method. activate plays in the fullscreen state and
 * activateRegion plays inside a given rectangle; both go through activateVideoPlayer and then
 * positionVideoPlayer, which converts content coordinates to display coordinates and, in the
 * fullscreen state only, fits the video keeping its aspect ratio. setRegion follows a moving host
 * region, showing, restarting, pausing or hiding the player, and deactivate stops playback and
 * sends the stop notifications once per activation.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class VideoManager 
{
  private static StopCompleteListener mListener;
  
  /**
   * Created by init; stays null before it, and most methods here dereference it without a check.
   */
  static MVideoView videoView = null; 
  
  static boolean mIsVideoPaused = false;
  
  /**
   * Last size drawn by positionVideoPlayer, not the video's own pixel size.
   */
  private static int mVideoHeight = 0;
  private static int mVideoWidth = 0;
  
  static boolean mIsUrl;
  static String mFileName;
  static int mVideoId = 0;
  static float mStartTime = 0.0f;
  static boolean mShowControls;
  static ViewGroup mParent = null;
  static Activity mActivity = null;
  /**
   * Covers the video area until playback position moves past 0; it is removed from and re-added to
   * the parent as playback starts and stops.
   */
  static FrameLayout mVideoCoverFrame;
  /**
   * Shown over the region only when setRegion finds the region outside the content bounds on the
   * model it checks.
   */
  static FrameLayout mLayoutOverFrame;
  static ImageView mLayoutOverIV;
  static ProgressBar mVideoCoverProgress;
  enum VideoState { Region, Fullscreen, NotPlaying }
  /**
   * Fullscreen makes positionVideoPlayer fit the video by aspect ratio; Region draws it at the
   * exact rectangle given; NotPlaying makes setRegion hide the player.
   */
  static VideoState mVideoState = VideoState.NotPlaying;
  private static boolean mVideoStopping = false;
  /**
   * True while hideVideoPlayer has squashed the view to 0x0; setRegion uses it to restart playback
   * when the region becomes visible again.
   */
  private static boolean mVideoHidden = true;
  /**
   * Set by deactivate and cleared by each activation, so deactivate sends the stop notifications
   * at most once per video.
   */
  private static boolean mNotifyVideoStopped = false;
  
  
  /**
   * Later children of the parent draw above earlier ones, so the overlay frame sits above the
   * cover, which sits above the video.
   */
  public static void init(Activity activity, ViewGroup parent)
  {
    mActivity = activity;
    mParent = parent;

    videoView = new MVideoView(mActivity, (MTopLayout)mParent);
    videoView.setZOrderMediaOverlay(true);
    mParent.addView(videoView);
    
    mVideoCoverFrame = new FrameLayout(mActivity);
    mVideoCoverFrame.setVisibility(View.INVISIBLE);
    mVideoCoverFrame.setBackgroundColor(Color.TRANSPARENT);
    mVideoCoverProgress = new ProgressBar(mActivity);
    
    FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    mVideoCoverProgress.setLayoutParams(params);
    
    mVideoCoverFrame.addView(mVideoCoverProgress);
    mParent.addView(mVideoCoverFrame);
    
    mLayoutOverFrame = new FrameLayout(mActivity);
    mLayoutOverFrame.setVisibility(View.INVISIBLE);
    mLayoutOverFrame.setBackgroundColor(Color.BLACK);
    mLayoutOverIV = new ImageView(mActivity);
    // The drawable is looked up by name at run time; getIdentifier returns 0 when no drawable of
    // that name exists.
    mLayoutOverIV.setImageResource(mActivity.getResources().getIdentifier("ntv_layoutover", "drawable", mActivity.getPackageName()));
    FrameLayout.LayoutParams layoutoverparams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutoverparams.gravity = Gravity.CENTER;
    mLayoutOverIV.setLayoutParams(layoutoverparams);
    mLayoutOverFrame.addView(mLayoutOverIV);
    mParent.addView(mLayoutOverFrame);
  }
  
  public static void activate(int id, String file, boolean isUrl, boolean showControls, float startTime)
  {
    MTopLayout.setOrientationForVideo(true);

    // Must be set before positionVideoPlayer runs, since that method reads the state to decide
    // whether to fit by aspect ratio.
    mVideoState = VideoState.Fullscreen;
    
    activateVideoPlayer(id, file, isUrl, showControls, startTime);
    // If the video size is still unknown here, getVideoWidth gives 0 and the content area is used
    // unfitted; the size listener below repositions once the real size arrives and drops the
    // cover.
    positionVideoPlayer(0, 0, (int)MTopLayout.getContentWidth(), (int)MTopLayout.getContentHeight());
    videoView.setOnSizeChangedListener(new CVideoView.OnSizeChangedListener() {
      @Override
      public void onSizeChanged() {
      positionVideoPlayer(0, 0, (int)MTopLayout.getContentWidth(), (int)MTopLayout.getContentHeight());
      
      mVideoCoverFrame.setVisibility(View.INVISIBLE);
      mParent.removeView(mVideoCoverFrame);
      videoView.setBackgroundColor(Color.TRANSPARENT);
      }
    });
  }
  
  public static void activateRegion(int id, String file, int x, int y, int width, int height, boolean isUrl, boolean showControls, float startTime)
  {
    // Region state skips aspect fitting, and unlike activate this path does not request a video
    // orientation.
    mVideoState = VideoState.Region;
    
    activateVideoPlayer(id, file, isUrl, showControls, startTime);
    
    positionVideoPlayer(x, y, width, height);
  }
  
  private static void setStopCompleteListener(StopCompleteListener listener)
  {
    mListener = listener;
  }
  
  private static void activateVideoPlayer(int id, String file, boolean isUrl, boolean showControls, float startTime) 
  {
      mVideoId = id; 
      mFileName = file;
      mIsUrl = isUrl;
      mShowControls = showControls;
      mStartTime = startTime;
      // Cleared on every activation so that the next deactivate sends its stop notifications
      // again.
      mNotifyVideoStopped = false;
      enableVideoPlayer();
      mVideoCoverFrame.setVisibility(View.VISIBLE);
      try {
        // addView throws IllegalStateException when the frame already has a parent, which happens
        // if it was not removed since the last activation.
        mParent.addView(mVideoCoverFrame);
      } catch (IllegalStateException e) { e.printStackTrace(); } 
      // getFullPath reads mIsUrl and mFileName, so they must be assigned above before this call.
      videoView.setVideoPath(VideoManager.getFullPath(MTopLayout.getContentDir()));
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // The id is read from the static field when the callback fires, so it reflects the
          // latest activation.
          CoreLib.notifyVideoPlayed(VideoManager.mVideoId);
        }
      });
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          CoreLib.notifyVideoStopped();
          CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
        }
      });
      videoView.start();
      // Start time is in seconds and seekTo takes milliseconds: 2.5 becomes 2500; 0 skips the
      // seek.
      if(mStartTime != 0.0f)
        videoView.seekTo((int)(mStartTime*1000));
      videoView.setShowControls(mShowControls);
      mVideoHidden = false;
    }
  
  public static void deactivate() 
  {
    MTopLayout.setOrientationForVideo(false);
    MVideoView.isFullScreen = false;
    mVideoState = VideoState.NotPlaying;
    
    videoView.stopPlayback();
    videoView.setBackgroundColor(Color.BLACK);
    videoView.mAspectBar1.setVisibility(View.GONE);
    videoView.mAspectBar2.setVisibility(View.GONE);

    mVideoStopping = true;
    // Sends the notifications only if this activation has not already sent them through
    // deactivate.
    if (!mNotifyVideoStopped) {
       mNotifyVideoStopped = true;
       CoreLib.notifyVideoStopped();
       CoreLib.notifyVideoStoppedById(mVideoId);
    }
    
    // Hiding squashes the view and removes the cover; disabling then makes the view invisible.
    hideVideoPlayer();
    disableVideoPlayer();
  }
  
  public static void setRegion(int x, int y, int width, int height)
  {
    // when the region leaves the content bounds, the overlay cover is only used on the model checked below
    boolean isOverLayToControllLayout = false; 
    // Treats the region as inside the content bounds with 5 pixels of slack on each side: with
    // 1024x768 content, x -3 and width 1024 pass, since -3 > -5 and 1021 < 1029.
    if (x > -5 && x + width < MTopLayout.getContentWidth()+5.0 
        && y > -5 && y + height < MTopLayout.getContentHeight()+5.0) {
      isOverLayToControllLayout = true;
    }
    
    if (mVideoState != VideoState.NotPlaying)
    {
      if(isOverLayToControllLayout) {
        mLayoutOverFrame.setVisibility(View.INVISIBLE);
      } else {
        if (Build.MODEL.contentEquals("SHW-M500W")) {
          //삼성 단말기 오버레이
          int offsetX = (int)((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth())/2.0);
          int offsetY = (int)((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight())/2.0);
          // The region is in content coordinates, so the centering offsets move the overlay into
          // display coordinates.
          MTopLayout.positionView(mLayoutOverFrame, x + offsetX, y + offsetY, width, height);
          mLayoutOverFrame.setVisibility(View.VISIBLE);
        } else {
          isOverLayToControllLayout = true;
        }
      }
    }
    
    // if we are within the bounds of the screen, show the player
    if (mVideoState != VideoState.NotPlaying && isOverLayToControllLayout)
    {
      // The cover stays up until playback has actually advanced; after that it is detached and the
      // bars shown.
      if (videoView.getCurrentPosition() > 0)
      {
        mVideoCoverFrame.setVisibility(View.INVISIBLE);
        mParent.removeView(mVideoCoverFrame);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.mAspectBar1.setVisibility(View.VISIBLE);
        videoView.mAspectBar2.setVisibility(View.VISIBLE);
      }
      else
      {
        mVideoCoverFrame.setVisibility(View.VISIBLE);
      }
      

      // When the app layer is off, the player is hidden even though the region is valid.
      if (MTopLayout.getShowAppLayer())
      {
          positionVideoPlayer(x, y, width, height);
          // if video was hidden and player was paused, start it again
        if (mVideoHidden) {
          videoView.start();
        }
        mVideoHidden = false;
      }
      else
      {
        hideVideoPlayer();
      }
    }
    else if(!mVideoHidden)
    {
      // Reached when no video is playing or the region is out of bounds on the checked model, and
      // only if the player is still shown.
      videoView.pause();
      hideVideoPlayer();
    }
    return;
  }
  
  public static int currentTime() {
    // Returns 0 when paused or not yet playing, even if the position is past 0.
    if (videoView != null && videoView.isPlaying()){
      return videoView.getCurrentPosition();
    }
    return 0;
  }
  
  public static void resume() {
    videoView.resume();
  }
  
  public static void pause() {    
    videoView.pause();
    // Passing the display size gives side bars of width 0, and the full-screen flag is cleared so
    // the next measure uses the parent's size.
    videoView.drawAspectBars((int)MTopLayout.getDisplayWidth(),(int)MTopLayout.getDisplayHeight());
    if(MVideoView.isFullScreen)
      MVideoView.isFullScreen = false;
  }
  
  public static void onDestroy() {
    videoView.onDestroy();
    // Removes the view from the parent; init must run again before the video can be used.
    mParent.removeView(videoView);
  }
  
  public static boolean isPlaying() {
    return (videoView != null ? videoView.isPlaying() : false);
  }

  boolean isAboutToComplete()
  {
    // Same 300 ms rule as MVideoView.isAboutToComplete, with a null check on the view; it is an
    // instance method, so it needs a VideoManager object.
    return (videoView != null) && videoView.isPlaying() && (videoView.getDuration() != -1 && videoView.getDuration() != 0) 
        && (videoView.getDuration()-videoView.getCurrentPosition()<300);
  }
  
  public static boolean isTouchingInVideoRegion(MotionEvent event) 
  {
    float x = event.getX();
    float y = event.getY();
    
    MTopLayout.LayoutParams layoutParam = (MTopLayout.LayoutParams)videoView.getLayoutParams();
    
    // Strict comparisons exclude the edges: with x 100 and width 200, a touch at 100 is outside
    // and one at 150 is inside.
    return (x > layoutParam.x && x < layoutParam.x + layoutParam.width
        && y > layoutParam.y && y < layoutParam.y + layoutParam.height);
  }
  
  public static void positionVideoPlayer(int video_x, int video_y, int video_width, int video_height)
  {
    // Offsets center the content area in the display: a 1280x800 display with 1024x768 content
    // gives offsets 128 and 16.
    int offsetX = (int)((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth())/2.0);
    int offsetY = (int)((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight())/2.0);
    
    // make the region full screen when video is fullscreen
    int regionX = video_x + offsetX;
    int regionY = video_y + offsetY;
    int regionWidth = video_width;
    int regionHeight = video_height;
    
    // using standard fullscreen option
    if (isPlayingFullscreenVideo() && MTopLayout.mIsLandscape)
    {
        // In the fullscreen state in landscape, the whole display becomes the region, ignoring the
        // given rectangle.
        regionX = 0;
        regionY = 0;
        regionWidth = (int)MTopLayout.getDisplayWidth();
        regionHeight = (int)MTopLayout.getDisplayHeight();
    }
    
    int drawX = regionX;
    int drawY = regionY;
    int drawWidth = regionWidth;
    int drawHeight = regionHeight;
    
    // draw inside region boundary 
    if (isPlayingFullscreenVideo())
    {
      // Until the player knows its size, width is 0 and the video fills the region unfitted.
      int width = videoView.getVideoWidth();
      int height = videoView.getVideoHeight();
      if(width > 0) // calculate movie bounds
      {
        float aspect = (float)width / height;
        float regionAspect = (float)regionWidth/regionHeight;
        // if aspect is > than region, fit to width
        if (aspect > regionAspect)
        {
          drawWidth = regionWidth;
          drawHeight = (int)(regionWidth/aspect);
        }
        else
        {
          // if aspect is < region, fit to height
          drawWidth = (int)(regionHeight*aspect);
          drawHeight = regionHeight;
        }  
        
        // Centers the fitted picture inside the region; in the fullscreen state this is the same
        // fit as MVideoView.setFullScreen.
        drawX = (regionWidth/2) + regionX - (drawWidth/2);
        drawY = (regionHeight/2) + regionY - (drawHeight/2);     
      }
    }

    // Records the drawn size for callers, then places the view and its cover on identical bounds.
    setVideoHeight(drawHeight);
    setVideoWidth(drawWidth);
    MTopLayout.positionView(videoView, drawX, drawY, drawWidth, drawHeight);
    MTopLayout.positionView(mVideoCoverFrame, drawX, drawY, drawWidth, drawHeight);   
  }
  
  public static boolean isPlayingFullscreenVideo() {
    return mVideoState == VideoState.Fullscreen;
  }
   
  public static String getFullPath(String contentDir)
  {
    // A URL is used as given; a local file name is joined to the content directory with a slash.
    return mIsUrl ? mFileName : contentDir + "/" + mFileName; 
  }
  
  private static void enableVideoPlayer() {
    videoView.setVisibility(View.VISIBLE);
  }
  private static void disableVideoPlayer() {
    videoView.setVisibility(View.INVISIBLE);
  }
  public static void hideVideoPlayer() 
  {
    // Hides by setting a 0x0 size rather than changing visibility, and removing the cover again
    // when it is already detached has no effect.
    MTopLayout.positionView(videoView, 0, 0, 0, 0);
    mVideoHidden = true;
    videoView.hideController();
    mVideoCoverFrame.setVisibility(View.INVISIBLE);
    mParent.removeView(mVideoCoverFrame);
  }

  public static int getVideoWidth() {
    return mVideoWidth;
  }

  public static void setVideoWidth(int videoWidth) {
    mVideoWidth = videoWidth;
  }

  public static int getVideoHeight() {
    return mVideoHeight;
  }

  public static void setVideoHeight(int videoHeight) {
    mVideoHeight = videoHeight;
  }
}
