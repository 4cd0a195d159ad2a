/*
 * Writes the closing section of the PDF: a dictionary with Size and Root entries, then the
 * startxref offset and the end-of-file marker.
 */
package com.telrelin.PdfWriter;

import java.io.IOException;

class Trailer 
{
    final Dictionary mDictionary = new Dictionary();
    final int mObjectCount;
    final int mXRefPos;
    
    public Trailer(int objectCount, String catalogRef, int xrefpos)
    {
        mObjectCount = objectCount;
        mXRefPos = xrefpos;
        mDictionary.set("Size", Integer.toString(objectCount));
        mDictionary.set("Root", catalogRef);
    }
    
    public void write(PdfWriter stream) throws IOException
    {
        stream.write("trailer\n");
        stream.write(mDictionary.toString());
        stream.write("\nstartxref\n");
        // The offset is written exactly as it was passed to the constructor; nothing here computes
        // it.
        stream.write(Integer.toString(mXRefPos));
        stream.write("\n%%EOF");
    }
}
