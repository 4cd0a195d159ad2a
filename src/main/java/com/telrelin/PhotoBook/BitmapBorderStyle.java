/*
 * Border style that reads an optional border bitmap, an optional mask bitmap and four padding
 * fractions from DrawOptions, and writes them back under the same keys in saveTo. The draw method
 * sets the given color and then paints the bitmap with the inherited paint. The drawMask method
 * paints the mask with a shared multiply paint. The applyPadding method shrinks a rectangle by
 * fractions of its own size.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.Recyclable;
import com.telrelin.persistence.StateWriter;

public class BitmapBorderStyle extends BorderStyle {
	private final BitmapHolder bitmap;
	private final BitmapHolder mask;
	/**
	 * Shared by every instance, so its settings must not be changed per style; MULTIPLY keeps the
	 * destination only where the mask is bright.
	 */
	private static final Paint multiplyPaint;
	/**
	 * Each side is a fraction of the rectangle's size, not pixels, and the default of 0 leaves
	 * that side unchanged.
	 */
	private final RectF padding = new RectF();

	static {
		multiplyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}

	public BitmapBorderStyle(String section, DrawOptions options) {
		super(section, options);
		Recyclable obj = options.readRecyclable("bitmap");
		bitmap = (obj == null ? null : new BitmapHolder(obj));
		obj = options.readRecyclable("mask");
		mask = (obj == null ? null : new BitmapHolder(obj));
		padding.left = options.readFloat("paddingLeft", 0f);
		padding.top = options.readFloat("paddingTop", 0f);
		padding.right = options.readFloat("paddingRight", 0f);
		padding.bottom = options.readFloat("paddingBottom", 0f);
	}

	@Override
	public final void draw(Canvas canvas, float f, float f2, int color, RenderState renderState) {
		if (bitmap != null) {
			// The color is applied before the bitmap is drawn with paint.
			setColor(color);
			bitmap.draw(canvas, f, f2, renderState, paint);
		}
	}

	@Override
	public final void drawMask(Canvas canvas, float f, float f2, RenderState renderState) {
		if (mask != null)
			mask.draw(canvas, f, f2, renderState, multiplyPaint);
	}

	@Override
	public final void applyPadding(RectF rectF) {
		// The width and height are taken before any edge moves, so all four offsets use the
		// original size; for example, a 200-wide rectangle with left 0.1 and right 0.05 moves its
		// left edge by +20 and its right edge by -10.
		float w = rectF.width();
		float h = rectF.height();
		rectF.left += w * padding.left;
		rectF.right -= w * padding.right;
		rectF.top += h * padding.top;
		rectF.bottom -= h * padding.bottom;
	}

	@Override
	public final void saveTo(StateWriter writer) {
		super.saveTo(writer);
		// A missing bitmap or mask is written as null, matching the null check in the constructor.
		writer.writeRecyclable("bitmap", (bitmap == null ? null : bitmap.getResource()));
		writer.writeRecyclable("mask", (mask == null ? null : mask.getResource()));
		writer.writeFloat("paddingLeft", padding.left);
		writer.writeFloat("paddingTop", padding.top);
		writer.writeFloat("paddingRight", padding.right);
		writer.writeFloat("paddingBottom", padding.bottom);
	}
}
