/*
 * Exposes the app's Android resources through the Attributes interface so serialization code can
 * read named values from them. Each getter resolves the name to a resource id of a matching type
 * within the package and throws ATTRIBUTE_NOT_FOUND when none exists. Every setter throws
 * ATTRIBUTE_READ_ONLY, and getObject always reports not found. getStream returns a link that opens
 * the drawable only when read.
 */
package com.telrelin.PhotoBook;

import android.content.res.Resources;

import com.telrelin.Serialization.Attributes;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.SerializableContent;
import com.telrelin.Serialization.StreamLink;

import java.io.IOException;
import java.io.InputStream;

public class ResourceHolder implements Attributes {

	private final Resources mResources;
	private final String mPackageName;
	
	public ResourceHolder(Resources resources, String packageName) {
		mResources = resources;
		mPackageName = packageName;
	}
	
	public boolean getBoolean(String attrName) throws DataException {
		// getIdentifier returns 0 when no resource of this name and type exists in the package.
		int id = mResources.getIdentifier(attrName, "boolean", mPackageName);
		if(id == 0)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);
		return mResources.getBoolean(id);
	}

	public SerializableContent getContainingObject() {
		return null;
	}

	public float getFloat(String attrName) throws DataException {
		int id = mResources.getIdentifier(attrName, "float", mPackageName);
		if(id == 0)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);
		// A base and parent base of 1 return a fraction resource as its plain value, for example
		// 50% as 0.5.
		return mResources.getFraction(id, 1, 1);
	}

	public int getInt(String attrName) throws DataException {
		int id = mResources.getIdentifier(attrName, "integer", mPackageName);
		if(id == 0)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);
		return mResources.getInteger(id);
	}

	public SerializableContent getObject(String attrName) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);
	}

	public StreamLink getStream(final String attrName) throws DataException {
		int id = mResources.getIdentifier(attrName, "drawable", mPackageName);
		if(id == 0)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);		
		// The link keeps only the name and id; no stream is opened until openForReading.
		return new ResourceStreamLink(attrName, id);
	}

	public String getString(String attrName) throws DataException {
		int id = mResources.getIdentifier(attrName, "string", mPackageName);
		if(id == 0)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, attrName);
		return mResources.getString(id);
	}

	public void setBoolean(String attrName, boolean value) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}

	public void setFloat(String attrName, float value) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}

	public void setInt(String attrName, int value) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}

	public void setObject(String attrName, SerializableContent value) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}

	public void setStream(String attrName, StreamLink stream) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}

	public void setString(String attrName, String value) throws DataException {
		throw new DataException(null, DataException.ATTRIBUTE_READ_ONLY, null, attrName);
	}
	
	public String getBaseName() {
		return mPackageName + ":resources";
	}

	/**
	 * Non-static so it can reach mResources and getBaseName of the enclosing holder.
	 */
	private class ResourceStreamLink implements StreamLink {
		
		final String mResourceName;
		final int mId;
		ResourceStreamLink(String name, int id) {
			mResourceName = name;
			mId = id;
		}
		
		/**
		 * Opens a new stream on every call, which the caller must close.
		 */
		public InputStream openForReading() throws IOException {
			return mResources.openRawResource(mId);
		}
		
		@Override
		public String toString() {
			// Combines with getBaseName into a form like "@<package>:resources/<name>".
			return "@" + getBaseName() + "/" + mResourceName;
		}
	}
}
