/*
 * Checks that the stored app list follows package install, update and uninstall broadcasts once
 * NLService's listener is connected. It also checks that opening a hand-built version 1 database
 * through DataBaseWrapper keeps its rows, except the app whose package the package manager reports
 * as serving the in-call intent filter. Each test drives app code with system broadcasts or a
 * database file, and reads the results back only through DataBaseWrapper's static queries.
 */
package com.draratro.sid.notifybravia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app table kept in step with installs, and the database upgrade. */
public class StorageJobsTest extends AppTest {

    /**
     * Builds the intent the way the system sends package events: the package name goes in a
     * package: URI, and EXTRA_REPLACING marks the remove and add pair of an update, which is how
     * an update differs from an uninstall.
     */
    private void packageBroadcast(String action, String pkg, boolean replacing) {
        systemBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /** J15: with the listener connected, an added app is stored checked, an update keeps its choice, a removed one is deleted. */
    @Test
    public void installedAppsAreTracked() {
        Robolectric.setupService(NLService.class).onListenerConnected();
        installLaunchableApp("com.example.maps", "Maps");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", false);
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.maps"));
        assertEquals("Maps", DataBaseWrapper.getApplicationsByType(3).get(0).getTitle());

        // Unchecking first gives the update something to keep: if the replacing remove and add
        // re-inserted the row, the app would come back checked, as the first add showed.
        DataBaseWrapper.setSelectionState("com.example.maps", 0);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps", true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", true);
        // One row, not zero or two, so the update neither deleted the app nor added it again.
        assertEquals(1, DataBaseWrapper.getApplicationCount());
        assertFalse(DataBaseWrapper.isApplicationChecked("com.example.maps"));

        // Only a remove with replacing false deletes the row.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps", false);
        assertEquals(0, DataBaseWrapper.getApplicationCount());
    }

    /** J16: a version 1 database opened at version 2 keeps its rows but the in-call services. */
    @Test
    public void upgradeFromVersion1DropsInCallServices() throws Exception {
        ComponentName inCall = new ComponentName("com.example.dialer", "com.example.dialer.InCall");
        // Registering com.example.dialer as a service with the android.telecom.InCallService
        // filter is what marks its row for dropping; the Chat row has no such service and must
        // survive.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(inCall);
        shadowOf(app.getPackageManager()).addIntentFilterForService(inCall,
                new IntentFilter("android.telecom.InCallService"));

        // Deleting first makes openOrCreateDatabase build the version 1 tables from nothing
        // instead of opening a file already there.
        app.deleteDatabase("Notification.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Notification.db"), null);
        v1.execSQL("create table dial_devices(_uuid text primary key, _name text, _appurl text, _model text, _manufacturer text, _state integer, _previous integer);");
        v1.execSQL("create table all_apps(_id integer primary key autoincrement, _name text, _pkgname text, _seletionstate integer,_apptype integer);");
        v1.execSQL("insert into dial_devices values (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"tv-1", "Living room TV", "http://127.0.0.1/apps/", "TV-1", "Stand-in", 1, 1});
        String insertApp = "insert into all_apps(_name, _pkgname, _seletionstate, _apptype) values (?, ?, ?, ?)";
        v1.execSQL(insertApp, new Object[] {"Dialer", "com.example.dialer", 1, 3});
        v1.execSQL(insertApp, new Object[] {"Chat", "com.example.chat", 1, 3});
        // Marking the file as version 1 and closing it means the next open by DataBaseWrapper
        // starts from version 1.
        v1.setVersion(1);
        v1.close();

        DataBaseWrapper.openDatabase(app);
        // The dial_devices row was inserted with _previous 1, so getting it back as the previous
        // device shows that table came through the open.
        assertEquals("tv-1", DataBaseWrapper.getPreviousDialDevice().getUuid());
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.chat"));
        assertFalse(DataBaseWrapper.isApplicationChecked("com.example.dialer"));
        // Two app rows went in and one is left: only the dialer row was dropped.
        assertEquals(1, DataBaseWrapper.getApplicationCount());
    }
}
