/*
 * Describes one item on a page: an unrotated rectangle in page pixels and an angle in radians
 * about its centre, saved and loaded as five floats with no children. Subclasses draw in
 * item-local coordinates through innerDraw; draw sets up the rotation and offset, and
 * containsPoint undoes the same rotation for hit tests. The setters report changes through
 * invalidate, which subclasses may override to react to geometry changes. takeSnapshot gives
 * UndoEngine a copy with a rectangle of its own.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

/**
 * Base class for the items on a page: a rectangle, rotated about its center.
 */
public abstract class PageItem implements InteractiveRectangle, SerializableContent, DrawableContent,
		UndoEngine.State, Cloneable {

	static final String attrLeft = "left";
	static final String attrTop = "top";
	static final String attrRight = "right";
	static final String attrBottom = "bottom";
	static final String attrAngle = "angle";

	/**
	 * All five attributes default to 0, so an item saved without them loads as an empty, unrotated
	 * rectangle at the origin.
	 */
	static final Schema sSchema = new Schema(new AttributeDescriptor[] {
			new AttributeDescriptor(attrLeft, AttributeDescriptor.TYPE_FLOAT, "Left side of the item on the page in pixels", "0.0"),
			new AttributeDescriptor(attrTop, AttributeDescriptor.TYPE_FLOAT, "Top side of the item on the page in pixels", "0.0"),
			new AttributeDescriptor(attrRight, AttributeDescriptor.TYPE_FLOAT, "Right side of the item on the page in pixels", "0.0"),
			new AttributeDescriptor(attrBottom, AttributeDescriptor.TYPE_FLOAT, "Bottom side of the item on the page in pixels", "0.0"),
			new AttributeDescriptor(attrAngle, AttributeDescriptor.TYPE_FLOAT, "Rotation of the item around its center in radians", "0.0"),
	});

	private final String mId;
	/**
	 * The item's bounds before rotation; getRect hands out this live object, and changes made
	 * through it skip invalidate.
	 */
	private RectF mRect = new RectF();
	private float mAngle;
	private DrawableContent.Callback mCallback;

	public PageItem(String id) {
		mId = id;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer serializer, Attributes attributes) throws DataException {
		// Loading sets the fields directly and does not notify the callback.
		mRect.set(attributes.getFloat(attrLeft), attributes.getFloat(attrTop),
				attributes.getFloat(attrRight), attributes.getFloat(attrBottom));
		mAngle = attributes.getFloat(attrAngle);
	}

	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		attributes.setFloat(attrLeft, mRect.left);
		attributes.setFloat(attrTop, mRect.top);
		attributes.setFloat(attrRight, mRect.right);
		attributes.setFloat(attrBottom, mRect.bottom);
		attributes.setFloat(attrAngle, mAngle);
		// Null tells the serializer that an item has no children.
		return null;
	}

	@Override
	public void addChild(SerializableContent child) {
	}

	public RectF getRect() {
		return mRect;
	}

	public void setRect(float left, float top, float right, float bottom) {
		mRect.set(left, top, right, bottom);
		invalidate();
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float angle) {
		mAngle = angle;
		invalidate();
	}

	/**
	 * Move the sides by deltas given in the item's own, turned axes: the center moves by their shift
	 * turned back to the page, and the item is resized around it.
	 */
	public void displaceRect(float dLeft, float dTop, float dRight, float dBottom) {
		// The deltas are in the item's turned axes: the centre shifts by their mean, and the size
		// changes by their difference.
		float shiftX = (dLeft + dRight) / 2;
		float shiftY = (dTop + dBottom) / 2;
		double cos = Math.cos(mAngle);
		double sin = Math.sin(mAngle);
		// The local shift is turned by the angle onto the page. Example: at angle π/2 with dLeft =
		// dRight = 10, shiftX is 10 and the centre moves (0, 10), down the page, while the width
		// stays the same.
		float centerX = (float) (mRect.centerX() + cos * shiftX - sin * shiftY);
		float centerY = (float) (mRect.centerY() + sin * shiftX + cos * shiftY);
		// Example: at angle 0, dLeft = -10 and dRight = 10 leave the centre in place and widen the
		// item by 20, 10 on each side.
		float halfWidth = (mRect.width() + dRight - dLeft) / 2;
		float halfHeight = (mRect.height() + dBottom - dTop) / 2;
		mRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
		invalidate();
	}

	public void rescale(float xScale, float yScale) {
		// Scales about the page origin, so both position and size change; the angle is kept.
		mRect.set(mRect.left * xScale, mRect.top * yScale, mRect.right * xScale, mRect.bottom * yScale);
		invalidate();
	}

	public boolean containsPoint(float x, float y, float margin) {
		// Turn the point back around the center, then compare it with the unrotated rectangle
		float dX = x - mRect.centerX();
		float dY = y - mRect.centerY();
		double cos = Math.cos(mAngle);
		double sin = Math.sin(mAngle);
		// Example: a rect (300, 0, 400, 40) at π/2 has its centre at (350, 20); the point (350,
		// 60) gives xRot 40 and yRot 0, inside the half sizes 50 and 20, while (390, 20) gives
		// yRot -40, outside.
		double xRot = cos * dX + sin * dY;
		double yRot = cos * dY - sin * dX;
		// margin widens both half extents, so a positive value also accepts points just outside
		// the edges.
		return Math.abs(xRot) <= mRect.width() / 2 + margin && Math.abs(yRot) <= mRect.height() / 2 + margin;
	}

	public void setCallback(DrawableContent.Callback callback) {
		// Only stores the callback; it does not send an update.
		mCallback = callback;
	}

	public void draw(Canvas c, int flags) {
		c.save();
		// Turns about the centre in page coordinates first, converting radians to degrees for
		// Canvas.rotate, then moves the origin to the top left corner that innerDraw expects.
		c.rotate((float) (mAngle * 180.0 / Math.PI), mRect.centerX(), mRect.centerY());
		c.translate(mRect.left, mRect.top);
		innerDraw(c, flags);
		// Restoring keeps the rotation and offset from reaching items drawn after this one.
		c.restore();
	}

	/**
	 * Draw the item in its own coordinates: (0, 0) is its top left corner.
	 */
	protected abstract void innerDraw(Canvas c, int flags);

	/**
	 * Tell the callback that the item has changed.
	 */
	protected void invalidate() {
		if (mCallback != null) {
			mCallback.onUpdate();
		}
	}

	public UndoEngine.State takeSnapshot(int options) {
		try {
			// The shallow clone shares the callback; the new RectF keeps later moves of this item
			// out of the snapshot. options is not used here.
			PageItem clone = (PageItem) clone();
			clone.mRect = new RectF(mRect);
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void replaceChild(UndoEngine.State former, UndoEngine.State next) {
	}
}
