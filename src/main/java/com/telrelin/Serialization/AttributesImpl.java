/*
 * Holds one object's attribute values in an array indexed by its Schema positions, turning XML
 * attribute strings into typed values or links. While loading, setValue(String,String) stores
 * parsed strings, link fills every slot never set with the schema default and resolves link values
 * against the object heap, and loadObject then passes these attributes to the object's load
 * method. link has to run first, because an unset slot still holds a sentinel that the typed
 * getters cannot cast. While saving, the typed setters check the schema type and store values
 * directly. Conversion and linking failures are logged on the serializer rather than thrown.
 */
package com.telrelin.Serialization;

import java.util.Hashtable;

/**
 * Internal class for maintaining attribute values. 
 *
 */
class AttributesImpl implements Attributes {
	/**
	 * Mapping from attribute positions (fetched using Schema::getAttributePos())
	 * to actual objects.
	 */
	final Object mAttributeValues[];
	/**
	 * The object whose schema sizes the array and whose load method loadObject calls.
	 */
	final SerializableContent mObject;
	/**
	 * Compared by identity in link to find the slots that were never assigned.
	 */
	final static Object sDefault = new Object(); // cannot use a valid value as default, since null value must be supported.
	
	AttributesImpl(final SerializableContent object){
		mObject = object;
		// The array length equals the schema's attribute count, so positions from getAttributePos
		// index it directly.
		mAttributeValues = new Object[object.getSchema().getAttributeCount()];
		for (int i = 0; i < mAttributeValues.length; i++){
			mAttributeValues[i] = sDefault;
		}
	}
	
	/**
	 * Resolves xml links into actual objects, should be called AFTER all objects have been added. 
	 */
	public void link(Serializer serializer, Hashtable<String, Attributes> objectHeap) throws DataException {
		final Schema schema = mObject.getSchema();		
		for (int i = 0; i < mAttributeValues.length; i++){			
			String attributeName = null;			
			try {				
				final AttributeDescriptor attrd = schema.mAttributes[i];
				attributeName = attrd.mName;					
				// A slot still holding the sentinel was never set from XML, so the schema's
				// default string is parsed into it; SimpleObject's defaultNotSaved gets 5 this
				// way.
				if (mAttributeValues[i] == sDefault)
					setValue(attrd.mName, attrd.mDefault);
				// This runs after the default step, so a default string that starts with a single
				// @ is resolved as a link too.
				if (mAttributeValues[i] instanceof XmlSerializer.Link){
					((XmlSerializer.Link)mAttributeValues[i]).link(objectHeap);
				}
			} catch (DataException de){
				serializer.logError(de);
			} catch (Exception e){
				// Any other failure, such as a NumberFormatException from a malformed number, is
				// wrapped with the attribute name, and the loop goes on with the next slot.
				serializer.logError(new DataException(null, DataException.ATTRIBUTE_ILLEGAL_VALUE_STRING, e, attributeName));
			}				
		}
	}

	public SerializableContent getContainingObject(){
		return mObject;
	}
	/**
	 * Restores own object. 
	 * @param serializer
	 * @throws DataException
	 */
	public void loadObject(XmlSerializer serializer) throws DataException{
		try {
			// Failures are logged rather than rethrown, so one bad element does not stop the
			// others from loading.
			mObject.load(serializer, this);
		} catch (DataException de){
			serializer.logError(de);
		} catch (Exception e){
			serializer.logError(new DataException(null, DataException.CANNOT_LOAD_ELEMENT, e, mObject.getId()));
		}				
	}
	
	private Object stringToValue(final AttributeDescriptor attrd, final String attributeValue) throws NumberFormatException {
		Object returnValue = null;
        // A value with one leading @ becomes a link whatever the declared type. A leading @@
        // escapes a literal @, which only the string case strips: "@x" becomes a link, while "@@x"
        // becomes the string "@x".
        if (attributeValue != null && attributeValue.startsWith("@") && !attributeValue.startsWith("@@")){
        	returnValue = new XmlSerializer.Link(attributeValue);        	
        }    
		else switch(attrd.mType){
			case AttributeDescriptor.TYPE_INT:
				// Use Long to avoid overflow errors.
				returnValue = (int)(0xFFFFFFFFL & Long.decode(attributeValue));
				break;
			case AttributeDescriptor.TYPE_FLOAT:
				returnValue = Float.parseFloat(attributeValue);
				break;
			case AttributeDescriptor.TYPE_BOOLEAN:
				// Anything other than "true", ignoring case, gives false, and so does null.
				returnValue = Boolean.parseBoolean(attributeValue);
				break;
			case AttributeDescriptor.TYPE_STRING:
				if (attributeValue == null)
					returnValue = "";
				else if (attributeValue.startsWith("@@"))
					returnValue = attributeValue.substring(1);
				else
					returnValue = attributeValue;
				break;
			case AttributeDescriptor.TYPE_STREAM:
				returnValue = attributeValue;  // Convert to Streamlink later, when streams have been loaded.
				break;
			case AttributeDescriptor.TYPE_OBJECT:
				// A missing or empty reference means no object.
				returnValue = (attributeValue == null || attributeValue.length() == 0) ? null : new XmlSerializer.Link(attributeValue);
				break;				
			default:
				break; // should never occur
			}
		return returnValue;
	}
	
