/*
 * Builds device-specific camera and capture settings from JSON raw resources. The constructor
 * loads the default config first, then looks the device model up in a mapping resource and, when a
 * mapping key is a prefix of the model, loads the named raw resource on top. Per-device files
 * therefore override only the keys they contain. Parsed values land in a focus-mode holder, a
 * CapturingParameters instance and a coefficient list, and the getters return those same objects.
 * passCameraParams applies the settings to a Camera.Parameters and keeps it for getCameraParams,
 * which returns null until then.
 */
package com.sytalix.cloroxpool;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.sytalix.cloroxpool.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceConfigs {

    /**
     * JSON keys: focusMode sits under cameraParams, the three capture thresholds under
     * capturingParams, and the coefficients array under multiCapture.
     */
    private static final String CAMERA_PARAMS_OBJECT_KEY = "cameraParams";
    private static final String FOCUS_MODE_KEY = "focusMode";
    private static final String CAPTURING_PARAMS_OBJECT_KEY = "capturingParams";
    private static final String OVERLAY_SCALE_KEY = "overlayScale";
    private static final String MIN_IMAGE_SIZE_KEY = "minImageSize";
    private static final String MIN_BLURINESS_KEY = "minBluriness";
    private static final String MULTI_CAPTURE_OBJECT_KEY = "multiCapture";
    private static final String COEFFICIENTS_ARRAY_KEY = "coefficients";

    private Context mContext;

    private CameraParameters mCameraParameters;
    private CapturingParameters mCapturingParams;

    /**
     * A later config that has a coefficients array replaces this whole list rather than appending
     * to it.
     */
    private ArrayList<Float> mCoefficients;

    private Camera.Parameters mParams;

    public DeviceConfigs(Context context) {
        mCapturingParams = new CapturingParameters();
        mCameraParameters = new CameraParameters();
        mCoefficients = new ArrayList<>();

        mContext = context;
        // Order matters: defaults load first, so the device file loaded by getMapping overwrites
        // only the fields it names.
        getConfig(R.raw.config_default);
        getMapping();
    }

    private void getMapping() {
        ByteArrayOutputStream mappingJson = IOUtils.readJson(R.raw.device_mapping, mContext);
        // Lowercased with Locale.US so matching does not depend on the device locale; mapping keys
        // must be lowercase to match.
        String deviceModel = Build.MODEL.toLowerCase(Locale.US);

        try {
            JSONObject jsonObject = new JSONObject(mappingJson.toString());

            String key = getKey(jsonObject, deviceModel);
            // No prefix match, or a key whose value is JSON null, leaves the defaults in place.
            if (key == null || jsonObject.isNull(key)) {
                return;
            }
            String json = jsonObject.getString(key);
            // The mapping value is a raw resource name; getIdentifier returns 0 when no such
            // resource exists, so an unknown name is skipped.
            int resID = mContext.getResources().getIdentifier(json, "raw", mContext.getPackageName());
            if (resID != 0) {
                getConfig(resID);
            }
        } catch (Exception e) {
            // Parse errors are only logged; whatever was loaded before stays in effect.
            e.printStackTrace();
        }
    }

    /**
     * Returns the first key, in the JSON object's iteration order, that prefixes the model, or
     * null; for model "abc123", key "abc" matches. When several keys match, that order decides the
     * winner, not the longest match.
     */
    private String getKey(JSONObject jsonObject, String model) {
        Iterator<String> keys = jsonObject.keys();
        String ret = null;
        while (keys.hasNext()) {
            String key = keys.next();
            if (model.startsWith(key)) {
                ret = key;
                break;
            }
        }
        return ret;
    }


    /**
     * Merges one raw JSON resource into the current settings: each field is overwritten only when
     * its key is present and not null.
     */
    private void getConfig(int raw) {
        ByteArrayOutputStream configJSON = IOUtils.readJson(raw, mContext);

        try {
            JSONObject json = new JSONObject(configJSON.toString());

            // isNull is true both for a missing key and for an explicit null.
            if (!json.isNull(CAMERA_PARAMS_OBJECT_KEY)) {
                JSONObject cameraParams = json.getJSONObject(CAMERA_PARAMS_OBJECT_KEY);
                if (!cameraParams.isNull(FOCUS_MODE_KEY)) {
                    mCameraParameters.FOCUS_MODE = cameraParams.getString(FOCUS_MODE_KEY);
                }
            }

            if (!json.isNull(CAPTURING_PARAMS_OBJECT_KEY)) {
                JSONObject capturingParams = json.getJSONObject(CAPTURING_PARAMS_OBJECT_KEY);
                if (!capturingParams.isNull(OVERLAY_SCALE_KEY)) {
                    mCapturingParams.overlayScale = capturingParams.getDouble(OVERLAY_SCALE_KEY);
                }
                if (!capturingParams.isNull(MIN_IMAGE_SIZE_KEY)) {
                    mCapturingParams.minImageSize = capturingParams.getInt(MIN_IMAGE_SIZE_KEY);
                }
                if (!capturingParams.isNull(MIN_BLURINESS_KEY)) {
                    mCapturingParams.minBluriness = capturingParams.getDouble(MIN_BLURINESS_KEY);
                }
            }
            if (!json.isNull(MULTI_CAPTURE_OBJECT_KEY)) {
                JSONObject multiCaptureParams = json.getJSONObject(MULTI_CAPTURE_OBJECT_KEY);
                if (!multiCaptureParams.isNull(COEFFICIENTS_ARRAY_KEY)) {
                    // Cleared only when a new array is present, so a file without coefficients
                    // keeps the earlier list.
                    mCoefficients.clear();
                    JSONArray coefficientArray = multiCaptureParams.getJSONArray(COEFFICIENTS_ARRAY_KEY);
                    for (int i = 0; i < coefficientArray.length(); i++) {
                        // Narrowed from double to float, so values beyond float precision are
                        // rounded.
                        float coefficient = (float) coefficientArray.getDouble(i);
                        mCoefficients.add(coefficient);
                    }
                }
            }
        } catch (Exception e) {
            // An exception midway keeps the fields already set before it, so a partly bad file
            // still applies in part.
            e.printStackTrace();
        }
    }

    public void passCameraParams(Camera.Parameters params) {
        // The focus mode is applied only if the camera lists it; a mode the camera does not list
        // leaves the current one.
        if (params.getSupportedFocusModes().contains(mCameraParameters.FOCUS_MODE)) {
            params.setFocusMode(mCameraParameters.FOCUS_MODE);
        }
        List<int[]> range = params.getSupportedPreviewFpsRange();
        // Takes the last listed fps range. Android sorts these ranges in ascending order, so this
        // is the highest one.
        int max[] = range.get(range.size() - 1);
        params.setPreviewFpsRange(max[0], max[1]);
        // 100 is the top of the JPEG quality range.
        params.setJpegQuality(100);
        // Stores the object that was passed in, so later changes by the caller show through
        // getCameraParams.
        this.mParams = params;
    }

    public Camera.Parameters getCameraParams() {
        return mParams;
    }

    public CapturingParameters getCapturingParameters() {
        return mCapturingParams;
    }

    public ArrayList<Float> getCoefficients() {
        return mCoefficients;
    }

    /**
     * FOCUS_MODE stays null until a config sets it.
     */
    private class CameraParameters {
        public String FOCUS_MODE;
    }
}
