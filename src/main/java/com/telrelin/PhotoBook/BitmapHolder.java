/*
 * Wraps an image reached through a StreamLink and serves its upright size, a scaled decode and a
 * cached thumbnail. Size and EXIF orientation are read once: from EXIF tags when the link is a
 * FileStreamLink, otherwise by decoding only the bounds. getBitmap decodes at a power-of-two
 * sample size and fills a Matrix that undoes the orientation and makes up the remaining scale.
 * getThumbnail applies that matrix to build a bitmap whose longer side is about 128 pixels, and
 * caches it.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.telrelin.Serialization.FileStreamLink;
import com.telrelin.Serialization.StreamLink;

import java.io.IOException;
import java.io.InputStream;

public class BitmapHolder implements Cloneable {

    /**
     * A width of 0 marks the size as not yet measured. When EXIF succeeds, both values are already
     * swapped to the upright orientation.
     */
    private int mWidth, mHeight;
    private Bitmap mThumbnail;
    private final StreamLink mLink;
    private int mOrientation = 0;

    public BitmapHolder(StreamLink in) throws IllegalArgumentException{
        if(in == null)
            throw new IllegalArgumentException();
        mLink = in;
    }

    public final int getWidth(){
        if(mWidth == 0)
            decodeBounds();
        return mWidth;
    }

    public final int getHeight(){
        // This tests mWidth rather than mHeight because decodeBounds always sets both fields
        // together.
        if(mWidth == 0)
            decodeBounds();
        return mHeight;
    }

    private void decodeBounds(){
        try{
            if(!tryDecodeExifData()) {
                InputStream in = mLink.openForReading();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    mWidth = options.outWidth;
                    mHeight = options.outHeight;
                } finally {
                    if(in != null)
                        in.close();
                }
            }
        } catch (Exception e) {
            // Any failure, from EXIF or the stream, falls back to a fixed 128×128 size so later
            // scaling has a non-zero base.
            mWidth = 128;
            mHeight = 128;
        }
    }

    private boolean tryDecodeExifData(){
        try {
            if(mLink instanceof FileStreamLink){
                String fileName = mLink.toString();
                ExifInterface exif = new ExifInterface(fileName);
                int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // These four orientations swap the axes. A stored 4000×3000 image tagged ROTATE_90
                // therefore reports width 3000 and height 4000.
                boolean transpose =
                        mOrientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                        mOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                        mOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                        mOrientation == ExifInterface.ORIENTATION_TRANSVERSE;
                mWidth = transpose ? height : width;
                mHeight = transpose ? width : height;
                // A missing tag reads as 0, so this returns false and decodeBounds decodes the
                // stream instead. mOrientation keeps whatever value was read.
                if(mWidth > 0 && mHeight > 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public Bitmap getBitmap(Matrix outTransform, float downSamplingFactor) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            // The size must be known first because loadBitmap's transform divides by the full-size
            // dimensions.
            if(mWidth == 0)
                decodeBounds();
            in = mLink.openForReading();
            bitmap = loadBitmap(in, outTransform, downSamplingFactor);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return bitmap;
    }

    private Bitmap loadBitmap(InputStream in, Matrix outTransform,  float downSampleFactor) throws IOException {
        // Take the biggest sample size that is not bigger than the requested.
        float coarseFactor = (float)Math.pow(2, Math.floor(Math.log(downSampleFactor) / Math.log(2)));
        // For example, a factor of 5.3 gives log2 ≈ 2.41, which floors to 2, so the sample size is
        // 4. Factors below 1 would give a sample size below 1 and are clamped to 1.
        if(coarseFactor < 1.0f) coarseFactor = 1.0f;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.round(coarseFactor);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
        if(bmp == null)
            throw new IOException("Error loading Bitmap");
        if(outTransform != null) {
            // This recomputes the reduction the decode actually achieved, as the full size's
            // longer side over the decoded longer side, for example 4000/1000 = 4. Taking max of
            // each makes the axis swap irrelevant.
            coarseFactor = (float)Math.max(mWidth, mHeight)/ Math.max(options.outHeight, options.outWidth);
            outTransform.reset();
            switch (mOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                outTransform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                outTransform.postScale(-1, -1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                outTransform.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                outTransform.postRotate(90);
                outTransform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                outTransform.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                outTransform.postRotate(90);
                outTransform.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                outTransform.postRotate(-90);
                break;
            }

            // Mapping opposite corners shows where the rotation or flip moved the image. Rotating
            // a 1000×750 decode by 90° sends (1000,750) to (-750,1000), so the translation is
            // (750,0), which brings it back to the origin.
            float[] corners = new float[] {0, 0, options.outWidth, options.outHeight};
            outTransform.mapPoints(corners);
            outTransform.postTranslate(
                    -Math.min(corners[0], corners[2]),
                    -Math.min(corners[1], corners[3]));
            // This scales from the achieved factor to the requested one. Requesting 5.3 when the
            // decode used 4 gives 4/5.3 ≈ 0.75.
            outTransform.postScale(coarseFactor/downSampleFactor, coarseFactor/downSampleFactor);
        }
        return bmp;
    }

    public StreamLink getLink(){
        return mLink;
    }

    public StreamLink getStream(){
        return mLink;
    }


    public Bitmap getThumbnail() {
        Bitmap thumbnail;
        if(mThumbnail != null) {
            thumbnail = mThumbnail;
        } else {
            int size = Math.max(getWidth(), getHeight());
            // A 4000-pixel longer side gives 31.25, a sample size of 16 and a final scale of
            // 0.512, so the 250-pixel decode becomes 128 pixels.
            float downScaleFactor = size/128f;
            Matrix transform = new Matrix();
            Bitmap scaled = getBitmap(transform, downScaleFactor);
            if (scaled == null) {
                thumbnail = null;
            } else {
                thumbnail = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
                        scaled.getHeight(), transform, true);
                // createBitmap can return its source unchanged, so the decode is recycled only
                // when a separate bitmap was made.
                if (scaled != thumbnail) {
                    scaled.recycle();
                }
                // Once cached, later calls return this bitmap without reopening the link.
                mThumbnail = thumbnail;
            }
        }
        return thumbnail;
    }

}
