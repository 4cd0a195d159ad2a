/*
 * One colour stop of a gradient: a position along the gradient and an ARGB colour, identified by a
 * UUID string so it can be stored in persisted lists. New and copied stops get a fresh random id,
 * while the options constructor reuses the stored id and falls back to position 0 and opaque
 * white.
 */
package com.telrelin.PhotoBook;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.Identifiable;
import com.telrelin.persistence.StateWriter;

import java.util.UUID;

public class GradientStop implements Identifiable {
	final String uuid;
	float position;
	int color;

	public GradientStop(float position, int color) {
		uuid = UUID.randomUUID().toString();
		this.position = position;
		this.color = color;
	}

	public GradientStop(GradientStop gradientStop) {
		this(gradientStop.position, gradientStop.color);
	}

	public GradientStop(String uuid, DrawOptions options) {
		this.uuid = uuid;
		position = options.readFloat("position", 0f);
		color = options.readInt("color", 0xFFFFFFFF);
	}

	public final float getPosition() {
		return position;
	}

	public final int getColor() {
		return color;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	@Override
	public final void saveTo(StateWriter writer) {
		writer.writeFloat("position", position);
		writer.writeInt("color", color);
	}

	@Override
	public final String getId() {
		return uuid;
	}
}
