/*
 * Holds a theme's children and keeps typed lists of its border styles and bitmap backgrounds;
 * addChild passes each child to the superclass, then files it by type.
 */
package com.telrelin.PhotoBook;

import com.telrelin.Serialization.Container;
import com.telrelin.Serialization.SerializableContent;

import java.util.ArrayList;
import java.util.List;

public class Theme extends Container implements SerializableContent {
	private final List<BorderStyle> mBorders = new ArrayList<BorderStyle>();
	private final List<BitmapBackground> mBackgrounds = new ArrayList<BitmapBackground>();
	
	public Theme(String uid) {
		super(uid);
	}

	List<BorderStyle> getBorders() {
		return mBorders;
	}

	List<BitmapBackground> getBackgrounds() {
		return mBackgrounds;
	}

	@Override
	public void addChild(SerializableContent child) {
		super.addChild(child);
		// Children of any other type are recorded only by the superclass.
		if (child instanceof BorderStyle) {
			mBorders.add((BorderStyle)child);
		} else if (child instanceof BitmapBackground) {
			mBackgrounds.add((BitmapBackground)child);
		}
	}
}
