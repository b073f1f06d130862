/*
 * Lets a manager pick a day and see each employee's attendance for it. onCreateView fills the
 * year, month and day spinners from Hijri or Gregorian resource arrays, chosen by the stored
 * calendar preference, and preselects today's date. The search button sends a GET with the manager
 * id and the chosen day, showing a progress dialog and staying disabled until an answer or error
 * arrives. On success, parseResponse builds Attendance objects and the list gets a fresh
 * FollowUpAdapter. A filter header is added above the list once and afterwards only refreshed, and
 * text typed into it filters the current adapter.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drasania.hijricalendar.HijriCalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.adapters.FollowUpAdapter;
import sa.weltavio.hadir.model.Attendance;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;
import sa.weltavio.hadir.util.DateUtils;

public class FollowUpFragment extends Fragment {
	/**
	 * Keys read by parseResponse. Each one must be present in every element of the result array,
	 * or the whole parse fails.
	 */
	private static final String RESULT = "GetEmployeesAttendaceResult";
	private static final String FULL_NAME = "EmployeeName";
	private static final String DUTY_TIME = "S1Duty";
	private static final String EXCUSE_TIME = "S1Excuse";
	private static final String IS_ABSENT = "IsAbsent";
	private static final String IS_PRESENT = "IsPresent";
	private static final String IS_HOLIDAY = "IsHoliday";
	private static final String IS_VACATION = "IsVacation";
	private static final String HOLIDAY = "HolidayName";
	private static final String IN = "S1In";
	private static final String OUT = "S1Out";
	private static final String SHORTAGE = "HRShortage";
	private static final String OVERTIME = "HROvertime";
	private static final String WORK_DATE = "WorkDate";
	private static final String DAYTYPE = "DayType";
	private Spinner year, month, day;
	/**
	 * Replaced on every successful search. The header's filter listener reads this field rather
	 * than a captured adapter, so it always filters the newest results.
	 */
	private FollowUpAdapter adapter;
	private ProgressDialog pDialog;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.followup_fragment, container, false);
		mContext = getActivity();

		// One dialog is built per view and reused for every search. Because it is not cancelable,
		// it stays up until a response or error dismisses it.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getText(R.string.loading));
		pDialog.setCancelable(false);

		year = (Spinner) view.findViewById(R.id.year);
		month = (Spinner) view.findViewById(R.id.month);
		day = (Spinner) view.findViewById(R.id.day);

		// The trimmed preference value h selects the Hijri arrays for all three spinners; any
		// other value selects the Gregorian ones.
		Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
		ArrayAdapter<String> dayArrayAdapter =
				(isHijri) ? new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
						getActivity().getResources().getStringArray(R.array.month_days_h)) :
						new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days));
		ArrayAdapter<String> monthArrayAdapter =
				(isHijri) ? new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
						getActivity().getResources().getStringArray(R.array.month_h)) :
						new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_g));
		ArrayAdapter<String> yearArrayAdapter =
				(isHijri) ? new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
						getActivity().getResources().getStringArray(R.array.year_h)) :
						new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_g));

		year.setAdapter(yearArrayAdapter);
		month.setAdapter(monthArrayAdapter);
		day.setAdapter(dayArrayAdapter);

		//set default values
		Calendar cal = Calendar.getInstance();
		// The Hijri library returns day and month as text, which is parsed to numbers. For
		// Gregorian, Calendar.MONTH is already 0-based while DAY_OF_MONTH is 1-based.
		int currDay = (isHijri) ? Integer.parseInt(HijriCalendarDate.getSimpleDateDay(cal, 0)) :
				cal.get(Calendar.DAY_OF_MONTH);
		int currMonth = (isHijri) ? Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(cal, 0)) :
				cal.get(Calendar.MONTH);
		// The year is located by matching today's year text against the entries of the chosen year
		// array, rather than by arithmetic.
		int currYear = (isHijri) ? yearArrayAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(cal, 0)) :
				yearArrayAdapter.getPosition(String.valueOf(cal.get(Calendar.YEAR)));

		//Hijri month is 1-based, spinner positions start from 0
		currMonth = (isHijri) ? currMonth - 1 : currMonth;

		month.setSelection(currMonth);
		year.setSelection(currYear);
		// Day positions are offset by one, so day 15 selects position 14.
		day.setSelection(currDay - 1);

		Button search = (Button) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				//disable it while the request is being sent
				v.setEnabled(false);

				ConnectionDetector cd = new ConnectionDetector(getActivity());

				if (cd.isConnectingToInternet()) {
					// The month is sent as its spinner position plus one; for example, position 2
					// sends m=3. The year and day are sent as the selected text.
					StringRequest followUpRequest = new StringRequest(Request.Method.GET,
							Constants.FollowUpUrl + "?ManagerID="
									+ Hadir.getInstance().getStoredEmployee().getId()
									+ "&m=" + (month.getSelectedItemPosition() + 1)
									+ "&y=" + year.getSelectedItem().toString() + "&d=" + day.getSelectedItem().toString(),
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {

									Log.v("hadir", response);
									// The button is re-enabled before parsing, so it becomes
									// usable again even when the answer is unreadable or the view
									// is gone.
									v.setEnabled(true);

									final ArrayList<Attendance> listOfAttendance = parseResponse(response);
									// the screen may be gone, or the answer unreadable
									if (getView() == null || listOfAttendance == null) {
										pDialog.dismiss();
										return;
									}
									final ListView list = (ListView) getView().findViewById(R.id.aList);
									LinearLayout listContainer = (LinearLayout) getView().findViewById(R.id.vlist);
									adapter = new FollowUpAdapter(getActivity(), R.layout.followup_row,
											listOfAttendance);

									// The container's child count is the test. After the header
									// has been inserted at index 0 the count is expected to reach
									// at least 3, and the else branch then reads the header back
									// from index 0.
									if (listContainer.getChildCount() < 3) {
										//The header has not been inflated
										//creates new header for the list
										LayoutInflater inflater = (LayoutInflater)
												getActivity().getSystemService(
														Context.LAYOUT_INFLATER_SERVICE);
										// Inflated without a parent, so addView below gives it the
										// container's default layout params.
										View view = inflater.inflate(R.layout.filter_header, null);
										view.setBackgroundResource(R.drawable.attend_row_header_bg);
										EditText filterText = (EditText) view.findViewById(R.id.filter);
										TextView date = (TextView) view.findViewById(R.id.date);
										TextView day = (TextView) view.findViewById(R.id.day);


										filterText.addTextChangedListener(new TextWatcher() {
											@Override
											public void afterTextChanged(Editable arg0) {
												// The text is lowercased with the default locale
												// before it is handed to the adapter, which does the
												// matching.
												String text = arg0.toString().toLowerCase(
														Locale.getDefault());
												adapter.filter(text);
											}

											@Override
											public void beforeTextChanged(
													CharSequence arg0, int arg1, int arg2,
													int arg3) {
											}

											@Override
											public void onTextChanged(CharSequence arg0, int arg1,
																	  int arg2, int arg3) {
											}
										});
										// The header's date and weekday come from the first record
										// only. They are left unchanged when the list is empty or
										// that date is the text null.
										if (listOfAttendance.size() > 0) {
											String listDate = listOfAttendance.get(0).getWorkDate();
											if (!listDate.equals("null") && listDate != null) {
												date.setText(DateUtils.formatDate(listDate));
												day.setText(DateUtils.getDayOfWeek(listDate));
											}
										}
										listContainer.addView(view, 0);

									} else {
										//The header has been inflated
										//update the values only

										View view = listContainer.getChildAt(0);
										// Only the date and weekday are refreshed here; the filter
										// field and its listener stay from the first search.
										TextView date = (TextView) view.findViewById(R.id.date);
										TextView day = (TextView) view.findViewById(R.id.day);

										if (listOfAttendance.size() > 0) {
											String listDate = listOfAttendance.get(0).getWorkDate();
											if (!listDate.equals("null") && listDate != null) {
												date.setText(DateUtils.formatDate(listDate));
												day.setText(DateUtils.getDayOfWeek(listDate));
											}
										}
									}

									// The list is attached and made visible only after a
									// successful parse, and the empty view covers an empty result.
									list.setAdapter(adapter);
									list.setEmptyView(getView().findViewById(R.id.empty));
									list.setVisibility(View.VISIBLE);
									pDialog.dismiss();
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							v.setEnabled(true);
							pDialog.dismiss();
						}
					});

					// Shown just before enqueuing so it covers the whole wait; the no-connection
					// branch never shows it.
					pDialog.show();
					Hadir.getInstance().addToRequestQueue(followUpRequest);
				} else {
					Toast.makeText(getActivity(), getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
					v.setEnabled(true);
				}
			}
		});
		Constants.changeFonts((ViewGroup) view, mContext);
		return view;
	}

	/**
	 * Reads each element of the result array into an Attendance, with the flags read as booleans
	 * and the times and names read as strings. On a JSONException it returns null rather than a
	 * partial list, and onResponse then treats that like a missing view. The finally block logs
	 * the count even on failure, and an empty array gives an empty list.
	 */
	private ArrayList<Attendance> parseResponse(String response) {
		ArrayList<Attendance> list = new ArrayList<>();
		try {
			JSONObject object = new JSONObject(response);
			JSONArray resArray = object.getJSONArray(RESULT);
			for (int i = 0; i < resArray.length(); i++) {
				JSONObject dayObj = resArray.getJSONObject(i);
				Attendance attendance = new Attendance();
				attendance.setAbsent(dayObj.getBoolean(IS_ABSENT));
				attendance.setHoliday(dayObj.getBoolean(IS_HOLIDAY));
				attendance.setDayType(dayObj.getString(DAYTYPE));
				attendance.setDutyTime(dayObj.getString(DUTY_TIME));
				attendance.setExcuseTime(dayObj.getString(EXCUSE_TIME));
				attendance.setHolidayName(dayObj.getString(HOLIDAY));
				attendance.setIn(dayObj.getString(IN));
				attendance.setOut(dayObj.getString(OUT));
				attendance.setOverTime(dayObj.getString(OVERTIME));
				attendance.setPresent(dayObj.getBoolean(IS_PRESENT));
				attendance.setShortageTime(dayObj.getString(SHORTAGE));
				attendance.setVacation(dayObj.getBoolean(IS_VACATION));
				attendance.setWorkDate(dayObj.getString(WORK_DATE));
				attendance.setName(dayObj.getString(FULL_NAME));
				list.add(attendance);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Log.d("Hadir", "done size:" + list.size());
		}
		return null;
	}
}
