/*
 * Checks how DeviceConfigs lays a model's raw config over the defaults and falls back to them when
 * the model or the mapped name does not match. Each case sets the model through ShadowBuild,
 * builds a fresh DeviceConfigs, and reads the focus mode by passing a shadow camera's parameters
 * through it.
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.hardware.Camera;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** DeviceConfigs: raw/config_default, then the raw config that raw/device_mapping names for the model. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsWithoutMappingAndOverrideForMappedModel() {
        DeviceConfigs defaults = new DeviceConfigs(mContext);
        assertEquals("auto", focusMode(defaults));
        assertEquals(640, defaults.getCapturingParameters().minImageSize);
        assertEquals(10.0, defaults.getCapturingParameters().minBluriness, 0);
        assertEquals(Arrays.asList(1.0f, 1.1f), defaults.getCoefficients());

        ShadowBuild.setModel("Pixel 7");
        DeviceConfigs pixel = new DeviceConfigs(mContext);
        assertEquals("continuous-picture", focusMode(pixel));
        assertEquals(25.0, pixel.getCapturingParameters().minBluriness, 0);
        // Keys that the model's config leaves out keep their defaults; its coefficients replace the list.
        assertEquals(640, pixel.getCapturingParameters().minImageSize);
        assertEquals(Arrays.asList(1.0f), pixel.getCoefficients());
    }

    @Test
    public void mappingNeedsAPrefixAndAKnownRawName() {
        // This model holds the mapped word but not at its start, so no override applies and
        // bluriness stays at the default 10.
        ShadowBuild.setModel("My Pixel");
        assertEquals(10.0, new DeviceConfigs(mContext).getCapturingParameters().minBluriness, 0);

        ShadowBuild.setModel("Pixel 7");
        // The mapping names a raw resource that does not exist; the config must fall back to the
        // defaults, coefficients included, instead of failing.
        Context unknownName = withMapping("{\"pixel\": \"config_missing\"}");
        DeviceConfigs config = new DeviceConfigs(unknownName);
        assertEquals(10.0, config.getCapturingParameters().minBluriness, 0);
        assertEquals(Arrays.asList(1.0f, 1.1f), config.getCoefficients());
    }

    private static String focusMode(DeviceConfigs config) {
        Camera camera = Camera.open();
        try {
            Camera.Parameters params = camera.getParameters();
            ((ShadowCamera.ShadowParameters) Shadow.extract(params)).setSupportedFocusModes("auto", "continuous-picture");
            config.passCameraParams(params);
            return config.getCameraParams().getFocusMode();
        } finally {
            // In finally, so a failing step still frees the camera before the next Camera.open.
            camera.release();
        }
    }

    /** The app's context, but raw/device_mapping reads the given JSON. */
    private Context withMapping(String mapping) {
        Resources base = mContext.getResources();
        // Same assets, metrics and configuration as the app, so every other resource resolves as
        // before and only the mapping id is replaced.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return id == R.raw.device_mapping ? new ByteArrayInputStream(mapping.getBytes()) : super.openRawResource(id);
            }
        };
        // DeviceConfigs reads its resources through this wrapper; every other call goes on to the
        // app context.
        return new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
