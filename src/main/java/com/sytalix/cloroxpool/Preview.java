package com.sytalix.cloroxpool;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * This class is responsible for showing the camera preview in the camera interface. Drawing the actual preview is managed by the android API
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "Preview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Size mAspectRatio = null;

    //Default Constructor
    public Preview(Context context) {
        super(context);
        init();
    }

    //Secondary Constructor
    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //Tertiary Constructor
    public Preview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //Shared setup for all constructors
    private void init() {
        //Returns the holder for this surfaceview an interface that implements the surface and will manage it
        mHolder = getHolder();
        //Receive surface lifecycle callbacks
        mHolder.addCallback(this);
        // Older Android versions need push buffers for camera preview. Newer ones ignore this call
        // and set the type automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Sets the camera shown in this preview. Stops the preview of the previous camera, then,
     * if the new camera isn't null, requests a new layout, attaches the surface and starts the preview.
     * @param camera
     */
    public void setCamera(Camera camera) {
        // The same camera is already attached, so this skips a needless stop and restart.
        if (mCamera == camera) { return; }

        // This only stops the old preview. The old camera is not released here, so whoever owns it
        // must call release().
        stopPreviewAndFreeCamera();

        mCamera = camera;

        if (mCamera != null) {
            requestLayout();

            try {
                // An IOException here is only logged, and startPreview is still attempted.
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Surface is added
            mCamera.startPreview();
        }
    }

    /*  Stops the preview and drops the reference to the current camera. */
    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            //Calling stopPreview by itself stops the preview but does not free any resources. Call release() method to do that.
            mCamera.stopPreview();
            mCamera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Measure the size specs
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // width follows from the height and the preview aspect ratio
        int width = height * mAspectRatio.height / mAspectRatio.width;

        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY);

        // The height spec passes through unchanged; only the width is forced EXACTLY.
        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        if (mCamera == null) {
            return;
        }
        // stop preview before making changes
        try {
            // The preview must be stopped before the display is reset.
            mCamera.stopPreview();

        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // restart preview on the current surface
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try{
            if(mCamera != null){
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        }
        catch(IOException err){
            Log.d(TAG, "Error setting camera preview: " + err.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    public void setAspectRatio(Camera.Size aspectRatio) { this.mAspectRatio = aspectRatio; }
}
