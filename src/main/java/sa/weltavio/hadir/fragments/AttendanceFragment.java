/*
 * Shows one employee's attendance for a chosen month and year, fetched from the server as JSON and
 * listed through AttendanceAdapter. The month and year spinners use Hijri or Gregorian lists
 * depending on the stored calendar preference, and start at the current month and year.
 * getAttendance runs once when the view is created and again on each search tap, sending the
 * stored employee id with the spinner choices. parseResponse turns the reply into Attendance
 * objects. The progress dialog is dismissed on the success, error and no-connection paths.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drasania.hijricalendar.HijriCalendarDate;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.adapters.AttendanceAdapter;
import sa.weltavio.hadir.model.Attendance;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class AttendanceFragment extends Fragment {

	/**
	 * JSON keys read by parseResponse: RESULT names the array of per-day objects, and the rest are
	 * fields of each day.
	 */
	private static final String RESULT = "GetAttendaceResult";
	private static final String DAYTYPE = "DayType";
	private static final String DUTY_TIME = "S1Duty";
	private static final String EXCUSE_TIME = "S1Excuse";
	private static final String HOLIDAY= "HolidayName";
	private static final String IN = "S1In";
	private static final String OUT = "S1Out";
	private static final String OVERTIME = "HROvertime";
	private static final String SHORTAGE = "HRShortage";
	private static final String WORK_DATE = "WorkDate";
	
	private static final String IS_ABSENT = "IsAbsent";
	private static final String IS_HOLIDAY = "IsHoliday";
	private static final String IS_PRESENT = "IsPresent";
	private static final String IS_VACATION = "IsVacation";
	
	private Context mContext;
	private Spinner year, month;
	private ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attendance_fragment,
				container, false);
		mContext = getActivity();
		
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getText(R.string.loading));
		pDialog.setCancelable(false);

		year = (Spinner) view.findViewById(R.id.year);
		month = (Spinner) view.findViewById(R.id.month);
		// Calendar preference h selects the Hijri month and year lists; any other value selects
		// Gregorian.
		Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
		ArrayAdapter<String> monthAdapter;
		if(isHijri) {
			monthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_h));
		} else {
			monthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_g));
		}
		ArrayAdapter<String> yearAdapter;
		if(isHijri) {
			yearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_h));
		} else {
			yearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_g));
		}
		year.setAdapter(yearAdapter);
		month.setAdapter(monthAdapter);
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is already 0-based and maps straight to a spinner position, while the
		// Hijri month comes back as text and is parsed to a number.
		int currMonth = isHijri?Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(cal, 0)):cal.get(Calendar.MONTH);
	
		// The year position is found by matching the current year's text against the adapter
		// entries, so the year arrays must contain it as the same string.
		int currYear = isHijri?yearAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(cal, 0)):yearAdapter.getPosition(String.valueOf(cal.get(Calendar.YEAR)));
		// Hijri months are 1-based, spinner positions 0-based
		month.setSelection(isHijri ? currMonth-1 : currMonth);
		year.setSelection(currYear);
		
		Button search = (Button) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getAttendance only queues the request, so the button is enabled again right away
				// rather than after the response arrives.
				v.setEnabled(false);
				pDialog.show();
				getAttendance();
				v.setEnabled(true);
			}
		});
		
		Constants.changeFonts((ViewGroup) view, mContext);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The first load runs without pDialog.show, so the dialog is shown only for searches,
		// though dismiss is still called when the request completes.
		getAttendance();
	}
	
	private void getAttendance(){

		ConnectionDetector cd = new ConnectionDetector(getActivity());
		if(cd.isConnectingToInternet()){
			Log.d("hadir", ">>>>><<<<<<<<<<<<");
			Log.d("hadir", ">>>>>" + Hadir.getInstance().getPreferences().getOneSignalId());
			Log.v("hadir", Constants.AttendaceUrl + "?EmployeeID=" 
					+ Hadir.getInstance().getStoredEmployee().getId() +
					"&m=" + (month.getSelectedItemPosition() + 1) 
					+ "&y=" + year.getSelectedItem().toString());
			// Month position is shifted to 1-based for the m parameter, so position 3 sends m=4,
			// while y is the selected year's text as shown.
			StringRequest fetchAttendance = new StringRequest(Request.Method.GET, 
					Constants.AttendaceUrl + "?EmployeeID=" 
							+ Hadir.getInstance().getStoredEmployee().getId() +
							"&m=" + (month.getSelectedItemPosition() + 1) 
							+ "&y=" + year.getSelectedItem().toString(), 
							new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			    	ArrayList<Attendance> listOfAttendance = parseResponse(response);
			    	AttendanceAdapter adapter = new AttendanceAdapter(getActivity(), R.layout.attendance_row, listOfAttendance);
			    	// The list is set only while the fragment is still visible, which keeps
			    	// getView() from being used after it leaves the screen, and only when parsing
			    	// succeeded; a failed parse leaves any earlier list in place.
			    	if(isVisible() && listOfAttendance != null) {
				    	ListView list = (ListView)getView().findViewById(R.id.aList);
					    list.setAdapter(adapter);
					    // An empty result array yields an empty list, which shows the empty view.
					    list.setEmptyView(getView().findViewById(R.id.empty));
					    list.setVisibility(View.VISIBLE);
			    	}
			    	pDialog.dismiss();
			    }
			},
			new Response.ErrorListener()
			{
			    // Network or server errors only close the dialog, with no message to the user.
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	pDialog.dismiss();
			    }
			});
			Hadir.getInstance().addToRequestQueue(fetchAttendance);
		}else {
			pDialog.dismiss();
			Toast.makeText(getActivity(), getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
		}
	}
	
	private ArrayList<Attendance> parseResponse(String response){
		
		ArrayList<Attendance> list  = new ArrayList<Attendance>();
		try {
			JSONObject result = new JSONObject(response);
			// getJSONArray and every getString or getBoolean below throw when their key is
			// missing, so one incomplete day makes the whole parse fail.
			JSONArray resArray = result.getJSONArray(RESULT);
			for(int i = 0; i < resArray.length(); i++){
				JSONObject dayObj = resArray.getJSONObject(i);
				Attendance a = new Attendance();
				a.setAbsent(dayObj.getBoolean(IS_ABSENT));
				a.setHoliday(dayObj.getBoolean(IS_HOLIDAY));
				a.setDayType(dayObj.getString(DAYTYPE));
				a.setDutyTime(dayObj.getString(DUTY_TIME));
				a.setExcuseTime(dayObj.getString(EXCUSE_TIME));
				a.setHolidayName(dayObj.getString(HOLIDAY));
				a.setIn(dayObj.getString(IN));
				a.setOut(dayObj.getString(OUT));
				a.setOverTime(dayObj.getString(OVERTIME));
				a.setPresent(dayObj.getBoolean(IS_PRESENT));
				a.setShortageTime(dayObj.getString(SHORTAGE));
				a.setVacation(dayObj.getBoolean(IS_VACATION));
				a.setWorkDate(dayObj.getString(WORK_DATE));
				list.add(a);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
