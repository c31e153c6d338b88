/*
 * Sets up shared services when the application process starts and offers a cached lookup of
 * installed in-call service packages. onCreate stores the static instance, opens the database,
 * starts the connection, gives NotificationSender a context, obtains NotificationState and creates
 * a UUID when the stored one is "0". getInCallServicePackages relies on that stored instance, so
 * it only works after onCreate has run.
 */
package com.draratro.sid.notifybravia.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.draratro.sid.notifybravia.server.CCordinator;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationSender;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationApplication extends Application {


    /**
     * Set in onCreate and used by getInCallServicePackages to reach the PackageManager. It is null
     * before then, which would make that lookup throw.
     */
    private static NotificationApplication instance;

    private static Set<String> inCallServicePackages = null;
    // not thread safe, but cheap loading - the worst outcome should be that
    // we run this twice
    public static Set<String> getInCallServicePackages() {
        // Computed on the first call and kept. Apps installed or removed later are not reflected.
        if (inCallServicePackages == null) {
            final Set<String> packageNames = new HashSet<String>();

            final Intent bindIntent = new Intent();
            // Matches services declaring the telecom InCallService action, with no flags in the
            // query.
            bindIntent.setAction("android.telecom.InCallService");

            final PackageManager manager = instance.getPackageManager();
            final List<ResolveInfo> resolveInfos = manager.queryIntentServices(bindIntent, 0);
            for (final ResolveInfo resolveInfo : resolveInfos) {
                final String packageName = resolveInfo.serviceInfo.packageName;
                // Entries with a null or empty package name are skipped.
                if (!TextUtils.isEmpty(packageName)) {
                    packageNames.add(packageName);
                }
            }

            // The field is assigned only once the set is fully built.
            inCallServicePackages = packageNames;
        }

        return inCallServicePackages;

    }


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("NotificationOnTvApplication", "onCreate NotificationApplication");
        instance = this;
        /**
         * opening table
         */
        Context context = getApplicationContext();
        DataBaseWrapper.openDatabase(context);
        /**
         * opening connection
         */
        CCordinator.initializeConnection(context);
        NotificationSender.setContext(context);
        // The result is unused; the call only makes sure the instance exists at startup.
        NotificationState.getInstance();
        String mobileUuid = NotificationUtils.getUuid(getApplicationContext());
        // A stored value of "0" means no UUID yet, so one is created. A null value skips creation.
        if(mobileUuid != null && mobileUuid.equals("0")) {
            NotificationUtils.createUuid(getApplicationContext());
        }
    }
}
