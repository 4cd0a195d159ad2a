/*
 * A Frame that adds one picture attribute to Frame's schema and draws the picture in the content
 * rectangle, beneath what Frame itself draws. Every invalidate resizes the picture to the content
 * rectangle, so changes to the geometry or border keep it fitted. Snapshots get a duplicated
 * picture of their own.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

/**
 * Frame holding a picture inside its border.
 */
public class PictureFrame extends Frame {
	static final String attrBitmap = "bitmap";

	/**
	 * Frame's attributes come first and the picture is added after them.
	 */
	static final Schema sSchema = new Schema(Frame.sSchema, new AttributeDescriptor[] {
			new AttributeDescriptor(attrBitmap, AttributeDescriptor.TYPE_OBJECT, "Picture shown in the frame", null),
	});

	/**
	 * Null leaves the frame without a picture; drawing and resizing both skip it.
	 */
	private BitmapClip mBitmap;

	public PictureFrame(String id) {
		super(id);
	}

	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer serializer, Attributes attributes) throws DataException {
		super.load(serializer, attributes);
		// The loaded picture is not resized here; a later invalidate sizes it to the content
		// rectangle.
		mBitmap = (BitmapClip) attributes.getObject(attrBitmap);
	}

	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		super.save(serializer, attributes);
		attributes.setObject(attrBitmap, mBitmap);
		return null;
	}

	public void setBitmap(BitmapClip bitmap) {
		mBitmap = bitmap;
		// The field is set before invalidate, so the overridden invalidate sizes the new picture.
		invalidate();
	}

	@Override
	protected void innerDraw(Canvas c, int flags) {
		// The picture fills the content rectangle, the border goes over it
		if (mBitmap != null) {
			c.save();
			// Moves the origin to the content rectangle's corner inside the item's own
			// coordinates.
			c.translate(mContentRect.left, mContentRect.top);
			mBitmap.draw(c, flags);
			c.restore();
		}
		super.innerDraw(c, flags);
	}

	@Override
	protected void invalidate() {
		super.invalidate();
		if (mBitmap != null) {
			// For example, a 160×200 frame with 4-pixel padding on the left, top and right and 16
			// at the bottom gives the picture a size of 152×180.
			mBitmap.setSize(mContentRect.width(), mContentRect.height());
		}
	}

	@Override
	public UndoEngine.State takeSnapshot(int version) {
		// The copy gets a picture of its own, so that sizing it leaves this frame alone
		PictureFrame retval = (PictureFrame) super.takeSnapshot(version);
		if (mBitmap != null) {
			// duplicate gives the snapshot a picture of its own, so a later setSize on either one
			// does not change the other.
			retval.mBitmap = mBitmap.duplicate();
		}
		return retval;
	}
}
