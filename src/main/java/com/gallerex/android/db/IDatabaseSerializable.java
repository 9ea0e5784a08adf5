package com.gallerex.android.db;

/**
 * An object that can be serialized to a byte array for storage in the database.
 */
public interface IDatabaseSerializable {
	
	/**
	 * Returns the bytes that are stored as this object's value in a BLOB column.
	 */
	public byte[] toDatabaseBlob();
	
}
