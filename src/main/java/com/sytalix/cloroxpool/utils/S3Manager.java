package com.sytalix.cloroxpool.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sytalix.cloroxpool.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads images with HTTP PUT to the S3 endpoint (with its bucket) that the s3_endpoint setting
 * names.
 */
public class S3Manager {
	private static final String TAG = S3Manager.class.getSimpleName();

	private final String mEndpoint;

	public S3Manager(Context context) {
		mEndpoint = context.getString(R.string.s3_endpoint);
	}

	/**
	 * PNG-compresses the bitmap and stores it under the key with the location as metadata. A
	 * failure is logged, not thrown.
	 */
	public void saveImage(Context context, Bitmap bitmap, String key, double latitude, double longitude) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mEndpoint + "/" + key).openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(png.size());
			connection.setRequestProperty("Content-Type", "image/png");
			connection.setRequestProperty("x-amz-meta-latitude", Double.toString(latitude));
			connection.setRequestProperty("x-amz-meta-longitude", Double.toString(longitude));
			try (OutputStream out = connection.getOutputStream()) {
				png.writeTo(out);
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				Log.e(TAG, "Upload of " + key + " failed with HTTP " + status);
			}
			connection.disconnect();
		} catch (IOException e) {
			Log.e(TAG, "Upload of " + key + " failed", e);
		}
	}
}
