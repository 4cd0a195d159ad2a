package com.telrelin.Serialization;

/**
 * Schema of allowed attributes supported by specific XML element type. 
 */
public class Schema {
	AttributeDescriptor mAttributes[];
	
	public static final Schema EMPTY = new Schema(new AttributeDescriptor[0]);
	
	public Schema(final AttributeDescriptor[] attributes){
		mAttributes = attributes;
	}
	
	public Schema(final Schema base, final AttributeDescriptor[] extraAttrs){
		mAttributes = new AttributeDescriptor[base.mAttributes.length + extraAttrs.length];
		System.arraycopy(base.mAttributes, 0, mAttributes, 0, base.mAttributes.length);
		System.arraycopy(extraAttrs, 0, mAttributes, base.mAttributes.length, extraAttrs.length);
	}
	
	public int getAttributeCount(){
		return mAttributes.length;
	}
	
	/**
	 * Helper function to fetch attribute by name, note that this
	 * uses identity check first (for performance purposes), so either
	 * the same attribute string must be used when calling, or the name has to be equal.
	 * @param name
	 * @return
	 * @throws DataException
	 */
	int getAttributePos(final String name, final boolean throwOnNegative) throws DataException {
		final int length = mAttributes.length;
		for (int i = 0; i < length; i++){
			if (mAttributes[i].mName == name)
				return i;
		}
		for (int i = 0; i < length; i++){
			if (mAttributes[i].mName.compareTo(name) == 0)
				return i;
		}
		if (throwOnNegative)
			throw new DataException(null, DataException.ATTRIBUTE_NOT_FOUND, null, name);
		return -1;
	}
	
	/**
	 * Find an Attribute in this scheme.
	 * @param name Name of the attribute, IMPORTANT: This should be the same string that was originally
	 * 	declared in the AttributeDescriptor object.
	 * @returns the attribute if found
	 * @throws exception if not found.
	 */
	public AttributeDescriptor findAttribute(final String name) throws DataException {
		return mAttributes[getAttributePos(name, true)];
	}	
}
