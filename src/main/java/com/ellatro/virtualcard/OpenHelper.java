/*
 * Gives DatabaseAccess the SQLite helper for its named database at version 1; creating the
 * database only logs, so every table comes from DatabaseAccess.createTable.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** This class ensures that the database is created before returning it to the DatabaseAccess module. */
final class OpenHelper extends SQLiteOpenHelper {
	/**
	 * Read by onUpgrade for the database name.
	 */
	final DatabaseAccess owner;

	OpenHelper(DatabaseAccess owner,Context context,String databaseName,int version) {
		super(context,databaseName,null,version);
		this.owner = owner;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		Log.i(LocalDatabase.TAG,"VirtualCardDatabase onCreate");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
		Log.i(LocalDatabase.TAG,"VirtualCardDatabase onUpgrade");
		db.execSQL("delete from "+owner.databaseName);
		// onCreate only logs, so no tables are recreated here.
		onCreate(db);
	}
}
