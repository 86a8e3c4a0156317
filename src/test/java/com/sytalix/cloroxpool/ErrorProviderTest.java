/*
 * Checks three lookups from the strip_detector library for two codes: the plain message, the
 * formatted code, and the two joined by a colon and a space. The library is loaded before each
 * test, ahead of any of these calls.
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertEquals;

import com.sytalix.cloroxpool.shared.ErrorProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error texts, called as their callers do: the error type first, then the code. */
@RunWith(RobolectricTestRunner.class)
public class ErrorProviderTest {
    @Before
    public void loadLibrary() {
        System.loadLibrary("strip_detector");
    }

    @Test
    public void capturingAndColourMatchingErrorTexts() {
        String timeout = ErrorProvider.getErrorMessageNative(1, 40);
        assertEquals("Capturing timed out: no strip was aligned in time", timeout);
        assertEquals("E1.40", ErrorProvider.getFormatedErrorCodeNative(1, 40));
        assertEquals("E1.40: " + timeout, ErrorProvider.getConcatedErrorMessageNative(1, 40));

        assertEquals("Missing pads", ErrorProvider.getErrorMessageNative(3, 2));
        // The code is padded to two digits: 2 formats as 02, while 40 stays 40.
        assertEquals("E3.02", ErrorProvider.getFormatedErrorCodeNative(3, 2));
        assertEquals("E3.02: Missing pads", ErrorProvider.getConcatedErrorMessageNative(3, 2));
    }
}
