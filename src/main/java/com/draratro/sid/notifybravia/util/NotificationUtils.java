/*
 * Gathers the phone-side helpers the app's screens and services call directly, all as static
 * methods with no instance state. Settings are stored across four SharedPreferences files: the
 * default file, "privacy_level_pref", "device_name_pref" and "nb_prefs". Each getter must read the
 * same file and key that its saver writes. Other helpers query system services for Wi-Fi,
 * keyguard, contacts and notification-listener access, and encrypt text with AES for sending.
 * getPairedDeviceStatus and updateWifiStatus combine several of these checks into one status code
 * or one WifiState action.
 */
package com.draratro.sid.notifybravia.util;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.state.WifiState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no fields except the AES key default and the IV, both static and read on every encryption.
 */
public class NotificationUtils {
	// The built-in default of the AES key; the encryption.key setting names the key the paired TV
	// shares, read at each encryption.
	private static String encryptionKey = "YOUR_AES_KEY_16B";
	/**
	 * Passed unchanged to every encrypt call; AES/CBC needs exactly 16 IV bytes, and any other
	 * length would make cipher.init throw InvalidAlgorithmParameterException, which encrypt turns
	 * into a null result.
	 */
	private static byte[] iv = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Used only as the fallback when no name has been saved, so it runs on every
	 * getStoredDeviceName call, because Java evaluates the default argument first.
	 */
	private static String getDeviceName() {
		// With no Bluetooth adapter, or an adapter that reports a null name, the result stays
		// "MANUFACTURER MODEL", joined by a single space.
		String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Logger.debug("NotificationUtils",
					"device does not support bluetooth");
		} else {
			String name = bluetoothAdapter.getName();
			if (name != null) {
				deviceName = name;
			}
		}

