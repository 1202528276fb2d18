package com.ellatro.virtualcard;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;

/**
 * Provides the local (SQLite) database services for the virtual card
 * application. It supports the following operations:
 * <ul>
 * <li>Get the names of the tables within the database</li>
 * <li>Create and drop a table within the database</li>
 * <li>Get, insert, and delete entries within a table</li>
 * </ul>
 * <p>
 * Every table gets an auto-incremented integer primary key column <b>_id</b>
 * in addition to the columns given when it is created. Column types are
 * given by the DB_TYPE_<i>xyz</i> constants below.
 */
public final class LocalDatabase {
	/**
	 * This tag is shared by every class in the package for log output.
	 */
	static final String TAG = LocalDatabase.class.getSimpleName();
	
    /** Column type integer. */
    public final static int DB_TYPE_INTEGER = 1;

    /** Column type real. */
    public final static int DB_TYPE_REAL = 2;

    /** Column type string. */
    public final static int DB_TYPE_TEXT = 3;

    /** Column type without affinity, stored as a blob. */
    public final static int DB_TYPE_NONE = 4;

	// Declare the database access
	private DatabaseAccess dbAccess = null;
	
	/** Sets up access to the local database with the given name. */
	public LocalDatabase(Context context, String databaseName) {
		// DatabaseAccess never throws on bad input, so dbAccess is always set once this
		// constructor returns.
		dbAccess = new DatabaseAccess(context, databaseName);
    }
	
	/** Get all table names in the database, excluding the <b>android_metadata</b> and <b>sqlite_sequence</b> tables.
	 **@return A List of String objects, one for each table, for success, null otherwise. */
	public final List<String> getTableNames() {
		List<String> nameList = null;
		// Each wrapper returns the same value that the underlying call uses for failure: null for
		// lists, false for booleans.
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		nameList = dbAccess.getTableNames();
		return nameList;
	}

	/** Create a new table in the database. The input parameter <i>tableColumns</i> is a generic Hashtable with column name (String) as
	 * "key" and type (Integer) as "value". Valid types are the DB_TYPE_* constants defined above, e.g. DB_TYPE_INTEGER. This method will
	 * create these <i>columns</i> in the table, after an auto-incremented <b>_id</b> column.
	 ** @param tableName Type String: name of the table to create
	 ** @param tableColumns Type Hashtable<String,Integer>: With column name (String) as key and type (Integer) as value
	 ** @return true if success, false if failed */
	public final boolean createTable(String tableName, Hashtable<String,Integer> tableColumns) {
		// false covers both an invalid column type and an SQL error; only the log tells them
		// apart.
		boolean returnValue = false;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		returnValue = dbAccess.createTable(tableName,tableColumns);
		return returnValue;
	}

	/** Drop a table from the database and reset its auto-increment sequence.
	 ** @param tableName Type String: name of the table to be dropped
	 ** @return true if success, false if failed */
	public final boolean dropTable(String tableName) {
		boolean returnValue = false;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		returnValue = dbAccess.dropTable(tableName);
		return returnValue;
	}
	
	/** Get the keys (<b>_id</b> values) of all entries in the table, ordered by key.
	 ** @param tableName Type String: name of the table
	 ** @return List<Integer> - A list of Integer objects for success, null otherwise. */
	public final List<Integer> getAllEntryKeys(String tableName) {
		List<Integer> intList = null;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		intList = dbAccess.getAllEntryKeys(tableName);
		return intList;
	}
	
	/** Get the values of the first entry in the table that matches the selection criteria.
	 ** @param tableName Type String: name of the table
	 ** @param fields Type String[] - An array of field names (columns) whose values are of interest. A null argument will return values for all fields (columns).
	 ** @param whereColumn Type String - Name of the column used as selection criteria. A null argument will apply criteria to the column <b>_id</b>.
	 ** @param whereValue Type Object - Integer or String value used as selection criteria. Must not be null or a byte array.
	 ** @return A list of Objects that can be String, Integer, Float or byte[] for success (empty if no entry matches), null otherwise */
	public final List<Object> getEntryValues(String tableName, String[] fields, String whereColumn, Object whereValue) {
		// null means an error, while an empty list means no entry matched.
		List<Object> valueList = null;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		valueList = dbAccess.getEntryValues(tableName,fields,whereColumn,whereValue);
		return valueList;
	}

	/** Insert values of a new entry into a specified table. The table must already exist.
	 ** @param tableName Type String: name of the table
	 ** @param tableValues Type ContentValues - A list of column names and corresponding values - in no particular order
	 ** @return true if success, false if failed */
	public final boolean insertEntry(String tableName, ContentValues tableValues) {
		boolean returnValue = false;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		returnValue = dbAccess.insertEntry(tableName,tableValues);
		return returnValue;
	}

	/** Delete the matching entries from a specified table.
	 ** @param tableName Type String: name of the table
	 ** @param whereColumn Type String - Name of the column used as selection criteria. A null input will apply criteria to the column <b>_id</b>.
	 ** @param whereValue Type Object - Integer or String value used as selection criteria - an entry key may be used. A null input deletes all entries.
	 ** @return true if at least one entry was deleted, false otherwise */
	public final boolean deleteEntry(String tableName, String whereColumn, Object whereValue) {
		// false is also returned when nothing matched, not only on error.
		boolean returnValue = false;
		if (dbAccess==null) Log.e(TAG,"VirtualCardDatabase not accessible"); else
		returnValue = dbAccess.deleteEntry(tableName,whereColumn,whereValue);
		return returnValue;
	}

	/** Check if the VirtualCardDatabase has been instantiated
	 *  @return true if instantiated, false otherwise */
	public final boolean doesDatabaseExist() {
		// dbAccess is assigned in the constructor, so this returns true for any constructed
		// instance, even one given a null database name.
		return dbAccess!=null;
	}
}
