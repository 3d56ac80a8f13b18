/*
 * Turns each DrawerItem into one drawer row: getView reuses the recycled row when one is given,
 * else inflates the layout passed at construction, then fills the row's name text and icon from
 * the item at that position.
 */
package com.melvono.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context context;
	List<DrawerItem> drawerItemList;
	int layoutResID;

	public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.drawerItemList = listItems;
		this.layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The parent is passed so the layout's parameters apply, but attachToRoot stays false
			// because the ListView attaches the row itself.
			view = LayoutInflater.from(context).inflate(layoutResID, parent, false);
		}

		DrawerItem dItem = drawerItemList.get(position);
		((TextView) view.findViewById(R.id.drawer_itemName)).setText(dItem.itemName);
		((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(dItem.imgResID);

		return view;
	}
}
