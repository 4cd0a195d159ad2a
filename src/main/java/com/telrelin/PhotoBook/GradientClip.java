/*
 * Clip that fills its area with a linear gradient built from an ordered list of colour stops at an
 * angle in degrees. onActivate turns the current size, angle and stops into a shader on the paint,
 * and draw only paints the prepared rectangle with it, which is why setAngle deactivates the clip.
 * A new clip starts black to white, and the options constructor reads the angle and stops that
 * saveTo writes.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.FloatMath;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.StateWriter;

import java.util.ArrayList;

public class GradientClip extends Clip {
	public GradientClip() {
		stops.add(new GradientStop(0, 0xFF000000));
		stops.add(new GradientStop(1, 0xFFFFFFFF));
	}

	/**
	 * Copies only the angle and the stops; each copied stop gets a new random id, so the copy
	 * shares no stop objects with the source.
	 */
	public GradientClip(GradientClip gd) {
		angle = gd.angle;
		for (GradientStop stop : gd.stops)
			stops.add(new GradientStop(stop));
	}

	public GradientClip(String section, DrawOptions options) {
		super(section, options);
		angle = options.readFloat("angle", 0f);
		options.readList(stops, GradientStop.class);
	}

	final ArrayList<GradientStop> stops = new ArrayList<GradientStop>();
	float angle = 0f;
	/**
	 * Drawing rectangle, sized to the clip in onActivate.
	 */
	final RectF bounds = new RectF();

	public final GradientStop getStop(int i) {
		return stops.get(i);
	}

	public final int getStopCount() {
		return stops.size();
	}

	public final float getAngle() {
		return angle;
	}

	public final void setAngle(float angle) {
		this.angle = angle;
		deactivate();
	}

	@Override
	public final float getAspectRatio() {
		return 1f;
	}

	@Override
	public final void draw(Canvas canvas, RenderState rs) {
		// Only paints the rectangle; the shader must already have been set by onActivate.
		setFlags(rs.flags);
		canvas.drawRect(bounds, paint);
	}

	@Override
	protected final void onActivate(AssetStore lib) {
		super.onActivate(lib);
		bounds.set(0, 0, width, height);
		// Degrees to radians.
		float normangle = angle / 180f * (float) Math.PI;
		float x = FloatMath.cos(normangle);
		float y = FloatMath.sin(normangle);
		float cX = bounds.centerX();
		float cY = bounds.centerY();
		// half of the gradient vector, stretched to reach the edge of the bounds
		float dx;
		float dy;
		// The larger of |x| and |y| is scaled to reach an edge: angle 0 gives dx=cX, dy=0, a line
		// from the left edge to the right edge; 45 degrees on 100x100 gives dx and dy of about 50,
		// corner to corner.
		if (Math.abs(x) > Math.abs(y)) {
			dx = Math.signum(x) * cX;
			dy = y / Math.abs(x) * cY;
		} else {
			dx = x / Math.abs(y) * cX;
			dy = Math.signum(y) * cY;
		}
		int count = stops.size();
		int[] colors = new int[count];
		float[] positions = new float[count];
		// Stop colours and positions go into parallel arrays in list order, as LinearGradient
		// takes them.
		for (int i = 0; i < count; i++) {
			GradientStop stop = stops.get(i);
			colors[i] = stop.getColor();
			positions[i] = stop.getPosition();
		}
		LinearGradient gradient = new LinearGradient(cX - dx, cY - dy, cX + dx, cY + dy, colors, positions,
				Shader.TileMode.CLAMP);
		paint.setShader(gradient);
		paint.setFlags(paint.getFlags() | Paint.DITHER_FLAG);
	}

	@Override
	public final void saveTo(StateWriter writer) {
		super.saveTo(writer);
		writer.writeFloat("angle", angle);
		writer.writeList(stops);
	}
}
