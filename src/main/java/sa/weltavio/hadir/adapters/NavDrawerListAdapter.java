/*
 * Feeds the navigation drawer's ListView from a list of NavDrawerItem. Each item's type doubles as
 * its view type, so the list recycles header rows and entry rows separately. Header rows show only
 * a title; entry rows show a title and an icon.
 */
package sa.weltavio.hadir.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sa.weltavio.hadir.R;
import sa.weltavio.hadir.model.NavDrawerItem;
import sa.weltavio.hadir.util.Constants;

public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return navDrawerItems.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		// Every item type must lie in 0 to 2, because ListView sizes its recycle pools from this
		// count.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerItem item = navDrawerItems.get(position);
		boolean header = item.getType() == Constants.VIEW_TYPE_HEADER;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when a row is inflated. A recycled convertView already has
			// the right layout, because ListView hands back only views of the same view type.
			convertView = inflater.inflate(header ? R.layout.drawer_list_header : R.layout.drawer_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		if (!header)
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		return convertView;
	}
}
