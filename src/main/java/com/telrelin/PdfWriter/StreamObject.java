/*
 * Wraps an input stream as a PDF stream object. Its dictionary declares a fixed Length, and
 * writeStream copies the data between the stream and endstream keywords.
 */
package com.telrelin.PdfWriter;

import java.io.IOException;
import java.io.InputStream;

class StreamObject extends PdfObject {

    final InputStream mData;
    final int mLength;
    
    public StreamObject(int id, String type, InputStream data, int length) {
        super(id, type);
        mData = data;
        mLength = length;
        set("Length", Integer.toString(mLength));
    }

    @Override
    protected void writeStream(PdfWriter stream) throws IOException {
        stream.write("stream\n");
        final byte[] BUFFER = new byte[2048];
        int count;
        int size = 0;
        // Chunks of up to 2048 bytes are forwarded until read returns 0 or -1.
        for (count = mData.read(BUFFER, 0, BUFFER.length); count > 0; count = mData.read(BUFFER, 0, BUFFER.length))
        {
            size += count;
            stream.writeBuffer(BUFFER, 0, count);
        }
        // The check runs only after all bytes are written, so a mismatch throws with the data
        // already in the output.
        if(size != mLength)
            throw new IOException("Stream length differs from specified length");
        stream.write("\nendstream\n");
    }
}
