package com.telrelin.Serialization;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface for referencing streams by objects. Allows the 
 * user to read files using whatever path it desires.
 * To read the file, openForReading() should be called.
 */
public interface StreamLink {
	// If the referenced file throws error on opening this exception will be thrown.
	InputStream openForReading() throws IOException;
}
