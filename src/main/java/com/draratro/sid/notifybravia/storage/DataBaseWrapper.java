package com.draratro.sid.notifybravia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is the data base connector wrapper class for Android database.
 * </p>
 */
public final class DataBaseWrapper {

	/**
	 * Both are assigned only by openDatabase, which must run before any other method here uses
	 * database.
	 */
	private static DatabaseHelper helper;
	private static SQLiteDatabase database;

	/**
	 * Returns 0 when uuid is null or no row matches.
	 */
	public static int getConnectedState(String uuid) {

		int state = 0;
		Cursor cursor = null;

		if (uuid != null) {

			cursor = database
					.query("dial_devices",
							null,
							"_uuid=?",
							new String[] { uuid }, null,
							null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex("_state");

					state = cursor.getInt(columnIndex);
					Logger.debug("DataBaseWrapper", "getConnectedState :" + state);
				}

				cursor.close();
			} else {
				Logger.debug("DataBaseWrapper", "No Device found");
			}
		}

		return state;
	}

	/**
	 * Reads the row the cursor is on, so the caller must place the cursor on a valid row first.
	 */
	private static DeviceInfo parseDialDevice(Cursor cursor) {
		if (cursor == null) {
			Logger.verbose("DataBaseWrapper", "parseDeviceName");
			return null;
		}

		return new DeviceInfo(
				cursor.getString(cursor
						.getColumnIndex("_uuid")),
				cursor.getString(cursor
						.getColumnIndex("_appurl")),
				cursor.getString(cursor
						.getColumnIndex("_name")),
				cursor.getString(cursor
						.getColumnIndex("_manufacturer")),
				cursor.getString(cursor
						.getColumnIndex("_model")),
				cursor.getInt(cursor
						.getColumnIndex("_state")),
				cursor.getInt(cursor
						.getColumnIndex("_previous")));
	}

	/**
	 * return all dial devices
	 *
	 * @return all stored DIAL devices
	 */
	public static List<DeviceInfo> getAllDialDevices() {
		// An empty table gives an empty list. Null is returned only when the query itself returns
		// null.
		Logger.verbose("DataBaseWrapper", "getAllDialDevices ");
		List<DeviceInfo> dialDevices;
		Cursor cursor = database.query("dial_devices", null,
				null, null, null, null, null);

		if (cursor != null) {
			dialDevices = new ArrayList<DeviceInfo>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				dialDevices.add(parseDialDevice(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			dialDevices = null;
		}

		return dialDevices;
	}

	/**
	 * Applies the state to the device marked _previous = 1. Nothing happens if no device is
	 * marked.
	 */
	public static void updateDeviceConnectionStatus(int state) {
		DeviceInfo info = getPreviousDialDevice();
		Logger.verbose("DataBaseWrapper", "updateDeviceConnectionStatus");
		if (info != null) {
			updateDialDeviceState(info.getUuid(), state);
		}
	}

	/**
	 * Method to open DB.
	 *
	 * @param context
	 *            Context of Android
	 */
	public static void openDatabase(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Method to insert an application entry to DB.
	 *
	 * @param privacyOption
	 *            privacyOption object to store.
	 */
	public static void insertApplication(PrivacyOption privacyOption) {
		if (null != privacyOption) {
			ContentValues values = new ContentValues();
			values.put("_name", privacyOption.getTitle());
			values.put("_pkgname", privacyOption.getPackageName());
			values.put("_seletionstate", privacyOption.getSelectionState());
			values.put("_apptype", privacyOption.getAppType());
			// Locks on the shared database object, as the writes in insertDialDevice do.
			synchronized (database) {
				database.insert("all_apps", null, values);
			}
		}
	}

	/**
	 * inserts a device, or updates it if the uuid is already stored
	 *
	 * @param device
	 *            DIAL device to be stored
	 */
	public static void insertDialDevice(DeviceInfo device) {
		// Upsert keyed on _uuid, which is the primary key of dial_devices.
		Cursor cursor;

		if (device == null) {
			return;
		}

		Logger.verbose("DataBaseWrapper", "insertDialDevices");

		ContentValues values = new ContentValues();
		values.put("_uuid", device.getUuid());
		values.put("_name", device.getName());
		values.put("_appurl", device.getAppUrl());
		values.put("_manufacturer", device.getManufacturer());
		values.put("_model", device.getModel());
		values.put("_state", device.getState());
		values.put("_previous", device.getPrevious());

		synchronized (database) {
			cursor = database.query("dial_devices", null,
					"_uuid=?",
					new String[] { device.getUuid() }, null, null,
					null);
		}

		if (cursor != null) {

			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				Logger.verbose("DataBaseWrapper", "insertDialDevices cursor is empty");
				// A null uuid is not inserted on this path.
				if (device.getUuid() != null) {
					synchronized (database) {
						database.insert("dial_devices",
								null, values);
					}
				}
			} else {
				Logger.verbose("DataBaseWrapper", "insertDialDevices cursor not empty");
				// Stored _state and _previous win over the incoming device's values. Rediscovering
				// a device refreshes only its name, URL, manufacturer and model.
				values.put("_state", cursor.getInt(cursor
						.getColumnIndex("_state")));
				values.put("_previous", cursor.getInt(cursor
						.getColumnIndex("_previous")));
				synchronized (database) {
					database.update("dial_devices",
							values, "_uuid=?",
							new String[] { device.getUuid() });
				}
			}
			cursor.close();
		} else {
			Logger.verbose("DataBaseWrapper", "insertDialDevices cursor null");
			synchronized (database) {
				database.insert("dial_devices",
						null, values);
			}
		}
	}

	/**
	 * Sets the state of a stored device
	 *
	 * @param uuid
	 *            DIAL device uuid
	 * @param state
	 *            device state to be set
	 */
	public static void updateDialDeviceState(String uuid, int state) {
		// Changes only _state and only on an existing row. An unknown uuid changes nothing and
		// _previous is kept.
		if (uuid != null) {

			Cursor cursor = database
					.query("dial_devices", null,
							"_uuid=?",
							new String[] { uuid }, null, null,
							null);
			final ContentValues values = new ContentValues();
			values.put("_state", state);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					database.update("dial_devices",
							values, "_uuid=?",
							new String[] { uuid });
				}
				cursor.close();
			} else {
				Logger.verbose("DataBaseWrapper", "Cursor returning null");
			}
		}
	}

	/**
	 * Deletes an application.
	 *
	 * @param database
	 *            Database object to DB
	 * @param packageName
	 *            Application Package name
	 * @return boolean True if successfully deleted False otherwise
	 */
	public static boolean deleteApplicationFromDatabase(
			SQLiteDatabase database, String packageName) {
		// Takes the database as a parameter because onUpgrade runs inside getWritableDatabase,
		// before openDatabase assigns the static field.
		boolean isDeleted = false;

		if (null != packageName) {
			int deletedRows = database.delete("all_apps", "_pkgname"
					+ "=?",
					new String[] { packageName });
			Logger.verbose("DataBaseWrapper", "deleteApplication deletedRows: "
					+ deletedRows);
			// True only if exactly one row was removed. Two duplicate rows for a package are both
			// deleted, yet false is returned.
			isDeleted = deletedRows == 1;
		}
		return isDeleted;
	}

	/**
	 * Method to parse the cursor data from DB
	 *
	 * @param cursor
	 *            Cursor data to be fetched.
	 * @return PrivacyOption object
	 */
	private static PrivacyOption parseApplication(Cursor cursor) {
		// Columns map back as insertApplication stored them: _name to title, _pkgname to
		// package name, _seletionstate to selection state, _apptype to app type.
		return new PrivacyOption(cursor.getString(cursor
				.getColumnIndex("_name")), cursor.getString(cursor
				.getColumnIndex("_pkgname")),
				cursor.getInt(cursor
						.getColumnIndex("_seletionstate")),
				cursor.getInt(cursor
						.getColumnIndex("_apptype")));
	}

	/**
	 * Returns the applications of the given type available in database table.
	 *
	 * @return List<PrivacyOption> list of applications
	 */
	public static List<PrivacyOption> getApplicationsByType(int type) {

		Cursor cursor;
		List<PrivacyOption> privacyOptions = new ArrayList<PrivacyOption>();

		// The type is bound as text, e.g. 3 becomes "3". No match gives an empty list, never null.
		cursor = database.query("all_apps", null,
				"_apptype" + "=?", new String[] { Integer.toString(type) }, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				privacyOptions.add(parseApplication(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return privacyOptions;
	}

	/**
	 * reset table state
	 */
	public static void resetDialDevices() {
		// Every pass updates all rows, so the end result is 0/0 for every device whatever the row
		// count. An empty table gets no update.
		Cursor cursor = database.query("dial_devices", null, null,
				null, null, null, null);
		final ContentValues values = new ContentValues();

		values.put("_state", 0);
		values.put("_previous", 0);
		// removes previous connections
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				database.update("dial_devices",
						values, null, null);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Sets both the state and the previous state of a device
	 *
	 * @param uuid
	 *            Device uuid
	 * @param state
	 *            device state
	 */
	public static void setDialDeviceState(String uuid, int state) {

		if (uuid != null) {

			Cursor cursor = database.query("dial_devices", null,
					"_uuid=?", new String[] { uuid }, null,
					null, null);

			// A null cursor leaves the row unchanged.
			if (cursor == null) {
				Logger.verbose("DataBaseWrapper", "setDialDeviceState");
				return;
			}

			final ContentValues values = new ContentValues();

			// Unlike updateDialDeviceState, this also makes the device the one
			// getPreviousDialDevice finds when state is 1.
			values.put("_state", state);
			values.put("_previous", state);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				database.update("dial_devices", values,
						"_uuid=?", new String[] { uuid });
				cursor.moveToNext();
			}

			cursor.close();
		}

	}

	/**
	 * returns the selection state of the application.
	 *
	 * @param packageName
	 *            Application package name.
	 * @return boolean true or false.
	 */
	public static boolean isApplicationChecked(String packageName) {
		Cursor cursor;
		int selectionState;
		boolean appCheckState = false;
		Logger.verbose("DataBaseWrapper", "getApplicationCheckState:");
		if (null != packageName) {
			// get the selection state of that package.
			cursor = database.query(
					"all_apps",
					new String[] { "_seletionstate" },
					"_pkgname" + "=?", new String[] { packageName },
					null, null, null);

			if (null != cursor) {
				cursor.moveToFirst();
				Logger.verbose("DataBaseWrapper", "getApplicationCheckState: count " + cursor.getCount());
				// Needs exactly one row. A missing package or duplicate rows read as unchecked,
				// and only state 1 counts as checked.
				if (cursor.getCount() == 1) {
					// retrieve the selected state data and return.
					selectionState = cursor.getInt(0);
					if (selectionState == 1) {
						appCheckState = true;
					}
				}
				cursor.close();
			}

			Logger.verbose("DataBaseWrapper",
					"getApplicationCheckState appCheckState: " + appCheckState);
		}
		return appCheckState;
	}

	/**
	 * This method gives device which is in previous state
	 *
	 * @return device which is previously user connected
	 */
	public static DeviceInfo getPreviousDialDevice() {
		// The limit "1" returns just one row. If several devices have _previous = 1, which one
		// comes back is not fixed by any ORDER BY.
		Cursor cursor = database
				.query("dial_devices", null,
						"_previous" + "=?",
						new String[] { Integer
								.toString(1) },
						null, null, "1");
		DeviceInfo previousDevice = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				previousDevice = parseDialDevice(cursor);
			}
			cursor.close();
		} else {
			Logger.debug("DataBaseWrapper", "No Device found");
		}

		return previousDevice;
	}

	/**
	 * Sets the selection state of all applications.
	 */
	public static void enableAllApplications(int state) {

		Cursor cursor;
		Logger.verbose("DataBaseWrapper", "enableAllAppStatus:");
		cursor = database.query("all_apps", null, null,
				null, null, null, null);

		final ContentValues values = new ContentValues();
		values.put("_seletionstate", state);

		if (null != cursor) {
			cursor.moveToFirst();
			Logger.verbose("DataBaseWrapper",
					"enableAllAppStatus: count " + cursor.getCount());
			// One update with no WHERE clause sets every row. The cursor serves only the logged
			// count.
			database.update("all_apps", values, null, null);
			cursor.close();
		}
	}

	/**
	 * Sets the selection state of the application.
	 *
	 * @param packageName
	 *            Application package name.
	 * @param selectionState
	 *            selected state of the application check option.
	 */
	public static void setSelectionState(String packageName,
			int selectionState) {
		Cursor cursor;
		final ContentValues values = new ContentValues();

		if (null != packageName) {
			// get the selection state of that package.
			cursor = database.query("all_apps", null,
					"_pkgname" + "=?",
					new String[] { packageName }, null, null, null);

			values.put("_seletionstate", selectionState);
			if (null != cursor) {
				cursor.moveToFirst();
				Logger.verbose("DataBaseWrapper",
						"setSelectionState: called "
								+ cursor.getCount());
				// Runs even when no row matches. An unknown package is not inserted.
				database.update("all_apps", values,
						"_pkgname" + "=?",
						new String[] { packageName });
				cursor.close();
			}
		}
	}

	/**
	 * Deletes an application.
	 *
	 * @param packageName
	 *            Application Package name
	 * @return boolean True if successfully deleted False otherwise
	 */
	public static boolean deleteApplication(String packageName) {
		boolean isDeleted = false;

		if (null != packageName) {
			int deletedRows = database.delete("all_apps", "_pkgname"
					+ "=?",
					new String[] { packageName });
			Logger.verbose("DataBaseWrapper", "deleteApplication deletedRows: "
					+ deletedRows);
			isDeleted = deletedRows == 1;
		}
		return isDeleted;
	}

	/**
	 * Delete all dial devices
	 */
	public static int deleteAllDialDevices() {
		return database.delete("dial_devices", null, null);
	}

	/**
	 * Returns the number of applications stored in database table.
	 *
	 * @return number of applications
	 */
	public static int getApplicationCount() {

		Cursor cursor;
		int count = 0;

		cursor = database.query("all_apps", new String[] { "_pkgname" },
				null, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			// Counts all rows, duplicate package names included.
			count = cursor.getCount();
			cursor.close();

		}
		return count;
	}

	/**
	 * This method determines the emptyness of the application table
	 *
	 * @return true:if empty false:not empty
	 */
	public static boolean isApplicationTableEmpty() {
		Cursor cursor = database.query("all_apps", null, null, null, null, null, null);

		boolean isTableEmpty = true;
		if (cursor != null) {
			// An empty table, or a null cursor, reports true.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				isTableEmpty = false;
			}
			cursor.close();
		}
		return isTableEmpty;
	}
}
