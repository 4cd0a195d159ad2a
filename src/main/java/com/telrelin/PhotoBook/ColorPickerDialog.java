/*
 * Shows a title-less dialog holding a grid of colour buttons and reports the tapped colour to a
 * registered Callback. onCreate builds a TableLayout with one row per saturation step through
 * addRow, which makes one button per hue and stores that button's colour in its tag. onClick reads
 * the tag back, passes it to the callback if one is set, and closes the dialog.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {
    public interface Callback {
        void onColorChanged(int color);
        int getInitialColor();
    }
    
    private Callback mCallback;

    public ColorPickerDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }
    
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        TableLayout table = new TableLayout(getContext());
        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.width = TableLayout.LayoutParams.FILL_PARENT;
        params.height = TableLayout.LayoutParams.FILL_PARENT;
        table.setLayoutParams(params);
        
        // Columns 0 to 15 are stretchable, which covers the nine buttons in each row, so they
        // share the row width.
        for (int i = 0; i < 16; i++) {
            table.setColumnStretchable(i, true);
        }
        
        // Builds six rows, with saturation 0, 0.2, 0.4, 0.6, 0.8 and 1. The 1.01 bound keeps the
        // last row even if float addition lands slightly above 1.
        for (float sat = 0; sat <= 1.01f; sat += 0.2f) {
            addRow(table, sat);
        }
        
        setContentView(table);
    }
    
    private void addRow(TableLayout table, float sat) {
        float[] hsv = new float[3];
        hsv[1] = sat;
        hsv[2] = 1;
        
        Context context = getContext();
        TableRow row = new TableRow(context);
        for (hsv[0] = 0; hsv[0] < 360; hsv[0] += 40) {
            // In the zero-saturation row, value is hue/320, so hues 0 to 320 give a grey ramp from
            // black (0) to white (1). Every other row keeps value 1.
            if (sat == 0) {
                hsv[2] = hsv[0] / 320;
            }
            
            int color = Color.HSVToColor(hsv);
            
            Button b = new Button(context);
            b.setBackgroundColor(color);
            b.setTag(color);
            b.setOnClickListener(this);
            row.addView(b);
        }
        
        table.addView(row);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The tag holds the colour stored in addRow. The dialog is dismissed even when no callback
        // is set.
        if (tag instanceof Integer && mCallback != null) {
            mCallback.onColorChanged((Integer)tag);
        }
        
        dismiss();
    }
}
