/*
 * Dialog showing a fixed grid of colour buttons; tapping one stores its colour for
 * getSelectedColor and then closes the dialog.
 */
package com.telrelin.PhotoBook;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.telrelin.PhotoBook.Free.R;

public class BasicColorPicker extends ColorPicker implements View.OnClickListener {
	/**
	 * Holds what setSelectedColor gave until a button tap replaces it.
	 */
	private int selectedColor;

	public BasicColorPicker(Context context) {
		super(context);
	}

	@Override
	public final int getSelectedColor() {
		return selectedColor;
	}

	@Override
	public final void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	@Override
	public void onClick(View view) {
		// Each button's tag holds its colour, so a view without an Integer tag leaves the
		// selection unchanged but still closes the dialog.
		Object tag = view.getTag();
		if (tag instanceof Integer)
			selectedColor = (Integer) tag;
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basiccolorpicker);
		TableLayout layout = (TableLayout) findViewById(R.id.table);
		for (int i = 0; i < 16; i++)
			layout.setColumnStretchable(i, true);
		// Saturation steps 0, 0.2, ... 1.0 give six rows; the 1.01 bound keeps the last step
		// despite float rounding.
		for (float saturation = 0; saturation <= 1.01f; saturation += 0.2f) {
			float[] hsv = { 0, saturation, 1 };
			Context context = getContext();
			TableRow row = new TableRow(context);
			// Hue steps 0 to 320 by 40 give nine buttons per row; in the grey row the value runs
			// from 0/320 (black) to 320/320 (white).
			for (hsv[0] = 0; hsv[0] < 360; hsv[0] += 40) {
				// the unsaturated row is a grey scale
				if (saturation == 0)
					hsv[2] = hsv[0] / 320f;
				int color = Color.HSVToColor(hsv);
				Button button = new Button(context);
				button.setBackgroundColor(color);
				button.setTag(color);
				button.setOnClickListener(this);
				row.addView(button);
			}
			layout.addView(row);
		}
	}
}
