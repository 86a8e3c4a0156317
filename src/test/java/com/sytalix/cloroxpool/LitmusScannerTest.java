/*
 * Drives the Cordova app through MainActivity as the launch page would. startApp builds the
 * activity, takes its web view by reflection, looks up the LitmusScanner plug-in and sets up a
 * CallbackContext that keeps the plug-in's answer. Tests call execute with JSON arguments and
 * inspect the camera-screen start that Robolectric records. The scan tests also run
 * KikCameraActivity on a drawn picture and hand its result back to MainActivity, which makes the
 * plug-in answer. Answers are JSON holding errorCode, errorSubcode and a callbackResult string
 * that is itself JSON.
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sytalix.cloroxpool.activities.KikCameraActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The app start and the plug-in, called as the launch page's cordova.exec calls it. */
@RunWith(RobolectricTestRunner.class)
public class LitmusScannerTest {
    private MainActivity mMain;
    private CordovaWebView mAppView;
    private CordovaPlugin mPlugin;
    /**
     * Overwritten on each answer, so it holds only the latest one and stays null until the plug-in
     * answers.
     */
    private PluginResult mAnswer;
    private CallbackContext mCallback;

    @Before
    public void startApp() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mAppView = ReflectionHelpers.getField(mMain, "appView");
        mPlugin = mAppView.getPluginManager().getPlugin("LitmusScanner");
        // Overriding sendPluginResult captures the answer here instead of passing it to the web
        // view.
        mCallback = new CallbackContext("LitmusScanner1", mAppView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                mAnswer = result;
            }
        };
    }

    @Test
    public void appStartLoadsLaunchPage() {
        assertEquals("file:///android_asset/www/index.html", mAppView.getUrl());
    }

    @Test
    public void openLitmusScannerStartsCameraScreenWithExtras() throws Exception {
        // The arguments are [automatic, null, stripProfile]; execute returning true means the
        // action was accepted.
        assertTrue(mPlugin.execute("openLitmusScanner", new JSONArray("[false, null, 3]"), mCallback));

        // Taking the next started activity removes it from Robolectric's record, so each start is
        // read once and null comes back when none is left.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(KikCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LitmusScanner.REQUEST_CODE_CAMERA, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("automatic", true));
        assertEquals(3, started.intent.getIntExtra("stripProfile", -1));
    }

    @Test
    public void missingArgumentsTakeDefaultsAndOtherActionsAreRefused() throws Exception {
        // An empty argument array still starts the screen, with automatic true and stripProfile 0.
        mPlugin.execute("openLitmusScanner", new JSONArray(), mCallback);
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("automatic", false));
        assertEquals(0, started.intent.getIntExtra("stripProfile", -1));

        // A profile that is not a number falls back to 0 as well.
        mPlugin.execute("openLitmusScanner", new JSONArray("[true, null, \"palette\"]"), mCallback);
        assertEquals(0, shadowOf(mMain).getNextStartedActivityForResult().intent.getIntExtra("stripProfile", -1));

        // An unknown action returns false and starts nothing. The null check below depends on the
        // two earlier starts having already been taken.
        assertFalse(mPlugin.execute("closeLitmusScanner", new JSONArray(), mCallback));
        assertNull(shadowOf(mMain).getNextStartedActivityForResult());
    }

    @Test
    public void scanOfStripAnswersChemicalsAndFilePath() throws Exception {
        // A light strip with the six coloured pads, not shifted, scanned for 15000 ms.
        JSONObject answer = scan(Scans.strip(Scans.PADS, 0, 235), 15000);

        assertEquals(PluginResult.Status.OK.ordinal(), mAnswer.getStatus());
        assertEquals("0", answer.getString("errorCode"));
        assertEquals("0", answer.getString("errorSubcode"));
        JSONObject result = new JSONObject(answer.getString("callbackResult"));
        // filePath is relative: a folder named by date as four, two and two digits, then a
        // 36-character lowercase UUID with .png.
        assertTrue(result.getString("filePath").matches("\\d{4}-\\d\\d-\\d\\d/[0-9a-f-]{36}\\.png"));
        // Each pad's value is its hue: red, orange, yellow, green, blue, purple.
        String[] chemicals = {"Hardness", "Total Chlorine", "Free Chlorine", "pH", "Total Alkanity", "Cynuric Acid"};
        double[] hues = {0, 30, 52, 132, 219, 270};
        for (int i = 0; i < chemicals.length; i++) {
            double hue = result.getDouble(chemicals[i]);
            // The hue difference is taken around the colour circle: a reading of 355 against 0
            // gives min(355, 5) = 5, which is within the tolerance of 8.
            assertEquals(chemicals[i], 0, Math.min(Math.abs(hue - hues[i]), 360 - Math.abs(hue - hues[i])), 8);
        }
    }

    @Test
    public void colourMatchingErrorAnswersItsCode() throws Exception {
        // Same strip with all pads mid-gray; the plug-in answers ERROR with codes 3 and 1.
        JSONObject answer = scan(Scans.strip(Scans.GRAY_PADS, 0, 235), 15000);

        assertEquals(PluginResult.Status.ERROR.ordinal(), mAnswer.getStatus());
        JSONObject result = new JSONObject(answer.getString("callbackResult"));
        assertEquals(3, result.getInt("errorCode"));
        assertEquals(1, result.getInt("errorSubcode"));
    }

    @Test
    public void captureTimeoutAnswersError40() throws Exception {
        // A light bar across the picture, not upright in the frame: no strip is matched.
        Mat noStrip = Scans.background();
        // A filled 400 by 60 bar lies across the 480-wide portrait picture, and it is fed for
        // longer than the strip scans so the capture runs into its timeout.
        Imgproc.rectangle(noStrip, new Point(40, 200), new Point(440, 260), Scalar.all(235), -1);
        JSONObject answer = scan(noStrip, 25000);

        assertEquals(PluginResult.Status.ERROR.ordinal(), mAnswer.getStatus());
        JSONObject result = new JSONObject(answer.getString("callbackResult"));
        assertEquals("1", result.getString("errorCode"));
        assertEquals("40", result.getString("errorSubcode"));
    }

    @Test
    public void cancelAnswersSuccessWithCodesZero() throws Exception {
        mPlugin.execute("openLitmusScanner", new JSONArray("[true, null, 0]"), mCallback);
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();

        // A cancelled camera screen with no data still gets an OK answer.
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals(PluginResult.Status.OK.ordinal(), mAnswer.getStatus());
        // The message is parsed twice because callbackResult holds JSON as a string.
        JSONObject result = new JSONObject(new JSONObject(mAnswer.getMessage()).getString("callbackResult"));
        assertEquals(0, result.getInt("errorCode"));
        assertEquals(0, result.getInt("errorSubcode"));
    }

    /** Calls the plug-in, runs the camera screen it starts on the picture and hands its result back. */
    private JSONObject scan(Mat picture, long millis) throws Exception {
        mPlugin.execute("openLitmusScanner", new JSONArray("[true, null, 0]"), mCallback);
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        KikCameraActivity screen = Scans.open(started.intent).get();
        LitmusScannerExample.feed(screen, picture, millis);
        assertTrue("the camera screen finished", screen.isFinishing());

        shadowOf(mMain).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(mAnswer.getMessage());
    }
}
