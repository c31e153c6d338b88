/*
 * Lists four legal topics and opens a dialog for the one tapped. populateList fills the list with
 * four titles, and the click listener maps the tapped position to a message string formatted with
 * the app's label. It then shows that message in an AlertDialogFragment with a single button.
 */
package com.draratro.sid.notifybravia.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;

public class LegalInfoActivity extends Activity {

    private ListView legalList;
    /**
     * Application context, set in onCreate before the listener exists; used on each click to look
     * up the app label.
     */
    private Context context;

    private void setupItemClickListener() {
        this.legalList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
                // The label resource comes from this app's ApplicationInfo and is resolved to text
                // on each tap.
                final int labelId = LegalInfoActivity.this.context.getApplicationInfo().labelRes;
                final String appName = LegalInfoActivity.this.context.getString(labelId);
                // Positions follow the array built in populateList. An index outside 0 to 3
                // matches no case, so nothing is shown.
                switch (index) {
                    case 0 :
                        // The message resource is used as a format string with the app label as
                        // its argument.
                        showLegalDialog(String.format(getString(R.string.legal_alert_license), appName),
                                getString(R.string.legal_list_item_license));
                        break;
                    case 1 :
                        showLegalDialog(String.format(getString(R.string.legal_alert_tou), appName),
                                getString(R.string.legal_list_item_tou));
                        break;
                    case 2 :
                        showLegalDialog(String.format(getString(R.string.legal_alert_privacy), appName),
                                getString(R.string.legal_list_item_privacy));
                        break;
                    case 3 :
                        showLegalDialog(String.format(getString(R.string.legal_alert_ti), appName),
                                getString(R.string.legal_list_item_ti));
                        break;

                }
            }
        });

    }

    /**
     * Note the argument order, message first. The title also serves as the fragment tag for show.
     */
    private void showLegalDialog(String message, String title) {
        // Only the positive button text is given; the other four arguments are null.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment(this, title, message, getString(R.string.button_ok),
                null, null, null, null);
        alertDialogFragment.show(getFragmentManager(), title);
    }

    private void populateList() {
        // The order of these four titles must match the case numbers in the click listener.
        String[] list = new String[] {getString(R.string.legal_list_item_license), getString(R.string.legal_list_item_tou),
                getString(R.string.legal_list_item_privacy), getString(R.string.legal_list_item_ti)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1,
                list);
        this.legalList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getApplicationContext();
        this.setContentView(R.layout.activity_legal_list);
        this.legalList = (ListView) findViewById(R.id.legallist);
        populateList();
        setupItemClickListener();
    }
}
