/*
 * Drives the camera screen under Robolectric with pictures from Scans, fed as preview frames
 * through LitmusScannerExample.feed, then checks what the screen leaves behind: debug files under
 * kik-result, a PUT upload to a local HTTP server on the s3_endpoint port, status texts and
 * overlay border colours, blur and exposure warnings, tap to focus, the tips button and both error
 * dialog buttons. Each test opens its own screen from intent().
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sytalix.cloroxpool.activities.KikCameraActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen, started with the extras that its callers give. */
@RunWith(RobolectricTestRunner.class)
public class KikCameraActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Base extras for every test; a test adds its own with putExtra on the returned intent.
     */
    private Intent intent() {
        return new Intent(mContext, KikCameraActivity.class).putExtra("automatic", true).putExtra("stripProfile", 0);
    }

    @Test
    public void debugOutputWritesImagesAndResultsUnderTheLabel() throws Exception {
        // Declares flash support on the shadow package manager; with flashlightMode set, the
        // camera is then in torch mode, as asserted next.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        KikCameraActivity screen = Scans.open(intent().putExtra("imagesToSave", 0x7ff)
                .putExtra("processOptions", 5).putExtra("captureLabel", "poolA").putExtra("flashlightMode", true)).get();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Scans.camera(screen).getParameters().getFlashMode());

        LitmusScannerExample.feed(screen, Scans.strip(Scans.PADS, 0, 235), 15000);

        // The folder uses the timestamp as given, the file names a dash plus the timestamp without
        // its dashes: a timestamp of 12-34 gives folder poolA-12-34 and names such as
        // original-1234.jpg.
        String timestamp = shadowOf(screen).getResultIntent().getStringExtra("timestamp");
        String suffix = "-" + timestamp.replace("-", "");
        File dir = new File(Environment.getExternalStorageDirectory(), "kik-result/poolA-" + timestamp);
        TreeSet<String> expected = new TreeSet<>();
        for (String name : new String[] {"original", "cropped", "mac_scanner_scan_mask", "mac_scanner_consistence_mask",
                "mac_scanner_exposure_mask", "mac_processor_coherence_test", "mac_processor_last_sampled",
                "mac_processor_coherence_test_bg", "mac_processor_last_sampled_bg"}) {
            expected.add(name + suffix + ".jpg");
        }
        for (String name : new String[] {"mac_debug", "strip_debug_info", "mac_results"}) {
            expected.add(name + suffix + ".txt");
        }
        // Compared as sorted sets, so listing order is ignored, but any missing or extra file
        // fails: nine JPEG images and three text files.
        assertEquals(expected, new TreeSet<>(Arrays.asList(dir.list())));

        List<String> csv = Files.readAllLines(new File(dir, "mac_results" + suffix + ".txt").toPath());
        assertTrue(csv.get(0).endsWith("Matching, Bluriness,version#1.0.0"));
        // A limit of -1 keeps trailing empty fields, which split would otherwise drop, so the
        // count of 20 holds even when the last fields are empty.
        String[] fields = csv.get(1).split(",", -1);
        assertEquals(20, fields.length);
        // The first six fields: the cropped image's path relative to kik-result, the timestamp,
        // the scanner name, success, the strip type's name and the label.
        assertArrayEquals(new String[] {"poolA-" + timestamp + "/cropped" + suffix + ".jpg", timestamp, "Mac", "success",
                "Clorox black", "poolA"}, Arrays.copyOf(fields, 6));
        List<String> info = Files.readAllLines(new File(dir, "strip_debug_info" + suffix + ".txt").toPath());
        // Each processing setting is listed as on or off; these three follow from processOptions
        // 5.
        assertTrue(info.contains("individual pad shadow correction: on"));
        assertTrue(info.contains("lighting gradient compensation: off"));
        assertTrue(info.contains("crossinfluence compensation: on"));
    }

    @Test
    public void bestMatchUploadsExposureMaskWithLocation() throws Exception {
        // Written by the server's handler thread and read here with poll, so the test can wait for
        // the upload without other shared state.
        BlockingQueue<Object[]> uploads = new ArrayBlockingQueue<>(4);
        URI endpoint = URI.create(mContext.getString(R.string.s3_endpoint));
        // Binds localhost on the port of the s3_endpoint string; the test then expects the
        // screen's upload to arrive at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", endpoint.getPort()), 0);
        server.createContext("/", exchange -> {
            uploads.add(new Object[] {exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()});
            // A 200 reply with no body (-1), which S3Manager counts as success since it checks
            // only for a 2xx status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(33.749);
            fix.setLongitude(-84.388);
            // The last known fix, which the upload must carry in its metadata headers.
            shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            ActivityController<KikCameraActivity> controller = Scans.open(intent());
            KikCameraActivity screen = controller.get();
            LitmusScannerExample.feed(screen, Scans.strip(Scans.PADS, 0, 235), 15000);

            // The upload may arrive after feed returns, so this waits up to ten seconds; on
            // timeout upload is null and the next assertion fails.
            Object[] upload = uploads.poll(10, TimeUnit.SECONDS);
            String key = shadowOf(screen).getResultIntent().getStringExtra("imageFilename");
            // The object key is the result intent's imageFilename, appended to the endpoint's
            // path.
            assertEquals("PUT " + endpoint.getPath() + "/" + key, upload[0]);
            Headers headers = (Headers) upload[1];
            assertEquals("image/png", headers.getFirst("Content-Type"));
            assertEquals("33.749", headers.getFirst("x-amz-meta-latitude"));
            assertEquals("-84.388", headers.getFirst("x-amz-meta-longitude"));
            // The body starts with the PNG signature, since S3Manager compresses the bitmap to
            // PNG.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) upload[2], 4));

            // The screen stops listening for GPS fixes once it is gone.
            controller.pause().stop().destroy();
            assertTrue(shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                    .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statesShowInStatusMessagesAndOverlay() throws Exception {
        KikCameraActivity screen = Scans.open(intent()).get();
        TextView waiting = screen.findViewById(R.id.kikcameraplugin_status_message_waiting);
        TextView aligned = screen.findViewById(R.id.kikcameraplugin_status_message_aligned);

        // A 300 ms feed sends about three frames; the background picture leaves the screen
        // waiting, with the overlay visible and a white border.
        LitmusScannerExample.feed(screen, Scans.background(), 300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.kikcameraplugin_overlay_mask).getVisibility());
        assertEquals(mContext.getString(R.string.kikcameraplugin_status_waiting), waiting.getText().toString());
        assertTrue(overlayHas(screen, Color.WHITE));

        // Built with 6 where the aligned picture has 0, this strip is detected but not aligned:
        // the detected text and a yellow border.
        LitmusScannerExample.feed(screen, Scans.strip(Scans.PADS, 6, 235), 300);
        assertEquals(mContext.getString(R.string.kikcameraplugin_status_detected), waiting.getText().toString());
        assertTrue(overlayHas(screen, Color.YELLOW));

        LitmusScannerExample.feed(screen, Scans.strip(Scans.PADS, 0, 235), 300);
        // Once aligned, the waiting message is hidden and the separate aligned message shows.
        assertEquals(View.GONE, waiting.getVisibility());
        assertEquals(View.VISIBLE, aligned.getVisibility());
        assertEquals(mContext.getString(R.string.kikcameraplugin_status_aligned), aligned.getText().toString());
        assertTrue(overlayHas(screen, Color.GREEN));
    }

    @Test
    public void blurAndOverExposureWarningsShow() throws Exception {
        KikCameraActivity glare = Scans.open(intent()).get();
        // With 255 where the aligned strip has 235, only the exposure warning shows, and after 2.5
        // s of frames the screen has still not finished.
        LitmusScannerExample.feed(glare, Scans.strip(Scans.PADS, 0, 255), 2500);
        assertEquals(View.VISIBLE, glare.findViewById(R.id.kikcameraplugin_error_exposured).getVisibility());
        assertEquals(View.INVISIBLE, glare.findViewById(R.id.kikcameraplugin_error_blurry).getVisibility());
        assertTrue(!glare.isFinishing());

        KikCameraActivity blurry = Scans.open(intent()).get();
        // The background picture gives the blur warning only.
        LitmusScannerExample.feed(blurry, Scans.background(), 2500);
        assertEquals(View.VISIBLE, blurry.findViewById(R.id.kikcameraplugin_error_blurry).getVisibility());
        assertEquals(View.INVISIBLE, blurry.findViewById(R.id.kikcameraplugin_error_exposured).getVisibility());
    }

    @Test
    public void tipsTapToFocusAndErrorDialog() throws Exception {
        ActivityController<KikCameraActivity> controller = Scans.open(intent());
        KikCameraActivity screen = controller.get();
        Camera camera = Scans.camera(screen);
        Mat strip = Scans.strip(Scans.PADS, 0, 235);

        // The display gives the preview a surface, which auto focus needs.
        SurfaceView preview = screen.findViewById(R.id.kikcameraplugin_camera_preview);
        // Swaps the shadow's holder by reflection so that getSurface returns a real Surface backed
        // by a SurfaceTexture.
        ReflectionHelpers.setField(shadowOf(preview), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        });
        preview.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A pause during focusing cancels it; after resume a tap focuses again.
        controller.pause().resume();
        preview.performClick();
        assertTrue(shadowOf(Scans.camera(screen)).hasRequestedAutoFocus());
        Scans.idle(10);

        // Retry resets the detector: the aligned strip goes back to waiting.
        LitmusScannerExample.feed(screen, strip, 100);
        screen.showErrorDialog(R.string.kikcameraplugin_error_blurry);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.kikcameraplugin_error_blurry), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Scans.idle(10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.kikcameraplugin_status_message_waiting).getVisibility());
        // After the capture delay, the new scan publishes on the fourth aligned frame, as the first one does.
        Scans.idle(3000);
        // feed checks isFinishing before each frame, so a count of 4 means the screen finished
        // right after the fourth frame and no fifth was sent.
        assertEquals(4, LitmusScannerExample.feed(screen, strip, 3000));

        KikCameraActivity tips = Scans.open(intent()).get();
        View button = tips.findViewById(R.id.kikcameraplugin_tips);
        Scans.idle(9000);
        // Hidden at 9 s of looper time and shown by 10.5 s, so the tips button appears after a
        // delay between those two.
        assertEquals(View.INVISIBLE, button.getVisibility());
        Scans.idle(1500);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(mContext.getString(R.string.kikcameraplugin_tips_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tips.showErrorDialog(R.string.kikcameraplugin_error_blurry);
        // The negative button closes the screen instead of retrying, so it finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Scans.idle(10);
        assertTrue(tips.isFinishing());
    }

    private static boolean overlayHas(Activity screen, int colour) {
        Bitmap overlay = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.kikcameraplugin_overlay_mask)).getDrawable()).getBitmap();
        // Searches the middle row only, for a pixel of exactly the state colour; the dim is
        // translucent and the cleared hole transparent, so only an opaque border pixel can match.
        int y = overlay.getHeight() / 2;
        for (int x = 0; x < overlay.getWidth(); x++) {
            if (overlay.getPixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }
}
