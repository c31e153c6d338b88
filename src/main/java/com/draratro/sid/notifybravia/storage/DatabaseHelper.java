/*
 * Creates and versions the Notification.db SQLite file at schema version 2. It holds a
 * dial_devices table keyed by uuid and an all_apps table of package entries, which DataBaseWrapper
 * queries.
 */
package com.draratro.sid.notifybravia.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.draratro.sid.notifybravia.ui.NotificationApplication;

/**
 * <p>
 * This class helps to create the database in storage.
 * </p>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Constructor of SQLiteOpenHelper class.
	 *
	 * @param context
	 *            Context of Android execution.
	 */
	public DatabaseHelper(Context context) {
		super(context, "Notification.db", null, 2);
	}

	 /*
	  * (non-Javadoc)
	  * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	  */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table dial_devices(_uuid text primary key, _name text, _appurl text, _model text, _manufacturer text, _state integer, _previous integer);");
		// Column names here must match the literal strings DataBaseWrapper uses, such as
		// _seletionstate and _pkgname.
		database.execSQL("create table all_apps(_id integer primary key autoincrement, _name text, _pkgname text, _seletionstate integer,_apptype integer);");
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	    // With the version fixed at 2, any upgrade takes this branch: both tables are kept, and
	    // only the all_apps rows for the in-call service packages reported by
	    // NotificationApplication are deleted, with empty names skipped.
	    if (newVersion > 1) {
            for (String packageName : NotificationApplication.getInCallServicePackages()) {
                if (!TextUtils.isEmpty(packageName)) {
                    DataBaseWrapper.deleteApplicationFromDatabase(db, packageName);
                }
            }
        } else {
            db.execSQL("DROP TABLE IF EXISTS dial_devices");
            db.execSQL("DROP TABLE IF EXISTS all_apps");
            onCreate(db);
        }
	}
}
