/*
 * Decodes image files into bitmaps that fit within given bounds, and rotates bitmaps.
 */
package com.selroza.market.util.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具类
 */
public class BitmapUtil {

	/**
	 * 按原比例缩小到maxWidth×maxHeight以内（不放大）。先按2的幂采样解码，再精确缩放。
	 * 优先解码为RGB_565，省一半内存（有透明度的图系统仍解码为ARGB_8888）。任何失败（包括内存不足）返回null
	 */
	public static Bitmap getEqualRatioThumbnailBitmap(String path, float maxWidth, float maxHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeFile(path, options);
			int width = options.outWidth;
			int height = options.outHeight;
			// A failed bounds decode leaves the dimensions unset, so a file that is not an image
			// returns null before any full decode is attempted.
			if (width <= 0 || height <= 0) {
				return null;
			}
			float scale = Math.min(1f, Math.min(maxWidth / width, maxHeight / height));
			// max(1, …) stops a very small scale from producing a zero target size, which
			// createScaledBitmap would reject.
			int dstWidth = Math.max(1, Math.round(width * scale));
			int dstHeight = Math.max(1, Math.round(height * scale));
			int sampleSize = 1;
			// For example, fitting 4000×3000 into 480×480 gives scale 0.12 and a 480×360 target.
			// Halving passes while both halved sizes still cover the target: 2000×1500, then
			// 1000×750, then 500×375. The next step, 250, fails, so sampleSize is 8, the image
			// decodes at 500×375, and it is then scaled to 480×360.
			while (width / (sampleSize * 2) >= dstWidth && height / (sampleSize * 2) >= dstHeight) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = decodeFile(path, options);
			if (bitmap != null && (bitmap.getWidth() > dstWidth || bitmap.getHeight() > dstHeight)) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
				// createScaledBitmap may hand back the same object, and recycling that would
				// destroy the result.
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a new stream on every call, because the bounds pass consumes its stream and the second
	 * decode needs a fresh one.
	 */
	private static Bitmap decodeFile(String path, BitmapFactory.Options options) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 返回旋转degrees度后的新图（负数为逆时针），原图不回收，由调用者处理
	 */
	public static Bitmap rotateBitmap(Bitmap src, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For angles that are not multiples of 90, the result is larger than the source so the
		// rotated corners fit, and filtering smooths the edges.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
}
