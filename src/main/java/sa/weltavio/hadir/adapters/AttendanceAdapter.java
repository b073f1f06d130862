/*
 * Binds a list of Attendance records to list rows, reusing inflated rows through a holder that
 * caches their text views. Each row shows the formatted date and weekday. It then shows either a
 * note label for an absence, weekend or holiday, or the in and out times with the excuse, duty and
 * shortage durations. Missing values arrive as the literal string "null", and those are skipped or
 * shown as dashes. Fonts are reapplied on every bind.
 */
package sa.weltavio.hadir.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sa.weltavio.hadir.R;
import sa.weltavio.hadir.model.Attendance;
import sa.weltavio.hadir.util.Constants;
import sa.weltavio.hadir.util.DateUtils;

public class AttendanceAdapter extends BaseAdapter {
	// Declare Variables
	private int ViewResourceId;
	/**
	 * Caches the row's views so findViewById runs only when a row is first inflated; a reused row
	 * gets the holder back from its view tag.
	 */
	static class ViewHolder {
		TextView day;
		TextView date;
		TextView in;
		TextView out;
		TextView excuse;
		TextView duty;
		TextView shortage;
		TextView note;

		
	}
	/**
	 * The caller's list, held by reference, so changes to it appear once the list view is
	 * refreshed.
	 */
	private ArrayList<Attendance> attendanceList;
	private Context context;

	public AttendanceAdapter(Context context, int ViewResourceId, ArrayList<Attendance> attendanceList) {
		this.context = context;
		this.ViewResourceId = ViewResourceId;
		this.attendanceList = attendanceList;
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
		// Every item reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup par) {
		View v = convertView;
		ViewHolder holder = null;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(ViewResourceId, null);
			holder = new ViewHolder();
			 holder.date = (TextView) v.findViewById(R.id.date);
			 holder.day = (TextView) v.findViewById(R.id.day);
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
		// Get the current attendance record
		Attendance p = attendanceList.get(position);
		// set day, date, in, out and times
		if (p != null) {
			
			// A missing date arrives as the text "null", and in that case the date and day views
			// are not set in this call.
			if(!p.getWorkDate().equals("null")){
				holder.date.setText(DateUtils.formatDate(p.getWorkDate()));
				holder.day.setText(DateUtils.getDayOfWeek(p.getWorkDate()));
			}

			// The order of the checks sets priority: an absence shows the absent note even on a
			// weekend or holiday, and a weekend (day type "W") wins over a holiday.
			if (p.isAbsent()) {
				v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.absent));
			} else if(p.getDayType().equals("W")){
                v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.weekend));
			} else if (p.isHoliday()) {
				v.findViewById(R.id.label).setVisibility(View.VISIBLE);
				holder.note.setText(context.getText(R.string.vacation));
			} else {
				// INVISIBLE rather than GONE, so the label still takes its space and ordinary rows
				// keep the same layout as note rows.
				v.findViewById(R.id.label).setVisibility(View.INVISIBLE);
				// A missing punch time arrives as the string "null" and is shown as "--:--:--".
				if(!p.getIn().equals("null"))
					holder.in.setText(DateUtils.getTime(p.getIn()));
				else
					holder.in.setText("--:--:--");

				if(!p.getOut().equals("null"))
					holder.out.setText(DateUtils.getTime(p.getOut()));
				else
					holder.out.setText("--:--:--");

				// The durations are filled only for ordinary days; rows that show a note leave
				// these views untouched.
				holder.excuse.setText(DateUtils.parseTime(p.getExcuseTime(), context));
				holder.duty.setText(DateUtils.parseTime(p.getDutyTime(), context));
				holder.shortage.setText(DateUtils.parseTime(p.getShortageTime(), context));
			}
		}

		// Runs on every call, so recycled rows also get the custom fonts after binding.
		Constants.changeFonts((ViewGroup) v, context);
		return v;
	}
}
