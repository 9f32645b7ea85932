/*
 * Plays one or more local video files full-screen, using a MediaPlayer drawn on a SurfaceView and
 * a ControllerView overlay whose playback controls are supplied by this activity. onCreate reads
 * the path list from the launching intent and prepares the entry at m_nPlayIndex. surfaceCreated
 * attaches the display, onPrepared binds the controller, and onResume starts playback. Files whose
 * first bytes match either known prefix are played from just after a 512-byte header. For a single
 * file, onDestroy saves the position when the user left with the back key, and the first resume of
 * a later launch seeks back to it.
 */
package com.norvilix.angelplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvilix.angelplayer.vo.StateData;
import com.norvilix.tomokidsPororoAdEng.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AngelPlayerAct extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, ControllerView.MediaPlayerControl, MediaPlayer.OnCompletionListener
{
	private final String TAG = "AngelPlayer";
	public static final String INTENTKEY_CONTENT_PATH = "com.norvilix.angelplayer.intentkeycontentpath";
	public static final String INTENTKEY_ISBUNCHCONTENT = "com.norvilix.angelplayer.isbunchcontent";

    /**
     * Path under which StateLogger saves and reads the play state; set only in single-file mode.
     */
    private String m_strLogFilePath;
    /**
     * Cleared on the first onResume, so a saved position is restored at most once per activity
     * instance.
     */
    private boolean m_bIsFirstStart;
    /**
     * Set by onBackPressed; onDestroy saves the current position only when this is true, and
     * otherwise writes state 0.
     */
    private boolean m_bIsByBackKey;

	private ArrayList<String> m_arrContent;

	private SurfaceView m_VideoSurface;
	private MediaPlayer m_Player;
	private ControllerView m_Controller;

	private SurfaceHolder m_SurfaceHolder;

	private boolean m_bIsBunchOfContent;
	/**
	 * Index into m_arrContent of the file being prepared; prevContent and nextContent never move
	 * it outside 0..size-1.
	 */
	private int m_nPlayIndex;

    /**
     * Header length skipped before the media data when a known prefix is found.
     */
    private final int APPENDED_DATA_LENGTH = 512;
    private final String DATA_PREFIX_DRM_NTV = "NTVDATA";
    private final String DATA_PREFIX_DRM_NORVILIX = "TOMOKIDS_VOD_DRM";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.angelplayer);
        
        m_VideoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SurfaceHolder videoHolder = m_VideoSurface.getHolder();
        videoHolder.addCallback(this);

        // Created before the intent is read so that bunch mode can register its previous/next
        // listeners on it.
        m_Controller = new ControllerView(this);

        m_nPlayIndex = 0;
        
        Intent intent = this.getIntent();
        if(intent == null)
        {
        	showWrongContentDialog();
        }
        else
        {
        	m_arrContent = intent.getStringArrayListExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH);
        	boolean isbunchcontent = intent.getBooleanExtra(AngelPlayerAct.INTENTKEY_ISBUNCHCONTENT, false);
        	if(isbunchcontent)
        	{
        		m_bIsBunchOfContent = true;
        		// Only bunch mode gets previous/next buttons.
        		m_Controller.setPrevNextListeners(m_NextOnClick, m_PrevOnClick);
        	}
        	else
        	{
        		m_bIsBunchOfContent = false;
        		m_strLogFilePath = m_arrContent.get(0);
        	}

            m_bIsByBackKey = false;
            m_bIsFirstStart = true;
            
        	// Prepared but not started here; onResume starts it, seeking first if saved state asks
        	// for that.
        	prepareContent();
        }
    }
    
    /**
     * Steps back one file and plays it, or does nothing at index 0; if preparation fails, the
     * index stays decremented and the error dialog is shown.
     */
    private void prevContent()
    {
    	if(m_nPlayIndex == 0)
    	{
    		return;
    	}
    	else
    	{
    		--m_nPlayIndex;
			if(prepareContent())
			{
				m_Player.start();
			}
    	}
    }
    
	View.OnClickListener m_PrevOnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			prevContent();
		}
	};
    
    /**
     * With three paths at index 2 this returns; at index 1 it moves to 2, prepares and starts that
     * file.
     */
    private void nextContent()
    {
    	if(m_nPlayIndex == m_arrContent.size()-1)
    	{
    		return;
    	}
    	else
    	{
    		++m_nPlayIndex;
			if(prepareContent())
			{
				m_Player.start();
			}
    	}
    }
	
	View.OnClickListener m_NextOnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			nextContent();
		}
	};
    
    /**
     * Builds a fresh MediaPlayer for the path at m_nPlayIndex, chooses the data range from the
     * file's first 512 bytes and prepares synchronously. Returns true when ready, or shows the
     * error dialog and returns false on any caught exception; the stream is closed in every case.
     */
    private boolean prepareContent()
    {
    	String path;
    	FileInputStream fis = null;
    	
    	try
    	{
    		if(m_Player == null)
            {
            	// The first call comes from onCreate, before the surface exists, so surfaceCreated
            	// sets the display for this player.
            	m_Player = new MediaPlayer();
            }
            else
            {
            	if(m_Player.isPlaying())
            	{
            		m_Player.stop();
            	}
            	// A released player cannot be reused, so it is replaced and the new one is
            	// reattached to the surface that surfaceCreated saved.
            	m_Player.reset();
            	m_Player.release();
            	m_Player = new MediaPlayer();
            	m_Player.setDisplay(m_SurfaceHolder);
            }
            m_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
        	path = m_arrContent.get(m_nPlayIndex);
        	Log.e(TAG, "SetDataSource : "+path);

			fis = new FileInputStream(path);
			File file = new File(path);
			byte[] rawData = new byte[APPENDED_DATA_LENGTH];
			// A file shorter than 512 bytes fills only part of the buffer, leaving the rest zero.
			fis.read(rawData, 0, APPENDED_DATA_LENGTH);
			String strPrefix = new String(rawData);
			if(strPrefix.startsWith(DATA_PREFIX_DRM_NTV)){
				Log.e(TAG, " DRM by NTV");
				// For a 10,512-byte file with this prefix, the player gets offset 512 and length
				// 10,000.
				m_Player.setDataSource(fis.getFD(), APPENDED_DATA_LENGTH, file.length()- APPENDED_DATA_LENGTH);	
			}
			else if(strPrefix.startsWith(DATA_PREFIX_DRM_NORVILIX))
			{
				Log.e(TAG, " DRM by NORVILIX");
				m_Player.setDataSource(fis.getFD(), APPENDED_DATA_LENGTH, file.length()- APPENDED_DATA_LENGTH);
			}
			else
			{		
				Log.e(TAG, path+" is not DRM");
				// Without a known prefix, the whole file is handed to the player.
				m_Player.setDataSource(fis.getFD());
			}
            
            m_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	Log.e(TAG, "Now initialized. Preparing it.");
            m_Player.setOnPreparedListener(this);
            m_Player.setOnCompletionListener(this);
            m_Player.prepare();
            
        	return true;
    	}
    	catch(IllegalArgumentException e)
    	{
    		e.printStackTrace();
    		showWrongContentDialog();
    		return false;
    	}
    	catch(SecurityException e)
    	{
    		e.printStackTrace();
    		showWrongContentDialog();
    		return false;
    	}
    	catch(IllegalStateException e)
    	{
    		e.printStackTrace();
    		showWrongContentDialog();
    		return false;
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    		showWrongContentDialog();
    		return false;
    	}
    	finally
    	{
    		try{ if(fis != null) fis.close(); }
    		catch(IOException e){ e.printStackTrace(); }
    	}
    }
    
    /**
     * Non-cancelable, so the only way out is OK, which finishes the activity.
     */
    private void showWrongContentDialog()
    {
    	AlertDialog.Builder alertGuide = new AlertDialog.Builder(this);
    	alertGuide.setTitle(R.string.dlg_alert).setMessage(R.string.error_message).setCancelable(false)
    	.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    			AngelPlayerAct.this.finish();
    		}
    	}).show();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();

		// The guard stops a resume from restarting a player that is already playing.
		if(m_Player!=null && m_Player.isPlaying()==false)
		{
			Log.e(TAG, "onResume() Start");
			// Position is restored only in single-file mode and only on the first resume.
			if(m_bIsFirstStart && !m_bIsBunchOfContent)
			{
				m_bIsFirstStart = false;
				StateData stateData = StateLogger.getPlayState(m_strLogFilePath);
				// State 1 with a playing time is what onDestroy writes after a back-key exit;
				// state 0 means start from the beginning.
				if(stateData != null && stateData.m_nState == 1)
				{
					m_Player.seekTo(stateData.m_nPlayingTime);
				}
			}
			
			m_Player.start();
		}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	if (m_Player!=null && m_Player.isPlaying())
    	{
    		m_Player.pause();
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Every touch shows the controller; returning false leaves the event unconsumed.
    	m_Controller.show();
          return false;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){ }

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
    	Log.e(TAG, "surfaceCreated()");
		m_SurfaceHolder = holder;
		// Attaches the player prepared in onCreate; players made later by prepareContent attach
		// themselves.
		m_Player.setDisplay(m_SurfaceHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { }

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.e(TAG, "onPrepared()");
    	// Binding waits until a file is ready because the controller reads position and duration
    	// through this activity.
    	m_Controller.setMediaPlayer(this);
    	m_Controller.setAnchorView((FrameLayout)findViewById(R.id.videoSurfaceContainer));
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Bunch mode saves no state.
    	if(m_bIsBunchOfContent == false)
    	{
	        if(m_bIsByBackKey)
	        {
	            // Read before release so the saved time matches where playback stopped.
	            int nCurrentPostion = m_Player.getCurrentPosition();
	            writeLog(1, nCurrentPostion);	//Save current playing time
	        }
	        else
	        {
            	writeLog(0);
	        }
    	}

        // Released after the state is written, since writing may need the position.
        m_Player.release();
        m_Controller.release();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        m_bIsByBackKey = true;
    }

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public int getBufferPercentage()
	{
		// Reports no buffering progress.
		return 0;
	}

	@Override
	public int getCurrentPosition()
	{
		return m_Player.getCurrentPosition();
	}

	@Override
	public int getDuration()
	{
		return m_Player.getDuration();
	}

	@Override
	public boolean isPlaying()
	{
		return m_Player.isPlaying();
	}

	@Override
	public void pause()
	{
		Log.e(TAG, "pause()");

		m_Player.pause();
	}

	@Override
	public void seekTo(int nPosition)
	{
		m_Player.seekTo(nPosition);
	}

	@Override
	public void start()
	{
		Log.e(TAG, "start()");
		
		m_Player.start();
	}

	@Override
	public boolean isFullScreen()
	{
		return false;
	}

	@Override
	public void toggleFullScreen(){ }

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.e(TAG, "onCompletion");
		// After the last file completes the activity closes; otherwise the controller is shown and
		// the next file starts.
		if(isFinish()) finish();
		else
		{
			m_Controller.show();
			nextContent();
		}
	}
	
	private boolean isFinish()
	{
		// True when the current index is the last entry of the list.
		return (m_nPlayIndex == m_arrContent.size()-1);
	}

    /**
     * Saves a state without a playing time under m_strLogFilePath.
     */
    private void writeLog(int nState)
    {
        StateData stateData = new StateData(nState);
        StateLogger.savePlayState(m_strLogFilePath, stateData.toJsonString());
    }

    private void writeLog(int nState, int nPlayingTime)
    {
        StateData stateData = new StateData(nState, nPlayingTime);
        StateLogger.savePlayState(m_strLogFilePath, stateData.toJsonString());
    }
    
}
