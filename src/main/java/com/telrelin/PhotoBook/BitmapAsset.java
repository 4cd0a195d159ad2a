/*
 * Asset backed by a bitmap resource: the constructor reads the "bitmap" entry from the stored
 * options and saveTo writes it back under the same key, while createClip builds a BitmapClip
 * tinted with the asset's base colour, blend mode and colour.
 */
package com.telrelin.PhotoBook;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.StateWriter;

public class BitmapAsset extends Asset {
	protected BitmapHolder bitmap;

	public BitmapAsset(String section, DrawOptions options) {
		super(section, options);
		bitmap = new BitmapHolder(options.readRecyclable("bitmap"));
	}

	@Override
	public final void saveTo(StateWriter writer) {
		super.saveTo(writer);
		writer.writeRecyclable("bitmap", bitmap.getResource());
	}

	@Override
	public Clip createClip() {
		BitmapClip ic = new BitmapClip(bitmap);
		ic.setBaseColor(baseRed, baseGreen, baseBlue, blendMode);
		ic.setColor(color);
		return ic;
	}
}
