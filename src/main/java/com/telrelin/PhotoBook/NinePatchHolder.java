package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.telrelin.Serialization.StreamLink;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * This class can load and cache NinePatch drawables. 
 *
 */
public class NinePatchHolder {

	private final StreamLink mLink;
	private SoftReference<NinePatch> mCachedNinePatch;
	private Rect mPadding;
	
	public NinePatchHolder(StreamLink link) {
		mLink = link;
	}

	/**
	 * Decode the image, and provide the associated NinePatch. This method will
	 * actually do the loading, but caches the result.
	 * @return NinePatch object, or null if nine patch could not be decoded from given bitmap stream.
	 */
	public NinePatch getNinePatch() {

		NinePatch retval = null;
		
		try {
			// First try to get a hold on a previously cached result
			if (mCachedNinePatch != null) {
				retval = mCachedNinePatch.get();
			}
			
			// If not, load it from the linked stream
			if (retval == null && mLink != null) {
				InputStream inputStream = null;
				try {
					inputStream = mLink.openForReading();
					retval = loadNinePatch(inputStream);
					
					// Cache the result even if null!
					mCachedNinePatch = new SoftReference<NinePatch>(retval);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}				
			}
		} catch (IOException e) {
			// Causes more robust behavior of the calling code if we catch this exception
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Take the input stream, create a Bitmap from it and try to retrieve the ninepatch elements.
	 * When something fails, we return null.
	 * @param input is the stream on the bitmap that contains the NinePatch.
	 * @return the NinePatch (without any scaling)
	 */
	private NinePatch loadNinePatch(InputStream input) {
		
		NinePatch retval = null;
		
		if (input != null) {
			try {
				Bitmap bmp = BitmapFactory.decodeStream(input);
				byte[] chunk = bmp.getNinePatchChunk();
				if (chunk == null) {
					throw new IllegalArgumentException("file is not a valid 9-patch");
				} else {
					retval = new NinePatch(bmp, chunk, "source");
					
					// Store the padding
					if (mPadding == null) mPadding = new Rect();
			        mPadding.left = getInt(chunk, 12);
			        mPadding.right = getInt(chunk, 16);
			        mPadding.top = getInt(chunk, 20);
			        mPadding.bottom = getInt(chunk, 24);
				}
			} catch (Exception e) {
				e.printStackTrace();
				retval = null;
			}
		}
		
		return retval;
	}
	
    // Reads a little-endian 32-bit integer from the chunk
    private static final int getInt(byte[] chunk, int offset) {
        return (chunk[offset + 3] & 0xff) << 24 | (chunk[offset + 2] & 0xff) << 16 | (chunk[offset + 1] & 0xff) << 8 | chunk[offset] & 0xff;
    }

	public StreamLink getStream() {
		return mLink;
	}

	public Rect getPadding() {
		// Make sure the padding gets loaded
		if (mPadding == null) {
			getNinePatch();
		}
		if (mPadding == null) mPadding = new Rect();
		return mPadding;
	}
}
