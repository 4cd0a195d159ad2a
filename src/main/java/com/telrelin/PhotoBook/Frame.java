/*
 * Draws an optional border style stretched over the item's own size and keeps a content rectangle
 * in local coordinates from 0,0, shrunk by the border's padding. Loading reads the border and
 * color from attributes and registers this item for onPostLoad, which calls invalidate. The
 * setters also go through invalidate, which recomputes the content rectangle before the base
 * invalidation runs. Undo snapshots get their own copy of that rectangle.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

/**
 * Base class for (rectangular) frames.
 *
 */
public abstract class Frame extends PageItem implements Serializer.PostLoadCallback {
	
	static final String attrBorder = "borderStyle";
	static final String attrBorderColor = "borderColor";
	
	static final Schema sSchema = new Schema(PageItem.sSchema, new AttributeDescriptor[] {
			new AttributeDescriptor(attrBorder, AttributeDescriptor.TYPE_OBJECT, "Bitmap for the border of the frame", null),
			new AttributeDescriptor(attrBorderColor, AttributeDescriptor.TYPE_INT, "Color for the color effect on the frame border", "0xFFFFFFFF"),
	});

	private BorderStyle mBorder;
	/**
	 * -1 has the same bits as the schema default 0xFFFFFFFF, so a new frame and a loaded default
	 * use the same color.
	 */
	private int mBorderColor = -1;
	
	// Holds the rectangle within the frame that can be used for content (minus padding)
	protected RectF mContentRect = new RectF();
	
	
	public Frame(String id) {
		super (id);
	}
	
	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer serializer, Attributes attributes) throws DataException {
		
		super.load(serializer, attributes);
		
		mBorder = (BorderStyle) attributes.getObject(attrBorder);
		mBorderColor = attributes.getInt(attrBorderColor);
		
		// The content rectangle is not recomputed here; that waits for onPostLoad, where
		// invalidate applies the loaded border's padding.
		serializer.registerPostLoadCallback(this);
	}

	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		
		super.save(serializer, attributes);
		
		attributes.setObject(attrBorder, mBorder);
		attributes.setInt(attrBorderColor, mBorderColor);
		// Frame adds only attributes, so it returns no extra content items to save.
		return null;
	}

	public void setBorder(BorderStyle border) {
		mBorder = border;
		invalidate();
	}
	
	@Override
	protected void innerDraw(Canvas c, int flags) {
		// If there is a border, draw it
		if (mBorder != null) {
			RectF rect = getRect();
			// The bounds are rounded to whole pixels, so a 100.4 x 50.6 rectangle gives a 100 x 51
			// border.
			Rect bounds = new Rect(0, 0, Math.round(rect.width()), Math.round(rect.height()));
			mBorder.draw(c, bounds, mBorderColor);
		}
	}
	
	public boolean isInvisible() {
		// Without a border, innerDraw draws nothing.
		return (mBorder == null);
	}
	
	@Override
	public int getFlags() {
		// A frame can be moved, scaled and rotated
		return InteractiveRectangle.FLAGS_MOVE | InteractiveRectangle.FLAGS_SCALE | InteractiveRectangle.FLAGS_ROTATE;
	}

	@Override
	public void onPostLoad() {
		invalidate();
	}

	@Override
	protected void invalidate() {
		
		// Adjust the content area based on this rectangle and the padding
		RectF rect = getRect();
		// The rectangle is reset to the full item size on each call, so padding is never
		// subtracted twice.
		mContentRect.set(0f, 0f, rect.width(), rect.height());
		if (mBorder != null) {
			mBorder.applyPadding(mContentRect);
		}
		
		super.invalidate();
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}
	
	@Override
	public UndoEngine.State takeSnapshot(int version) {

		// Let the base class make a copy, then fill the empty members
		Frame retval = (Frame) super.takeSnapshot(version);
		// Gives the snapshot its own rectangle, because invalidate later changes mContentRect in
		// place.
		retval.mContentRect = new RectF(mContentRect);
		return retval;
	}

	public BorderStyle getBorder() {
		return mBorder;
	}
	
	public int getBorderColor() {
		return mBorderColor;
	}

	public RectF getContentRect() {
		// This returns the live rectangle, which invalidate overwrites, so callers that need fixed
		// values must copy it.
		return mContentRect;
	}
}
