package com.telrelin.PhotoBook;

import android.graphics.RectF;

public interface InteractiveRectangle {
	
	static final int FLAGS_MOVE = 1;
	static final int FLAGS_SCALE = 1 << 1;
	static final int FLAGS_ROTATE = 1 << 2;
	static final int FLAGS_KEEP_AR = 1 << 3;
	
	RectF getRect();
	float getAngle();
	void setAngle(float degrees);
	void displaceRect(float deltaX, float deltaY, float mult, float degrees);
	boolean containsPoint(float x, float y, float margin);
	int getFlags();
}
