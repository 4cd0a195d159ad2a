/*
 * Test object that declares one attribute of each type plus an extra int. It copies the attributes
 * into public fields in load and writes all but that extra one in save. Because defaultNotSaved is
 * never saved, loading it back gives its schema default of 5 through AttributesImpl.link. load
 * also registers the object for a post-load callback.
 */
package com.telrelin.Serialization;

import java.util.List;

/**
 * Object used for testing only.  
 *
 */
public class SimpleObject implements SerializableContent, Serializer.PostLoadCallback {
	/**
	 * Defaults are strings parsed according to each attribute's type; the stream and object
	 * defaults are null, so they load as null.
	 */
	static Schema sSchema = new Schema(new AttributeDescriptor[]{
			new AttributeDescriptor("intAttr", AttributeDescriptor.TYPE_INT, "int attribute", "-1"),
			new AttributeDescriptor("boolAttr", AttributeDescriptor.TYPE_BOOLEAN, "boolean attribute", "false"),
			new AttributeDescriptor("stringAttr", AttributeDescriptor.TYPE_STRING, "boolean attribute", "<none>"),
			new AttributeDescriptor("floatAttr", AttributeDescriptor.TYPE_FLOAT, "float attribute", "-1.5"),
			new AttributeDescriptor("streamAttr", AttributeDescriptor.TYPE_STREAM, "stream attribute", null),
			new AttributeDescriptor("objAttr", AttributeDescriptor.TYPE_OBJECT, "object attribute", null),
			new AttributeDescriptor("defaultNotSaved", AttributeDescriptor.TYPE_INT, "default attribute that is not saved (testing only)", "5")
			});
	public int mInt;
	public boolean mBool;
	public String mString;
	public float mFloat;
	public StreamLink mStream;
	public SerializableContent mObj;
	/**
	 * Holds Boolean false until onPostLoad sets it to true, which lets a test check that the
	 * callback ran.
	 */
	public Object mPostLoadCallbackPerformed = false;
	final String mId;
	@Override
	public void addChild(SerializableContent child) {		
	}

	public SimpleObject(final String id){
		mId = id;
	}	
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public Schema getSchema() {
		return sSchema;
	}

	@Override
	public void load(Serializer serializer, Attributes attributes)
			throws DataException {
		mInt = attributes.getInt("intAttr");
		mBool = attributes.getBoolean("boolAttr");
		mString = attributes.getString("stringAttr");
		mFloat = attributes.getFloat("floatAttr");
		mStream = attributes.getStream("streamAttr");
		mObj = attributes.getObject("objAttr");
		// This value comes only from the schema default, because save never writes it.
		mDefaultNotSaved = attributes.getInt("defaultNotSaved");
		serializer.registerPostLoadCallback(this);		
	}

	@Override
	public List<? extends SerializableContent> save(Serializer serializer,
			Attributes attributes) throws DataException {
		attributes.setObject("objAttr", mObj);
		attributes.setInt("intAttr", mInt);
		attributes.setBoolean("boolAttr", mBool);
		attributes.setString("stringAttr", mString);
		attributes.setFloat("floatAttr", mFloat);
		attributes.setStream("streamAttr", mStream);
		// No further objects are returned for this test object.
		return null;
	}

	@Override
	public void onPostLoad(){
		mPostLoadCallbackPerformed = true;
	}
	
	public int mDefaultNotSaved;

}
