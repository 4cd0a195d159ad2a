/*
 * Wraps a DrawableContent as an Android Drawable whose size comes from the given width and height.
 * The constructor registers this object as the content's callback, so each content update calls
 * onUpdate, which uses postInvalidate to ask the container to redraw. draw installs a shared
 * anti-alias and bitmap-filter draw filter, then forwards the canvas and the quality set through
 * setQuality.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ContentDrawable extends Drawable implements DrawableContent.Callback {
    public static final PaintFlagsDrawFilter sDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final DrawableContent mContent;
    private final View mContainer;
    private final int mIntrinsicWidth;
    private final int mIntrinsicHeight;
    /**
     * Holds one of DrawableContent's DRAW_ constants and is passed unchanged to every content
     * draw.
     */
    private int mQuality = DrawableContent.DRAW_DEFAULT;
    
    public ContentDrawable(DrawableContent content, View container, float width, float height) {
        super();
        
        mContent = content;
        mContent.setCallback(this);
        mContainer = container;
        // Fractional sizes are rounded, so a width of 99.5 becomes 100.
        mIntrinsicWidth = Math.round(width);
        mIntrinsicHeight = Math.round(height);
    }
    
    public void setQuality(int quality) {
        mQuality = quality;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
                
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            canvas.setDrawFilter(sDrawFilter);
            mContent.draw(canvas, mQuality);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onUpdate() {
        // With no container, updates are ignored.
        if (mContainer != null) {
            mContainer.postInvalidate();
        }
    }
    
}
