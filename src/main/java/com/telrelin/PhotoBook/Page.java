/*
 * Holds one page's background colour, optional background picture and ordered item list, and moves
 * them through the serialization Schema. load reads the two attributes; save writes them and
 * returns the items as children, which come back one at a time through addChild. Drawing fills the
 * page size with the colour, then draws the picture, then the items in list order, so later items
 * cover earlier ones and getObjectAt searches from the end. One DrawableContent.Callback is handed
 * down to every item and the background picture, and item-list and background changes report to
 * it. takeSnapshot copies the page for UndoEngine, to a depth that depends on the snapshot type.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a book: a background and the items on it, the last one on top.
 */
public class Page implements SerializableContent, DrawableContent, UndoEngine.State, Cloneable {
	static final String attrBackgroundColor = "backgroundColor";
	static final String attrBackgroundImage = "backgroundImage";

	/**
	 * The colour default is opaque white, the same colour the constructor sets.
	 */
	static final Schema sSchema = new Schema(new AttributeDescriptor[] {
			new AttributeDescriptor(attrBackgroundColor, AttributeDescriptor.TYPE_INT, "Background color of the page", "0xFFFFFFFF"),
			new AttributeDescriptor(attrBackgroundImage, AttributeDescriptor.TYPE_OBJECT, "Picture covering the page", null),
	});

	private final String mId;
	/**
	 * Items in drawing order: index 0 is at the bottom and the last one is on top.
	 */
	private ArrayList<PageItem> mItems = new ArrayList<PageItem>();
	private Paint mBackgroundPaint = new Paint();
	/**
	 * Null means the page has no background picture; otherwise it is kept at the page's size.
	 */
	private BitmapClip mBackgroundImage;
	/**
	 * Both are 0 until setSize; toBitmap needs them set because Bitmap.createBitmap rejects a zero
	 * width or height.
	 */
	private float mWidth, mHeight;
	/**
	 * Null until setCallback; invalidate does nothing while it is unset.
	 */
	private DrawableContent.Callback mCallback;

	public Page(String id) {
		mId = id;
		mBackgroundPaint.setColor(Color.WHITE);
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
		// The colour is set directly, without notifying; the picture setter on the next line sends
		// the update.
		mBackgroundPaint.setColor(attributes.getInt(attrBackgroundColor));
		// A null picture is accepted; otherwise it is sized to the current mWidth and mHeight,
		// which are 0 if setSize has not been called yet.
		setBackgroundImage((BitmapClip) attributes.getObject(attrBackgroundImage));
	}

	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		attributes.setInt(attrBackgroundColor, mBackgroundPaint.getColor());
		attributes.setObject(attrBackgroundImage, mBackgroundImage);
		// Returns the live list, not a copy; the serializer stores each item as a child of the
		// page.
		return mItems;
	}

	@Override
	public void addChild(SerializableContent child) {
		// Children that are not PageItems are silently ignored.
		if (child instanceof PageItem) {
			PageItem item = (PageItem) child;
			mItems.add(item);
			// A new item gets the page's current callback, so its own later changes are reported
			// too.
			item.setCallback(mCallback);
			invalidate();
		}
	}

	public void removeItem(PageItem item) {
		// Notifies even when the item was not on the page.
		mItems.remove(item);
		invalidate();
	}

	public void moveToTop(PageItem item) {
		// remove returns false for an item that is not on the page, and then nothing changes;
		// otherwise appending it again makes it the last, topmost item.
		if (mItems.remove(item)) {
			mItems.add(item);
			invalidate();
		}
	}

	/**
	 * Get the topmost item at the given point, or null if there is none.
	 */
	public PageItem getObjectAt(float x, float y) {
		// Walks from the end because the last item is drawn on top; the margin is 0, so only the
		// item's exact rotated rectangle counts.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			PageItem item = mItems.get(i);
			if (item.containsPoint(x, y, 0)) {
				return item;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	public void setBackgroundColor(int color) {
		mBackgroundPaint.setColor(color);
		invalidate();
	}

	public int getBackgroundColor() {
		return mBackgroundPaint.getColor();
	}

	public void setBackgroundImage(BitmapClip image) {
		mBackgroundImage = image;
		if (mBackgroundImage != null) {
			mBackgroundImage.setSize(mWidth, mHeight);
			mBackgroundImage.setCallback(mCallback);
		}
		invalidate();
	}

	/**
	 * Only resizes; unlike the other setters it does not notify the callback.
	 */
	public void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
		if (mBackgroundImage != null) {
			mBackgroundImage.setSize(width, height);
		}
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public void rescale(float xScale, float yScale) {
		// Example: a 200×300 page rescaled by (2, 0.5) becomes 400×150, and an item at (20, 20,
		// 180, 220) moves to (40, 10, 360, 110).
		setSize(mWidth * xScale, mHeight * yScale);
		for (PageItem item : mItems) {
			item.rescale(xScale, yScale);
		}
	}

	@Override
	public void setCallback(DrawableContent.Callback callback) {
		mCallback = callback;
		for (PageItem item : mItems) {
			item.setCallback(callback);
		}
		if (mBackgroundImage != null) {
			mBackgroundImage.setCallback(callback);
		}
	}

	@Override
	public void draw(Canvas c, int quality) {
		// The colour goes down first, so the background picture and items cover it.
		c.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
		if (mBackgroundImage != null) {
			mBackgroundImage.draw(c, quality);
		}
		for (PageItem item : mItems) {
			item.draw(c, quality);
		}
	}

	/**
	 * Render the page at its size.
	 */
	public Bitmap toBitmap(boolean highRes) {
		// The page size is rounded to whole pixels, so a width of 200.4 gives a 200-pixel-wide
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.round(mWidth), Math.round(mHeight), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(ContentDrawable.sDrawFilter);
		// highRes forces the high-resolution quality for every picture on the page.
		draw(canvas, highRes ? DRAW_FORCE_HIGH_RES : DRAW_FORCE_LOW_RES);
		return bitmap;
	}

	private void invalidate() {
		if (mCallback != null) {
			mCallback.onUpdate();
		}
	}

	@Override
	public UndoEngine.State takeSnapshot(int snapshotType) {
		try {
			// Object.clone is shallow: the snapshot shares the item list, the background picture
			// and the callback until the lines below replace them.
			Page clone = (Page) clone();
			// A Paint of its own keeps the snapshot's background colour fixed when the page's
			// colour changes later.
			clone.mBackgroundPaint = new Paint(mBackgroundPaint);
			// The types are compared by order, so every type from SNAPSHOT_INCLUDE_CHILD_LIST up
			// gets its own list, which still holds the same item objects.
			if (snapshotType >= UndoEngine.SNAPSHOT_INCLUDE_CHILD_LIST) {
				clone.mItems = (ArrayList<PageItem>) mItems.clone();
			}
			if (snapshotType == UndoEngine.SNAPSHOT_RECURSIVE) {
				for (int i = 0; i < mItems.size(); i++) {
					// A recursive snapshot also replaces each item with that item's own snapshot,
					// so later edits to the items don't reach it.
					clone.mItems.set(i, (PageItem) mItems.get(i).takeSnapshot(UndoEngine.SNAPSHOT_RECURSIVE));
				}
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Page implements Cloneable, so Object.clone does not throw here in practice.
		return null;
	}

	@Override
	public void replaceChild(UndoEngine.State former, UndoEngine.State next) {
	}
}
