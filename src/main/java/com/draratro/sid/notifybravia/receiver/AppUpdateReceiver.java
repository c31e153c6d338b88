package com.draratro.sid.notifybravia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;

/**
 * Keeps the all_apps table in step with package installs and removals; updates and other
 * broadcast actions are ignored.
 */
public final class AppUpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "AppUpdateReceiver";


	private void handlePackageRemoved(Intent intent) {
		Logger.debug(TAG, "onActionPackageRemoved : ");
		String packageName;

		if (null == intent) {
			return;
		}

		// Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the bare
		// package name.
		packageName = intent.getData().getSchemeSpecificPart();
		DataBaseWrapper.deleteApplication(packageName);

	}

	private void handlePackageAdded(Context context, Intent intent) {
		String packageName;
		ApplicationInfo appInfo = null;
		Logger.debug(TAG, "onActionPackageAdded : ");
		if (null == context || null == intent) {
			Logger.warn(TAG, "onActionPackageAdded context or intent is null");
			return;
		}

		PackageManager packageManager = context.getPackageManager();
		packageName = intent.getData().getSchemeSpecificPart();
		try {
			appInfo = packageManager.getApplicationInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "name not found exception:");
		}

		// Persistent apps are skipped. A package that cannot be looked up leaves appInfo null,
		// so nothing is stored.
		if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_PERSISTENT) == 0) {
			PrivacyOption option = new PrivacyOption();
			Logger.debug(TAG, "onActionPackageAdded App Name: " + appInfo.loadLabel(packageManager).toString());
			option.setTitle(appInfo.loadLabel(packageManager).toString());
			option.setPackageName(appInfo.packageName);
			// New apps are stored with selection state 1, which isApplicationChecked treats as
			// checked, and type 3 for getApplicationsByType.
			option.setSelectionState(1);
			option.setAppType(3);
			DataBaseWrapper.insertApplication(option);
		}
		Logger.debug(TAG, "onActionPackageAdded END: ");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An update sends a removal and then an add, both flagged as replacing: the stored row and
		// its selection stay as they are.
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return;
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			handlePackageAdded(context, intent);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			handlePackageRemoved(intent);
		}
	}

}
