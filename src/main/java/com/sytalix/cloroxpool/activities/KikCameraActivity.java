/*
 * Finds a test strip in live camera preview frames, reads its pad colours and returns the readings
 * to the calling activity. onCreate reads intent extras and builds the strip detector from three
 * mask bitmaps. onResume opens the camera, makes this activity the preview callback and starts
 * three polling timers: tips, capture timeout and initial delay. Each preview frame is cropped
 * around the on-screen overlay hole, converted to RGB and handed to the detector. The detector's
 * state changes drive the overlay, the status text and, on a best match, StripProcessor analysis,
 * debug files and a RESULT_OK Intent; if the capture deadline passes first, the activity finishes
 * with an error result instead.
 */
package com.sytalix.cloroxpool.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalix.cloroxpool.DeviceConfigs;
import com.sytalix.cloroxpool.Preview;
import com.sytalix.cloroxpool.PreviewStripDetector;
import com.sytalix.cloroxpool.R;
import com.sytalix.cloroxpool.StripDetector;
import com.sytalix.cloroxpool.StripProcessor;
import com.sytalix.cloroxpool.shared.ApplicationContextProvider;
import com.sytalix.cloroxpool.shared.CapturingErrors;
import com.sytalix.cloroxpool.shared.ConstExpr;
import com.sytalix.cloroxpool.shared.Constants;
import com.sytalix.cloroxpool.shared.ErrorProvider;
import com.sytalix.cloroxpool.shared.ProcessAlgorithms;
import com.sytalix.cloroxpool.shared.ProcessingErrors;
import com.sytalix.cloroxpool.stripprofile.ScanRefineThresholds;
import com.sytalix.cloroxpool.stripprofile.StripProfile;
import com.sytalix.cloroxpool.stripprofile.StripResultUtils;
import com.sytalix.cloroxpool.stripprofile.StripTresholds;
import com.sytalix.cloroxpool.utils.ImageConverter;
import com.sytalix.cloroxpool.utils.MatUtils;
import com.sytalix.cloroxpool.utils.OverlayGenerator;
import com.sytalix.cloroxpool.utils.S3Manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Camera.open is called from onResume, so preview frames arrive on the main thread's event loop.
 * That lets onPreviewFrame and the detector's state callbacks update views directly, and lets
 * fields shared with the Handler runnables be used without locking.
 */
public class KikCameraActivity extends Activity implements Camera.PreviewCallback, View.OnClickListener, LocationListener {
    
    private static final String TAG = KikCameraActivity.class.getSimpleName();
    static {
        // Loads OpenCV and the native detector library when the class loads, before onCreate
        // creates any Mat or detector object.
        OpenCVLoader.initDebug();
        System.loadLibrary("strip_detector");
    }

    /**
     * Supplies capture limits (minBluriness, minImageSize) and colour coefficients; after
     * passCameraParams it also returns the camera parameters to apply.
     */
    private DeviceConfigs mDeviceConfig = null;
    /**
     * Built from the "stripProfile" extra; provides the mask resources, thresholds, chemical names
     * and the profile type that selects the calibration algorithm and the strip name.
     */
    private StripProfile mStripProfile = null;
    /**
     * Created on the first preview frame, because it needs the laid-out size of the overlay's
     * parent view; while it is null, the overlay geometry has not been computed yet.
     */
    private OverlayGenerator mOverlayGenerator = null;

    private final boolean DEBUG = true;
    /**
     * Root for debug output; each capture writes into a subdirectory named mPrefix + timestamp.
     */
    private File mDirRoot;
    /**
     * Bit mask from the "imagesToSave" extra, tested against Constants image flags in the save
     * methods; 0 saves no debug images.
     */
    private int mImagesToSave = 0;
    /**
     * Bit mask from the "processOptions" extra (3 when absent); each tested bit switches one
     * StripProcessor compensation on or off.
     */
    private int mProcessOptions = 0;
    /**
     * Capture label with a trailing "-" added when non-empty, so it can prefix the timestamped
     * directory names; writeMacResults strips the hyphen again for its label column.
     */
    private String mPrefix = "";

    private ImageView mImageView, mImageView2;

    /**
     * Default notification sound, played when a result is produced or the capture times out; may
     * be null.
     */
    private Ringtone mRingtone;

    private Camera mCamera;
    private Preview mPreview;
    /**
     * Chosen by computeOptimalPreviewSize in camera orientation, so its width is the sensor's long
     * side; the frame crop in onPreviewFrame is computed from it.
     */
    private Camera.Size mPreviewSize;
    private ImageView mOverlayMask;

    private TextView mErrorBlurryView;
    private TextView mErrorExposureView;

    private StripDetector mStripDetector;

    /**
     * True while the repeating blurry-message runnable is active; it keeps updateBlurryView from
     * starting a second loop.
     */
    private boolean mBlurRunning = false;
    /**
     * True from an autoFocus request until its callback; it blocks overlapping focus requests from
     * taps and from the blurry loop.
     */
    private boolean mAutoFocusProgress = false;
    /**
     * Stays true until the capture delay deadline passes; best matches found while it is true are
     * discarded.
     */
    private boolean mSkipFrame = true;

    /**
     * Set once per activity instance by a field initializer, so the uploaded image and the
     * "imageFilename" result extra share the same relative path.
     */
    private String mImagePath = createImagePath();

    /**
     * Start of the current one-second FPS window; 0 until the first frame arrives.
     */
    private long tmpFpsTime;
    /**
     * Frames counted since tmpFpsTime.
     */
    private long tmpFrames;


    /**
     * Uploads the over-exposure debug bitmap on a background thread when a best match is found.
     */
    S3Manager mS3Manager;

