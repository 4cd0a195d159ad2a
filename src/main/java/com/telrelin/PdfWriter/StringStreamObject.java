/*
 * Writes a string as a PDF stream object, with Length set to the string's character count and the
 * text placed between stream and endstream.
 */
package com.telrelin.PdfWriter;

import java.io.IOException;

class StringStreamObject extends PdfObject {

    final String mData;
    
    public StringStreamObject(int id, String type, String data) {
        super(id, type);
        mData = data;
        set("Length", Integer.toString(mData.length()));
    }

    @Override
    protected void writeStream(PdfWriter stream) throws IOException {
        stream.write("stream\n");
        stream.write(mData);
        stream.write("\nendstream\n");
    }
}
