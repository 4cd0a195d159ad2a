/*
 * Shows a pageable list of tips, each an array resource holding text, an optional image and link
 * pattern and URL pairs. setTipList must run before updateTip: it inflates the tip layout once,
 * wires the next and previous buttons, loads the tip ids and shows the first tip. updateTip
 * rebuilds the styled text for the current index, and updateVisibility hides the whole view based
 * on the showTips preference.
 */
package com.telrelin.PhotoBook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Show tips
 *
 */
public class TipView extends FrameLayout {
	private static int[] sNoTips = {};
	
	private TextView mTextBox;
	private View mNext;
	private View mPrev;
	/** List of resource ifs for tips */
	private int[] mTipList = sNoTips;
	private int mCurrentTip;
	private boolean mInflated;
	
	public TipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Just to prevent the click event from leaking down */
			}
		});
		
	}

	public TipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Set tip list and show its first tip.
	 * 
	 * @param idTipList id of an array res which is a tip list 
	 */
	public void setTipList(Activity context, int idTipList) {
		updateVisibility(PreferenceManager.getDefaultSharedPreferences(context));
		final Resources res = context.getResources();
		// Inflation and button wiring happen only on the first call; later calls just replace the
		// list and reset to the first tip, and the listeners keep the res from that first call.
		if (!mInflated) {
			mInflated = true;
			addView(context.getLayoutInflater().inflate(R.layout.tip, null));
			mTextBox = (TextView) findViewById(R.id.tipText);
			mNext = findViewById(R.id.nextTip);
			mPrev = findViewById(R.id.prevTip);

			mNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops at the last index, so extra clicks on the end tip do nothing.
					if (mCurrentTip < mTipList.length - 1) {
						mCurrentTip++;
						updateTip(res);
					}
				}
			});
			mPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentTip >= 1) {
						mCurrentTip--;
						updateTip(res);
					}
				}
			});
		}

		TypedArray ar = res.obtainTypedArray(idTipList);
		int len = ar.length();
		mTipList = new int[len];
		for (int i = 0; i < len; i++) {
			// Each entry is the id of another array resource that describes one tip.
			mTipList[i] = ar.getResourceId(i, 0);
		}
		ar.recycle();
		mCurrentTip = 0;
		updateTip(res);
	}

	void updateTip(Resources res) {
		// INVISIBLE rather than GONE keeps the buttons' space in the layout.
		mNext.setVisibility(mCurrentTip < mTipList.length - 1 ? VISIBLE : INVISIBLE);
		mPrev.setVisibility(mCurrentTip >= 1 ? VISIBLE : INVISIBLE);
		TypedArray tip = res.obtainTypedArray(mTipList[mCurrentTip]);
		// Index 0 is the text, index 1 an optional image, and entries from index 2 alternate link
		// pattern and URL.
		String tipText = tip.getString(0);
		int imageId;
		if (tip.length() > 1) {
			imageId = tip.getResourceId(1, 0);
		} else {
			imageId = 0;
		}
		Drawable image = null;
		if (imageId != 0) {
			Bitmap b = BitmapFactory.decodeResource(res, imageId);
			// The image is drawn at half its decoded size, for example 200x120 becomes 100x60,
			// with matching bounds so ImageSpan can size it.
			int width = b.getWidth() / 2;
			int height = b.getHeight() / 2;
			Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true); 
			image = new BitmapDrawable(scaledBmp);
			image.setBounds(0, 0, width, height);
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int partStart = 0;
		while (true) {
			// Each %image% marker becomes a one-character placeholder that carries the image span;
			// without an image it stays a plain dot.
			int partEnd = tipText.indexOf("%image%", partStart);
			if (partEnd == -1) {
				builder.append(tipText, partStart, tipText.length());
				break;
			} else {
				builder.append(tipText, partStart, partEnd);
				int markPos = builder.length();
				builder.append(".");
				if (image != null) {
					ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
					builder.setSpan(imageSpan, markPos, markPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// 7 is the length of %image%, so scanning resumes just after the marker.
				partStart = partEnd + 7;
			}
		}
		// Patterns are searched in the text after marker replacement, so found positions match the
		// builder's.
		String text = builder.toString();
		for (int i = 2; i < tip.length(); i+=2) {
			String pattern = tip.getString(i);
			String url = tip.getString(i + 1);
			int pos = text.indexOf(pattern);
			while (pos >=0) {
				URLSpan link = new URLSpan(url);
				builder.setSpan(link, pos, pos + pattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pos = text.indexOf(pattern, pos + 1);
			}
		}
		tip.recycle();
		
		MovementMethod m = mTextBox.getMovementMethod();
		// URLSpan links respond to taps only under LinkMovementMethod.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			mTextBox.setMovementMethod(LinkMovementMethod.getInstance());
		}
		mTextBox.setText(builder);
	}

	/**
	 * Set visibility to VISIBLE or GONE according to the preference showTips
	 * 
	 * @param preferences Shared Preferences to look for showTips 
	 */
	public void updateVisibility(SharedPreferences preferences) {
		// Tips show unless showTips is stored as false.
		this.setVisibility(
				preferences.getBoolean("showTips", true)?VISIBLE:GONE);
	}
}
