/*
 * Wraps SQLiteOpenHelper around a single table: onCreate runs the given create SQL, and any
 * version upgrade drops that table and recreates it empty, so its rows do not survive a version
 * bump.
 */
package cn.telnolio.telnolio.db.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database for one table, given its create SQL and name.
 */
public class DBHelper extends SQLiteOpenHelper {

	private final String mCreateSql;
	private final String mTable;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			String createSql, String table) {
		super(context, name, factory, version);
		mCreateSql = createSql;
		mTable = table;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(mCreateSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// mTable is joined into the SQL as given, and IF EXISTS keeps the drop from failing when
		// the table was never made.
		db.execSQL("DROP TABLE IF EXISTS " + mTable);
		onCreate(db);
	}
}
