/*
 * Cordova plugin that opens the camera activity for a scan and turns its outcome into a JavaScript
 * callback. execute handles only the openLitmusScanner action: it reads an automatic flag from
 * args[0] and a strip profile from args[2], stores the callback context and starts the activity
 * with REQUEST_CODE_CAMERA. onActivityResult answers that request. A colour-matching success goes
 * to success with the chemical map and image path. Colour-matching or capture failures go to
 * error. A user cancel goes to success with cancel codes. The stored callback context links the
 * two calls, so only the most recent scan request is answered.
 */
package com.sytalix.cloroxpool;

import android.app.Activity;
import android.content.Intent;

import com.sytalix.cloroxpool.activities.KikCameraActivity;
import com.sytalix.cloroxpool.shared.Constants;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LitmusScanner extends CordovaPlugin {

    public static final String OPEN_SCANNER_KEY = "openLitmusScanner";
    public static final String AUTOMATIC_KEY = "automatic";

    /**
     * Tags this plugin's activity result; results with any other code go to the base class.
     */
    public static final int REQUEST_CODE_CAMERA = 9876;

    /**
     * Set when the activity starts and read when its result arrives; each new scan replaces it.
     */
    private CallbackContext mCallbackContext;
    private String mImagePathName;
    /**
     * Payloads are a JSON object whose callbackResult value is itself a JSON string, not a nested
     * object.
     */
    public final static String CALLBACK_RESULT_KEY = "callbackResult";

    public final static String ERRORS_KEY = "errors";
    public final static String IMAGE_PATHNAME_KEY = "filePath";
    public final static String ERROR_CODE_KEY = "errorCode";
    public final static String SUB_ERROR_KEY = "errorSubcode";
    public final static String CM_RESULT_KEY = "cmResult";

    /**
     * A cancel reports codes 0 and 0 through success, the same codes as a successful scan, so
     * callers must tell them apart by the rest of callbackResult.
     */
    public final static int CANCEL_ERR_CODE = 0;
    public final static int CANCEL_ERR_SUBCODE = 0;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // args[0]: automatic mode, args[2]: strip profile
        if (action.equals(OPEN_SCANNER_KEY)) {
            // optBoolean gives true when args[0] is missing or not boolean-like; a missing or
            // non-integer args[2] gives strip profile 0; args[1] is not read.
            startCameraActivity(args.optBoolean(0, true),getIntFromJsonArr(args,2, 0), callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is not handled here.
        return false;
    }

    private void startCameraActivity(boolean automatic, int stripProfile, CallbackContext callbackContext) {
        // Registers this plugin to receive onActivityResult for the launch below.
        cordova.setActivityResultCallback(this);
        Intent intent = new Intent(cordova.getActivity(), KikCameraActivity.class);
        intent.putExtra(AUTOMATIC_KEY, automatic);
        // The extra name is a literal, unlike AUTOMATIC_KEY, so the camera activity must read
        // exactly this string.
        intent.putExtra("stripProfile", stripProfile);
        cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_CAMERA);
        // The result arrives through a later callback, so storing the context after the launch
        // still precedes onActivityResult.
        this.mCallbackContext = callbackContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_CAMERA) {
            HashMap<String,String> hashMap = new HashMap<String, String>();

            if (resultCode == Activity.RESULT_OK) {
                // A missing status extra reads as -1. A status matching neither constant below
                // sends no callback at all.
                int captureResultStatus = data.getIntExtra("colorMatchingResultStatus", -1);
                // check if this is a success response
                if (captureResultStatus == Constants.COLOR_MATCHING_SUCCESS) {
                    mImagePathName = data.getExtras().getString("imageFilename");
                    System.out.println("**** Image Path Name: " + mImagePathName);
                    // update caller data on success response
                    HashMap chemResults = (HashMap) data.getSerializableExtra("chemicals");
                    // The path goes into the chemicals map itself, so one JSON string carries the
                    // results plus a filePath entry.
                    chemResults.put(IMAGE_PATHNAME_KEY, mImagePathName);
                    hashMap.put(CALLBACK_RESULT_KEY, new JSONObject(chemResults).toString());
                    hashMap.put(ERROR_CODE_KEY, "0");
                    hashMap.put(SUB_ERROR_KEY, "0");
                    // update caller on success
                    mCallbackContext.success(new JSONObject(hashMap));        
                
                } else if (captureResultStatus == Constants.COLOR_MATCHING_ERR) {
                    int cmErrorCode = data.getIntExtra("colorMatchingErrorCode", 0);
                    // Reports the status constant as errorCode and the activity's code as subcode;
                    // a missing code reads as 0.
                    this.exitWithErrorCallback(Constants.COLOR_MATCHING_ERR, cmErrorCode);
                }

            } else if (resultCode == Constants.CAPTURING_ERR){
                HashMap<String,String> subHashMap = new HashMap<String, String>();
                // Codes here are strings, so the JSON holds "1", while the cancel and
                // colour-matching error paths put integers.
                subHashMap.put(ERROR_CODE_KEY, "1");
                // A missing capture code reads as 0.
                int captureError = data.getIntExtra("capturingErrorCode",0);
                subHashMap.put(SUB_ERROR_KEY, Integer.toString(captureError));
                hashMap.put(CALLBACK_RESULT_KEY, new JSONObject(subHashMap).toString());
                mCallbackContext.error(new JSONObject(hashMap));

            } else if (resultCode == Activity.RESULT_CANCELED){
                HashMap<String,Integer> subHashMap = new HashMap<String, Integer>();
                subHashMap.put(ERROR_CODE_KEY, CANCEL_ERR_CODE);
                subHashMap.put(SUB_ERROR_KEY, CANCEL_ERR_SUBCODE);
                hashMap.put(CALLBACK_RESULT_KEY, new JSONObject(subHashMap).toString());
                // A cancel is reported through success, not error.
                mCallbackContext.success(new JSONObject(hashMap));
            }
        
        } else {
            // Results from other request codes are passed to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Falls back to defaultVal when the index is out of range or the value cannot be converted;
     * org.json also parses numeric strings, so "3" gives 3.
     */
    private int getIntFromJsonArr(JSONArray args, int location, int defaultVal) {
        int ret;
        try {
            ret = args.getInt(location);
        } catch (JSONException ignore) {
            ret = defaultVal;
        }
        return ret;
    }

    /**
     * Both codes are stored as integers, and the map is serialized into the callbackResult string
     * before error is called.
     */
    private void exitWithErrorCallback(int errorCode, int cmErrorCode) {
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        HashMap<String, String> returnObject = new HashMap<String,String>();

        hashMap.put(ERROR_CODE_KEY, errorCode);
        hashMap.put(SUB_ERROR_KEY, cmErrorCode);
        returnObject.put(CALLBACK_RESULT_KEY, new JSONObject(hashMap).toString());

        mCallbackContext.error(new JSONObject(returnObject));
    }
}
