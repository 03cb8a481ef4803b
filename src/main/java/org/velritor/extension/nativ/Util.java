package org.velritor.extension.nativ;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.velritor.extension.Extension;

public class Util {

	/**
	 * Decodes the image so that neither side exceeds maxSize, keeping the aspect ratio, and turns
	 * it upright by its EXIF orientation. Returns null when nothing decodes.
	 */
	static Bitmap decodeBitmapAndApplyExifRotation(Uri uri, int maxSize) throws IOException {
		// The bytes are kept in memory because a stream reads only once, and they are read three
		// times: for bounds, pixels and EXIF.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = Extension.mainContext.getContentResolver().openInputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		byte[] data = out.toByteArray();
		// The sample size only halves while the result stays at least maxSize; the matrix scales
		// down the rest of the way.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// For a 400x200 image and maxSize 100, 400/2 and 400/4 are still at least 100 but 400/8 is
		// 50, so the sample size is 4 and the image decodes at 100x50.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		// Capped at 1 so a smaller image is never enlarged; in the example above the scale is 1.
		float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Only the three rotations turn the image; every other orientation, flips included, gets
		// just the scale.
		switch (new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
		}
		Bitmap photo = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the same bitmap when the matrix changes nothing, and
		// recycling it then would spoil the result.
		if (photo != bitmap) {
			bitmap.recycle();
		}
		return photo;
	}

	/**
	 * A width x height picture of the photo, centred and cropped to fill it.
	 */
	static Bitmap createThumbnail(Bitmap photo, int width, int height) {
		return ThumbnailUtils.extractThumbnail(photo, width, height);
	}
}
