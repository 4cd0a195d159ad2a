/*
 * Holds a photo book's page list, its page size and its title, and moves them through the
 * serializer: load reads size and title from attributes, while save writes them and hands back the
 * page list as children. Pages attached through addChild, addPage or insertPage are sized to the
 * book's current width and height. scaleToDefault rescales every page to the device's default
 * display. takeSnapshot builds copies of varying depth for the undo engine.
 */
package com.telrelin.PhotoBook;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.telrelin.Serialization.AttributeDescriptor;
import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.Schema;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.Serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Book implements SerializableContent, UndoEngine.State, Cloneable {
    static final String attrTitle = "title";
    static final String attrWidth = "width";
    static final String attrHeight = "height";
    
    /**
     * Declares the attributes the serializer reads and writes for a book, each with its type,
     * description and default text.
     */
    static final Schema sSchema = new Schema(new AttributeDescriptor[] {
            new AttributeDescriptor(attrWidth, AttributeDescriptor.TYPE_FLOAT, "Width of photobook in pixels", "480.0"),
            new AttributeDescriptor(attrHeight, AttributeDescriptor.TYPE_FLOAT, "Height of photobook in pixels", "640.0"),
            new AttributeDescriptor(attrTitle, AttributeDescriptor.TYPE_STRING, "Title of the book", "Photo Book")
            });
    
    /**
     * Used until load or scaleToDefault replaces them; a page inserted before either runs gets
     * this size.
     */
    private float mWidth = 480;
    private float mHeight = 800;
    private ArrayList<Page> mPages = new ArrayList<Page>(8);
    private String mTitle;
    /**
     * Fixed at construction; it also serves as the initial title until load or setTitle replaces
     * it.
     */
    private final String mId;
    
    public Book(String id) {
        mId = id;
        mTitle = id;
    }

    @Override
    public void load(Serializer serializer, Attributes attrs) throws DataException {        
        mWidth = attrs.getFloat(attrWidth);
        mHeight = attrs.getFloat(attrHeight);
        mTitle = attrs.getString(attrTitle);
    
        // A width or height that is zero, negative or NaN fails the "> 0" test, so pages keep
        // their current size rather than being sized from bad data.
        if (!(mWidth > 0) || !(mHeight > 0)) {
            return;
        }
        
        for (Page p : mPages) {
            p.setSize(mWidth, mHeight);
        }
    }

    @Override
    public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {        
        attributes.setFloat(attrWidth, mWidth);
        attributes.setFloat(attrHeight, mHeight);
        attributes.setString(attrTitle, mTitle);
        return mPages;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Schema getSchema() {
        return sSchema;
    }

    public Page getPage(int i) {
        return mPages.get(i);
    }

    /**
     * Rescales every page from the book's size to the default display's size. For example, a
     * 480x800 book on a 720x1280 display gets xScale 1.5 and yScale 1.6.
     */
    public void scaleToDefault(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // A difference under one pixel in both dimensions counts as already matching.
        if (Math.abs(d.getWidth() - mWidth) < 1 && 
            Math.abs(d.getHeight() - mHeight) < 1) {
            
            return; // Don't need to scale since it is already the ideal size.
        }
        
        float xScale = d.getWidth() / mWidth;
        float yScale = d.getHeight() / mHeight;
        
        for (Page p : mPages) {
            p.rescale(xScale, yScale);
        }
        
        // Updated only after the pages are rescaled, because the scale factors above divide by the
        // old size.
        mWidth = d.getWidth();
        mHeight = d.getHeight();
    }

    public void deletePage(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..count-1.
        mPages.remove(index);
    }

    public int getPageCount() {
        return mPages.size();
    }

    /**
     * The new page gets a random UUID as its id; newPageNumber must be from 0 to the page count
     * inclusive.
     */
    public void addPage(int newPageNumber) {
        Page newPage = new Page(UUID.randomUUID().toString());
        insertPage(newPageNumber, newPage);
    }

    @Override
    public void addChild(SerializableContent child) {
        // Children that are not pages are ignored; pages are appended, so they keep the order in
        // which they are added.
        if (child instanceof Page) {
            insertPage(mPages.size(), (Page) child);
        }
    }
    
    /**
     * Every insertion path comes through here, so each page takes the book's current size.
     */
    private void insertPage(int newPageNumber, Page p) {
        p.setSize(mWidth, mHeight);
        mPages.add(newPageNumber, p);
    }

    @Override
    public void replaceChild(UndoEngine.State oldFrame, UndoEngine.State newFrame) {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public final float getWidth() {
        return mWidth;
    }

    public final float getHeight() {
        return mHeight;
    }

    /**
     * Object.clone copies the fields shallowly, so by default the clone shares this book's page
     * list.
     */
    @Override
    public UndoEngine.State takeSnapshot(int snapshotType) {
        Book clone;
        try {
            clone = (Book) clone();
            // Gives the clone its own list, which still holds the same Page objects.
            if (snapshotType >= UndoEngine.SNAPSHOT_INCLUDE_CHILD_LIST) {
                clone.mPages = (ArrayList<Page>) mPages.clone();
            }
            
            // Replaces each entry of clone.mPages with a recursive snapshot of that page; this
            // list is separate from the original only when the copy above was made.
            if (snapshotType == UndoEngine.SNAPSHOT_RECURSIVE) {
                for (int i = 0; i < mPages.size(); i++) {
                    clone.mPages.set(i, (Page)mPages.get(i).takeSnapshot(UndoEngine.SNAPSHOT_RECURSIVE));
                }
            }
            
            return clone;
        } catch (CloneNotSupportedException e) {
            // Book implements Cloneable, so this path would return null only if clone() itself
            // failed.
            e.printStackTrace();
        }
        
        return null;
    }
}