    /**
     * Created on the main thread during construction, so every runnable posted to it runs on the
     * UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Re-registers the preview callback every 200 ms until a frame is delivered; onPreviewFrame
     * removes the pending post, which ends the loop.
     */
    private Runnable mCameraCallbackRegistrator = new Runnable() {
        public void run() {
            if (mCamera != null)
                mCamera.setPreviewCallback(KikCameraActivity.this);
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Once running, shows the blurry warning, asks for autofocus and reposts itself every 2500 ms.
     * Removing pending copies first keeps at most one copy queued; updateBlurryView stops the loop
     * when the image is sharp again.
     */
    private Runnable mShowBlurryMessage = new Runnable() {
        public void run() {
            mBlurRunning = true;
            mErrorBlurryView.setVisibility(View.VISIBLE);
            requestAutoFocus();
            mHandler.removeCallbacks(mShowBlurryMessage);
            mHandler.postDelayed(mShowBlurryMessage, 2500);
        }
    };

    /**
     * A deadline (now plus the capture timeout), despite the name; 0 means it has not been set
     * yet.
     */
    private long mCapturingStartTime = 0;
    private long mTipStartTime = 0;
    /**
     * Deadline after which best matches are accepted; 0 means it has not been set yet.
     */
    private long mCapturingDelayTime = 0;
    private Handler mTimerHandler = new Handler();
    /**
     * Polls every 500 ms until the capture deadline passes, then reports a capturing timeout. For
     * example, with a deadline 3000 ms ahead it reposts about six times before firing.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // A positive difference means the deadline is still in the future.
            if (mCapturingStartTime - System.currentTimeMillis() > 0) {
                mTimerHandler.postDelayed(this, 500);
            } else {
                handleErrorResult(Constants.CAPTURING_ERR, CapturingErrors.TIMEOUT_ERROR_CODE);
            }
        }
    };


    /**
     * Clears mSkipFrame once the delay deadline passes; this is the only place it becomes false.
     */
    private Runnable mCapturingDelayTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCapturingDelayTime - System.currentTimeMillis() > 0) {
                mTimerHandler.postDelayed(this, 500);
            } else {
                mSkipFrame = false;
            }
        }
    };


    /**
     * Shows the tips button once its deadline passes.
     */
    private Runnable mTipsButtonTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTipStartTime - System.currentTimeMillis() > 0) {
                mTimerHandler.postDelayed(this, 500);
            } else {
                findViewById(R.id.kikcameraplugin_tips).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Used to remove location updates in onDestroy and to read the last known GPS fix when a best
     * match is found.
     */
    LocationManager mLocationManager;
    /**
     * Latest latitude and longitude; set by onLocationChanged, then overwritten with the last
     * known fix, or with 0 and 0 when there is none, just before an upload.
     */
    double mLatitude;
    double mLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         mS3Manager = new S3Manager(this);

        setContentView(R.layout.kikcameraplugin_activity_kik_camera);

        // Initialize application context
        ApplicationContextProvider.init(this);

        // A launch without extras gets an empty bundle, so every getX call below falls back to its
        // default.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Reads the processing option bits, defaulting to 3 when the extra is absent.
        mProcessOptions = extras.getInt("processOptions", 3);
        mPrefix = extras.getString("captureLabel", "");

        mImagesToSave = extras.getInt("imagesToSave", 0);
        mFlashlightMode = extras.getBoolean("flashlightMode", false);
        // A non-zero compareTo means the label is non-empty; for example "poolA" becomes "poolA-",
        // giving directories like "poolA-<timestamp>".
        if (mPrefix.compareTo("") != 0)
            mPrefix += "-";

        // Also used as an index into Constants.STRIP_NAMES and to choose the calibration algorithm
        // in handleBestResults.
        int stripProfileType = extras.getInt("stripProfile", 0);

        mDeviceConfig = new DeviceConfigs(getApplicationContext());
        mStripProfile = new StripProfile(stripProfileType);

        mDirRoot = new File(Environment.getExternalStorageDirectory(), "kik-result");

        // Loads the three masks in the colour layouts the detector takes: the first is converted
        // to one grey channel, the other two to three-channel BGR. They are passed in this order
        // as maskTemplateDebayered, maskTemplateWhite and maskTemplate.
        try {
            Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), mStripProfile.getMaskId());
            Mat maskMat = new Mat();
            Utils.bitmapToMat(maskBitmap, maskMat);
            Imgproc.cvtColor(maskMat, maskMat, Imgproc.COLOR_RGBA2GRAY);

            Bitmap whiteMaskBitmap = BitmapFactory.decodeResource(getResources(), mStripProfile.getWhiteMaskId());
            Mat whiteMaskMat = new Mat();
            Utils.bitmapToMat(whiteMaskBitmap, whiteMaskMat);
            Imgproc.cvtColor(whiteMaskMat, whiteMaskMat, Imgproc.COLOR_RGBA2BGR);

            Bitmap initialMaskBitmap = BitmapFactory.decodeResource(getResources(), mStripProfile.getInitialMaskId());
            Mat initialMaskMat = new Mat();
            Utils.bitmapToMat(initialMaskBitmap, initialMaskMat);
            Imgproc.cvtColor(initialMaskMat, initialMaskMat, Imgproc.COLOR_RGBA2BGR);

            mStripDetector = new KikPreviewStripDetector(
                    this, maskMat, whiteMaskMat, initialMaskMat,
                    mDeviceConfig.getCapturingParameters().minBluriness,
                    mDeviceConfig.getCoefficients(),
                    mStripProfile.getTresholds(),
                    mStripProfile.getRefineThresholds());
        } catch (IOException e) {
            // If the detector cannot be built, the activity shows a toast and finishes before any
            // view is looked up or any location updates are requested.
            Log.e(TAG, "Error occured", e);
            Toast.makeText(this, "Error occured", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views looked up here are used by the camera, frame and state callbacks, which only run
        // after onCreate completes.
        mPreview = findViewById(R.id.kikcameraplugin_camera_preview);
        mOverlayMask = findViewById(R.id.kikcameraplugin_overlay_mask);
        mErrorBlurryView = findViewById(R.id.kikcameraplugin_error_blurry);
        mErrorExposureView = findViewById(R.id.kikcameraplugin_error_exposured);

        mImageView = findViewById(R.id.kikcameraplugin_image);
        mImageView2 = findViewById(R.id.kikcameraplugin_image2);

        // May be null, for example when no default notification sound exists;
        // playNotificationRingtone checks for that.
        mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The tips view opens the tips dialog when tapped; the tips timer makes it visible later.
        findViewById(R.id.kikcameraplugin_tips).setOnClickListener(this);

        mLocationManager  = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for GPS fixes at most every 5000 ms or 10 m of movement, delivered to
        // onLocationChanged; they are removed in onDestroy.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix for the upload; the no-op provider callbacks below exist only to
        // satisfy LocationListener.
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The deadline is set only on the first call, so a pause and resume keeps the original
     * deadline instead of restarting the timeout; the post starts polling at once.
     */
    private void startCapturingTimer() {
        if (mCapturingStartTime == 0) {
            mCapturingStartTime = System.currentTimeMillis() + Constants.CAPTURING_TIMEOUT_TIME;
        }

        mTimerHandler.post(mTimerRunnable);
    }

    /**
     * Same set-once deadline pattern as the capture timer, here for showing the tips button.
     */
    private void startTipsTimer() {
        if (mTipStartTime == 0) {
            mTipStartTime = System.currentTimeMillis() + Constants.SHOW_TIPS_TIME;
        }

        mTimerHandler.post(mTipsButtonTimerRunnable);
    }

    /**
     * Same set-once pattern; the delay is measured from the first resume, not from later ones.
     */
    private void startDelayTimer() {
        if (mCapturingDelayTime == 0) {
            mCapturingDelayTime = System.currentTimeMillis() + Constants.CAPTURING_DELAY_TIME;
        }

        mTimerHandler.post(mCapturingDelayTimerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The boolean result is not used; the mCamera null check below decides whether the camera
        // opened.
        safeCameraOpen();

        if (mCamera == null) {
            finish();
            Toast.makeText(this, "Unable to access camera", Toast.LENGTH_LONG).show();
            return;
        }

        // The preview gets the camera before the preview starts, and the surface callback is added
        // afterwards; releaseCameraAndPreview undoes these steps.
        mPreview.setCamera(mCamera);
        mCamera.startPreview();
        mPreview.getHolder().addCallback(mPreview);


        // Each resume posts the pollers again, but their deadlines stay as first set.
        startTipsTimer();
        startCapturingTimer();
        startDelayTimer();
    }

    @Override
    protected void onPause() {
        // The camera is released first, so no further frame can reach the converter after it is
        // destroyed below.
        releaseCameraAndPreview();

        mTimerHandler.removeCallbacks(mTimerRunnable);

        // Frees the converter's buffers; clearing rgbArray makes parsePreviewFrame allocate and
        // initialise again on the first frame after resume.
        converter.destruct();
        rgbArray = null;

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Drops every pending runnable on both handlers, so none of them can touch views or finish
        // the activity after destruction.
        mTimerHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Releases any previous camera, opens the default camera and applies the parameters returned
     * by the device config, adjusted for preview size, picture size and torch. It returns whether
     * Camera.open gave a camera; any exception is logged instead of being thrown.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean safeCameraOpen() {
        boolean qOpened = false;

        try {
            releaseCameraAndPreview();
            mCamera = Camera.open();
            qOpened = (mCamera != null);

            if (qOpened) {
                Camera.Parameters params = mCamera.getParameters();
                // The device config takes the camera's reported parameters and returns the
                // parameter set that is changed and applied below.
                mDeviceConfig.passCameraParams(params);
                params = mDeviceConfig.getCameraParams();

                // Tap-to-focus on the preview is wired up only when the camera supports auto focus
                // mode.
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    mPreview.setOnClickListener(this);
                }


                // Must run before setPreviewSize, because it is what assigns mPreviewSize.
                computeOptimalPreviewSize(params.getSupportedPreviewSizes());

                params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

                mPreview.setAspectRatio(mPreviewSize);

                // set picture resolution
                List<Camera.Size> listOfSizes = params.getSupportedPictureSizes();
                // Takes the first supported picture size with the preview's aspect ratio, compared
                // by cross-multiplying to avoid floating point. For example, 1600x1200 matches a
                // 640x480 preview because 1600*480 = 640*1200 = 768000. If none matches, the
                // picture size is left as the device config set it.
                for (Camera.Size cr : listOfSizes) {
                    // find at least one that has the same aspect ratio as the
                    // preview
                    if (cr.width * mPreviewSize.height == mPreviewSize.width * cr.height) {
                        params.setPictureSize(cr.width, cr.height);
                        break;
                    }
                }

                // The torch is turned on only when the "flashlightMode" extra asked for it and the
                // device reports a camera flash.
                if (mFlashlightMode
                        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }

                mCamera.setParameters(params);
                // Rotates the display to portrait; from here on, camera width runs along the
                // screen's vertical axis, which is why frame code swaps widths and heights.
                mCamera.setDisplayOrientation(90);

                // Starts the 200 ms loop that keeps registering this activity as the preview
                // callback until frames arrive.
                mHandler.post(mCameraCallbackRegistrator);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to open Camera", e);
        }
        return qOpened;
    }

    /**
     * Walks the sizes in list order and keeps a size that reaches minImageSize when it is the
     * first one, narrower than the current pick, or exactly 4:3; the result therefore depends on
     * list order. With minImageSize 640 and sizes 1920x1080, 1280x720, 800x600, 640x360, the pick
     * moves 1920 → 1280 → 800 (narrower and 4:3) → 640. In the second clause, mPreviewSize.width
     * is only read when mPreviewSize is non-null, because the first clause short-circuits when it
     * is null.
     */
    private void computeOptimalPreviewSize(List<Camera.Size> aSupportedSizes) {
        mPreviewSize = null;
        Camera.Size biggest = null;
        final int minImageSize = mDeviceConfig.getCapturingParameters().minImageSize;
        // Tracks the widest size independently as the fallback.
        for (Camera.Size supportedSize : aSupportedSizes) {
            if (biggest == null || supportedSize.width > biggest.width)
                biggest = supportedSize;

            // Prefer the smallest size wide enough for frame processing,
            // or any wide enough size with a 4:3 aspect ratio

            if ((supportedSize.width >= minImageSize && mPreviewSize == null)
                    || (supportedSize.width >= minImageSize
                    && supportedSize.width < mPreviewSize.width)
                    || (supportedSize.width >= minImageSize && supportedSize.width * 3 == supportedSize.height * 4)
                    ) {
                // 800*3 == 600*4 == 2400 is an example of the 4:3 test passing.
                mPreviewSize = supportedSize;
            }
        }

        // When no size reaches minImageSize, the widest size is used.
        if (mPreviewSize == null)
            mPreviewSize = biggest;

    }

    private void releaseCameraAndPreview() {
        // Detaches the camera from the preview even when no camera is open.
        mPreview.setCamera(null);
        if (mCamera != null) {
            // Clearing mAutoFocusProgress here matters because a cancelled focus never calls back,
            // and the flag would otherwise block focusing on the next camera.
            mCamera.cancelAutoFocus();
            mAutoFocusProgress = false;
            mCamera.stopPreview();
            // The preview callback is removed before release, so no frame is delivered to a
            // released camera.
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Shows frames per second once at least a second has passed; for example, 25 frames over
        // 1250 ms shows 25*1000/1250 = 20 FPS.
        if (this.tmpFpsTime != 0) {
            long diff = System.currentTimeMillis() - this.tmpFpsTime;
            if (diff > 1000) {
                ((TextView)findViewById(R.id.kikcameraplugin_tmp_fps)).setText(Long.toString(this.tmpFrames * 1000 / diff) + " FPS");
                this.tmpFrames = 0;
                this.tmpFpsTime = System.currentTimeMillis();
            }
        }
        else
            this.tmpFpsTime = System.currentTimeMillis();
        // Counts every delivered frame, including frames the detector later skips.
        this.tmpFrames++;

        // First frame only: the parent view is laid out by now, so the overlay hole can be sized
        // from real pixel dimensions.
        if (mOverlayGenerator == null) {
            // First run
            Point screenSize = new Point(((View)mOverlayMask.getParent()).getWidth(), ((View)mOverlayMask.getParent()).getHeight());
            // The status message height is subtracted from the display height below, so the
            // stretched hole is centred in the remaining area.
            int statusHeight = findViewById(R.id.kikcameraplugin_status_message_waiting).getHeight();

            mOverlayGenerator = new OverlayGenerator(screenSize);

            // <editor-fold desc="Calulate overlay holes">
            final int holeWidth = (int)getResources().getDimension(R.dimen.kikcameraplugin_preview_width);
            final int holeHeight = (int)getResources().getDimension(R.dimen.kikcameraplugin_preview_height);

            Display display = getWindowManager().getDefaultDisplay();
            Point allScreenSize = new Point();
            display.getSize(allScreenSize);
            allScreenSize.y -= statusHeight;

            // Centres a hole the size of the dimension resources in the overlay's parent, then
            // stretches it vertically so it fills the available height minus a 50 dp margin at top
            // and bottom, keeping its left and right edges.
            Rect hole = new Rect(screenSize.x / 2 - holeWidth / 2, screenSize.y / 2 - holeHeight / 2, screenSize.x / 2 + holeWidth / 2, screenSize.y/2 + holeHeight / 2);
            // The density is truncated to an int before multiplying; for example, density 2.625
            // gives 2*50 = 100 px, not 131.
            int margin = (int) getResources().getDisplayMetrics().density * 50;
            // For example, an available height of 1800, a margin of 100 and a hole height of 400
            // give scale (1800-200)/400 = 4.0, newHeight 1600 and a rect from 100 to 1700.
            float scale = (float)(allScreenSize.y - margin * 2) / (hole.bottom - hole.top);
            int newHeight = (int)((hole.bottom - hole.top) * scale);
            mOverlayRect = new Rect(hole.left, allScreenSize.y / 2 - newHeight / 2, hole.right, allScreenSize.y / 2 + newHeight / 2);
            // </editor-fold>

            mOverlayGenerator.makeOverlay(mOverlayRect, OverlayGenerator.State.STATE_DEFAULT);

            // The overlay view is shown with a transparent background; the overlay bitmaps drawn
            // on it are set from onStateChanged.
            mOverlayMask.setBackgroundColor(Color.TRANSPARENT);
            mOverlayMask.setVisibility(View.VISIBLE);
            mOverlayMask.requestLayout();
        }

        ((TextView)findViewById(R.id.kikcameraplugin_tmp_frame)).setText("frame " + mPreviewSize.height + " x " + mPreviewSize.width + ")");

        // Process frame
        try {
            // A frame arrived, so the callback re-registration loop can stop.
            mHandler.removeCallbacks(mCameraCallbackRegistrator);

            // Frames are ignored unless the detector reports it is in progress.
            if (!mStripDetector.isInProgress()) {
                return;
            }

            long ms = System.currentTimeMillis();

            // <editor-fold desc="Get strip from preview frame">
            float ratio = (float)mPreviewSize.height / mPreview.getWidth();
            // The ratio converts screen pixels to camera pixels: the rotated preview maps camera
            // height to view width. & 0xFFFFFFFE clears the lowest bit to make the size even; for
            // example, a 720-high frame in a 1080-wide view gives ratio 0.667, and a 300x1600
            // overlay gives width 200 and height 1066.
            int width = (int)((mOverlayRect.right - mOverlayRect.left) * ratio) & 0xFFFFFFFE;
            int height = (int)((mOverlayRect.bottom - mOverlayRect.top) * ratio) & 0xFFFFFFFE;
            // The crop adds 100 camera pixels to each overlay dimension, clamped to the frame, and
            // swaps axes for the rotation: in the example above, stripWidth = min(1280, 1166) =
            // 1166 and stripHeight = min(720, 300) = 300.
            int stripWidth = Math.min(mPreviewSize.width, height + 100);
            int stripHeight = Math.min(mPreviewSize.height, width + 100);

            // Converts only the crop, not the whole frame, and hands the native reference to the
            // detector.
            parsePreviewFrame(data, mPreviewSize, stripWidth, stripHeight);
            // </editor-fold>

            ((TextView)findViewById(R.id.kikcameraplugin_tmp_strip)).setText("strip " + stripWidth + " x " + stripHeight + ")");

            // The arguments are swapped into screen orientation, so each crop dimension is paired
            // with the overlay dimension it came from; the offsets are then 50 px on each side
            // unless clamping shrank the crop.
            handlePreviewBitmap(stripHeight, stripWidth, width, height);

            System.err.println("Total: " + (System.currentTimeMillis() - ms));
        } catch (Exception e) {
            // A failing frame is logged and dropped; the next frame is processed normally.
            Log.e(TAG, "Cannot handle frame", e);
        }
    }

    /**
     * Overlay hole in screen pixels, set on the first frame and reused for cropping and for
     * drawing every overlay state.
     */
    private Rect mOverlayRect = null;
    private void parsePreviewFrame(byte[] aData, Camera.Size aSize, int stripWidth, int stripHeight) {
        // The crop starts at camera x = 0 and is centred vertically; for example, frame height 720
        // and stripHeight 300 give top 210 and bottom 510.
        this.tmpRect.set(0, (aSize.height - stripHeight) / 2, stripWidth, (aSize.height - stripHeight) / 2 + stripHeight);
        // Makes left and right odd; for example, 0 and 1166 become 1 and 1167, keeping the crop
        // width while shifting it by one pixel.
        this.tmpRect.left |= 0x01;
        this.tmpRect.right |= 0x01;

        // The buffer is sized on the first frame after a resume and reused afterwards. Crop sizes
        // depend only on the fixed overlay rect and the preview size, and onPause clears rgbArray.
        if (rgbArray == null) {
            rgbArray = new int[(this.tmpRect.right - this.tmpRect.left) * (this.tmpRect.bottom - this.tmpRect.top)];
            converter.initialize((this.tmpRect.bottom - this.tmpRect.top) * (this.tmpRect.right - this.tmpRect.left));
        }
        // The converter fills rgbArray and returns a reference that the detector reads the pixels
        // through.
        rgbRef = converter.convert(aData, rgbArray, aSize.width, aSize.height,
                this.tmpRect.left, this.tmpRect.top, this.tmpRect.right, this.tmpRect.bottom);

        // Must be set before processBitmap, which runs on this crop.
        mStripDetector.setRgbRef(rgbRef);
    }
    private long rgbRef;

    /**
     * Centres an overlay-sized window inside the crop; for example, a 300-wide crop around a
     * 200-wide overlay gives an offset of 50.
     */
    private void handlePreviewBitmap(int stripWidth, int stripHeight, int originalWidth, int originalHeight) throws Exception
    {
        int offsetWidth = (stripWidth - originalWidth) / 2;
        int offsetHeight = (stripHeight - originalHeight) / 2;

        long startTime = System.currentTimeMillis();

        mStripDetector.processBitmap(offsetWidth, offsetHeight, originalWidth, originalHeight);

        System.err.println("Detector: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Plays the notification, puts an error message and the error code into the result Intent for
     * the caller, sets resultCode and finishes.
     */
    private void handleErrorResult(int resultCode, int error) {
        playNotificationRingtone();

        // The message text is built from the capturing timeout constants; error is passed on
        // unchanged as "capturingErrorCode".
        String message = ErrorProvider.getConcatedErrorMessageNative(Constants.CAPTURING_ERR, CapturingErrors.TIMEOUT_ERROR_CODE);

        Intent resultIntent = new Intent(KikCameraActivity.this, KikCaptureDetailsActivity.class);
        resultIntent.putExtra("capturingErrorMessage", message);
        resultIntent.putExtra("capturingErrorCode", error);

        setResult(resultCode, resultIntent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Preview taps reach this method only when safeCameraOpen registered the listener, that
        // is, when auto focus is supported.
        int id = view.getId();
        if (id == R.id.kikcameraplugin_camera_preview) {
            requestAutoFocus();
        } else if (id == R.id.kikcameraplugin_tips) {
            showTipsDialog();
        }
    }

    private void requestAutoFocus() {
        // Skips the request when no camera is open or a focus request is still running.
        if (mCamera == null || mAutoFocusProgress) {
            return;
        }

        // setup focus parameters
        final Camera.Parameters params = mCamera.getParameters();
        // The current mode is captured so the callback can restore it after a one-off auto focus.
        final String currentFocusMode = params.getFocusMode();
        // Continuous or fixed modes are switched to auto for this request, but only when the
        // camera supports auto; auto and macro are used as they are.
        if (currentFocusMode.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) != 0 &&
                currentFocusMode.compareTo(Camera.Parameters.FOCUS_MODE_MACRO) != 0) {
            // set focus into auto mode and restore it after auto focus callback
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(params);
            }
        }

        // only focus while the preview surface exists
        if (mPreview.getHolder() == null || mPreview.getHolder().getSurface() == null) {
            return;
        }

        // The flag is set before autoFocus, so taps and the blurry loop cannot start a second
        // request before the callback.
        mAutoFocusProgress = true;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                // restore focus parameters
                params.setFocusMode(currentFocusMode);
                // Restores the captured parameters, including the original focus mode, then allows
                // new requests.
                if (camera != null) {
                    camera.setParameters(params);
                }

                mAutoFocusProgress = false;
            }
        });
    }

    public void showErrorDialog(int errorMessageID) {
        // A positive answer or a cancel resets the detector so scanning starts again; a negative
        // answer closes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.kikcameraplugin_error_dialog_title)
                .setMessage(errorMessageID)
                .setPositiveButton(R.string.kikcameraplugin_error_dialog_button_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mStripDetector.reset();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mStripDetector.reset();
                    }
                })
                .setNegativeButton(R.string.kikcameraplugin_error_dialog_button_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
    }

    private void showTipsDialog() {
        // The neutral button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.kikcameraplugin_tips_dialog_title)
                .setMessage(R.string.kikcameraplugin_tips_dialog_message)
                .setNeutralButton(R.string.kikcameraplugin_tips_dialog_button_neutral, null)
                .show();
    }

    private boolean mFlashlightMode = false;
    /**
     * Reused across frames; it is initialised in parsePreviewFrame and destroyed in onPause.
     */
    private ImageConverter converter = new ImageConverter();
    /**
     * Null means the converter must be initialised and the buffer allocated on the next frame.
     */
    private int[] rgbArray = null;

    /**
     * Reused crop rectangle, so no Rect is allocated per frame.
     */
    private Rect tmpRect = new Rect();

    private void playNotificationRingtone() {
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    String createImagePath() {
        // Builds "yyyy-MM-dd/<random UUID>.png", with the date from the default time zone; it runs
        // during field initialisation, before onCreate.
        String imagePath = UUID.randomUUID().toString();

        Date curDate = new Date();
        SimpleDateFormat formatDate=new SimpleDateFormat("yyyy-MM-dd");
        imagePath =  formatDate.format(curDate) + "/" + imagePath + ".png";
        System.out.println("Device id = " + imagePath);
        return imagePath;
    }

    /**
     * Turns detector state changes into overlay images and status text, and on a best match runs
     * the colour analysis, writes debug output and finishes with a result.
     */
    private class KikPreviewStripDetector extends PreviewStripDetector {

        public KikPreviewStripDetector(Context context, Mat maskTemplateDebayered, Mat maskTemplateWhite, Mat maskTemplate, double minBluriness,
                                       ArrayList<Float> coefficients, StripTresholds tresholds, ScanRefineThresholds refineThresholds) throws IOException {
            super(context, maskTemplateDebayered, maskTemplateWhite, maskTemplate, minBluriness, coefficients, tresholds, refineThresholds);
        }

        @Override
        protected void onStateChanged(State state) {
            // Each state picks an overlay look and a pair of status messages; the blurry and
            // exposure warnings are refreshed after every state.
            switch (state) {
                case STARTING:
                    updateStatusMessageVisibilities(false, false, false);
                    mOverlayMask.setImageBitmap(mOverlayGenerator.makeOverlay(mOverlayRect, OverlayGenerator.State.STATE_DEFAULT));
                    break;

                case WAITING:
                case WAITING_INVALID:
                    updateStatusMessageVisibilities(false, false, false);
                    mOverlayMask.setImageBitmap(mOverlayGenerator.makeOverlay(mOverlayRect, OverlayGenerator.State.STATE_DEFAULT));
                    break;

                case STRIP_DETECTED:
                    updateStatusMessageVisibilities(true, false, false);
                    mOverlayMask.setImageBitmap(mOverlayGenerator.makeOverlay(mOverlayRect, OverlayGenerator.State.STATE_DETECTED));
                    break;

                case STRIP_ALIGNED:
                    // Once the strip is aligned, the capture timeout poller is removed, so a
                    // timeout can no longer end the scan.
                    mTimerHandler.removeCallbacks(mTimerRunnable);
                    updateStatusMessageVisibilities(false, true, false);
                    mOverlayMask.setImageBitmap(mOverlayGenerator.makeOverlay(mOverlayRect, OverlayGenerator.State.STATE_ALIGNED));
                    break;

                case BEST_MATCH_FOUND:
                    // ignore matches found during the initial capturing delay
                    if (mSkipFrame) {
                        // Resets the detector's state to STARTING, so detection goes on until
                        // mSkipFrame clears.
                        mCurrentState = State.STARTING;
                        break;
                    }

                    updateStatusMessageVisibilities(false, true, true);
                    Mat debugImage;
                    // handleBestResults calls finish, but the rest of this case still runs in the
                    // same call and uploads the over-exposure debug image.
                    handleBestResults(getBestMatch(), getBestMatchMat(), getBestScanRect(), getBestDPI(), getOriginalImageMat(), getBlurTestResult(), getBestMatchResult());

                    if (mStripDetector != null) {
                        debugImage = new Mat();
                        mStripDetector.getDebugImage(Constants.SCANNER_OVER_EXPOSURE_MASK_IMG_CODE, debugImage);

                        // An empty debug image means there is nothing to upload.
                        if (debugImage.cols() > 0 && debugImage.rows() > 0) {
                            final Bitmap bitmap = Bitmap.createBitmap(debugImage.cols(), debugImage.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(debugImage, bitmap);

                            // The last known GPS fix takes priority over listener values; with no
                            // fix, 0 and 0 are stored.
                            Location location = mLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                            if(null!=location) {
                                mLatitude = location.getLatitude();
                                mLongitude = location.getLongitude();
                            }
                            else {
                                mLatitude =  0 ;
                                mLongitude = 0 ;
                            }
                            System.out.println("lat/long = " + mLatitude + ", " + mLongitude);
                            System.out.println("Before save value: " + mImagePath);


                            // Uploads on a new thread so the main thread is not blocked; it uses
                            // the same mImagePath that was put into the result as "imageFilename".
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    mS3Manager.saveImage(KikCameraActivity.this, bitmap, mImagePath, mLatitude, mLongitude);
                                }
                            };
                            Thread mythread = new Thread(runnable);
                            mythread.start();
                        }
                    }
                    break;
                default:
                    break;
            }


            // Runs after every state, including a discarded best match.
            updateBlurryView(isBlurry());
            mErrorExposureView.setVisibility(isOverExposured() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * When blurry and no loop is running, the message loop starts after 200 ms. Repeated calls
         * before it starts can queue several posts, but the runnable removes its own pending
         * copies, so only one keeps repeating.
         */
        protected void updateBlurryView(boolean qBlurry) {
            if (qBlurry) {
                if (!mBlurRunning)
                    mHandler.postDelayed(mShowBlurryMessage, 200);
            } else {
                // When sharp, stops the loop and hides the warning at once.
                mBlurRunning = false;
                mHandler.removeCallbacks(mShowBlurryMessage);
                mErrorBlurryView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * STRIP_DETECTED shows the "detected" text, STRIP_ALIGNED swaps in the "aligned" message,
         * BEST_MATCH_FOUND shows "complete", and the other handled states show "waiting".
         */
        private void updateStatusMessageVisibilities(boolean detected, boolean aligned, boolean complete) {
            TextView msgDetectedView = findViewById(R.id.kikcameraplugin_status_message_waiting);
            TextView msgAlignedView = findViewById(R.id.kikcameraplugin_status_message_aligned);

            // The waiting/detected view and the aligned/complete view are never visible together.
            msgDetectedView.setVisibility(aligned ? View.GONE : View.VISIBLE);
            msgDetectedView.setText(detected ? R.string.kikcameraplugin_status_detected : R.string.kikcameraplugin_status_waiting);

            msgAlignedView.setVisibility(aligned ? View.VISIBLE : View.GONE);
            msgAlignedView.setText(complete ? R.string.kikcameraplugin_status_complete : R.string.kikcameraplugin_status_aligned);
        }

        protected void handleBestResults(Bitmap aBestMatch, Mat aBestMatchMat, org.opencv.core.Rect aBestMatchScanRect, float dpi, Mat aOriginalMat, float blurTestResult, float matchingResult)
        {
            // Builds the result Intent: blur and match scores as strings, a timestamp, and either
            // per-chemical maps or a colour-matching error. Debug files are written along the way,
            // and the activity finishes with RESULT_OK.
            Intent resultIntent = new Intent(KikCameraActivity.this, KikCaptureDetailsActivity.class);

            String timestamp = Constants.DATE_FORMATTER.format(new Date());

            resultIntent.putExtra("scanBlurTestResult", "" + blurTestResult);
            resultIntent.putExtra("scanMatchingResult", "" + matchingResult);
            resultIntent.putExtra("timestamp", timestamp);

            // Writes the scanner debug files before processing, using the same timestamped
            // directory as the later writes.
            saveScannerDebugData(timestamp, aBestMatchMat, aOriginalMat, aBestMatchScanRect);

            final StripProcessor processor = new StripProcessor(mStripProfile.getStripProfileType());
            // Each option bit switches one compensation on the processor.
            processor.nativeSetIndividualPadShadowCorrectionEnabled((mProcessOptions & Constants.PROCESS_OPTION_INDIVIDUAL_PAD_SHADOW_CORRECTION) != 0);
            processor.nativeSetLightingGradientCompensationEnabled((mProcessOptions & Constants.PROCESS_OPTION_LIGHTING_GRADIENT_COMPENSATION) != 0);
            processor.nativeSetCrossinfluenceCompensationEnabled((mProcessOptions & Constants.PROCESS_OPTION_CROSSINFLUENCE_COMPENSATION) != 0);

            int stripType = mStripProfile.getStripProfileType();
            String[] chemicals = mStripProfile.getChemicalNames();
            // Profile type 0 uses the linear curve algorithm and types 1 to 3 use the weighted
            // average; other types leave the processor's own setting.
            if (stripType == 0) {
                processor.nativeSetCalibrationAlgorithm(ProcessAlgorithms.ALG_LINEAT_CURVE);
            } else if (stripType == 1
                    || stripType == 2
                    || stripType == 3) {
                processor.nativeSetCalibrationAlgorithm(ProcessAlgorithms.ALG_WAIGHTED_AVERAGE);
            }

            // One slot per chemical name; process fills all three arrays in that order.
            float[] resChemicals = new float[chemicals.length];
            float[] resQualities = new float[chemicals.length];
            float[] resCoherences = new float[chemicals.length];

            // The DPI argument is derived from the matched image's row count; the empty Rect is
            // passed as the region.
            int bestMatchingError = processor.process(aBestMatchMat, new org.opencv.core.Rect(), aBestMatchMat.rows() / 16.47f * 25.4f / 5, resChemicals, resQualities, resCoherences);
            resultIntent.putExtra("colorMatchingErrorCode", bestMatchingError);

            // On success, values, qualities and coherences are keyed by chemical name; otherwise
            // only the status and the error message are added.
            if (bestMatchingError == ProcessingErrors.SUCCESS_ERROR_CODE) {
                resultIntent.putExtra("chemicals", StripResultUtils.getMapFromArray(resChemicals, chemicals));
                resultIntent.putExtra("qualities", StripResultUtils.getMapFromArray(resQualities, chemicals));
                resultIntent.putExtra("coherences", StripResultUtils.getMapFromArray(resCoherences, chemicals));
                resultIntent.putExtra("colorMatchingResultStatus", Constants.COLOR_MATCHING_SUCCESS);
                // additional kik data
                System.out.println("Put extra value: " + mImagePath);
                resultIntent.putExtra("imageFilename", mImagePath);

            } else {
                resultIntent.putExtra("colorMatchingResultStatus", Constants.COLOR_MATCHING_ERR);
                resultIntent.putExtra("colorMatchingErrorMessage", ErrorProvider.getConcatedErrorMessageNative(Constants.COLOR_MATCHING_ERR, bestMatchingError));
            }


            // Appends one CSV row to the results file, with "success" or the formatted error code
            // as the status column.
            writeMacResults(timestamp, Constants.PROCESSING_LIB_NAMES[0],
                    bestMatchingError == ProcessingErrors.SUCCESS_ERROR_CODE ? "success" : ErrorProvider.getFormatedErrorCodeNative(Constants.COLOR_MATCHING_ERR, bestMatchingError),
                    dpi,
                    resChemicals, resQualities,
                    matchingResult,
                    blurTestResult);

            // Processor debug images and text are written after process, because that is when the
            // processor holds them.
            saveCMDebugData(timestamp, processor);
            saveProcessingDebugInfo(timestamp, processor.getDebugData());

            playNotificationRingtone();

            // The result is set, so the caller gets RESULT_OK together with the filled Intent.
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

        /**
         * Writes each debug line to "strip_debug_info-<timestamp without hyphens>.txt"; for
         * example, timestamp "a-b-c" gives "strip_debug_info-abc.txt".
         */
        private void saveProcessingDebugInfo(String timestamp, String[] debugData) {
            try {
                File outDir = new File(mDirRoot, mPrefix + timestamp);
                outDir.mkdirs();
                String fileName = "strip_debug_info__x__.txt";
                fileName = fileName.replaceAll("__x__", "-" + timestamp.replace("-", ""));
                File inputFile = new File(outDir, fileName);
                // PrintWriter on the file replaces any earlier content.
                inputFile.createNewFile();
                PrintWriter out = new PrintWriter(inputFile);
                for (int i = 0; i < debugData.length; i++)
                    out.println(debugData[i]);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each set bit in mImagesToSave adds one debug file; the original-image bit also writes
         * the best scan rect to a text file.
         */
        private void saveScannerDebugData(String timestamp, Mat aBestMatchMat, Mat aOriginalMat, org.opencv.core.Rect aBestMatchScanRect) {
            try {
                File outDir = new File(mDirRoot, mPrefix + timestamp);
                outDir.mkdirs();
                if ((mImagesToSave & Constants.ORIGINAL_IMG) != 0) {
                    File inputFile = new File(outDir, "original__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, aOriginalMat, true);

                    String fileName = "mac_debug__x__.txt";
                    fileName = fileName.replaceAll("__x__", "-" + timestamp.replace("-", ""));
                    inputFile = new File(outDir, fileName);
                    inputFile.createNewFile();
                    PrintWriter out = new PrintWriter(inputFile);
                    out.println("rect: " + aBestMatchScanRect);
                    out.close();
                }
                // The cropped image is the matched strip that was passed to the colour processor.
                if ((mImagesToSave & Constants.CROPPED_IMG) != 0) {
                    File inputFile = new File(outDir, "cropped__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, aBestMatchMat, true);
                }
                if ((mImagesToSave & Constants.SCANNER_SCAN_MASK_IMG) != 0) {
                    Mat tempMask = new Mat();
                    mStripDetector.getDebugImage(Constants.SCANNER_SCAN_MASK_IMG_CODE, tempMask);
                    File inputFile = new File(outDir, "mac_scanner_scan_mask__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMask, false);
                }
                if ((mImagesToSave & Constants.SCANNER_CONSISTENCE_MASK_IMG) != 0) {
                    Mat tempMask = new Mat();
                    mStripDetector.getDebugImage(Constants.SCANNER_CONSISTENCE_MASK_IMG_CODE, tempMask);
                    File inputFile = new File(outDir, "mac_scanner_consistence_mask__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMask, true);
                }
                // The over-exposure mask is the same debug image that onStateChanged uploads.
                if ((mImagesToSave & Constants.SCANNER_OVER_EXPOSURE_IMG) != 0) {
                    Mat tempMask = new Mat();
                    mStripDetector.getDebugImage(Constants.SCANNER_OVER_EXPOSURE_MASK_IMG_CODE, tempMask);
                    File inputFile = new File(outDir, "mac_scanner_exposure_mask__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMask, false);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same bit-by-bit pattern as the scanner images, but reading the images from the colour
         * processor after process.
         */
        private void saveCMDebugData(String timestamp, StripProcessor aProcessor) {
            try {
                File outDir = new File(mDirRoot, mPrefix + timestamp);
                outDir.mkdirs();
                if ((mImagesToSave & Constants.PROCESSOR_COHERENCE_TEST_IMG) != 0) {
                    Mat tempMat = new Mat();
                    aProcessor.getDebugImage(Constants.PROCESSOR_COHERENCE_TEST_IMG_CODE, tempMat);
                    File inputFile = new File(outDir, "mac_processor_coherence_test__x__.jpg".replaceAll("__x__", "-"  + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMat, true);
                }
                if ((mImagesToSave & Constants.PROCESSOR_LAST_SAMPLED_IMG) != 0) {
                    Mat tempMat = new Mat();
                    aProcessor.getDebugImage(Constants.PROCESSOR_LAST_SAMPLED_IMG_CODE, tempMat);
                    File inputFile = new File(outDir, "mac_processor_last_sampled__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMat, true);
                }
                if ((mImagesToSave & Constants.PROCESSOR_COHERENCE_TEST_BG_IMG) != 0) {
                    Mat tempMat = new Mat();
                    aProcessor.getDebugImage(Constants.PROCESSOR_COHERENCE_TEST_BG_IMG_CODE, tempMat);
                    File inputFile = new File(outDir, "mac_processor_coherence_test_bg__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMat, true);
                }
                if ((mImagesToSave & Constants.PROCESSOR_LAST_SAMPLED_BG_IMG) != 0) {
                    Mat tempMat = new Mat();
                    aProcessor.getDebugImage(Constants.PROCESSOR_LAST_SAMPLED_BG_IMG_CODE, tempMat);
                    File inputFile = new File(outDir, "mac_processor_last_sampled_bg__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")));
                    MatUtils.saveMatImage(inputFile, tempMat, true);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Columns: cropped image path, timestamp, library name, status, strip name, label,
         * chemical CSV fields, match score and blur score. The label is mPrefix without its last
         * hyphen: "poolA-" gives "poolA", and "" gives "" because lastIndexOf is -1 and max gives
         * 0.
         */
        private void writeMacResults(String timestamp, String libraryName, String aErrorStatus, float aDpi, float[] aChemicals, float[] aQualities, float aMatchResult, float aBlurMatch) {
            File outDir = new File(mDirRoot, mPrefix + timestamp);
            outDir.mkdirs();
            File resultsFile = new File(outDir, "mac_results__x__.txt".replaceAll("__x__", "-" + timestamp.replace("-", "")));
            try {
                // Opens the file in append mode, so earlier rows are kept.
                FileOutputStream fos = new FileOutputStream(resultsFile, true);
                PrintWriter pw = new PrintWriter(fos);
                // The header is written only when the file is still empty, that is, on its first
                // row.
                if (resultsFile.length() == 0)
                    pw.println(ConstExpr.getLogHeaderWithVersion());
                pw.println(
                        mPrefix + timestamp + "/" + "cropped__x__.jpg".replaceAll("__x__", "-" + timestamp.replace("-", "")) + ","
                                + timestamp + ","
                                + libraryName + ","
                                + aErrorStatus + ","
                                + Constants.STRIP_NAMES[mStripProfile.getStripProfileType()] + ","
                                + mPrefix.substring(0, Math.max(mPrefix.lastIndexOf("-"), 0)) + ","
                                + StripResultUtils.getCSVLineFromResults(aChemicals, aQualities, mStripProfile.getStripProfileType()) + ","
                                + aMatchResult + ","
                                + aBlurMatch);
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
