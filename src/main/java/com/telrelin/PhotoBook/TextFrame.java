/*
 * Draws a centered, word-wrapped block of text over a filled background inside the frame's content
 * rectangle. The text and its colors, size and font live in two Paint objects plus mText and
 * mFont, and are read and written through a Schema that extends the base frame's schema. Every
 * setter calls invalidate, which marks the cached StaticLayout stale; calculateLayout rebuilds it
 * lazily before drawing or fitting. fit and rescale tie the text to the frame's geometry: fit
 * grows the rectangle to the text's height, and rescale scales the text size with the frame.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

/**
 * Text box in the place holder.
 */
public class TextFrame extends Frame {
	static final String attrText = "text";
	static final String attrBackgroundColor = "backgroundColor";
	static final String attrTextColor = "textColor";
	static final String attrTextSize = "textSize";
	static final String attrFontFamily = "fontFamily";
	static final String attrFontStyle = "fontStyle";
	/**
	 * Attribute names, types and defaults for serialization, appended to Frame.sSchema; load and
	 * save use the same six names.
	 */
	static final Schema sSchema = new Schema(
			Frame.sSchema,
			new AttributeDescriptor[] {
			new AttributeDescriptor(attrText, AttributeDescriptor.TYPE_STRING, "Text to show in the text box", null),
			new AttributeDescriptor(attrBackgroundColor, AttributeDescriptor.TYPE_INT, "Background color of text box", "0"),
			new AttributeDescriptor(attrTextColor, AttributeDescriptor.TYPE_INT, "Color of the text", "#FF8080FF"),
			new AttributeDescriptor(attrTextSize, AttributeDescriptor.TYPE_FLOAT, "Font size in dip", "24.0"),
			new AttributeDescriptor(attrFontFamily, AttributeDescriptor.TYPE_STRING, "Font of the text", null),
			new AttributeDescriptor(attrFontStyle, AttributeDescriptor.TYPE_INT, "Font of the text", "0")
			});
	/** Text being displayed */
	private String mText;
	
	/** Paint used to lay out and draw the text */
	private final TextPaint mTextPaint = new TextPaint();
	
	/** Color of the background of text */
	private final Paint mBackgroundPaint = new Paint();
	
	/** mLayout of the text */
	private StaticLayout mLayout;
	
	/** Is mLayout valid? */
	private boolean mLayoutValid;
	
	/** Current font of the text */
	private Font mFont = Font.DEFAULT;

