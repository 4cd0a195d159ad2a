/*
 * Describes a theme asset known by an id, with an optional icon stored as the "icon" stream
 * attribute. The serializer works from the schema. load wraps that stream in a BitmapHolder, save
 * writes it back, and getIcon decodes it. Asset grids size each icon tile by getIconSize.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;
import com.telrelin.Serialization.StreamLink;

import java.util.List;

class Asset implements SerializableContent {

    static final String attrIcon = "icon";
    private static int ICON_SIZE = 80;
    protected static final Schema sSchema = new Schema(new AttributeDescriptor[] {
            new AttributeDescriptor(attrIcon, AttributeDescriptor.TYPE_STREAM,
                    "Icon to show in border picker dialog", null)});

    /**
     * Base icon size of 80 times the ThemeManager scale, rounded; for example, a scale of 1.5
     * gives 120.
     */
    public static int getIconSize() {
        return Math.round(ICON_SIZE * ThemeManager.getScale());
    }

    @Override
    public String getId() {
        return mId;
    }

    private final String mId;
    private BitmapHolder mIcon;

    public Asset(String id) {
        mId = id;
    }

    @Override
    public void addChild(SerializableContent child) {
    }

    @Override
    public Schema getSchema() {
        return sSchema;
    }

    @Override
    public void load(Serializer serializer, Attributes attributes)	throws DataException {
        StreamLink icon = attributes.getStream(attrIcon);
        // A missing icon stream leaves mIcon null, so getIcon returns null and save then writes no
        // icon.
        mIcon = icon != null ? new BitmapHolder(icon) : null;
    }

    @Override
    public List<? extends SerializableContent> save(Serializer serializer,
            Attributes attributes) throws DataException {
        if(mIcon != null)
            attributes.setStream(attrIcon, mIcon.getStream());
        // Returns null instead of a child list; addChild likewise ignores children.
        return null;
    }

    public Bitmap getIcon() {
        // Decodes with a null matrix and a factor of 1.0.
        return mIcon == null ? null : mIcon.getBitmap(null, 1.0f);
    }
}
