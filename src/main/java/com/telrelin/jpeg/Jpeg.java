/*
 * Singleton wrapper over a native JPEG library, with one pixel buffer shared by encoding and
 * region decoding. Methods that use the buffer are synchronized on the single instance. Encoding
 * calls openEncoder, then encodeBitmap, then closeEncoder. Decoding draws a file region at a scale
 * of n/8, strip by strip.
 */
package com.telrelin.jpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.telrelin.PhotoBook.ErrorReporter;

public class Jpeg {
	static final Jpeg instance = new Jpeg();

	public static Jpeg getInstance() {
		return instance;
	}

	private boolean libraryLoaded = false;

	private Jpeg() {
		try {
			System.loadLibrary("jpgutil"); //$NON-NLS-1$
			libraryLoaded = true;
		} catch (Throwable t) {
		}
		// Runs even if the library failed to load, so buffer size is known either way.
		lineBuffer = allocIntBuffer(512 * 1024);
	}

	private static int[] allocIntBuffer(int preferedSizeInt) {
		for (;;) {
			try {
				return new int[preferedSizeInt];
			} catch (OutOfMemoryError e) {
				// Halving goes 524288, 262144 and so on; once the size falls below 8192 ints, the
				// error is rethrown.
				if (preferedSizeInt < 8 * 1024) {
					throw e;
				}
				preferedSizeInt /= 2;
			}
		}
	}

	private final int[] lineBuffer;

	public final synchronized void encodeBitmap(Bitmap bitmap, int quality) {
		// The whole bitmap is copied with stride equal to its width, so width times height must
		// fit in the buffer.
		bitmap.getPixels(lineBuffer, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());
		encodeLines(lineBuffer, quality);
	}

	public final synchronized void openEncoder(String outputFile, int width,
			int height) {
		startEncode(outputFile, width, height);
	}

	public final synchronized void closeEncoder() {
		finishEncode();
	}

	/**
	 * Draw a region of the specified JPEG file.
	 */
	public final synchronized boolean drawJpegRegion(Canvas canvas,
			String file, RectF desired, int sampledWidth, int sampledHeight,
			float sampledRatio) {
		if (!file.endsWith(".jpg") && !file.endsWith(".jpeg")) {
			return false;
		}
		if (!libraryLoaded) {
			return false;
		}
		// Example: sampledRatio 0.3 gives ceil(2.4) = 3, so jpegRatio is 0.375; the scale is
		// clamped to 1..8.
		int scaleInt = (int) Math.ceil(sampledRatio * 8);
		if (scaleInt <= 0) {
			scaleInt = 1;
		} else if (scaleInt > 8) {
			scaleInt = 8;
		}
		float jpegRatio = scaleInt / 8f;
		float adjTop = jpegRatio * desired.top;
		float adjLeft = jpegRatio * desired.left;
		// Floored to whole decoded pixels; a negative remainder shifts the draw. Example:
		// desired.top 10 at 0.375 gives adjTop 3.75, top 3, topAdj -0.75.
		int top = (int) Math.max(Math.floor(adjTop), 0);
		int left = (int) Math.max(Math.floor(adjLeft), 0);
		float topAdj = top - adjTop;
		float leftAdj = left - adjLeft;
		int width = (int) Math.ceil(desired.width() * jpegRatio);
		int height = (int) Math.ceil(desired.height() * jpegRatio);
		width = Math.min(width,
				(int) Math.floor(sampledWidth * jpegRatio) - left);
		height = Math.min(height,
				(int) Math.floor(sampledHeight * jpegRatio) - top);
		final int saved = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Maps decoded pixels back to sampled coordinates, here 0.3 / 0.375 = 0.8.
		canvas.scale(sampledRatio / jpegRatio, sampledRatio / jpegRatio);
		try {
			startDecode(file, scaleInt);
			while (height > 0) {
				int rows = decodeLines(left, top, width, height, lineBuffer);
				if (rows > 0) {
					canvas.drawBitmap(lineBuffer, 0, width, leftAdj, topAdj,
							width, rows, false, null);
				}
				// Advances by rows minus one, so the next strip starts on the last row just drawn.
				top += rows - 1;
				topAdj += rows - 1;
				height -= rows - 1;
				if (rows <= 1) {
					break;
				}
			}
			return true;
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			// Runs on success and failure alike, ending the decode and restoring the canvas
			// matrix.
			finishDecode();
			canvas.restoreToCount(saved);
		}
		return false;
	}

	public final boolean getLibraryLoaded() {
		return libraryLoaded;
	}

	private native void finishEncode();

	private native int decodeLines(int left, int top, int width, int height,
			int[] pixels);

	private native void startDecode(String file, int scale);

	private native void finishDecode();

	private native void startEncode(String outfile, int width, int height);

	private native int encodeLines(int[] pixels, int quality);

	public final int getBufferSize() {
		return lineBuffer.length;
	}

}