	public Object getValue(final String attrName) throws DataException {
		Object value;
		final Schema schema = mObject.getSchema();
		// Passing true makes an unknown name throw ATTRIBUTE_NOT_FOUND.
		final int attrPos = schema.getAttributePos(attrName, true);
		value = mAttributeValues[attrPos];
		if (value instanceof XmlSerializer.Link){
			// A link is resolved using the attribute's declared type.
			value = ((XmlSerializer.Link)value).getValue(schema.mAttributes[attrPos].mType);
		}
		return value;		
	}
	
	private void setValue(final String attrName, final Object value, final int type) throws DataException {
		final Schema schema = mObject.getSchema();
		final int attrPos = schema.getAttributePos(attrName, true);
		// For example, setInt on a boolean attribute throws ATTRIBUTE_WRONG_TYPE.
		if (schema.mAttributes[attrPos].mType != type)
			throw new DataException(null, DataException.ATTRIBUTE_WRONG_TYPE, null, attrName);								
		mAttributeValues[attrPos] = value;
	}	
	
	public Object setValue(final String attrName, final String value) throws DataException {
		Object objVal = null;
		final Schema schema = mObject.getSchema();
		// Unknown names are skipped without error and give a null result; otherwise the parsed
		// value is returned.
		final int attrPos = schema.getAttributePos(attrName, false);
		if (attrPos >= 0){
			final AttributeDescriptor attrd = schema.mAttributes[attrPos];
			objVal = stringToValue(attrd, value);
			mAttributeValues[attrPos] = objVal;
		}		
		return objVal;
	}

	public int getInt(final String attrName) throws DataException {
		return ((Integer)getValue(attrName)).intValue();
	}
	
	public boolean getBoolean(final String attrName) throws DataException {
		return ((Boolean)getValue(attrName)).booleanValue();
	}	

	public float getFloat(final String attrName) throws DataException {
		return ((Float)getValue(attrName)).floatValue();
	}	
	
	public SerializableContent getObject(final String attrName) throws DataException {
		return (SerializableContent)getValue(attrName);
	}	
	
	public String getString(final String attrName) throws DataException {
		return (String)getValue(attrName);
	}	
	
	public StreamLink getStream(final String attrName) throws DataException {
		Object value = getValue(attrName);
		StreamLink link;
		if (value instanceof StreamLink){
			link = (StreamLink)value;
		} else if (value instanceof String){
			final String filename = (String)value;
			// Stream attributes read from XML arrive here as raw filenames, and an empty name
			// means no stream.
			link = filename.length() > 0 ? new FileStreamLink(filename) : null;
		} else if (value == null)  
			link = null;
		else  
			throw new DataException(null, DataException.ATTRIBUTE_WRONG_TYPE, null, attrName);
		return link;
	}		

    public void setBoolean(final String attrName, final boolean value) throws DataException {
    	setValue(attrName, value, AttributeDescriptor.TYPE_BOOLEAN);
    }
    
    public void setFloat(final String attrName, final float value) throws DataException {
    	setValue(attrName, value, AttributeDescriptor.TYPE_FLOAT);
    }
    
    public void setInt(final String attrName, final int value) throws DataException {
    	setValue(attrName, value, AttributeDescriptor.TYPE_INT);
    }
    
    public void setObject(final String attrName, final SerializableContent value) throws DataException	{
    	setValue(attrName, value, AttributeDescriptor.TYPE_OBJECT);
    }
    
    public void setString(final String attrName, final String value) throws DataException {
    	setValue(attrName, value, AttributeDescriptor.TYPE_STRING);
    }	
    
    public void setStream(final String attrName, final StreamLink value) throws DataException {
    	setValue(attrName, value, AttributeDescriptor.TYPE_STREAM);
    }    
}
