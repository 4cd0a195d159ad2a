/*
 * Defines an asset type for frame borders: subclasses supply how a border pads a rectangle and how
 * it draws in a given colour. This class adds a default colour to the asset's serialized
 * attributes, with the icon shown in the picker. The colour defaults to 0, which is
 * Color.TRANSPARENT, and BorderEditor applies the default colour only when it is not transparent.
 */
package com.telrelin.PhotoBook;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.List;

public abstract class BorderStyle extends Asset {
    static final String attrDefaultColor = "defaultColor";
    
    /**
     * Extends the base asset schema, so both the inherited attributes and these two are read and
     * written.
     */
    protected static final Schema sSchema = 
            new Schema(Asset.sSchema,
                       new AttributeDescriptor[] {
                       new AttributeDescriptor(attrIcon, AttributeDescriptor.TYPE_STREAM, "Icon to show in border picker dialog", null),
                       new AttributeDescriptor(attrDefaultColor, AttributeDescriptor.TYPE_INT, "Default color for colorization effect", "0")
                       }
            );
    
    public BorderStyle(String id) {
        super(id);
    }

    @Override
    public Schema getSchema() {
        return sSchema;
    }
    
    protected int mDefaultColor;

    @Override
    public void load(Serializer serializer, Attributes attributes) throws DataException {
        super.load(serializer, attributes);
        
        // The base class loads its attributes first, then this one reads the default colour.
        mDefaultColor = attributes.getInt(attrDefaultColor);
    }

    @Override
    public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
        // The colour is set before delegating, and the base class's child list is returned
        // unchanged.
        attributes.setInt(attrDefaultColor, mDefaultColor);
        return super.save(serializer, attributes);
    }

    public abstract void applyPadding(RectF bounds);
    public abstract void draw(Canvas c, Rect destRect, int color);
    public final int getDefaultColor() { return mDefaultColor; }
}
