/*
 * Contract for a rotatable rectangle that can be moved edge by edge and hit-tested.
 */
package com.telrelin.PhotoBook;

import android.graphics.RectF;

public interface InteractiveRectangle {
	
	/**
	 * The flags are separate bits, so FLAGS_MOVE, FLAGS_SCALE and FLAGS_ROTATE combine to 7.
	 */
	static final int FLAGS_MOVE = 1;
	static final int FLAGS_SCALE = 1 << 1;
	static final int FLAGS_ROTATE = 1 << 2;
	static final int FLAGS_KEEP_AR = 1 << 3;
	
	RectF getRect();
	float getAngle();
	void setAngle(float angle);
	void displaceRect(float dLeft, float dTop, float dRight, float dBottom);
	boolean containsPoint(float x, float y, float margin);
	int getFlags();
}
