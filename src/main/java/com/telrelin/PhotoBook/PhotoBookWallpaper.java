/*
 * Shows one stored page image per home screen as a live wallpaper. Each engine decodes the
 * numbered page files from the app's files directory into a bitmap list when it is created and
 * again on a "refresh" command. The horizontal wallpaper offset chooses the page. Each redraw
 * locks the surface, paints black, draws the chosen page scaled to fit and centred, and posts the
 * frame.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Live wallpaper showing the pages that the editor saved as wallpaper_1.jpg, wallpaper_2.jpg, ...:
 * one page for each home screen.
 */
public class PhotoBookWallpaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new PageEngine();
	}

	class PageEngine extends Engine {
		private final List<Bitmap> mPages = new ArrayList<Bitmap>();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private float mOffset;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			loadPages();
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// Any other command is ignored; null means no result bundle.
			if ("refresh".equals(action)) {
				loadPages();
				drawFrame();
			}
			return null;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// xOffset runs from 0 at the first home screen to 1 at the last.
			mOffset = xOffset;
			drawFrame();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawFrame();
			}
		}

		private void loadPages() {
			mPages.clear();
			// Numbering starts at 1 and stops at the first missing file, so files after a gap are
			// never loaded.
			for (int i = 1; ; i++) {
				File page = new File(getFilesDir(), String.format("wallpaper_%d.jpg", i));
				if (!page.exists()) break;
				mPages.add(BitmapFactory.decodeFile(page.getAbsolutePath()));
			}
		}

		private void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			// lockCanvas returns null while the surface is not ready, and then nothing is drawn.
			Canvas c = holder.lockCanvas();
			if (c != null) {
				try {
					draw(c);
				} finally {
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		/**
		 * Draw the page of the current home screen, fitted to the canvas.
		 */
		void draw(Canvas c) {
			c.drawColor(Color.BLACK);
			if (!mPages.isEmpty()) {
				// With three pages, offset 0.5 gives round(0.5 * 2) = 1, the middle page.
				Bitmap page = mPages.get(Math.round(mOffset * (mPages.size() - 1)));
				// The smaller ratio makes the whole page fit: a 1000x500 page on a 500x800 canvas
				// gets scale 0.5, so it is drawn at 500x250 with top 275.
				float scale = Math.min((float) c.getWidth() / page.getWidth(), (float) c.getHeight() / page.getHeight());
				float width = page.getWidth() * scale;
				float height = page.getHeight() * scale;
				float left = (c.getWidth() - width) / 2;
				float top = (c.getHeight() - height) / 2;
				c.drawBitmap(page, null, new RectF(left, top, left + width, top + height), mPaint);
			}
		}
	}
}
