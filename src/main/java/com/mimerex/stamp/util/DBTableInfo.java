/*
 * Holds one table's name, creation SQL, column info, super keys with type codes, and version
 * string.
 */
package com.mimerex.stamp.util;

public class DBTableInfo {
	public String mName;				//table name
	public String mCreationSQL;			//create sql for tables
	public ColumnInfo mTypes;			//column info
	public String[] mSuperKeys;
	public int[] mSuperKeyTypes;
	public String mVersion;

	public DBTableInfo(String mName, String mCreationSQL, ColumnInfo mTypes, String[] mSuperKeys, int[] mSuperKeyTypes, String mVersion) {
		super();
		this.mName = mName;
		this.mCreationSQL = mCreationSQL;
		this.mTypes = mTypes;
		this.mVersion = mVersion;
		// The key arrays are copied element by element, so later changes to the caller's arrays do
		// not reach this object. A null array or a null key throws NullPointerException.
		this.mSuperKeys = new String[mSuperKeys.length];
		this.mSuperKeyTypes = new int[mSuperKeyTypes.length];
		for (int i = 0; i < this.mSuperKeys.length; ++i) {
			this.mSuperKeys[i] = new String(mSuperKeys[i]);
		}
		for (int i = 0; i < this.mSuperKeyTypes.length; ++i) {
			this.mSuperKeyTypes[i] = mSuperKeyTypes[i];
		}
	}
}
