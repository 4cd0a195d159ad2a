/*
 * Base for colour picker dialogs: subclasses keep the chosen colour behind the abstract setter and
 * getter, and onCreate hides the title bar and lets a touch outside cancel the dialog.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

public abstract class ColorPicker extends Dialog {
	public ColorPicker(Context context) {
		super(context);
	}

	public abstract void setSelectedColor(int color);

	public abstract int getSelectedColor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
	}
}
