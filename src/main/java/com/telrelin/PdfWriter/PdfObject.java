/*
 * Builds one numbered PDF object: set adds dictionary entries, and write records its offset for
 * the cross-reference table, then emits the header, dictionary, writeStream body and endobj, so
 * entries must be set before write.
 */
package com.telrelin.PdfWriter;

import java.io.IOException;

class PdfObject
{
    final Dictionary mDictionary = new Dictionary();
    final int mId;
    
    public PdfObject(int id, String type)
    {
        mId = id;
        if(type != null)
            mDictionary.set("Type", type);
    }
    
    public void write(PdfWriter stream) throws IOException
    {
        stream.markObjectStart(mId);
        stream.write(Integer.toString(mId));
        stream.write(" 0 obj\n");
        stream.write(mDictionary.toString());
        writeStream(stream);
        stream.write("endobj\n\n");
    }
    
    public void set(String key, String reference)
    {
        mDictionary.set(key, reference);
    }
    
    public String getRef()
    {
        return mId + " 0 R";
    }

    protected void writeStream(PdfWriter stream) throws IOException
    {
        
    }

}
