package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera's live preview in the rect MTopLayout gives it. A picture it takes is saved as a JPEG
 * and handed to the core, as a photo picked from the album is.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "CameraPreview";

    private Activity mActivity;
    private int mCameraId;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mSurfaceReady;

    public CameraPreview(Context context, Activity activity, int cameraId, MTopLayout layout)
    {
        super(context);
        mActivity = activity;
        mCameraId = cameraId;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Attaches the camera and starts its preview; null stops and detaches the current one.
     */
    public void setCamera(Camera camera)
    {
        if (mCamera != null && camera != mCamera)
            mCamera.stopPreview();
        mCamera = camera;
        startPreview();
    }

    public void setCamera(Camera camera, int width, int height)
    {
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null)
            {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
        }
        setCamera(camera);
    }

    public void switchCamera(Camera camera, int width, int height)
    {
        setCamera(camera, width, height);
    }

    private static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int width, int height)
    {
        Camera.Size best = null;
        if (sizes == null)
            return null;
        for (Camera.Size size : sizes)
        {
            if (best == null || Math.abs(size.width * size.height - width * height)
                < Math.abs(best.width * best.height - width * height))
                best = size;
        }
        return best;
    }

    private void startPreview()
    {
        if (mCamera == null)
            return;
        try
        {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not start the preview: " + e.getMessage());
        }
    }

    /**
     * Takes a JPEG with the camera in use, saves it and hands its file to the core.
     */
    public void takePictureCamera(int cameraId)
    {
        if (mCamera == null)
            return;
        mCameraId = cameraId;
        mCamera.takePicture(null, null, new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera)
            {
                File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
                File file = new File(dir, "camera_" + mCameraId + ".jpg");
                try
                {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    CoreLib.photoSetFileName(file.getPath());
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Could not save the picture: " + e.getMessage());
                }
                // Taking a picture stops the preview; it goes on afterwards.
                if (mCamera != null)
                    mCamera.startPreview();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (mSurfaceReady)
            startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mSurfaceReady = false;
        if (mCamera != null)
            mCamera.stopPreview();
    }
}
