/*
 * Declares typed getters and setters keyed by attribute name, each able to fail with
 * DataException. Container.load reads its three fields through the getters, and Container.save
 * writes them back through the matching setters.
 */
package com.telrelin.Serialization;

/**
 * Interface for setting element attributes. 
 *
 */
public interface Attributes {
	/**
	 * Callers pass the names declared in a schema's AttributeDescriptors, as Container does with
	 * its attr constants.
	 */
	int getInt(final String attributeName) throws DataException;
	boolean getBoolean(final String attributeName) throws DataException;
	float getFloat(final String attributeName) throws DataException;
	SerializableContent getObject(final String attributeName) throws DataException;
	String getString(final String attributeName) throws DataException;
	StreamLink getStream(final String attributeName) throws DataException;
    void setBoolean(final String attributeName, final boolean value) throws DataException;
    void setFloat(final String attributeName, final float value) throws DataException;
    void setInt(final String attributeName, final int value) throws DataException;
    void setObject(final String attributeName, final SerializableContent value) throws DataException;
    void setStream(final String attributeName, final StreamLink value) throws DataException;
    void setString(final String attributeName, final String value) throws DataException;	
    SerializableContent getContainingObject();
}
