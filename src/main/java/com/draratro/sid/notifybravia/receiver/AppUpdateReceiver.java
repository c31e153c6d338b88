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


	private void handlePackageRemoved(Intent msgIntent) {
		Logger.debug(TAG, "onActionPackageRemoved : ");
		String packageName;

		if (null == msgIntent) {
			return;
		}

		// Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the bare
		// package name.
		packageName = msgIntent.getData().getSchemeSpecificPart();
		DataBaseWrapper.deleteApplication(packageName);

	}

	private void handlePackageAdded(Context mContext, Intent msgIntent) {
		String packageName;
		ApplicationInfo applnInfo = null;
		Logger.debug(TAG, "onActionPackageAdded : ");
		if (null == mContext || null == msgIntent) {
			Logger.warn(TAG, "onActionPackageAdded context or intent is null");
			return;
		}

		PackageManager mPackageManager = mContext.getPackageManager();
		packageName = msgIntent.getData().getSchemeSpecificPart();
		try {
			applnInfo = mPackageManager.getApplicationInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "name not found exception:");
		}

		// Persistent apps are skipped. A package that cannot be looked up leaves applnInfo null,
		// so nothing is stored.
		if (applnInfo != null && (applnInfo.flags & ApplicationInfo.FLAG_PERSISTENT) == 0) {
			PrivacyOption option = new PrivacyOption();
			Logger.debug(TAG, "onActionPackageAdded App Name: " + applnInfo.loadLabel(mPackageManager).toString());
			option.setTitle(applnInfo.loadLabel(mPackageManager).toString());
			option.setDescription(applnInfo.packageName);
			// New apps are stored with selection state 1, which isApplicationChecked treats as
			// checked, and type 3 for getApplicationsByType.
			option.setLevel(1);
			option.setIndex(3);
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
