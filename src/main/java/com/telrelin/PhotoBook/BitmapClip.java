/*
 * Shows a region of a bitmap scaled into a canvas of a given size, and saves its framing as
 * relative center, zoom and source stream. setSize and load set the geometry, and fitBitmap turns
 * it into a pixel region of interest. draw either stretches that region of the thumbnail or, for
 * high-resolution output, decodes through getBitmap using the shared mBitmapTransform matrix.
 * Geometry or source changes go through invalidate, which recycles any cached decode and notifies
 * the callback.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;
import com.telrelin.Serialization.StreamLink;

import java.lang.ref.SoftReference;
import java.util.List;

public class BitmapClip implements DrawableContent, SerializableContent {

    private static final Paint sPaint = new Paint();
    private static final Paint sErrorPaint = new Paint();

    @Override
    public String getId() {
        return mId;
    }

    private final String mId;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mCanvasWidth, mCanvasHeight;
    private float mZoom = 1.0f;
    private BitmapHolder mBitmap;
    private DrawableContent.Callback mCallback;
    /**
     * Soft reference to the last high-resolution decode, used only while mCacheBitmap is true.
     */
    private SoftReference<Bitmap> mCache;
    /**
     * Passed to the holder during decode and then shifted by the region offset; a cache hit in
     * getBitmap reuses it unchanged, so it has to stay in step with mCache.
     */
    private final Matrix mBitmapTransform = new Matrix();

    protected static final String attrRoiCenterX = "roiCenterX";
    protected static final String attrRoiCenterY = "roiCenterY";
    protected static final String attrZoom = "zoom";
    protected static final String attrSource = "source";

    protected static final Schema sSchema = new Schema(new AttributeDescriptor[] {
        new AttributeDescriptor(attrRoiCenterX, AttributeDescriptor.TYPE_FLOAT,
                "X-coordinate of region of interest, relative to the bitmap width.", "0.5"),
        new AttributeDescriptor(attrRoiCenterY, AttributeDescriptor.TYPE_FLOAT,
                "Y-coordinate of region of interest, relative to the bitmap height.", "0.5"),
        new AttributeDescriptor(attrZoom, AttributeDescriptor.TYPE_FLOAT,
                "Bitmap zoom factor, 1.0 means exact fit when aspect ratios match", "1.0"),
        new AttributeDescriptor(attrSource, AttributeDescriptor.TYPE_STREAM,
                "Bitmap source (stream or uri)", null)});

    private boolean mCacheBitmap = false;

    public BitmapClip(String id) {
        mId = id;
    }

    public BitmapClip(String id, StreamLink data) throws IllegalArgumentException {
        mId = id;
        init(null, data);
    }

    @Override
    public void addChild(SerializableContent child) {
    }

    @Override
    public Schema getSchema() {
        return sSchema;
    }

    @Override
    public void load(Serializer serializer, Attributes attributes) throws DataException {

        mCenterX = attributes.getFloat(attrRoiCenterX);
        mCenterY = attributes.getFloat(attrRoiCenterY);
        mZoom = attributes.getFloat(attrZoom);
        // Center is clamped to 0..1 so the region starts inside the bitmap; zoom is used as
        // stored.
        mCenterX = Math.min(Math.max(mCenterX, 0), 1.0f);
        mCenterY = Math.min(Math.max(mCenterY, 0), 1.0f);

        init(serializer, attributes.getStream(attrSource));
    }

    private void init(Serializer serializer, StreamLink link) throws IllegalArgumentException {
        mBitmap = new BitmapHolder(link);
        invalidate();
    }

    @Override
    public List<? extends SerializableContent> save(Serializer serializer,
            Attributes attributes) throws DataException {
        attributes.setFloat(attrRoiCenterX, mCenterX);
        attributes.setFloat(attrRoiCenterY, mCenterY);
        attributes.setFloat(attrZoom, mZoom);
        if(mBitmap != null)
            attributes.setStream(attrSource, mBitmap.getLink());
        return null;
    }

    /**
     * Recycles the cached bitmap before dropping the reference; the callback fires only when both
     * a source and a callback are set.
     */
    protected synchronized void invalidate() {
        if(mCache != null) {
            Bitmap bmp = mCache.get();
            if(bmp != null)
                bmp.recycle();
            mCache = null;
        }
        if(mBitmap != null && mCallback != null)
            mCallback.onUpdate();
    }

    /**
     * Determine region of interest using canvas size, zoom and center point
     * @return Region of interest in bitmap pixel coordinates.
     */
    private Rect fitBitmap(int width, int height) {
        // Scale is chosen so that zoom 1 maps the canvas diagonal onto the bitmap diagonal. For
        // example, a 400x300 bitmap (diagonal 500) on a 200x100 canvas (diagonal about 223.6)
        // gives a scale of about 2.236 and a 447x224 region.
        float canvasDiagonal = (float)Math.sqrt(mCanvasWidth * mCanvasWidth + mCanvasHeight * mCanvasHeight);
        float bitmapDiagonal = (float)Math.sqrt(width * width + height * height);
        float scale = bitmapDiagonal / canvasDiagonal / mZoom;
        float roiCenterX = mCenterX * width;
        float roiCenterY = mCenterY * height;
        float roiWidth = mCanvasWidth * scale;
        float roiHeight = mCanvasHeight * scale;
        float aspectRatio = roiWidth/roiHeight;

        // Oversized regions are shrunk while keeping the canvas aspect ratio. Continuing the
        // example, width 447 exceeds 400, so the region becomes 400x200; centered at (200,150),
        // that is rect (0,50,400,250).
        if(roiWidth > width) {
            roiWidth = width;
            roiHeight = width / aspectRatio;
        }
        if(roiHeight > height) {
            roiHeight = height;
            roiWidth = height * aspectRatio;
        }
        Rect roi = new Rect(Math.round(roiCenterX - roiWidth / 2),
                Math.round(roiCenterY - roiHeight / 2),
                Math.round(roiCenterX + roiWidth / 2),
                Math.round(roiCenterY + roiHeight / 2));

        // A region spilling past an edge is shifted back inside rather than shrunk, so the center
        // moves instead of the zoom.
        if(roi.left < 0)
            roi.offset(-roi.left, 0);
        else if(roi.right > width)
            roi.offset(width - roi.right, 0);

        if(roi.top < 0)
            roi.offset(0, -roi.top);
        else if(roi.bottom > height)
            roi.offset(0, height - roi.bottom);

        // Rounding can still leave the region larger than the bitmap; in that case the whole
        // bitmap is used.
        if(roi.width() > width || roi.height() > height)
            roi.set(0, 0, width, height);

        return roi;
    }

    @Override
    public void draw(Canvas canvas, int flags) {
        if(mBitmap != null) {
            // Only an exact DRAW_FORCE_HIGH_RES value takes the decode path; any other flags value
            // draws the thumbnail.
            if(flags == DRAW_FORCE_HIGH_RES) {
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(0, 0, mCanvasWidth, mCanvasHeight);
                Bitmap bmp = getBitmap();
                if(bmp == null) {
                    drawError(canvas);
                } else {
                    canvas.drawBitmap(bmp, mBitmapTransform, sPaint);
                    if(!mCacheBitmap)
                        bmp.recycle();
                }
                canvas.restore();
            } else {
                Bitmap bm = mBitmap.getThumbnail();
                if(bm != null) {
                    Rect roi = fitBitmap(bm.getWidth(), bm.getHeight());
                    // Stretches the thumbnail's region of interest onto the full canvas rect.
                    canvas.drawBitmap(bm, roi, new RectF(0, 0, mCanvasWidth, mCanvasHeight), sPaint);
                } else {
                    drawError(canvas);
                }
            }
        }
    }

    private Bitmap getBitmap() {
        Bitmap retval;
        if(mCacheBitmap && mCache != null) {
            retval = mCache.get();
            // A cache hit returns early and relies on mBitmapTransform still holding the offsets
            // from the decode that produced it.
            if(retval != null)
                return retval;
        }
        Rect roi = fitBitmap(mBitmap.getWidth(), mBitmap.getHeight());
        // An empty region yields null, which draw shows as the error cross.
        if(roi.width() > 0 && roi.height() > 0) {
            // Ratio of region width to canvas width; for example, a region 400 wide on a 200-wide
            // canvas gives 2.
            float downSampleFactor = roi.width() / mCanvasWidth;
            Bitmap bmp =  mBitmap.getBitmap(mBitmapTransform, downSampleFactor);
            // Shifts by the region's top-left corner divided by that factor; for region (0,50) and
            // factor 2 the shift is (0,-25).
            mBitmapTransform.postTranslate(-roi.left / downSampleFactor, -roi.top / downSampleFactor);
            if(mCacheBitmap)
                mCache = new SoftReference<Bitmap>(bmp);
            retval = bmp;
        } else {
            retval = null;
        }
        return retval;
    }

    public void setCacheBitmap(boolean docache) {
        mCacheBitmap = docache;
        // Turning caching off drops the reference without recycling it.
        if(!mCacheBitmap)
            mCache = null;
    }


    /**
     * Canvas-sized white fill with a red cross, marking a clip whose bitmap could not be obtained.
     */
    private void drawError(Canvas canvas) {
        sErrorPaint.setColor(0xffff0000);
        sPaint.setColor(0xffffffff);
        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, sPaint);
        canvas.drawLine(0, 0, mCanvasWidth, mCanvasHeight, sErrorPaint);
        canvas.drawLine(mCanvasWidth, 0, 0, mCanvasHeight, sErrorPaint);
    }

    public void setSize(float width, float height) {
        // Negative or unchanged sizes are ignored, so repeated calls with the same size neither
        // discard the cache nor trigger a redraw.
        if(width >= 0 && height >= 0 && (width != mCanvasWidth || height != mCanvasHeight)) {
            mCanvasWidth = width;
            mCanvasHeight = height;
            invalidate();
        }
    }

    @Override
    public void setCallback(DrawableContent.Callback c) {
        mCallback = c;
    }

    public float getIntrinsicAspectRatio() {
        // Returns 1.0 when there is no source.
        return (mBitmap == null ? 1.0f : (float)mBitmap.getWidth() / mBitmap.getHeight());
    }

    /**
     * The copy shares the source link and framing, but not the callback, the cache setting or the
     * cached bitmap.
     */
    public BitmapClip duplicate() {
        StreamLink link = mBitmap != null ? mBitmap.getLink() : null;
        BitmapClip retval = new BitmapClip(mId, link);
        retval.mCanvasHeight = mCanvasHeight;
        retval.mCanvasWidth = mCanvasWidth;
        retval.mCenterX = mCenterX;
        retval.mCenterY = mCenterY;
        retval.mZoom = mZoom;
        return retval;
    }
}
