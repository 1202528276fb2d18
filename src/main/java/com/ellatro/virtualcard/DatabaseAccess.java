package com.ellatro.virtualcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class provides access to the local SQLite database. It is used by LocalDatabase to allow the application to interact
 * with the database. */
final class DatabaseAccess {
	// Declare the database object
	private SQLiteDatabase db = null;

	// Declare the database helper
	private OpenHelper openHelper = null;
	
	// Save the database name
	String databaseName;

	/** Sets up the helper for the named database; the database itself is opened on each operation.
	 ** @param context The context of the caller application
	 ** @param databaseName The name of this database
	 **/
	DatabaseAccess(Context context,String databaseName) {
		// A null name only logs an error; the constructor never throws, and databaseName and
		// openHelper stay unset.
		if (databaseName==null) Log.e(LocalDatabase.TAG,"Instantiate VirtualCardDatabase error: invalid input parameter"); else {
			this.databaseName = databaseName;
			Log.d(LocalDatabase.TAG,"Instantiate VirtualCardDatabase: "+databaseName);
			// Version 1 is passed to the helper; raising it makes OpenHelper.onUpgrade run on the
			// next open of an existing database file.
			openHelper = new OpenHelper(this,context,databaseName,1);
		}
	}

	/** Open the database. Must be called prior to performing any database operations */
	private void openDatabase() {
		// Every operation opens and then closes the database. The first getWritableDatabase call
		// creates the file and runs OpenHelper.onCreate.
		this.db = openHelper.getWritableDatabase();
	}
	
	/** Close the database. Must be called after performing any database operations */
	private void closeDatabase() {
		// Closing the helper also closes the database from openDatabase. The db field then refers
		// to a closed database until the next openDatabase call.
		openHelper.close();
	}

