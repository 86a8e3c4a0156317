package com.sytalix.cloroxpool.utils;

import java.io.File;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MatUtils {
	/**
	 * Writes the Mat as an image file (JPEG by its name). A colour Mat is RGB or RGBA and is turned
	 * into the BGR that OpenCV writes; a mask is written as it is.
	 */
	public static void saveMatImage(File file, Mat mat, boolean colour) throws IOException {
		if (mat.empty()) {
			throw new IOException("No image to write to " + file);
		}
		Mat out = mat;
		if (colour && mat.channels() == 4) {
			out = new Mat();
			Imgproc.cvtColor(mat, out, Imgproc.COLOR_RGBA2BGR);
		} else if (colour && mat.channels() == 3) {
			out = new Mat();
			Imgproc.cvtColor(mat, out, Imgproc.COLOR_RGB2BGR);
		}
		if (!Imgcodecs.imwrite(file.getAbsolutePath(), out)) {
			throw new IOException("Cannot write " + file);
		}
	}
}