		return deviceName;

	}



	/**
	 * Reads the UTF-8 bytes of text back as ISO-8859-1, so each byte becomes one char; for example
	 * "é" (bytes C3 A9) becomes the two chars "Ã©". text must not be null.
	 */
	public static String convertToLatin1(String text)
	{
		String latin1 = null;
		try {
			// ISO-8859-1 maps all 256 byte values, so encryptString's ISO-8859-1 getBytes call
			// recovers exactly these UTF-8 bytes.
			latin1 = new String(text.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			Logger.error("NotificationUtils",
					"string unsupported encoding error");
		}
		
		// Stays null only if the encoding lookup failed; callers then receive null.
		return latin1;
		
		
	}
	
	/**
	 * Sorts the given list in place and returns the same list object, so the caller's list is
	 * reordered as well.
	 */
	public static List<PrivacyOption> sortAppsByName(List<PrivacyOption> appsListAll) {

		if (!appsListAll.isEmpty()) {
			// Collections.sort is stable, so entries whose titles differ only in case keep their
			// input order; every title must be non-null or compare throws.
			Collections.sort(appsListAll, new Comparator<PrivacyOption>() {
				@Override
				public int compare(PrivacyOption first, PrivacyOption second) {
					// Logs once per comparison, so a list of n items writes roughly n log n log
					// lines.
					Logger.debug("NotificationUtils",
							"Override installed app sorting: ");
					return first.getTitle()
							.toLowerCase(Locale.getDefault())
							.compareTo(second.getTitle().toLowerCase(Locale.getDefault()));
				}
			});
		}

		return appsListAll;
	}

	public static void savePrivacyLevel(Context context, int privacyLevel) {
		// Uses its own "privacy_level_pref" file, not the default preferences, so getPrivacyLevel
		// must read the same file.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"privacy_level_pref", Context.MODE_PRIVATE);
		Logger.verbose("NotificationUtils", "Saving setPrivacyLevel "
				+ privacyLevel);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("privacy_level", privacyLevel);
		// commit writes synchronously, so a getPrivacyLevel call right after this one sees the new
		// value.
		prefsEditor.commit();
	}

	public static void saveDeviceName(Context context, String deviceName) {
		// Writes to the file getStoredDeviceName reads; no length check happens here, so
		// truncation happens on read.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"device_name_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("device_name", deviceName);
		prefsEditor.commit();
	}

	/**
	 * Generic string store in the default preferences; getPreference reads it back, returning null
	 * for keys that were never saved.
	 */
	public static void savePreference(Context context, String key,
			String value) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		sharedPrefs.edit().putString(key, value).commit();
	}

	public static void saveMainSettingStatus(Context context,
			boolean mainSettingEnabled) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		Logger.verbose("NotificationUtils", "Saving setMainSettingStatus "
				+ mainSettingEnabled);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("main_setting_enabled", mainSettingEnabled);
		prefsEditor.commit();
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Takes the key from the system property "encryption.key", falling back to the built-in
	 * default, and encodes it as UTF-8. AES accepts only 16, 24 or 32 key bytes; any other length
	 * throws InvalidKeyException. PKCS5 padding always adds 1 to 16 bytes, so 5 input bytes give
	 * 16 output bytes and 16 input bytes give 32.
	 */
	private static byte[] encrypt(byte[] clearValue) {
		String errMsg = "";
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The property is read on every call, so changing it affects the next encryption
			// without a restart.
			SecretKeySpec skeySpec = new SecretKeySpec(System.getProperty("encryption.key", encryptionKey).getBytes("UTF-8"), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			return cipher.doFinal(clearValue);
		} catch (NoSuchAlgorithmException e) {
			errMsg = errMsg + "NoSuchAlgorithmException during encryption" + " ";
		} catch (NoSuchPaddingException e) {
			errMsg = errMsg + "NoSuchPaddingException during encryption" + " ";
		} catch (UnsupportedEncodingException e) {
			errMsg = errMsg + "UnsupportedEncodingException during encryption"
					+ " ";
		} catch (InvalidKeyException e) {
			errMsg = errMsg + "InvalidKeyException during encryption" + " ";
		} catch (InvalidAlgorithmParameterException e) {
			errMsg = errMsg
					+ "InvalidAlgorithmParameterException during encryption"
					+ " ";
		} catch (IllegalBlockSizeException e) {
			errMsg = errMsg + "IllegalBlockSizeException during encryption"
					+ " ";
		} catch (BadPaddingException e) {
			errMsg = errMsg + "BadPaddingException during encryption" + " ";
		}
		// Only one catch can run, so errMsg holds a single message; on success the method has
		// already returned, and this line runs only after a failure.
		Logger.verbose("NotificationUtils", errMsg);

		// Any checked failure ends here, so callers of encryptString must handle a null array.
		return null;
	}

	public static String getWifiSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// When Wi-Fi is off, returns null without querying connection info; the SSID is returned
		// exactly as WifiInfo gives it.
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null) {
				return wifiInfo.getSSID();
			}

			else {
				Logger.verbose("NotificationUtils",
						"getConnectionInfo() returning null");
			}

		} else {
			Logger.verbose("NotificationUtils",
					"isWifiAvailable returning false");
		}

		return null;

	}
	
	/**
	 * Returns "" when READ_CONTACTS is denied (API 23 and up only) or the number is empty.
	 * Otherwise it returns the first matching contact's display name, or the number itself when
	 * there is no match, so "5551234" with no contact gives back "5551234".
	 */
	public static String getContactName(Context context, String phoneNumber) {
		String contactName = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean contactAccessGiven = ActivityCompat.checkSelfPermission(
					context , Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			if(!contactAccessGiven){
				return contactName;
			}
		}

		if (TextUtils.isEmpty(phoneNumber))
			return contactName;

		// Uri.encode escapes characters such as '+' and '#' so the number stays a single path
		// segment of the lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		// A null cursor is skipped and counts as no match; the cursor is closed only on this
		// non-null path.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

			cursor.close();
		}

		return (TextUtils.isEmpty(contactName)) ? phoneNumber : contactName;

	}

	public static void saveFirstSetupCompleted(Context context,boolean firstSetupCompleted) {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("first_setup_completed", firstSetupCompleted);
		prefsEditor.commit();
	}

	/**
	 * Encodes with ISO-8859-1, so any char above U+00FF becomes '?'; passing the output of
	 * convertToLatin1 avoids that and hands the cipher the original UTF-8 bytes.
	 */
	public static byte[] encryptString(String strToEncrypt) {
		byte[] bytes = null;
		try {
			bytes = strToEncrypt.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			Logger.verbose("NotificationUtils",
					"UnsupportedEncodingException");
		}
		return encrypt(bytes);
	}

	
	public static Intent getLaunchIntent(Context context, String appPackage) {
		return context.getPackageManager().getLaunchIntentForPackage(
				appPackage);
	}

	/**
	 * Same flow as getWifiSsid but returns the access point's BSSID, or null when Wi-Fi is
	 * disabled or no connection info is available.
	 */
	public static String getWifiBssid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null) {

				Logger.verbose("NotificationUtils",
						" getWiFiBSSID BSSID: " + wifiInfo.getBSSID());
				return wifiInfo.getBSSID();
			} else {
				Logger.verbose("NotificationUtils",
						"getConnectionInfo() returning null");
			}

		} else {
			Logger.verbose("NotificationUtils", "getWiFiBSSID returning false");

		}

		return null;
	}

	public static void saveResetupInProgress(Context context,
			boolean resetupInprogress) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("resetup_inprogress",
				resetupInprogress);
		prefsEditor.commit();

	}

	/**
	 * Returns the saved name, or the Bluetooth or manufacturer-model name when none is saved, cut
	 * to 25 chars; a 30-char name keeps its first 25.
	 */
	public static String getStoredDeviceName(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"device_name_pref", Context.MODE_PRIVATE);
		String deviceName = sharedPrefs.getString("device_name",
				getDeviceName());

		if (deviceName != null && deviceName.length() > 25) {
			deviceName = deviceName.substring(0, 25);
		}

		return deviceName;
	}

	public static void savePhonePackageName(Context context, String phonePackageName) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("phone_package_name", phonePackageName);
		prefsEditor.commit();
	}

	public static void saveDefaultLaunchFlag(Context context,
			boolean defaultLaunchFlag) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("default_launch_flag",
				defaultLaunchFlag);
		prefsEditor.commit();

	}

	/**
	 * Returns 0 until savePrivacyLevel has stored a value.
	 */
	public static int getPrivacyLevel(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"privacy_level_pref", Context.MODE_PRIVATE);
		int privacyLevel = sharedPrefs.getInt("privacy_level", 0);
		Logger.verbose("NotificationUtils", "getPrivacyLevel - " + privacyLevel);
		return privacyLevel;
	}

	public static String getPreference(Context context, String key) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getString(key,null);
	}

	public static void saveLastConnectedRouterBssid(Context context,
			String lastConnectedRouterBssid) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		Logger.verbose("NotificationUtils", "Saving setLastConnectedRouterBSSID: "
				+ lastConnectedRouterBssid);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("LAST_CONNECTED_ROUTER_BSSID",
				lastConnectedRouterBssid);
		prefsEditor.commit();

	}

	/**
	 * Defaults to false, so a fresh install reports the main setting as off.
	 */
	public static boolean getMainSettingStatus(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		boolean mainSettingEnabled = sharedPrefs.getBoolean(
				"main_setting_enabled", false);
		Logger.verbose("NotificationUtils", "getMainSettingStatus - "
				+ mainSettingEnabled);
		return mainSettingEnabled;
	}

	public static void saveLastConnectedTvUuid(Context context,
			String lastConnectedTvUuid) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		Logger.verbose("NotificationUtils", "Saving setLastConnectedTvUUID: "
				+ lastConnectedTvUuid);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("LAST_CONNECTED_TV_UUID", lastConnectedTvUuid);
		prefsEditor.commit();

	}

	public static boolean isFirstSetupCompleted(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		boolean firstSetupCompleted = sharedPrefs.getBoolean(
				"first_setup_completed", false);
		return firstSetupCompleted;
	}

	public static boolean isResetupInProgress(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		boolean resetupInprogress = sharedPrefs.getBoolean(
				"resetup_inprogress", false);
		return resetupInprogress;
	}

	/**
	 * Combines the main setting, notification-listener access, Wi-Fi connection and the last
	 * dialed device into one code. Example: setting on, listener off, Wi-Fi connected gives 100.
	 * Setting off, listener on, Wi-Fi off gives 106. All three on with a device in state 0 gives
	 * 105. If all three are on but the device is missing or in another state, the code stays 0.
	 */
	public static int getPairedDeviceStatus(Context context) {
		int pairedStatus = 0;
		boolean isAccEnabled = isNotificationListenerEnabled(context);
		boolean isSettingEnabled = getMainSettingStatus(context);
		boolean isWifiConnected = isWifiConnectedToRouter(context);
		Logger.verbose("NotificationUtils", "getPairedDeviceStatus isAccEnabled "
				+ isAccEnabled + " isSettingEnabled:" + isSettingEnabled
				+ " isWifiConnected:" + isWifiConnected);

		// Queried on every call, even when the flags alone already exclude 105.
		DeviceInfo pairedDevice = DataBaseWrapper.getPreviousDialDevice();

		if (pairedDevice !=null && pairedDevice.getState() == 0 && isAccEnabled && isSettingEnabled
				&& isWifiConnected) {

			pairedStatus = 105;
		}

		else if (isSettingEnabled) {

			if (isAccEnabled) {

				if (!isWifiConnected) {
					pairedStatus = 102;
				}

			} else {
				if (!isWifiConnected) {
					pairedStatus = 103;
				} else {
					pairedStatus = 100;
				}

			}

		} else {

			boolean isAllOffFlow = isAccEnabled && isWifiConnected;
			Logger.verbose("NotificationUtils", "getPairedDeviceStatus all off "
					+ isAllOffFlow);
			if (isAccEnabled) {
				if (!isWifiConnected) {
					pairedStatus = 106;
				} else {
					pairedStatus = 101;
				}
			} else {
				if (!isWifiConnected) {
					pairedStatus = 104;
				} else {
					pairedStatus = 107;
				}

			}

		}

		return pairedStatus;
	}

	public static boolean isDefaultLaunchFlag(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		boolean defaultLaunchFlag = sharedPrefs.getBoolean(
				"default_launch_flag", false);
		Logger.verbose("NotificationUtils", "getMainSettingStatus - "
				+ defaultLaunchFlag);
		return defaultLaunchFlag;
	}

	/**
	 * Asks ConnectivityManager for the Wi-Fi network type; a null NetworkInfo counts as not
	 * connected.
	 */
	public static boolean isWifiConnectedToRouter(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = false;

		if (wifiNetInfo != null) {
			isWifiConnected = wifiNetInfo.isConnected();
			Logger.debug("NotificationUtils",
					"isWifiConnectedToRouter isWifiConnected: "
							+ isWifiConnected);

		} else {
			Logger.debug("NotificationUtils",
					"wifiNetInfo returning Null, WifiState" + " : "
							+ "is WifiConnected = " + isWifiConnected);

		}
		return isWifiConnected;
	}
	

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardMgr = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		// True while the lock screen restricts input.
		boolean isKeyguardLocked = keyguardMgr.inKeyguardRestrictedInputMode();
		
		return isKeyguardLocked;
	}

	/**
	 * Returns null when the package lookup fails, and is logged either way.
	 */
	public static String getAppVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Logger.verbose("NotificationUtils", "NameNotFoundException");
		}

		Logger.verbose("NotificationUtils",
				"getCurrentApplicationVersionName" + " versionName: "
						+ versionName);

		return versionName;
	}

	/**
	 * Returns "0" until createUuid has run, so callers cannot tell an empty store from a real id
	 * without checking for "0".
	 */
	public static String getUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("nb_prefs",
				Context.MODE_PRIVATE);
		String uuid = prefs.getString("_uuid", "0");
		return uuid;
	}

	/**
	 * Replaces any stored id with a new random one on every call; apply writes asynchronously,
	 * though getUuid in the same process reads the in-memory value at once.
	 */
	public static  void createUuid(Context context) {
		String uuid = UUID.randomUUID().toString();
		SharedPreferences prefs = context.getSharedPreferences("nb_prefs",
				Context.MODE_PRIVATE);
		prefs.edit().putString("_uuid", uuid).apply();
	}

	/**
	 * Maps the two Wi-Fi checks to one WifiState action: off gives WIFI_OFF, on and connected
	 * gives WIFI_CONNECT, on but not connected gives WIFI_ON. The state is updated before
	 * NotificationSender is told, so updateDeviceStatus sees the new Wi-Fi state.
	 */
	public static void updateWifiStatus(Context context) {
		boolean isWifiEnabled = isWifiEnabled(context);
		boolean isWifiConnected = isWifiConnectedToRouter(context);

		if (!isWifiEnabled) {
			WifiState.getInstance()
					.onAction(WifiState.WifiAction.WIFI_OFF);
		} else {

			if (isWifiConnected) {
				WifiState.getInstance()
						.onAction(WifiState.WifiAction.WIFI_CONNECT);
			} else {
				WifiState.getInstance()
						.onAction(WifiState.WifiAction.WIFI_ON);
			}

		}

		NotificationSender.updateDeviceStatus(context);

	}

	public static String getLastConnectedRouterBssid(
			Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		String lastConnectedRouterBssid = sharedPrefs.getString(
				"LAST_CONNECTED_ROUTER_BSSID", null);
		Logger.verbose("NotificationUtils",
				"getLastConnectedRouterBSSID - " + lastConnectedRouterBssid);
		return lastConnectedRouterBssid;

	}

	public static String getLastConnectedTvUuid(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		String lastConnectedTvUuid = sharedPrefs.getString(
				"LAST_CONNECTED_TV_UUID", null);
		Logger.verbose("NotificationUtils", "getLastConnectedTvUUID - "
				+ lastConnectedTvUuid);
		return lastConnectedTvUuid;
	}
	
	/**
	 * True only when the global accessibility switch reads 1 and the colon-separated list of
	 * enabled services contains this app's CNotificationService, compared case-insensitively.
	 */
	public static boolean isAccessibilityEnabled(Context context) {

		int accessibilityEnabled = 0;
		boolean serviceEnabled = false;

		try {
			accessibilityEnabled = Settings.Secure.getInt(context
					.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);

			Logger.debug("NotificationUtils", "isAccessibilityEnabled "
					+ "ACCESSIBILITY: " + accessibilityEnabled);

		} catch (Settings.SettingNotFoundException e) {
			Logger.debug("NotificationUtils",
					"Error finding setting, default accessibility to not found: ");

		}

		TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
				':');

		if (accessibilityEnabled == 1) { // Accessibility is enabled

			Logger.debug("NotificationUtils", "isAccessibilityEnabled "
					+ "***ACCESSIBILIY IS ENABLED***: ");

			String settingValue = Settings.Secure.getString(context
					.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES

			);
			Logger.debug("NotificationUtils", "Setting: " + settingValue);

			if (settingValue != null) {
				colonSplitter.setString(settingValue);

				// For example
				// "a.b/.X:com.draratro.sid.notifybravia/com.draratro.sid.notifybravia.model.CNotificationService"
				// matches on the second entry and stops there.
				while (colonSplitter.hasNext()) {
					String accessibilityService = colonSplitter.next();

					if (accessibilityService
							.equalsIgnoreCase("com.draratro.sid.notifybravia/com.draratro.sid.notifybravia.model.CNotificationService")) {
						Logger.debug("NotificationUtils", "isAccessibilityEnabled "
								+ "Accessibility service found");
						serviceEnabled = true;
						break;

					}
				}
			}

		} else {
			Logger.debug("NotificationUtils", "isAccessibilityEnabled "
					+ "***ACCESSIBILIY IS DISABLED***");

		}

		
		return serviceEnabled;
	}

	/**
	 * Matches on package only, so any enabled listener component from this app counts;
	 * "other.pkg/.L:<this package>/.Any" returns true.
	 */
	public static boolean isNotificationListenerEnabled(Context context) {
		String pkgName = context.getPackageName();
		final String flat = Settings.Secure.getString(context
				.getContentResolver(), "enabled_notification_listeners");

		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");

			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);

				// unflattenFromString returns null for entries without a '/', and those entries
				// are skipped.
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * On API 24 and up asks the system to rebind NLService; earlier versions only mark the
	 * component enabled, with DONT_KILL_APP so the running process stays alive. Neither path
	 * grants notification access itself, so isNotificationListenerEnabled can still return false
	 * afterwards.
	 */
	public static void enableNotificationListener(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			NotificationListenerService.requestRebind(new ComponentName(
					context.getPackageName(),
					"com.draratro.sid.notifybravia.model.NLService"));
		} else {

			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
					"com.draratro.sid.notifybravia.model.NLService"), 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,PackageManager.DONT_KILL_APP);
			
		
		}

	}

}
