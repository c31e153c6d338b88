/*
 * Shows the stored applications as a checklist and lets a select-all checkbox switch every one of
 * them on or off at once. onCreate reads type 1 applications and name-sorted type 3 applications
 * from DataBaseWrapper, turns each into a NotificationInfo row and hands the rows and the
 * select-all checkbox to ApplistAdapter. When the select-all box changes, the listener ticks the
 * row views on screen, writes the new state for all applications to the database and updates each
 * adapter row. The adapter's all-toggled flag decides whether that work runs, and the listener
 * clears the flag at the end.
 */
package com.draratro.sid.notifybravia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.model.ApplistAdapter;
import com.draratro.sid.notifybravia.model.NotificationInfo;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class InstalledApplistActivity extends Activity {
    /**
     * Shared between onCreate and the select-all listener, which reads its all-toggled flag and
     * updates its rows.
     */
    private ApplistAdapter adapter;
    private ListView appList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        this.appList = (ListView) findViewById(R.id.app_list);
        final ArrayList<NotificationInfo> appRows = new ArrayList<NotificationInfo>();
        final List<PrivacyOption> allApps = new ArrayList<PrivacyOption>();
        final List<PrivacyOption> phoneApps = DataBaseWrapper.getApplicationsByType(1);
        final List<PrivacyOption> otherApps = NotificationUtils.sortAppsByName(DataBaseWrapper
                .getApplicationsByType(3));

        // The order here sets the adapter positions: type 1 rows first, then the sorted type 3
        // rows. setSelected(position) relies on the same order.
        allApps.addAll(phoneApps);
        allApps.addAll(otherApps);
        // Each row carries the title, package name and saved selection state, so checkboxes open
        // in the state last stored.
        for (final PrivacyOption option : allApps) {
            appRows.add(new NotificationInfo(option.getTitle(), option.getPackageName(), option
                    .getSelectionState()));
        }
        final CheckBox allSelected = (CheckBox) findViewById(R.id.itemselectall);
        // The adapter gets the select-all checkbox as well as the rows, so it can reach that box
        // from within.
        this.adapter = new ApplistAdapter(this, appRows, allSelected);
        this.appList.setAdapter(this.adapter);
        allSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // When the adapter has flagged the change as its own, rows and database are left
                // untouched and only the flag is cleared below.
                if (!InstalledApplistActivity.this.adapter.isAllToggled()) {
                    View v = null;
                    CheckBox checkBox = null;
                    int count = DataBaseWrapper.getApplicationCount();
                    // The count comes from the database, but ListView only has child views for
                    // rows on screen. getChildAt returns null past them, so only visible rows are
                    // ticked here.
                    for (int index = 0; index < count; index++) {
                        Logger.verbose("InstalledApplistActivity", "Applicationlist selection index: " + index);
                        v = InstalledApplistActivity.this.appList.getChildAt(index);
                        if (v != null) {
                            checkBox = (CheckBox) v.findViewById(R.id.appselection);

                        }
                        if (checkBox != null) {
                            checkBox.setChecked(isChecked);
                        }
                    }
                    if (!InstalledApplistActivity.this.adapter.isAllToggled()) {
                        // Checking the box writes 1 and unchecking writes 0 for every application
                        // in one call.
                        int selectionState = isChecked ? 1 : 0;
                        DataBaseWrapper.enableAllApplications(selectionState);
                        // Updates the adapter's row data to match the database, since rows
                        // scrolled off screen had no view to tick above.
                        for (int position = 0; position < InstalledApplistActivity.this.adapter.getSize(); position++) {
                            InstalledApplistActivity.this.adapter.setSelected(position, isChecked);
                        }
                    }
                }
                // Cleared on every call, so a flagged change is skipped only once.
                InstalledApplistActivity.this.adapter.setAllToggled(false);
            }
        });
    }
}
