/*
 * Shows one capture's outcome from its intent extras: it decodes the image file named by
 * "result-path" into the image view, and writes the "result-error-code" integer as text, or 100 if
 * that extra is absent. It then fills six value views from the "results" map. All of this runs
 * once in onCreate, after setContentView, because each findViewById needs the inflated layout.
 */
package com.sytalix.cloroxpool.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytalix.cloroxpool.R;

import java.util.HashMap;

public class KikCaptureDetailsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kikcameraplugin_activity_kik_capture_details);

		@SuppressWarnings("unchecked")
		HashMap<String, String> results = (HashMap<String, String>) getIntent()
				.getSerializableExtra("results");

		ImageView image = findViewById(R.id.kikcameraplugin_image);

		String imagePath = getIntent().getStringExtra("result-path");
		System.err.println(imagePath);
		// If the file can't be decoded, decodeFile returns null and the image view shows nothing.
		image.setImageBitmap(BitmapFactory.decodeFile(imagePath));

		((TextView) findViewById(R.id.kikcameraplugin_status))
				.setText(Integer.toString(getIntent().getIntExtra(
						"result-error-code", 100)));
		
		// Without a results map the value views keep their layout text, and a key missing from the
		// map yields null.
		if (results != null) {
			((TextView) findViewById(R.id.kikcameraplugin_value1))
					.setText(results.get("Hardness"));
			((TextView) findViewById(R.id.kikcameraplugin_value2))
					.setText(results.get("Total Chlorine"));
			((TextView) findViewById(R.id.kikcameraplugin_value3))
					.setText(results.get("Free Chlorine"));
			((TextView) findViewById(R.id.kikcameraplugin_value4))
					.setText(results.get("pH"));
			((TextView) findViewById(R.id.kikcameraplugin_value5))
					.setText(results.get("Total Alkanity"));
			((TextView) findViewById(R.id.kikcameraplugin_value6))
					.setText(results.get("Cynuric Acid"));
		}

	}
}
