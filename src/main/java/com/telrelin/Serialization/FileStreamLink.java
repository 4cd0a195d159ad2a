/*
 * Wraps a non-empty file path as a StreamLink that opens a new FileInputStream on every call to
 * openForReading; toString returns the path.
 */
package com.telrelin.Serialization;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of StreamLink interface using a fixed path.
 */
public class FileStreamLink implements StreamLink {

    final String mPath;

    public FileStreamLink(String path) {
        mPath = path;
        // The field is assigned before the checks, but a null or empty path still makes the
        // constructor throw.
        if (path == null)
            throw new NullPointerException();

        if (path.length() == 0)
            throw new IllegalArgumentException();
    }

    public InputStream openForReading() throws IOException {
        return new FileInputStream(mPath);
    }

    @Override
    public String toString() {
        return mPath;
    }
}
