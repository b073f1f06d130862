/*
 * Feeds a list view with one row per Attendance record and lets a search box narrow the rows by
 * employee name. The constructor keeps a full copy of the records, and filter rebuilds the visible
 * list from that copy on each query, then tells the view to redraw. getView reads only the visible
 * list and reuses rows through a ViewHolder kept in each row's tag. Depending on the record, a row
 * shows either a single note (absent, weekend or vacation) or the punch times and the excuse, duty
 * and shortage durations.
 */
package sa.weltavio.hadir.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sa.weltavio.hadir.R;
import sa.weltavio.hadir.model.Attendance;
import sa.weltavio.hadir.util.Constants;
import sa.weltavio.hadir.util.DateUtils;

public class FollowUpAdapter extends BaseAdapter {

	private Context context;
	private int ViewResourceId;
	private List<Attendance> attendanceList = null;
	/**
	 * Unfiltered copy made at construction, so rows hidden by one query come back with the next
	 * one.
	 */
	private ArrayList<Attendance> arraylist;

	public FollowUpAdapter(Context context, int ViewResourceId, ArrayList<Attendance> attendanceList) {
		super();
		this.context = context;
		this.ViewResourceId = ViewResourceId;
		this.attendanceList = attendanceList;
		this.arraylist = new ArrayList<Attendance>();
		this.arraylist.addAll(attendanceList);
	}

	// Filter method
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		// This is the same list the caller passed to the constructor, so the caller's list is
		// cleared and refilled here too.
		attendanceList.clear();
		// If search query is empty
		if (charText.length() == 0) {
			attendanceList.addAll(arraylist);
		} else {
			// Filter the list according to the search query
			for (Attendance a : arraylist) {
				// Matching is a case-insensitive substring test in the default locale, e.g. the
				// query "ali" keeps "Khalid".
				if (a.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
					attendanceList.add(a);
				}
			}
		}
		// Updating list data according to new info filtered
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return attendanceList.size();
	}

	@Override
	public Object getItem(int position) {
		return attendanceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup par) {
		View v = view;
		ViewHolder holder;
		// Create and inflate view
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(ViewResourceId, null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.in = (TextView) v.findViewById(R.id.in);
			holder.out = (TextView) v.findViewById(R.id.out);
			holder.excuse = (TextView) v.findViewById(R.id.excuse);
			holder.duty = (TextView) v.findViewById(R.id.duty);
			holder.shortage = (TextView) v.findViewById(R.id.shortage);
			holder.note = (TextView) v.findViewById(R.id.note);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Current employees attendance status
		Attendance p = attendanceList.get(position);
		// Setting up attendance status
		if (p != null) {
			holder.name.setText(p.getName());
			// The order of checks sets precedence: an absent day shows the absent note even if it
			// is also a weekend or holiday, and punches are shown only when none of the three
			// applies.
			if (p.isAbsent()) {
				v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.absent));
			} else if (p.getDayType().equals("W")) {
				v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.weekend));
			} else if (p.isHoliday()) {
				v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.vacation));
			} else {
				v.findViewById(R.id.label).setVisibility(View.INVISIBLE);
				// Punches
				if (!p.getIn().equals("null")) {
					holder.in.setText(DateUtils.getTime(p.getIn()));
				} else {
					holder.in.setText("--:--:--");
				}
				if (!p.getOut().equals("null")) {
					holder.out.setText(DateUtils.getTime(p.getOut()));
				} else {
					holder.out.setText("--:--:--");
				}
				// Excuse, duty and shortage durations
				holder.excuse.setText(DateUtils.parseTime(p.getExcuseTime(), context));
				holder.duty.setText(DateUtils.parseTime(p.getDutyTime(), context));
				holder.shortage.setText(DateUtils.parseTime(p.getShortageTime(), context));

			}
		}
		// Formatting fonts
		Constants.changeFonts((ViewGroup) v, context);

		return v;
	}

	static class ViewHolder {
		TextView name;
		TextView in;
		TextView out;
		TextView duty;
		TextView excuse;
		TextView shortage;
		TextView note;
	}

}
