/*
 * Shows privacy levels as a list of rows, each with a title, a message and a radio button, where a
 * row's position is its level number. getView checks the button whose position equals the level
 * from NotificationUtils.getPrivacyLevel. A click on a row clears the buttons in the visible rows,
 * checks the clicked one and passes its position to SettingsActivity.setPrivacyLevel. getView
 * stores the list's parent view for onClick, so no click is handled before a row is bound.
 */
package com.draratro.sid.notifybravia.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.List;

public class PrivacyListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView titleView;
        private TextView messageView;
        private RadioButton radioButton;

        private TextView getTitleView() {
            return titleView;
        }

        private void setRadioButton(final RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        private void setTitleView(final TextView titleView) {
            this.titleView = titleView;
        }

        private TextView getMessageView() {
            return messageView;
        }

        private void setMessageView(final TextView messageView) {
            this.messageView = messageView;
        }

        private RadioButton getRadioButton() {
            return radioButton;
        }
    }

    private final List<PrivacyItem> items;
    private final LayoutInflater inflater;
    /**
     * Set by the first getView call and used by onClick to reach the sibling rows.
     */
    private ViewGroup parentView = null;
    private final Context context;


    public PrivacyListAdapter(final Context context, final List<PrivacyItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public PrivacyItem getItemAt(final int position) {
        return items.get(position);
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (parentView == null)
            parentView = parent;

        View privacyView = convertView;
        ViewHolder holder;

        // A recycled convertView already holds its ViewHolder as its tag; only new rows are
        // inflated.
        if (convertView == null) {
            privacyView = this.inflater.inflate(R.layout.alert_privacy_list_item, parent, false);
            holder = new ViewHolder();

            holder.setTitleView((TextView) privacyView.findViewById(R.id.privacyTitle));
            holder.setMessageView((TextView) privacyView.findViewById(R.id.privacyMessage));
            holder.setRadioButton((RadioButton) privacyView.findViewById(R.id.privRadioButton));
            // The button ignores touches, so the row's click listener decides the selection.
            holder.getRadioButton().setClickable(false);

            privacyView.setTag(holder);
        } else {
            holder = (ViewHolder) privacyView.getTag();
        }
        holder.getTitleView().setText(items.get(position).getTitle());
        holder.getMessageView().setText(items.get(position).getMessage());

        privacyView.setOnClickListener(this);
        // The position tag lets onClick recover the level from the clicked row's button.
        holder.getRadioButton().setTag(Integer.valueOf(position));

        final int currPrivacyLevel = NotificationUtils.getPrivacyLevel(this.context);

        Logger.verbose("PrivacyListAdapter", "curr level: " + currPrivacyLevel + " position " + position);

        // Recycled rows keep their old checked state, so it is reset on every bind: with level 2,
        // only the row at position 2 is checked.
        if (currPrivacyLevel == position)
            holder.getRadioButton().setChecked(true);
        else
            holder.getRadioButton().setChecked(false);

        return privacyView;
    }

    @Override
    public void onClick(final View view) {
        // Only rows currently attached to the parent are cleared; off-screen rows get their state
        // from getView when rebound.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            final RadioButton radioButton = ((RadioButton) parentView.getChildAt(i).findViewById(R.id.privRadioButton));
            radioButton.setChecked(false);
        }

        final RadioButton radioButton = ((RadioButton) view.findViewById(R.id.privRadioButton));
        radioButton.setChecked(true);

        SettingsActivity.setPrivacyLevel((Integer) view.findViewById(R.id.privRadioButton).getTag());
    }
}
