package com.sytalix.cloroxpool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.sytalix.cloroxpool.activities.KikCameraActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric, its Android host, and plays the hosts' parts: the
 * launch page's script calls the plug-in, and the camera feeds the scan screen preview frames made
 * from a picture. Properties: picture (a portrait picture of the strip as the screen shows it),
 * args (the plug-in's arguments), s3.dir (where the S3 stand-in stores uploads), seconds (limit).
 */
@RunWith(RobolectricTestRunner.class)
public class LitmusScannerExample {

    @Test
    public void run() throws Exception {
        JSONArray args = new JSONArray(System.getProperty("args", "[true, null, 0]"));
        long limit = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 40);

        // App start: MainActivity loads its launch page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(main, "appView");
        System.out.println("Launch page: " + appView.getUrl());

        // The launch page's script: cordova.exec(ok, fail, "LitmusScanner", "openLitmusScanner", args).
        CallbackContext callback = new CallbackContext("LitmusScanner1", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("Plug-in answer (" + (result.getStatus() == PluginResult.Status.OK.ordinal()
                        ? "success" : "error") + "): " + result.getMessage());
            }
        };
        boolean handled = appView.getPluginManager().getPlugin("LitmusScanner")
                .execute("openLitmusScanner", args, callback);
        System.out.println("openLitmusScanner " + args + " handled: " + handled);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("Started " + started.intent.getComponent().getShortClassName() + " with " + started.intent.getExtras());

        // The device: a GPS fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.7490);
        fix.setLongitude(-84.3880);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The camera: preview frames from the picture, until the screen finishes or the limit passes.
        ActivityController<KikCameraActivity> controller =
                Robolectric.buildActivity(KikCameraActivity.class, started.intent).setup();
        KikCameraActivity screen = controller.get();
        int frames = feed(screen, Imgcodecs.imread(System.getProperty("picture")), limit - System.currentTimeMillis());
        System.out.println("Fed " + frames + " frames; screen finished: " + screen.isFinishing());
        controller.pause().stop().destroy();

        // The screen's result goes back through CordovaActivity to LitmusScanner.onActivityResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        System.out.println("Result folder:");
        list(new File(Environment.getExternalStorageDirectory(), "kik-result").toPath());
        Path s3 = Paths.get(System.getProperty("s3.dir", "target/s3"));
        for (int i = 0; i < 50 && !hasFiles(s3); i++) {
            Thread.sleep(100);
        }
        System.out.println("S3 stand-in received:");
        list(s3);
    }

    /**
     * Feeds preview frames of the picture every 100 ms (real and looper time) until the screen finishes or the time
     * passes, and returns how many it fed.
     */
    static int feed(KikCameraActivity screen, Mat picture, long millis) throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(screen, "mCamera");
        byte[] frame = nv21(picture, camera.getParameters().getPreviewSize());
        long end = System.currentTimeMillis() + millis;
        int frames = 0;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            frames++;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return frames;
    }

    /** A portrait BGR picture, scaled to the preview, turned to the sensor's landscape, as full-range NV21. */
    static byte[] nv21(Mat portrait, Camera.Size size) {
        Mat frame = new Mat();
        Imgproc.resize(portrait, frame, new Size(size.height, size.width));
        Core.rotate(frame, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2YCrCb);
        int luma = size.width * size.height;
        byte[] ycrcb = new byte[luma * 3];
        frame.get(0, 0, ycrcb);
        byte[] nv21 = new byte[luma * 3 / 2];
        for (int i = 0; i < luma; i++) {
            nv21[i] = ycrcb[i * 3];
            int x = i % size.width;
            int y = i / size.width;
            if (x % 2 == 0 && y % 2 == 0) {
                // One V,U pair for each 2x2 block.
                nv21[luma + y / 2 * size.width + x] = ycrcb[i * 3 + 1];
                nv21[luma + y / 2 * size.width + x + 1] = ycrcb[i * 3 + 2];
            }
        }
        return nv21;
    }

    private static boolean hasFiles(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    private static void list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println("  " + dir.relativize(file) + " (" + Files.size(file) + " bytes)");
                if (file.toString().endsWith(".meta") || file.toString().contains("mac_results")) {
                    Files.readAllLines(file).forEach(line -> System.out.println("    " + line));
                }
            }
        }
    }
}
