/*
 * Edits a TextFrame's text, colors, font and size in an EditText, then writes the edits back on
 * OK. onCreate fetches the frame and copies its state into the editor view and into fields. Sizes
 * are kept in frame pixels and converted to editor pixels through mRatio, which is computed once
 * the window has focus and the view's width is known. The color commands use the base activity's
 * color picker, while the font and size commands open FontPickerDialog instances whose callbacks
 * update mFont or mTextSize. command_Ok copies everything back, refits the frame and hands off to
 * the base class.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.telrelin.PhotoBook.FontPickerDialog.FontItem;

public abstract class TextEditor extends EditorActivity{
	/**
	 * Dialog ids handled by onCreateDialog; any other id is passed to the base activity.
	 */
	private static final int DIALOG_FONT_SIZE = 201;
	private static final int DIALOG_PICK_FONT = 202;
	private TextFrame mFrame;
	private EditText mEditText;
	/**
	 * Editor pixels per frame pixel; set in onWindowFocusChanged and divided out again by
	 * getTextSize.
	 */
	private float mRatio;
	private Font mFont;
	private int mBackgroundColor;
	/**
	 * Text size in frame pixels; onWindowFocusChanged multiplies it by mRatio for display.
	 */
	private float mTextSize;
	/**
	 * Width of the frame's content rectangle, used as the denominator of mRatio.
	 */
	private float mWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textdialog);
		Intent data = getIntent();
		mTipView.setTipList(this, R.array.tipListTextEditor);
		
		// The frame is looked up in ObjectHeap by the integer passed under EXTRA_EDITED_OBJECT.
		mFrame = (TextFrame) ObjectHeap.getObject(data.getIntExtra(EXTRA_EDITED_OBJECT, 0));
		mEditText = (EditText) findViewById(R.id.editText);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setText(mFrame.getText());
		mEditText.setTextColor(mFrame.getTextColor());
		mBackgroundColor = mFrame.getBackgroundColor();
		mEditText.setBackgroundColor(mBackgroundColor);
		mTextSize = mFrame.getTextSize();
		mWidth = mFrame.getContentRect().width();
		setFont(mFrame.getFont());
		setToolbar(R.layout.textdialog_main_toolbar);
	}
	
	/**
	 * Keeps mFont and the editor typeface in step; the initial font and the font dialog both go
	 * through here.
	 */
	private void setFont(Font font) {
		mFont = font;
		mEditText.setTypeface(mFont.getTypeface());
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Sizing waits for focus because the EditText width is only known after layout; for
		// example, an inner width of 600 px over a frame width of 300 gives a ratio of 2, so a 24
		// px frame size is shown at 48 px.
		if (focus) {
			// Scale from frame pixels to editor pixels
			mRatio = (mEditText.getWidth() - mEditText.getPaddingLeft() - mEditText.getPaddingRight()) / mWidth;
			// Ratios with a magnitude up to 0.1 are clamped to 0.1; NaN or infinity, as from a
			// zero frame width, fall back to 1.
			if (Math.abs(mRatio) <= 0.1) {
				mRatio = 0.1f;
			} else if (Float.isNaN(mRatio)||Float.isInfinite(mRatio)){
				mRatio = 1;
			}
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize*mRatio);
		}
	}

	/**
	 * Converts the displayed size back to frame pixels, e.g. 48 px at ratio 2 gives 24.
	 */
	private float getTextSize() {
		return mEditText.getTextSize()/mRatio;
	}
	
	/**
	 * fit runs after the text, size and font are set, so the layout it measures uses the new
	 * values and the frame can grow to hold the text.
	 */
	@Override
	public void command_Ok(View v) {
		String text = mEditText.getText().toString(); 
		mFrame.setText(text);
		mFrame.setTextColor(mEditText.getTextColors().getDefaultColor());
		mFrame.setBackgroundColor(mBackgroundColor);
		mFrame.setTextSize(getTextSize());
		mFrame.setFont(mFont);
		mFrame.fit();
		super.command_Ok(v);
	}
	
	/**
	 * The picker starts from the editor's current text color; the choice is only shown in the
	 * editor until command_Ok copies it to the frame.
	 */
	public void command_textColor(View v) {
		this.startSelectColor(new ColorPickerDialog.Callback() {
			@Override
			public void onColorChanged(int color) {
				mEditText.setTextColor(color);
			}
			@Override
			public int getInitialColor() {
				return mEditText.getTextColors().getDefaultColor();
			}
		});
	}
		
	/**
	 * The background color is kept in mBackgroundColor because command_Ok reads it from there
	 * rather than from the view.
	 */
	public void command_backgroundColor(View v) {
		this.startSelectColor(new ColorPickerDialog.Callback() {
			@Override
			public void onColorChanged(int color) {
				mBackgroundColor = color;
				mEditText.setBackgroundColor(color);
			}
			@Override
			public int getInitialColor() {
				return mBackgroundColor;
			}
		});
	}
	
	public void command_font(View v) {
		showDialog(DIALOG_PICK_FONT);
	}
	
	public void command_textSize(View view) {
		showDialog(DIALOG_FONT_SIZE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Size choices are in frame pixels and are previewed with the current font; the choice
		// only sets mTextSize, which onWindowFocusChanged scales for display.
		case DIALOG_FONT_SIZE:
			dialog = new FontPickerDialog(this);
			((FontPickerDialog)dialog).setCallback(new FontPickerDialog.Callback() {
				@Override
				public void onFontSelected(FontItem item) {
					mTextSize = item.mSize;
				}
				@Override
				public FontItem[] getItems() {
					// Each call previews the editor's current text, or the sample word "Text" when
					// the editor is empty.
					String text = mEditText.getText().toString();
					if (text == null || text.length() == 0) {
						text = "Text";
					}
					FontItem[] fontSelection = {
					 new FontItem(text, mFont, 10),
					 new FontItem(text, mFont, 14),
					 new FontItem(text, mFont, 20),
					 new FontItem(text, mFont, 28),
					 new FontItem(text, mFont, 40),
					 new FontItem(text, mFont, 56),
					 new FontItem(text, mFont, 80)
					};
					return fontSelection;
				}
			});
			break;
		// Seven family and style choices, each previewed at the current size in frame pixels from
		// getTextSize.
		case DIALOG_PICK_FONT:
			dialog = new FontPickerDialog(this);
			((FontPickerDialog)dialog).setCallback(new FontPickerDialog.Callback() {
				@Override
				public void onFontSelected(FontItem item) {
					setFont(item.mFont);					
				}
				@Override
				public FontItem[] getItems() {
					String text = mEditText.getText().toString();
					if (text == null || text.length() == 0) {
						text = "Text";
					}
					float size = getTextSize();
					FontItem[] fontSelection = {
					 new FontItem(text, new Font(Font.FAMILY_SANS, Typeface.NORMAL), size),
					 new FontItem(text, new Font(Font.FAMILY_SANS, Typeface.BOLD), size),
					 new FontItem(text, new Font(Font.FAMILY_MONOTYPE, Typeface.NORMAL), size),
					 new FontItem(text, new Font(Font.FAMILY_SERIF, Typeface.NORMAL), size),
					 new FontItem(text, new Font(Font.FAMILY_SERIF, Typeface.BOLD), size),
					 new FontItem(text, new Font(Font.FAMILY_SERIF, Typeface.ITALIC), size),
					 new FontItem(text, new Font(Font.FAMILY_SERIF, Typeface.BOLD_ITALIC), size)
					};
					return fontSelection;
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
