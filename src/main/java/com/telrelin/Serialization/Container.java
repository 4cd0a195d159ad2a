/*
 * Holds an application name, a version name and a version code, plus an ordered list of child
 * elements. load reads the three fields through an Attributes view, and save writes them through
 * the same kind of view. save then returns the child list so the caller can go on to the children.
 * addChild appends to that list, and getRootElement returns its first entry.
 */
package com.telrelin.Serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for storing the container itself: application name and version.
 */
public class Container implements SerializableContent {
	static final String attrApplication = "application";
	static final String attrVersionName = "versionName";
	static final String attrVersionCode = "versionCode";

	/**
	 * The schema is shared by every instance; its defaults are strings, so the int version code
	 * defaults to "1".
	 */
	final static Schema sSchema = new Schema(new AttributeDescriptor[]{
		new AttributeDescriptor(attrApplication, AttributeDescriptor.TYPE_STRING, "Name of application that is saving the file.", null),	
		new AttributeDescriptor(attrVersionName, AttributeDescriptor.TYPE_STRING, "Version of application that is saving the file, human readable string", "0.0"),
		new AttributeDescriptor(attrVersionCode, AttributeDescriptor.TYPE_INT, "version of application that is saving the file, monotoneously increasing integer", "1"),
		});
	
	final String mId;
	String mApplicationName;
	String mVersionName;
	int mVersionCode;
	String mNamespace;
	final List<SerializableContent> mContent = new ArrayList<SerializableContent>();

	public Container(final String id){
		mId = id;
	}

	public Container(final String id, final String applicationName, final String versionName, final int versionCode){
		mId = id;
		mApplicationName = applicationName;
		mVersionName = versionName;
		mVersionCode = versionCode;
		// Only this constructor sets the namespace; the id-only constructor and load leave it
		// null.
		mNamespace = "http://schemas.android.com/apk/res/" + applicationName;
	}
	
	public String getId(){
		return mId;
	}

	public Schema getSchema(){
		return sSchema;
	}

	public void load(final Serializer serializer, final Attributes attributes) throws DataException 	{
		mApplicationName = attributes.getString(attrApplication);
		mVersionName = attributes.getString(attrVersionName);
		mVersionCode = attributes.getInt(attrVersionCode);		
	}
	
	@Override
	public List<? extends SerializableContent> save(Serializer serializer, Attributes attributes) throws DataException {
		attributes.setString(attrApplication, mApplicationName);
		attributes.setString(attrVersionName, mVersionName);
		attributes.setInt(attrVersionCode, mVersionCode);		
		
		// Returns the internal list itself, not a copy, so a caller's changes reach this
		// container.
		return mContent;
	}

	@Override
	public void addChild(SerializableContent obj) {
		mContent.add(obj);
	}
	
	/**
	 * The empty case throws EMPTY_FILE with no serializer, so its message carries no position;
	 * with several children only the first is returned.
	 */
	public SerializableContent getRootElement() throws DataException 	{
		if (mContent.size() == 0)
			throw new DataException(null, DataException.EMPTY_FILE);
		return mContent.get(0);
	}
	
	public int getVersionCode(){
		return mVersionCode;
	}
}
