package kr.co.welrirex.playercore;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * A VideoView that knows its video's size once the player is prepared, and says when it is known.
 */
public class CVideoView extends VideoView
{
    public interface OnSizeChangedListener
    {
        void onSizeChanged();
    }

    private int mVideoWidth;
    private int mVideoHeight;
    private OnSizeChangedListener mOnSizeChangedListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public CVideoView(Context context)
    {
        super(context);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                    {
                        setVideoSize(width, height);
                    }
                });
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                // The caller's own prepared listener still runs.
                if (mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mp);
            }
        });
    }

    private void setVideoSize(int width, int height)
    {
        if (width <= 0 || height <= 0 || (width == mVideoWidth && height == mVideoHeight))
            return;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mOnSizeChangedListener != null)
            mOnSizeChangedListener.onSizeChanged();
    }

    /**
     * A new video's size is not known until it is prepared, even when it matches the last one's.
     * The size listener is the last video's too: a caller wanting this video's sets it afterwards.
     */
    @Override
    public void setVideoPath(String path)
    {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mOnSizeChangedListener = null;
        super.setVideoPath(path);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        mOnSizeChangedListener = listener;
    }

    public int getVideoWidth()
    {
        return mVideoWidth;
    }

    public int getVideoHeight()
    {
        return mVideoHeight;
    }
}
