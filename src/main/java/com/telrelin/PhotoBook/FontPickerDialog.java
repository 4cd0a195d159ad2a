/*
 * Shows a title-less dialog listing font samples, each row drawn in its own typeface and size. The
 * Callback supplies the entries and receives the choice. FontAdapter reads the entries once, when
 * onCreate builds the list, so setCallback must be called before the dialog is first shown. A tap
 * forwards the item to the callback and then dismisses the dialog, and a touch outside also closes
 * it.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FontPickerDialog extends Dialog {

	public static interface Callback {
		public abstract void onFontSelected(FontItem item);
		FontItem[] getItems();
	}

	/**
	 * Rows are built with the dialog's own context, not the one passed in.
	 */
	class FontAdapter extends BaseAdapter {
		final FontItem[] mFonts;
		FontAdapter(Context c) {
			// There is no null check here, so a callback must already be set when onCreate runs.
			mFonts = mCallback.getItems();
		}
		@Override
		public int getCount() {
			return mFonts.length;
		}

		@Override
		public Object getItem(int index) {
			return mFonts[index];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, since the array stays fixed for the adapter's
			// life.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v;
			// Only new rows get the one-line and minimum-height setup. Recycled rows keep it and
			// just receive new text, typeface and size.
			if (convertView == null) {
				v = new TextView(getContext());
				// This is 64 scaled by the theme factor: a scale of 1.5 gives a minimum of 96.
				v.setMinimumHeight(Math.round(64f * ThemeManager.getScale()));
				v.setLines(1);
			} else {
				v = (TextView) convertView;
			}
			FontItem item = mFonts[position];
			v.setText(item.mText);
			v.setTypeface(item.mFont.getTypeface());
			v.setTextSize(item.mSize);
			return v;
		}
		
	}
	private Callback mCallback;

	public static class FontItem {
		String mText;
		Font mFont;
		float mSize;
		public FontItem(String text, Font font, float size) {
			mText = text;
			mFont = font;
			mSize = size;
		}
	}

	protected FontPickerDialog(Context context) {
		super(context);
	}

	protected FontPickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected FontPickerDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.textdialog_font_dialog);
		setCanceledOnTouchOutside(true);
		ListView lv = (ListView) findViewById(R.id.fontList);
		lv.setAdapter(new FontAdapter(getContext()));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Without a callback, a tap only closes the dialog.
				if (mCallback != null) {
					mCallback.onFontSelected((FontItem) adapterView.getItemAtPosition(position));
				}
				dismiss();
			}
		});
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

}
