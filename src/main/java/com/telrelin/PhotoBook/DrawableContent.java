/*
 * Content drawn at a chosen DRAW_ quality that reports changes through a registered Callback.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;

public interface DrawableContent {
    int DRAW_DEFAULT = 0;
    int DRAW_FORCE_LOW_RES = 1;
    int DRAW_FORCE_HIGH_RES = 2;
    
    public interface Callback {void onUpdate();}
    
    void setCallback(Callback callback);
    void draw(Canvas canvas, int drawQuality);
}
