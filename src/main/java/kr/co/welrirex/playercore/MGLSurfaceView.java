package kr.co.welrirex.playercore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the core's frame at the size MTopLayout gives it. The core draws each frame into a back
 * buffer (draw) and swapBuffers puts it on screen.
 */
public class MGLSurfaceView extends View
{
    public int mWidth;
    public int mHeight;

    private Activity mActivity;
    private Bitmap mFrontBuffer;
    private Bitmap mBackBuffer;
    private final Paint mPaint = new Paint();
    private boolean mAntialiasing;
    private boolean mContentLoaded;
    private boolean mSizeChanged;
    private boolean mPaused;

    public MGLSurfaceView(Activity activity, MTopLayout layout, float dpiScale)
    {
        super(activity);
        mActivity = activity;
    }

    /**
     * MTopLayout gives the frame's size here (positionView), then lays its panels out on it before
     * the next layout pass, so mWidth and mHeight follow the params rather than the laid-out size.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        mWidth = Math.max(params.width, 0);
        mHeight = Math.max(params.height, 0);
        mSizeChanged = true;
    }

    /**
     * True when a new frame should be drawn: the core's frame changed, or this view's size did.
     */
    public boolean update()
    {
        if (!mContentLoaded || mPaused || mWidth <= 0 || mHeight <= 0)
            return false;
        boolean changed = CoreLib.update() | mSizeChanged;
        mSizeChanged = false;
        return changed;
    }

    public void draw()
    {
        if (mWidth <= 0 || mHeight <= 0)
            return;
        if (mBackBuffer == null || mBackBuffer.getWidth() != mWidth || mBackBuffer.getHeight() != mHeight)
            mBackBuffer = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        CoreLib.drawFrame(new Canvas(mBackBuffer), mWidth, mHeight, mAntialiasing);
    }

    public void swapBuffers()
    {
        Bitmap front = mFrontBuffer;
        mFrontBuffer = mBackBuffer;
        mBackBuffer = front;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mFrontBuffer != null)
            canvas.drawBitmap(mFrontBuffer, 0, 0, mPaint);
    }

    public void startContent(String documentPath)
    {
        mContentLoaded = true;
        mSizeChanged = true;
    }

    public boolean isContentLoaded()
    {
        return mContentLoaded;
    }

    public String screenCapture() throws IOException
    {
        return screenCapture(0, 0, mWidth, mHeight);
    }

    /**
     * Writes that region of the frame as a PNG and returns its path. y is counted from the bottom.
     */
    public String screenCapture(int x, int y, int w, int h) throws IOException
    {
        if (mFrontBuffer == null)
            throw new IOException("No frame has been drawn yet");
        int left = Math.max(0, Math.min(x, mWidth - 1));
        int top = Math.max(0, Math.min(mHeight - y - h, mHeight - 1));
        int width = Math.max(1, Math.min(w, mWidth - left));
        int height = Math.max(1, Math.min(h, mHeight - top));
        Bitmap region = Bitmap.createBitmap(mFrontBuffer, left, top, width, height);
        File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
        File file = new File(dir, "capture_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            region.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        finally
        {
            out.close();
        }
        return file.getAbsolutePath();
    }

    public void setAntialiasing(boolean value)
    {
        mAntialiasing = value;
        mPaint.setFilterBitmap(value);
        mSizeChanged = true;
    }

    public boolean isAntialiasing()
    {
        return mAntialiasing;
    }

    public void resume()
    {
        mPaused = false;
        mSizeChanged = true;
    }

    public void pause()
    {
        mPaused = true;
    }

    public void onDestroy()
    {
        mContentLoaded = false;
        mFrontBuffer = null;
        mBackBuffer = null;
    }
}
