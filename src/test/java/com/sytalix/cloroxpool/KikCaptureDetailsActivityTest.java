/*
 * Checks that the capture details screen, started with an image path and a map of results, shows
 * that image, a status text and one value per chemical. It writes a small PNG to a temporary file,
 * fills the results keyed by the Clorox chemical names, and starts the activity through
 * Robolectric with both extras. It then reads the activity's views.
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytalix.cloroxpool.activities.KikCaptureDetailsActivity;
import com.sytalix.cloroxpool.shared.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KikCaptureDetailsActivityTest {

    @Test
    public void showsImageCodeAndSixValues() throws Exception {
        File image = File.createTempFile("strip", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The width and height differ, so the check that the shown bitmap is 8 high ties it to
            // this file's dimensions.
            Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashMap<String, String> results = new HashMap<>();
        String[] names = Constants.CM_CHEMICALS_CLOROX;
        for (int i = 0; i < names.length; i++) {
            // Gives the names "v1", "v2" and so on in array order, so the loop at the end only
            // passes if value view i+1 shows the chemical at index i.
            results.put(names[i], "v" + (i + 1));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KikCaptureDetailsActivity.class)
                .putExtra("result-path", image.getPath()).putExtra("results", results);

        KikCaptureDetailsActivity details = Robolectric.buildActivity(KikCaptureDetailsActivity.class, intent).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) details.findViewById(R.id.kikcameraplugin_image)).getDrawable()).getBitmap();
        assertNotNull(shown);
        assertEquals(8, shown.getHeight());
        // The status is expected to read "100" even though none of the extras here sets it.
        assertEquals("100", ((TextView) details.findViewById(R.id.kikcameraplugin_status)).getText().toString());
        int[] ids = {R.id.kikcameraplugin_value1, R.id.kikcameraplugin_value2, R.id.kikcameraplugin_value3,
                R.id.kikcameraplugin_value4, R.id.kikcameraplugin_value5, R.id.kikcameraplugin_value6};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("v" + (i + 1), ((TextView) details.findViewById(ids[i])).getText().toString());
        }
    }
}
