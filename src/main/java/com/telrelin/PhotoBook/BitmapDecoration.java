/*
 * Bitmap asset whose clips get flag bit 2 set on top of the flags the base clip already carries.
 */
package com.telrelin.PhotoBook;

import com.telrelin.persistence.DrawOptions;

public class BitmapDecoration extends BitmapAsset {
	public BitmapDecoration(String section, DrawOptions options) {
		super(section, options);
	}

	@Override
	public final Clip createClip() {
		Clip clip = super.createClip();
		clip.setFlags(clip.getFlags() | 2);
		return clip;
	}
}
