/*
 * Holds one attribute's name, type code, description and default value as immutable fields;
 * Container builds its schema from an array of these.
 */
package com.telrelin.Serialization;

/**
 * Describes an attribute that an element supports. 
 */
public class AttributeDescriptor {
	public final String mName;
	public final int mType;
	/**
	 * The default is kept as text even for numeric types, as the string "1" for Container's int
	 * version code shows, and may be null.
	 */
	public final String mDefault;
	public final String mDescription;
	
	public static final int TYPE_INT = 1;
	public static final int TYPE_FLOAT  = 2;	
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_STRING = 4;
	public static final int TYPE_OBJECT = 5;
	public static final int TYPE_STREAM = 6;	
	
	public AttributeDescriptor(final String name, final int type, final String description, final String deflt){
		mName = name;
		mType = type;
		mDescription = description;
		mDefault = deflt;
	}	
}
