/*
 * Backs a list of apps with one checkbox row each, keeping a boolean selection array parallel to
 * the app list and a shared select-all checkbox in step with it. The constructor seeds the array
 * from each app's stored selection state. getView binds the rows and tags each checkbox with its
 * position. The row click listener reads that tag, flips one entry, updates select-all, and writes
 * the new 1 or 0 state to the database under the package name.
 */
package com.draratro.sid.notifybravia.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;

import java.util.List;

public class ApplistAdapter extends BaseAdapter {
	/**
	 * Package name that gets a drawable bundled with the app in getView, instead of an icon looked
	 * up through the package manager.
	 */
	private static final String SONY_CALL_APP = "com.draratro.sid.notifybravia.dummy";

	/**
	 * Holds the three child views of an inflated row and is stored as that row's tag, so recycled
	 * rows skip findViewById.
	 */
	static class ViewHolder {
		private TextView nameView;
		private CheckBox checkBox;
		private ImageView iconView;

		private TextView getNameView() {
			return this.nameView;
		}
		private void setCheckBox (CheckBox checkBox) {
			this.checkBox = checkBox;
		}

		private void setIconView (ImageView iconView) {
			this.iconView = iconView;
		}
		private void setNameView (TextView nameView) {
			this.nameView = nameView;
		}
		private CheckBox getCheckBox() {
			return this.checkBox;
		}
		private ImageView getIconView() {
			return this.iconView;
		}
	}

	private List<NotificationInfo> apps;
	/**
	 * Parallel to apps, so selected[i] is the checked state of apps.get(i); its length is fixed at
	 * construction, so apps must not grow afterwards or getView indexes past the end.
	 */
	private boolean[] selected;
	private LayoutInflater inflater;
	private ViewGroup listParent = null;
	private Context context;
	private CheckBox selectAllBox;
	/**
	 * Set true when an item click unchecks a checked select-all box; other code reads and resets
	 * it through isAllToggled and setAllToggled.
	 */
	private boolean allToggled = false;

	/**
	 * click_Listener to handle events on list
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is attached to the whole row, so the checkbox is looked up inside the
			// clicked row, and its tag holds the position that getView stored.
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.appselection);
			int position = (Integer)checkBox.getTag();

			// Toggles by hand, because getView makes the checkbox itself non-clickable.
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				// Unchecking any item while select-all is on clears select-all, and allToggled
				// records that the change came from an item click.
				if (selectAllBox.isChecked()) {
					allToggled = true;
					selectAllBox.setChecked(false);
				}

				selected[position] = false;

				// With no item left selected, select-all stays unchecked.
				boolean noneSelected=true;
				for (int i=0;i<selected.length;i++) {
					if (selected[i]) {
						noneSelected = false;

					}
				}
				if (noneSelected) {
					selectAllBox.setChecked(false);
				}
			}
			else if(!checkBox.isChecked()) {
				checkBox.setChecked(true);
				selected[position] = true;

				// Select-all turns on only when every entry is now true; for example, with three
				// apps and the second and third already set, checking the first checks select-all.
				boolean allSelected=true;
				for (int i=0;i<selected.length;i++) {
					if (!selected[i]) {
						allSelected = false;
					}
				}
				if (allSelected) {
					selectAllBox.setChecked(true);
				}
			}

			String packageName = (String) getApp(position).getPackageName();
			// The state is stored as 1 or 0 under the package name, the same value the constructor
			// reads back through getSelectionState().
			int state = (checkBox.isChecked())?1:0;
			Logger.info("ApplistAdapter","onClick position : " +position+"state: " +state+"pkg packageName:"+packageName);
			DataBaseWrapper.setSelectionState( packageName, state);
			return;
		}
	};

	public ApplistAdapter() {

	}

	/**
	 * apps and selectAll must be non-null, and apps.size() sets the length of the selection array.
	 */
	public ApplistAdapter(Context appContext, List<NotificationInfo> apps, CheckBox selectAll) {
		this.apps = apps;
		this.inflater = LayoutInflater.from(appContext);
		this.context = appContext;
		this.selectAllBox = selectAll;

		/* Initialize the selected state for each application. */
		selected = new boolean[apps.size()];
		int i=0;
		for (NotificationInfo app : apps) {
			// Only a selection state of exactly 1 is selected; any other value starts unchecked.
			selected[i++] = (app.getSelectionState() == 1);
		}

		// With an empty list the loop never runs, allSelected stays true, and select-all is
		// checked; this code only ever checks the box, so otherwise it keeps its prior state.
		boolean allSelected=true;
		for (int j=0;j<selected.length;j++) {

			if (!selected[j]) {
				allSelected = false;
				break;
			}
		}
		if (allSelected) {
			selectAllBox.setChecked(true);
		}

	}

	public NotificationInfo getApp(int position) {
		return apps.get(position);
	}

	/**
	 * Changes only the array; the row's checkbox follows on its next getView, and nothing is
	 * written to the database.
	 */
	public void setSelected(int pos, boolean sel) {
		selected[pos] = sel;
	}
	public void setAllToggled(boolean toggled) {
		allToggled = toggled;
	}

	public boolean isAllToggled() {
		return allToggled;
	}
	/* Return the number of elements in the boolean array representing
	 *  the selection of each element in the list, i.e. number of
	   items in the list */
	public int getSize() {
		return selected.length;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return getApp(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (listParent == null ) {
			listParent = parent;
		}
		// A row is inflated only when no recycled view is supplied; otherwise the holder comes
		// back from the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_list_items, null);
			holder = new ViewHolder();
			holder.setNameView((TextView) convertView.findViewById(R.id.appname));
			holder.setCheckBox((CheckBox) convertView.findViewById(R.id.appselection));
			holder.setIconView((ImageView) convertView.findViewById(R.id.appicon));

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getNameView().setText(apps.get(position).getTitle());
		// Taps pass through to the row listener, which does the toggling itself.
		holder.getCheckBox().setClickable(false);
		convertView.setOnClickListener(itemClickListener);
		// The tag is rewritten on every bind, because a recycled row can now show a different
		// position.
		holder.getCheckBox().setTag(position);
		// The check state is set in both branches, so a recycled row does not keep the previous
		// position's check.
		if (this.selected[position]) {
			holder.getCheckBox().setChecked(true);
		}
		else {
			holder.getCheckBox().setChecked(false);
		}

		Logger.verbose("ApplistAdapter", "Element: " + selected[position]);

		String packageName = apps.get(position).getPackageName().toString();
		Logger.verbose("ApplistAdapter", "getView Application packageName: " + packageName);

		Drawable icon = null;
		try {
			// The dummy package is not an installed app, so its icon comes from app resources; any
			// other name that the package manager cannot find leaves icon null, which clears the
			// row's image.
			if ((packageName.equals(SONY_CALL_APP))) {
				Logger.info("ApplistAdapter", "Retrieving call icon locally ");
				icon = context.getResources().getDrawable(R.drawable.sony_call_app);
				if (icon != null){
					Logger.verbose("ApplistAdapter", "locally retrieved call icon is not null");
				}
			}
			else {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
				icon = context.getPackageManager().getApplicationIcon(ai);
			}

		} catch (PackageManager.NameNotFoundException e) {
			Logger.verbose("ApplistAdapter", "NameNotFoundException for Application: " + packageName);
		}
		/* setImageDrawable() handles null icon case properly */
		holder.getIconView().setImageDrawable(icon);

		return convertView;
	}
}
