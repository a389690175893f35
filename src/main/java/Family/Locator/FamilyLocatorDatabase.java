/*
 * Wraps an SQLiteOpenHelper that creates the Members and History tables on the first open, with
 * every column stored as TEXT. Call open before rawQuery or execSQL, because both use the handle
 * that open sets; close releases it through the helper.
 */
package Family.Locator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's local store: the family's last known places (Members) and every place seen (History).
public class FamilyLocatorDatabase
{
	private static final String DATABASE_NAME = "FamilyLocator.db";
	private static final int DATABASE_VERSION = 1;

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public FamilyLocatorDatabase(Context context)
	{
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE Members ( Name TEXT, Long TEXT, Lat TEXT, Number TEXT, Accuracy TEXT, AddressLine TEXT, AdminArea TEXT, PostalCode TEXT, LastUpdate TEXT, isInstalled TEXT )");
				db.execSQL("CREATE TABLE History ( Name TEXT, Long TEXT, Lat TEXT, Number TEXT, Accuracy TEXT, Address TEXT, LastUpdate TEXT )");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	public void open()
	{
		db = helper.getWritableDatabase();
	}

	public void close()
	{
		helper.close();
	}

	public Cursor rawQuery(String sql)
	{
		// No bind arguments are passed, so any values must be written into the SQL text, and the
		// caller closes the returned cursor.
		return db.rawQuery(sql, null);
	}

	public void execSQL(String sql)
	{
		db.execSQL(sql);
	}
}