	/**
	 * Create a text frame with a UID
	 */
	public TextFrame(String uid) {
		super(uid);
		// Defaults are a text size of 28 times ThemeManager.getScale(), grey text and a background
		// color of 0.
		mTextPaint.setTextSize(28 * ThemeManager.getScale());
		mTextPaint.setColor(0xFF808080);
		mBackgroundPaint.setColor(0);
	}
	
	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer errorHandler, Attributes attr) throws DataException {
		super.load(errorHandler, attr);
		mText = attr.getString(attrText);
		mBackgroundPaint.setColor(attr.getInt(attrBackgroundColor));
		mTextPaint.setColor(attr.getInt(attrTextColor));
		mTextPaint.setTextSize(attr.getFloat(attrTextSize));
		// load sets the text, colors and size directly, and only the font goes through setFont,
		// whose invalidate forces a new layout.
		String family = attr.getString(attrFontFamily);
		int style = attr.getInt(attrFontStyle);
		setFont(new Font(family, style));
	}

	@Override
	public List<? extends SerializableContent> save(Serializer errorHandler, Attributes attr) throws DataException {
		super.save(errorHandler, attr);
		attr.setString(attrText, mText);
		attr.setInt(attrBackgroundColor, mBackgroundPaint.getColor());
		attr.setInt(attrTextColor, mTextPaint.getColor());
		// The size saved is the paint's raw size, the same unit that load passes back to the
		// paint.
		attr.setFloat(attrTextSize, mTextPaint.getTextSize());
		attr.setString(attrFontFamily, mFont.getFamily());
		attr.setInt(attrFontStyle, mFont.getStyle());
		return null;
	}

	@Override
	public int getFlags() {
		return InteractiveRectangle.FLAGS_MOVE | InteractiveRectangle.FLAGS_SCALE | InteractiveRectangle.FLAGS_ROTATE;
	}
	
	@Override
	public void innerDraw(Canvas c, int flags) {
		// The layout is rebuilt only if something invalidated it; with null text, only the base
		// frame is drawn, not even the background.
		calculateLayout();
		if (mLayout != null) {
			c.drawRect(mContentRect, mBackgroundPaint);
			// Centers the text vertically: for a rectangle spanning 100 to 300 and a layout 80
			// high, drawing starts at 200 - 40 = 160. The translation is undone before
			// super.innerDraw, so the base class draws in the original coordinates.
			float top = mContentRect.centerY()- mLayout.getHeight()/2;
			c.translate(mContentRect.left, top);
			mLayout.draw(c);
			c.translate(-mContentRect.left, -top);
		}
		super.innerDraw(c, flags);
	}

	@Override
	public void rescale(float xscale, float yscale) {
		super.rescale(xscale, yscale);
		// The text size follows the mean of both scale factors, e.g. x 2 and y 1 multiply a 20 px
		// size by 1.5 to give 30.
		setTextSize(getTextSize() * (xscale + yscale)/2);
	}

	
	private void calculateLayout() {
		// Wraps to the content width rounded to whole pixels, centers each line, uses 1.2 line
		// spacing and includes font padding.
		if (!mLayoutValid) {
			if (mText != null) {
				mLayout = new StaticLayout(mText, mTextPaint, Math.round(mContentRect.width()), Layout.Alignment.ALIGN_CENTER, 1.2f, 0, true);
			} else {
				mLayout = null;
			}
			mLayoutValid = true;
		}
	}
	
	/**
	 * Enforce the frame to fit in the text
	 */
	public void fit() {
		calculateLayout();
		if (mLayout == null) {
			return;
		}
		// fit only grows the frame: if a layout 150 high sits in a rectangle 100 high, the
		// overflow of 50 is passed to displaceRect as its last argument, while text that already
		// fits, or null text, leaves the frame unchanged.
		float sizeDifference = mLayout.getHeight() - mContentRect.height();
		if (sizeDifference > 0) {
			// displace
			displaceRect(0, 0, 0, sizeDifference);
		}
	}
	
	@Override
	protected void invalidate() {
		super.invalidate();
		// Clearing the flag here makes every setter and every base-class invalidation force a new
		// layout on next use.
		mLayoutValid = false;
	}

	/** 
	 * Set the text of the text frame
	 * 
	 * @param text
	 */
	public void setText(String text) {
		mText = text;
		invalidate();
	}

	/**
	 * Set the backgroun color of the text
	 * 
	 * @param backgroundColor
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.mBackgroundPaint.setColor(backgroundColor);
		invalidate();
	}
	
	/**
	 * Returnthe backgroun color of the text
	 */
	public int getBackgroundColor() {
		return mBackgroundPaint.getColor();
	}
	
	/**
	 * Set the text color 
	 * 
	 * @param textColor
	 */
	public void setTextColor(int textColor) {
		this.mTextPaint.setColor(textColor);
		invalidate();
	}

	public int getTextColor() {
		return this.mTextPaint.getColor();		
	}

	public void setTextSize(float size) {
		this.mTextPaint.setTextSize(size);
		invalidate();
	}
	
	public float getTextSize() {
		return this.mTextPaint.getTextSize();		
	}

	public String getText() {
		return this.mText;
	}

	public void setFont(Font f) {
		// Null falls back to Font.DEFAULT, so mFont is never null when save or the paint reads it.
		this.mFont = f == null ? Font.DEFAULT : f;
		this.mTextPaint.setTypeface(this.mFont.getTypeface());
		invalidate();
	}

	public Font getFont() {
		return this.mFont;		
	}

	@Override
	public boolean isInvisible() {
		// Counts as invisible only if the base frame is invisible, the background color is 0 and
		// there is no text.
		return super.isInvisible() && this.mBackgroundPaint.getColor() == 0 && (mText == null || mText.length() == 0);
	}

	@Override
	public void setBorder(BorderStyle border) {
		super.setBorder(border);
		// Runs fit after the base border is applied, so the frame grows again if the text no
		// longer fits.
		fit();
	}
}
