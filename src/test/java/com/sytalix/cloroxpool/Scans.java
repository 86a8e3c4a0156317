/*
 * Builds test pictures as OpenCV Mats in BGR order and wraps Robolectric steps around
 * KikCameraActivity. The static block loads OpenCV's native library before any Mat is made, and
 * every picture helper depends on it. open sets up the camera screen from the plug-in's intent,
 * camera reads its private mCamera field, and idle advances real time and the main looper
 * together.
 */
package com.sytalix.cloroxpool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.sytalix.cloroxpool.activities.KikCameraActivity;

import java.time.Duration;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test pictures, drawn with OpenCV, and helpers that open the camera screen and pass its time. */
final class Scans {
    static {
        // The boolean result is ignored; if loading fails, creating a Mat fails later.
        OpenCVLoader.initDebug();
    }

    /**
     * One BGR colour per pad, from the top of the strip to the bottom.
     */
    static final Scalar[] PADS = {new Scalar(60, 60, 200), new Scalar(50, 140, 230), new Scalar(60, 200, 220),
            new Scalar(90, 170, 70), new Scalar(200, 110, 60), new Scalar(180, 80, 150)};
    static final Scalar[] GRAY_PADS = {new Scalar(150, 150, 150), new Scalar(150, 150, 150), new Scalar(150, 150, 150),
            new Scalar(150, 150, 150), new Scalar(150, 150, 150), new Scalar(150, 150, 150)};

    /** A portrait BGR picture (480x640): a light strip with pads, shifted right by shiftX, in the frame's hole. */
    static Mat strip(Scalar[] pads, int shiftX, double plastic) {
        Mat picture = background();
        // Thickness -1 fills the rectangle: the strip covers x 220 to 259 and y 60 to 519, so it
        // is 460 rows tall.
        Imgproc.rectangle(picture, new Point(220 + shiftX, 60), new Point(259 + shiftX, 519), Scalar.all(plastic), -1);
        for (int i = 0; i < pads.length; i++) {
            // Centres sit at the odd twelfths of the 460 rows, using integer division: pad 0 is at
            // 60 + 460/12 = 98 and pad 5 is at 60 + 5060/12 = 481. Each pad spans centre±14 and is
            // inset from the strip's edges.
            int centre = 60 + (2 * i + 1) * 460 / 12;
            Imgproc.rectangle(picture, new Point(226 + shiftX, centre - 14), new Point(253 + shiftX, centre + 14), pads[i], -1);
        }
        return picture;
    }

    static Mat background() {
        // 640 rows by 480 columns makes the picture portrait; the fill colour is in BGR order.
        return new Mat(640, 480, CvType.CV_8UC3, new Scalar(140, 110, 70));
    }

    static ActivityController<KikCameraActivity> open(Intent intent) {
        return Robolectric.buildActivity(KikCameraActivity.class, intent).setup();
    }

    static Camera camera(KikCameraActivity screen) {
        return ReflectionHelpers.getField(screen, "mCamera");
    }

    static void idle(long millis) throws InterruptedException {
        // Sleeps first so code that reads the wall clock sees the time pass, then idles the main
        // looper by the same amount so its delayed tasks run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Scans() {
    }
}
