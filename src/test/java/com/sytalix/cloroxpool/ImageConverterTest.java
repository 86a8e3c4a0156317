package com.sytalix.cloroxpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sytalix.cloroxpool.utils.ImageConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {
    @Before
    public void loadOpenCV() {
        OpenCVLoader.initDebug();
    }

    @Test
    public void convertsNv21RectTurnedClockwiseToPortrait() {
        // A 6x4 landscape frame: luma 16 + 10x + 40y; the chroma block of columns 2-3 in rows 0-1 is red.
        int width = 6;
        int height = 4;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (16 + 10 * x + 40 * y);
            }
        }
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        nv21[width * height + 2] = (byte) 200;

        // The rect's left edge is odd, as the camera screen gives it: columns 1-4 of all rows.
        ImageConverter converter = new ImageConverter();
        converter.initialize(16);
        int[] rgb = new int[16];
        long address = converter.convert(nv21, rgb, width, height, 1, 0, 5, 4);

        // Portrait (px, py) is frame (1 + py, 3 - px): 4 wide (the rect's height), 4 high.
        assertEquals(0xff929292, rgb[0]);          // frame (1, 3)
        assertEquals(0xff1a1a1a, rgb[3]);          // frame (1, 0): grey, its chroma is the first block's
        assertEquals(0xff890024, rgb[4 + 3]);      // frame (2, 0): the red block
        assertEquals(0xff383838, rgb[3 * 4 + 3]);  // frame (4, 0)
        Mat rgba = ReflectionHelpers.getField(converter, "mRgba");
        assertEquals(address, rgba.getNativeObjAddr());
        assertEquals(4, rgba.cols());
        assertArrayEquals(new double[] {0x89, 0, 0x24, 255}, rgba.get(1, 3), 0);
    }
}