	/** Get all table names in the database, excluding the <b>android_metadata</b> and <b>sqlite_sequence</b> tables.
	 **@return List<String> of the table names for success, null otherwise. */
	final List<String> getTableNames(){
		Log.i(LocalDatabase.TAG,"VirtualCardDatabase getTableNames");
		List<String> nameList = null;
		openDatabase();
		Cursor cursor = null;
		try{
			// sqlite_master lists every table, including the internal ones filtered out below.
			cursor = db.rawQuery("select name from sqlite_master where type='table'",null);
		} catch(Exception e) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase getTableNames exception",e);
			closeDatabase();
			return null;
		}
		// An empty database gives an empty list. null is returned only when the query throws.
		nameList = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				String nextName = cursor.getString(cursor.getColumnIndex("name"));
				// android_metadata is created by Android, and sqlite_sequence is created by SQLite
				// once an autoincrement table exists. The names are compared case-insensitively.
				if (nextName!=null && !nextName.equalsIgnoreCase("android_metadata") &&
						!nextName.equalsIgnoreCase("sqlite_sequence")) nameList.add(nextName);
			} while (cursor.moveToNext());
		}
		cursor.close();
		closeDatabase();
		return nameList;
	}

	/** Create a new table in the database. The input parameter <i>tableColumns</i> is a generic Hashtable with column name (String) as
	 * "key" and type (Integer) as "value". Valid types are the LocalDatabase.DB_TYPE_* constants. This method will
	 * create these <i>columns</i> in the table, after an auto-incremented <b>_id</b> column.
	 ** @param tableName Type String: name of the table to create
	 ** @param tableColumns Type Hashtable<String,Integer>: With column name (String) as key and type (Integer) as value
	 ** @return true if success, false if failed */
	final boolean createTable(String tableName,Hashtable<String,Integer> tableColumns) {
		if (tableName==null || tableColumns==null) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase createTable error: invalid input parameter(s)");
			return false;
		}
		Log.i(LocalDatabase.TAG,"VirtualCardDatabase createTable: "+tableName);
		openDatabase();
		// The table and column names are joined into the SQL unquoted, so they must be valid SQL
		// identifiers.
		String sql = "create table " + tableName + "(_id integer primary key autoincrement";
		// Hashtable iteration order is not defined, so column order in the new table need not
		// match the order in which entries were put.
		Set<Map.Entry<String,Integer>> tableEntries = tableColumns.entrySet();
		for (Map.Entry<String,Integer> tableEntry : tableEntries) {
			sql = sql.concat(", " + tableEntry.getKey());
			final Integer dBtype = tableEntry.getValue();
			// The Integer is unboxed here, so every type value must be non-null.
			switch (dBtype) {
			case LocalDatabase.DB_TYPE_INTEGER:
				sql = sql.concat(" integer");
				break;
			case LocalDatabase.DB_TYPE_NONE:
				sql = sql.concat(" blob");
				break;
			case LocalDatabase.DB_TYPE_REAL:
				sql = sql.concat(" real");
				break;
			case LocalDatabase.DB_TYPE_TEXT:
				sql = sql.concat(" text");
				break;
			// An unknown type stops before any SQL runs, so no partial table is created.
			default:
				Log.e(LocalDatabase.TAG,"VirtualCardDatabase createTable error: unknown column type");
				closeDatabase();
				return false;
			}
		}
		// Example: table "t" with {"name"→DB_TYPE_TEXT} gives "create table t(_id integer primary
		// key autoincrement, name text);".
		sql = sql.concat(");");
		try{
			// This fails if the table already exists; the exception is logged and false is
			// returned.
			db.execSQL(sql);
		} catch(Exception e) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase createTable exception",e);
			return false;
		} finally {
			closeDatabase();
		}
		return true;
	}

	/** Drop a table from the database and reset its auto-increment sequence.
	 ** @param tableName Type String: name of the table to be dropped
	 ** @return true if success, false if failed */
	final boolean dropTable(String tableName) {
		if (tableName==null) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase dropTable invalid input parameter");
		} else {
			Log.i(LocalDatabase.TAG,"VirtualCardDatabase dropTable: "+tableName);
			openDatabase();
			try{
				db.execSQL("drop table "+tableName);
				// Runs only after a successful drop. Removing the sequence row makes a recreated
				// table with the same name start _id at 1 again.
				db.execSQL("delete from sqlite_sequence where name = ?", new Object[]{tableName});
			} catch(Exception e) {
				Log.e(LocalDatabase.TAG,"VirtualCardDatabase dropTable exception",e);
				return false;
			} finally {
				closeDatabase();
			}
			return true;
		}
		return false;
	}

	/** Get the keys (<b>_id</b> values) of all entries in the table, ordered by key.
	 ** @param tableName Type String: name of the table
	 ** @return List<Integer> - A list of Integer objects for success, null otherwise. */
	final List<Integer> getAllEntryKeys(String tableName) {
		if(tableName==null) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase getAllEntries invalid input parameter");
			return null;
		}
		Log.i(LocalDatabase.TAG,"VirtualCardDatabase getAllEntryKeys: "+tableName);
		openDatabase();
		Cursor cursor = null;
		try{
			// All columns are selected but only _id is read. Rows come back in ascending _id
			// order.
			cursor = db.query(tableName, null, null, null, null, null, "_id");
		} catch(Exception e) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase getAllEntryKeys exception",e);
			closeDatabase();
			return null;
		}
		// An empty table gives an empty list, not null.
		List<Integer> idList = new ArrayList<Integer>();
		if (cursor.moveToFirst()) {
			do {
				idList.add(cursor.getInt(cursor.getColumnIndex("_id")));
			} while (cursor.moveToNext());
		} else {
			Log.w(LocalDatabase.TAG,"VirtualCardDatabase getAllEntryKeys warning: empty table");
		}
		cursor.close();
		closeDatabase();
		return idList;
	}

	/** Get the values of the first entry in the table that matches the selection criteria.
	 ** @param tableName Type String: name of the table
	 ** @param fields Type String[] - An array of field names (columns) whose values are of interest. A null argument will return values for all fields (columns).
	 ** @param whereColumn Type String - Name of the column used as selection criteria. A null argument will apply criteria to the column <b>_id</b>.
	 ** @param whereValue Type Object - Integer or String value used as selection criteria. Must not be null or a byte array.
	 ** @return A list of Objects that can be String, Integer, Float or byte[] for success (empty if no entry matches), null otherwise */
	final List<Object> getEntryValues(String tableName, String[] fields, String whereColumn, Object whereValue) {
		if(tableName==null || whereValue==null || whereValue instanceof byte[]) {
			Log.e(LocalDatabase.TAG, "VirtualCardDatabase getEntryValues invalid input parameter(s)");
			return null;
		}
        // With no column given, whereValue is matched against the _id key.
        String field = whereColumn == null ? "_id" : whereColumn;
        Log.i(LocalDatabase.TAG, "VirtualCardDatabase getEntryValues: "+tableName);
		openDatabase();
		Cursor cursor = null;
		try{
			// whereValue is bound as text. SQLite applies column affinity, so an Integer 5 still
			// matches an integer _id of 5. With null fields every column is returned, _id
			// included. Ordering by _id makes "first" mean the lowest key.
			cursor = db.query(tableName, fields, field+"=?", new String[]{String.valueOf(whereValue)}, null, null, "_id");
		} catch(Exception e) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase getEntryValues exception",e);
			closeDatabase();
			return null;
		}
		List<Object> valueList = new ArrayList<Object>();
		if (cursor.moveToFirst()) {
			// Only the first matching row is read; any others are ignored.
			if (cursor.getCount()>1) {
				Log.w(LocalDatabase.TAG,"VirtualCardDatabase getEntryValues warning: found multiple matching entries, return first one");
			}
			int numColumns = cursor.getColumnCount();
			for (int col=0; col<numColumns; col++) {
				// Values follow the order of fields, or the table's column order when fields is
				// null.
				switch (cursor.getType(col)) {
				case Cursor.FIELD_TYPE_INTEGER:
					valueList.add(cursor.getInt(col));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					// REAL values come back as Float, not Double.
					valueList.add(cursor.getFloat(col));
					break;
				case Cursor.FIELD_TYPE_STRING:
					valueList.add(cursor.getString(col));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					valueList.add(cursor.getBlob(col));
					break;
				case Cursor.FIELD_TYPE_NULL:
					// A NULL column adds a null element, so the list size always equals the number
					// of columns read.
					valueList.add(null);
					break;
				default:
					Log.e(LocalDatabase.TAG,"VirtualCardDatabase getEntryValues error: unknown field type");
					cursor.close();
					closeDatabase();
					return null;
				}
			}
		} else {
			Log.w(LocalDatabase.TAG,"VirtualCardDatabase getEntryValues warning: failed to find entry");
		}
		cursor.close();
		closeDatabase();
		return valueList;
	}

	/** Insert values of a new entry into a specified table. The table must already exist.
	 ** @param tableName Type String: name of the table
	 ** @param tableValues Type ContentValues - A list of column names and corresponding values - in no particular order
	 ** @return true if success, false if failed */
	final boolean insertEntry(String tableName, ContentValues tableValues) {
		if(tableName==null || tableValues==null) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase insertEntry invalid input parameter(s)");
			return false;
		}
    	Log.i(LocalDatabase.TAG,"VirtualCardDatabase insertEntry: "+tableName);
		openDatabase();
		// insert reports failure by returning -1 rather than throwing, so no try block is needed
		// here.
		long rowId = db.insert(tableName,null,tableValues);
		closeDatabase();
		if (rowId==-1) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase insertEntry error: failed to insert entry");
			return false;
		}
		return true;
	}

	/** Delete the matching entries from a specified table.
	 ** @param tableName Type String: name of the table
	 ** @param whereColumn Type String - Name of the column used as selection criteria. A null input will apply criteria to the column <b>_id</b>.
	 ** @param whereValue Type Object - Integer or String value used as selection criteria - an entry key may be used. A null input deletes all entries.
	 ** @return true if at least one entry was deleted, false otherwise */
	final boolean deleteEntry(String tableName, String whereColumn, Object whereValue) {
		if(tableName==null || (whereValue!=null && whereValue instanceof byte[])) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase deleteEntry invalid input parameter(s)");
			return false;
		}
        String field = whereColumn == null ? "_id" : whereColumn;
        Log.i(LocalDatabase.TAG,"VirtualCardDatabase deleteEntry: "+tableName);
		openDatabase();
		int deletedCount = 0;
		try{
			// A null whereValue deletes every row, whatever whereColumn is.
			deletedCount = whereValue==null? db.delete(tableName, null, null) :
				db.delete(tableName, field+"=?", new String[]{String.valueOf(whereValue)});
		} catch(Exception e) {
			Log.e(LocalDatabase.TAG,"VirtualCardDatabase deleteEntry exception",e);
			closeDatabase();
			return false;
		}
		closeDatabase();
		// No match, or an empty table, also gives false even though no error occurred.
		if (deletedCount<=0) {
			Log.w(LocalDatabase.TAG,"VirtualCardDatabase deleteEntry warning: no entry deleted");
			return false;
		}
		return true;
	}
}
