/*
 * Base for drawable clips that hold a size, a tint color, a base color and a blend mode, which
 * onActivate turns into a ColorMatrix color filter on the clip's paint. Blend modes are kept as
 * ints (0 none, 1 default, 2 replace) and converted to and from names when reading DrawOptions and
 * writing state. Setters that change the color, size or base color call deactivate. The
 * constructor and saveTo use the same keys, and neither reads nor writes width and height.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.StateWriter;

public abstract class Clip extends ScrapDrawable {
	public Clip() {}

	public Clip(String section, DrawOptions options) {
		super(section, options);
		color = options.readInt("color", 0xFFFFFFFF);
		baseRed = options.readFloat("baseRed", 255f);
		baseGreen = options.readFloat("baseGreen", 255f);
		baseBlue = options.readFloat("baseBlue", 255f);
		blendMode = parseBlendMode(options.readString("blendMode", "none"));
		flags = options.readInt("flags", 0);
	}

	static final int parseBlendMode(String s) {
		// The comparison is case-sensitive and any other string maps to 0, so "Replace" or an
		// unknown name gives no blending.
		return s.equals("replace") ? 2 : (s.equals("default") ? 1 : 0);
	}

	/**
	 * Inverse of parseBlendMode; any value other than 1 or 2 gives "none".
	 */
	static final String blendModeName(int mode) {
		String res;
		switch (mode) {
			case 2:
				res = "replace";
				break;
			case 1:
				res = "default";
				break;
			default:
				res = "none";
		}
		return res;
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected int color = 0xFFFFFFFF;
	/**
	 * Base channels use the 0-255 scale; with the default of 255, default blending is a plain
	 * multiply by the tint color.
	 */
	protected float baseRed = 255f;
	protected float baseGreen = 255f;
	protected float baseBlue = 255f;
	protected int blendMode = 0;
	private final ColorMatrix colorMatrix = new ColorMatrix();
	protected float width;
	protected float height;
	protected int flags;

	public abstract float getAspectRatio();

	public final void setSize(float w, float h) {
		// Negative or unchanged sizes are ignored, so deactivate runs only on a real change.
		if (w >= 0f && h >= 0f && (w != width || h != height)) {
			width = w;
			height = h;
			deactivate();
		}
	}

	public final void setBaseColor(float r, float g, float b, int blendMode) {
		baseRed = r;
		baseGreen = g;
		baseBlue = b;
		this.blendMode = blendMode;
		deactivate();
	}

	/**
	 * Static paints are shared by all clips, so their colors are set again on every call.
	 */
	private static final Paint crossPaint = new Paint();
	private static final Paint backgroundPaint = new Paint();

	protected final void drawCross(Canvas canvas) {
		crossPaint.setColor(0xFFFF0000);
		backgroundPaint.setColor(0xFFFFFFFF);
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		canvas.drawLine(0, 0, width, height, crossPaint);
		canvas.drawLine(width, 0, 0, height, crossPaint);
	}

	@Override
	protected void onActivate(AssetStore library) {
		// With no blending the filter is removed and the clip deactivated at once instead of
		// building a matrix.
		if (blendMode == 0) {
			paint.setColorFilter(null);
			deactivate();
			return;
		} else {
			switch (blendMode) {
				case 2:
					// replace the dominant base channel with the target color
					float r = Color.red(color) / 255f;
					float g = Color.green(color) / 255f;
					float b = Color.blue(color) / 255f;
					float a = Color.alpha(color) / 255f;
					// Replace mode maps the strongest base channel onto the tint; red wins only if
					// strictly greater than both others, otherwise green if greater than blue,
					// else blue. Example for red: a pure red pixel (255,0,0) with tint (0,128,255)
					// gives output R 0, G about 128 and B 255, which is the tint itself.
					if (baseRed > baseGreen && baseRed > baseBlue)
						colorMatrix.set(new float[] {
								r, (1 - r) / 2, (1 - r) / 2, 0, 0,
								g, 1, -g, 0, 0,
								b, -b, 1, 0, 0,
								0, 0, 0, a, 0 });
					else if (baseGreen > baseBlue)
						colorMatrix.set(new float[] {
								1, r, -r, 0, 0,
								(1 - g) / 2, g, (1 - g) / 2, 0, 0,
								-b, b, 1, 0, 0,
								0, 0, 0, a, 0 });
					else
						colorMatrix.set(new float[] {
								1, -r, r, 0, 0,
								-g, 1, g, 0, 0,
								(1 - b) / 2, (1 - b) / 2, b, 0, 0,
								0, 0, 0, a, 0 });
					break;
				default:
					// Default mode scales each channel by tint over base, so a pixel equal to the
					// base becomes the tint; for example, base red 200 and tint red 100 give a
					// factor of 0.5. The max with 1 avoids dividing by a zero base channel.
					float r2 = Color.red(color) / Math.max(baseRed, 1f);
					float g2 = Color.green(color) / Math.max(baseGreen, 1f);
					float b2 = Color.blue(color) / Math.max(baseBlue, 1f);
					float a2 = Color.alpha(color) / 255f;
					colorMatrix.setScale(r2, g2, b2, a2);
			}
			// A new filter object is built on each activation from the reused matrix.
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(f);
		}
	}

	@Override
	public void saveTo(StateWriter s) {
		s.writeInt("color", color);
		s.writeFloat("baseRed", baseRed);
		s.writeFloat("baseGreen", baseGreen);
		s.writeFloat("baseBlue", baseBlue);
		s.writeString("blendMode", blendModeName(blendMode));
		s.writeInt("flags", flags);
	}

	/**
	 * Unlike the other setters, this one does not call deactivate.
	 */
	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setColor(int color) {
		this.color = color;
		deactivate();
	}

	public final int getColor() {
		return color;
	}

	public final int getBlendMode() {
		return blendMode;
	}

	@Override
	public final float getWidth() {
		return width;
	}

	@Override
	public final float getHeight() {
		return height;
	}
}
