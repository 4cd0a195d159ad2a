/*
 * Draws a border from a nine-patch image named by a stream attribute, tinted by multiplying with a
 * color, and shrinks a content rectangle by the nine patch's padding. load wraps the stream in a
 * NinePatchHolder, which decodes the image lazily and caches it, and save writes the same stream
 * link back. When the base class has no stored icon, getIcon renders the nine patch into a square
 * bitmap, tinted with the default color.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;
import com.telrelin.Serialization.StreamLink;

import java.util.List;

public class NinePatchBorderStyle extends BorderStyle {
	
	static final String attrNinePatch = "ninePatch";
	
	static final Schema sSchema = new Schema(BorderStyle.sSchema, new AttributeDescriptor[] {
			new AttributeDescriptor(attrNinePatch, AttributeDescriptor.TYPE_STREAM, "Ninepatch bitmap representing border", null),
	});

	public NinePatchBorderStyle(String id) {
		super(id);
	}

	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer serializer, Attributes attributes) throws DataException {
		super.load(serializer, attributes);
		
		// Prepare the loading of the nine patch drawable
		StreamLink ninePatchFile = attributes.getStream(attrNinePatch);
		// Nothing is decoded here; the holder decodes on the first getNinePatch or getPadding
		// call.
		mNinePatch = new NinePatchHolder(ninePatchFile);
	}
	
	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		// The unchanged stream link is stored, and the base class's result is passed on.
		attributes.setStream(attrNinePatch, mNinePatch.getStream());
		return super.save(serializer, attributes);
	}

	private NinePatchHolder mNinePatch;
	private final Paint mPaint = new Paint();
	
	@Override
	public Bitmap getIcon() {

		// Get a pre-saved icon first
		Bitmap retval = super.getIcon();
		
		// If it is available, we are done
		if (retval == null) {
			
			// Generate the icon ourselves.
			int iconSize = getIconSize();
			// RGB_565 has no alpha channel, so the icon is opaque wherever the nine patch is
			// transparent.
			retval = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(retval);

			// Apply the default color if set
			if (mDefaultColor != 0) {
				// A default color of 0 means no tint. Otherwise, multiplying a white pixel by the
				// color yields that color.
				mPaint.setColorFilter(new PorterDuffColorFilter(mDefaultColor, PorterDuff.Mode.MULTIPLY));
			} else {
				mPaint.setColorFilter(null);
			}
			
			// Draw the nine patch on the icon canvas
			NinePatch np = mNinePatch.getNinePatch();
			if (np != null) {
				np.draw(canvas, new Rect(0, 0, iconSize, iconSize), mPaint);
			}
		}
		
		return retval;
	}

	@Override
	public void draw(Canvas canvas, Rect bounds, int color) {
		// mPaint is shared with getIcon, so its filter is replaced on every call. A color of
		// 0xFFFFFFFF leaves the pixels unchanged.
		mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		// A style that was never loaded has no holder and draws nothing.
		if (mNinePatch != null) {
			NinePatch np = mNinePatch.getNinePatch();
			if (np != null) {
				np.draw(canvas, bounds, mPaint);
			}
		}
	}
	
	@Override
	public void applyPadding(RectF contentRect) {
		if (mNinePatch == null) return;
		
		// If the image cannot be decoded, the holder returns an empty Rect and the rectangle keeps
		// its size.
		Rect padding = mNinePatch.getPadding();
		contentRect.left +=   padding.left;
		contentRect.right -=  padding.right;
		contentRect.top +=    padding.top;
		contentRect.bottom -= padding.bottom;
		// For example, width 20 with left and right padding of 12 gives left 12 and right 8, which
		// collapses to an empty rectangle at x 10.
		if (contentRect.left >= contentRect.right || contentRect.top >= contentRect.bottom) {
			// Rectangle has become invalid, collapse it to an empty rectangle at its center
			contentRect.set(contentRect.centerX(), contentRect.centerY(), contentRect.centerX(), contentRect.centerY());
		}
	}
}
