/*
 * Contract for objects that the serializer handles: a schema of attributes, an id, save writing
 * attributes and load reading them back.
 */
package com.telrelin.Serialization;

import java.util.List;

/**
 * Interface to be implemented by Serializer compatible classes. 
 */
public interface SerializableContent {
	Schema getSchema();
	String getId();
	List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException;
	void load(Serializer serializer, Attributes attributes) throws DataException;
	void addChild(SerializableContent child);
}
