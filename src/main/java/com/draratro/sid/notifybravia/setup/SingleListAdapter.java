/*
 * Backs a single-choice list in which each row shows an item's name and a radio button checked
 * from that item's isSelected flag. Rows are recycled through a ViewHolder stored as the view tag,
 * and each row's id is its position. The adapter only reads the list and the items it was given.
 */
package com.draratro.sid.notifybravia.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.model.SelectableItem;
import com.draratro.sid.notifybravia.util.Logger;

import java.util.List;

/**
 * Adapter showing items as a single-choice list with radio buttons.
 */
public class SingleListAdapter extends BaseAdapter {

    private static final String TAG = "SingleListAdapter";

    /**
     * Held by reference, not copied, so changes to the list show up on the next getCount and
     * getView calls.
     */
    private final List<SelectableItem> items;
    private final LayoutInflater inflater;
    /**
     * Keeps the first parent passed to getView; later calls do not replace it.
     */
    private ViewGroup parent;

    SingleListAdapter(final Context context, final List<SelectableItem> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        Logger.verbose(TAG, "getCount: " + this.items.size());
        return this.items.size();
    }

    public SelectableItem getEntry(final int position) {
        Logger.verbose(TAG, "getItem position: " + position);
        return items.get(position);
    }

    @Override
    public Object getItem(final int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(final int position) {
        Logger.verbose(TAG, "getItemId position: " + position);
        // The id is the position itself, so ids follow row order rather than item identity.
        return position;
    }

    @Override
    public View getView(
            final int position,
            final View convertView,
            final ViewGroup parent) {
        Logger.verbose(TAG, "getView position: " + position);
        if (this.parent == null) {
            this.parent = parent;
        }
        final ViewHolder viewHolder;
        View view = convertView;
        // A new row is inflated only when no recycled view is offered; the holder caches its two
        // child views for later reuse of the row.
        if (view == null) {
            view = inflater.inflate(
                    R.layout.single_selection_radio_adapter_item,
                    parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.setNameView((TextView) view
                    .findViewById(R.id.item_tvdevice_name));
            viewHolder.setRadioButton((RadioButton) view
                    .findViewById(R.id.item_radio_button));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.getNameView().setText(items.get(position).getName());

        // The position is stored as the radio button's tag, so the row index can be read back from
        // the button.
        viewHolder.getRadioButton().setTag(position);
        // Unchecked first because a recycled row may still show the previous item's state; it is
        // checked again only for a selected item.
        viewHolder.getRadioButton().setChecked(false);

        final TextView itemName = (TextView) view.findViewById(R.id.item_tvdevice_name);
        itemName.setText(items.get(position).getName());
        final SelectableItem selectableItem = items.get(position);
        if (selectableItem.isSelected()) {
            viewHolder.getRadioButton().setChecked(true);
        }
        return view;
    }

    /**
     * Holds a row's radio button and name view; it is attached to the row with setTag.
     */
    static class ViewHolder {

        private RadioButton radioButton;
        private TextView nameView;

        private RadioButton getRadioButton() {
            return radioButton;
        }

        private void setRadioButton(final RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        private void setNameView(final TextView nameView) {
            this.nameView = nameView;
        }

        private TextView getNameView() {
            return nameView;
        }
    }
}
