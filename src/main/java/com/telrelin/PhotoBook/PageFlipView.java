package com.telrelin.PhotoBook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the current page fitted to the view, with the previous and next page beside it.
 */
public class PageFlipView extends View {
	/** previous, current and next page */
	private final Drawable[] mPages = new Drawable[3];

	/** sideways shift of the pages, in quarters of the view's width */
	private float mOffset;

	public PageFlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the page shown at the given position: -1 previous, 0 current, 1 next; null for none.
	 */
	public void setPageDrawable(Drawable page, int pos) {
		mPages[pos + 1] = page;
		invalidate();
	}

	public void setOffset(float offset) {
		mOffset = offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		for (int i = 0; i < mPages.length; i++) {
			Drawable page = mPages[i];
			if (page != null) {
				float scale = Math.min((float) width / page.getIntrinsicWidth(), (float) height / page.getIntrinsicHeight());
				canvas.save();
				canvas.translate((i - 1 - mOffset / 4) * width + (width - page.getIntrinsicWidth() * scale) / 2,
						(height - page.getIntrinsicHeight() * scale) / 2);
				canvas.scale(scale, scale);
				page.draw(canvas);
				canvas.restore();
			}
		}
	}
}
