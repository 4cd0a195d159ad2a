/*
 * Page background asset that adds a "bitmap" stream to Asset's icon. Its schema extends Asset's,
 * and load and save hand the icon to the superclass around their own bitmap handling.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

public class BitmapBackground extends Asset {

    static final String attrBitmap = "bitmap";
    static final Schema sSchema = new Schema(Asset.sSchema, new AttributeDescriptor[] {
        new AttributeDescriptor(attrBitmap, AttributeDescriptor.TYPE_STREAM,
                "Bitmap to be used as page background", null)});

    public BitmapBackground(String id) {
        super(id);
    }

    @Override
    public Schema getSchema() {
        return sSchema;
    }

    @Override
    public void load(Serializer serializer, Attributes attributes)	throws DataException {
        super.load(serializer, attributes);
        // Unlike the icon, the bitmap stream is wrapped without a null check.
        mBitmap = new BitmapHolder(attributes.getStream(attrBitmap));
    }

    @Override
    public List<? extends SerializableContent> save(Serializer serializer,
            Attributes attributes) throws DataException {
        attributes.setStream(attrBitmap, mBitmap.getStream());
        // The bitmap is written first; then the superclass adds the icon and supplies the return
        // value.
        return super.save(serializer, attributes);
    }

    @Override
    public Bitmap getIcon() {
        Bitmap icon = super.getIcon();
        // Without a stored icon, the background's own thumbnail serves as the picker icon.
        if(icon == null && mBitmap != null)
            icon = mBitmap.getThumbnail();
        return icon;
    }

    public BitmapHolder getBitmap() {
        return mBitmap;
    }

    private BitmapHolder mBitmap;
}
