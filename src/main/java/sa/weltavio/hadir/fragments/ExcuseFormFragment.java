/*
 * Form for sending an excuse request of Type=E. On creation it loads the user's managers into a
 * spinner and a name-to-id map. It fills the date spinners in Hijri or Gregorian form according to
 * the stored preference and preselects today. The hour and minute boxes are limited to two
 * characters. Submit builds a GET URL from the form, and a true result clears the form and pops
 * the back stack. When built with a list fragment, the form asks that list to reload its requests
 * as it is destroyed.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drasania.hijricalendar.HijriCalendarDate;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.util.Constants;
import sa.weltavio.hadir.util.InputFilterMinMax;

public class ExcuseFormFragment extends Fragment {


	/**
	 * JSON keys: RESULT and the manager keys are read from the manager list, and SUBMISSION_RESULT
	 * from the create-request reply.
	 */
	private final static String RESULT = "GetManagersResult";
	private final static String MANAGER_ID = "EmployeeID";
	private final static String MANAGER_NAME = "Fullname";
	private final static String SUBMISSION_RESULT = "CreateRequestResult";

	/**
	 * Both duration boxes are capped at two characters.
	 */
	private final int maxLength = 2;
	/**
	 * Maps each manager's displayed full name to their EmployeeID, and submit looks up the id by
	 * the selected name. Two managers with the same name share one entry, and the later one wins.
	 */
	private HashMap<String,String> managers;

	private Spinner year;
	private Spinner month;
	private Spinner day;

	private Spinner excuseType;
	private EditText hours;
	private EditText mins;
	private Spinner managersSpinner;
	private ExcuseListFragment reqListInstance;


	private Context mContext;


	// the system's, when it makes the form anew: it has no list to update then
	public ExcuseFormFragment() {
	}

	/**
	 * Throws ClassCastException if the given fragment is not an ExcuseListFragment.
	 */
	public ExcuseFormFragment(Fragment instance){
		reqListInstance = (ExcuseListFragment) instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it exists before the request started in onCreateView can fill
		// it.
		managers = new HashMap<String,String>();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.excuse_req_form_fragment, container, false);
		mContext = getActivity();
		Button submit;
		// Spinners
		year = (Spinner) view.findViewById(R.id.year);
		month = (Spinner) view.findViewById(R.id.month);
		day = (Spinner) view.findViewById(R.id.day);
		excuseType = (Spinner)view.findViewById(R.id.type);
		managersSpinner = (Spinner)view.findViewById(R.id.manager);




		// Get Managers
		StringRequest ManagersRequest = new StringRequest(Request.Method.GET,Constants.ManagerUrl + "?EmployeeID="+Hadir.getInstance().getStoredEmployee().getId()+"&Type=E", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					// Names fill the spinner and the map in the same pass, so position i and the
					// map entry for managersNames[i] describe the same manager.
					JSONArray managersArray = object.getJSONArray(RESULT);
					String [] managersNames = new String[managersArray.length()];
					for(int i =0;i<managersArray.length();i++){
						JSONObject manager = managersArray.getJSONObject(i);
						managersNames[i] = manager.getString(MANAGER_NAME);
						managers.put(managersNames[i], manager.getString(MANAGER_ID));
					}
					// The spinner gets its entries only if the fragment is still visible when the
					// reply arrives. Otherwise the map is filled but the spinner stays empty.
					if(ExcuseFormFragment.this.isVisible()){
						ArrayAdapter<String> managersAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, managersNames);
						managersSpinner.setAdapter(managersAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		// The request runs asynchronously while the rest of the form is set up.
		Hadir.getInstance().addToRequestQueue(ManagersRequest);


		// Spinner adapters
		Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
		// A stored calendar preference of "h", ignoring surrounding spaces, switches all three
		// date spinners and today's preselection to Hijri.
		ArrayAdapter<String> dayArrayAdapter;
		if(isHijri)
			dayArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days_h));
		else
			dayArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days));
		ArrayAdapter<String> monthArrayAdapter;
		if(isHijri)
			monthArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_h));
		else
			monthArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_g));
		ArrayAdapter<String> yearArrayAdapter;
		if(isHijri)
			yearArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_h));
		else
			yearArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_g));
		ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.excuses_array));
		year.setAdapter(yearArrayAdapter);
		month.setAdapter(monthArrayAdapter);
		day.setAdapter(dayArrayAdapter);
		excuseType.setAdapter(typeArrayAdapter);
		Calendar cal = Calendar.getInstance();
		int currDay;
		if(isHijri)
			currDay = Integer.parseInt(HijriCalendarDate.getSimpleDateDay(cal, 0));
		else
			currDay = cal.get(Calendar.DAY_OF_MONTH);
		int currMonth;
		// The Hijri month is parsed as 1-based and Calendar.MONTH is 0-based. Hijri month 3
		// selects position 2, and Gregorian March (MONTH 2) also selects position 2.
		if(isHijri)
			currMonth = Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(cal, 0));
		else
			currMonth = cal.get(Calendar.MONTH);
		int currYear;
		if(isHijri)
			currYear =  yearArrayAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(cal, 0));
		else
			currYear =  yearArrayAdapter.getPosition(String.valueOf(cal.get(Calendar.YEAR)));
		if(isHijri)
			month.setSelection(currMonth-1);
		else
			month.setSelection(currMonth);
		year.setSelection(currYear);
		// Day n is selected at position n-1, so the 15th selects index 14.
		day.setSelection(currDay-1);
		hours = (EditText)view.findViewById(R.id.hours);
		mins = (EditText)view.findViewById(R.id.minutes);
		// switch textboxes for rtl
		if(Hadir.getInstance().getPreferences().getLang().equals("ar")){

			// Because children shift after the first removal, this removes the original first and
			// third children. The boxes are then re-added with mins first and hours third, giving
			// right-to-left order.
			ViewGroup cont = (ViewGroup)view.findViewById(R.id.va);
			cont.removeViewAt(0);
			cont.removeViewAt(1);
			cont.addView(mins, 0);
			cont.addView(hours, 2); 
		}
		InputFilter[] hrsFilter = new InputFilter[2];
		// Hours get the range 0 to 24 and minutes 0 to 59, each together with the two-character
		// cap.
		hrsFilter[0] = new InputFilterMinMax(0, 24);
		hrsFilter[1] = new InputFilter.LengthFilter(maxLength);
		InputFilter[] minsFilter = new InputFilter[2];
		minsFilter[0] = new InputFilterMinMax(0, 59);
		minsFilter[1] = new InputFilter.LengthFilter(maxLength);
		hours.setFilters(hrsFilter);
		mins.setFilters(minsFilter);
		hours.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus a single digit is zero-padded: "7" becomes "07". This matches
				// the "00" check made at submit.
				if(!hasFocus){
					String s =hours.getText().toString();
					if(s.length() > 0 && s.length() < 2)
					hours.setText(String.format("%02d", Integer.parseInt(s)));
				}
			}
		});
		mins.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String s = mins.getText().toString();
					if(s.length() >0 && s.length() < 2)
					mins.setText(String.format("%02d", Integer.parseInt(s)));
				}

			}
		});


		// Submit Button Handler
		submit = (Button)view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			private TextView noteTxt;
			private ProgressDialog pDialog;
			@Override
			public void onClick(View v) {
				// Rejects the form if either box is empty or both read "00", that is, a zero
				// duration.
				if(mins.getText().toString().isEmpty() || hours.getText().toString().isEmpty() || (mins.getText().toString().equals("00") && hours.getText().toString().equals("00"))){
					Toast.makeText(getActivity(), getText(R.string.no_duration), Toast.LENGTH_LONG).show();
				}else{
					// Builds an "hh:mm:ss" duration with zero seconds: "07" and "30" give
					// "07:30:00".
					String duration = hours.getText().toString()+":"+mins.getText().toString()+":"+"00";
					noteTxt = (TextView)getView().findViewById(R.id.notes);
					String notes = noteTxt.getText().toString();
					// The date is built unpadded from year text, month position + 1 and day text.
					// 2024, position 2 and "5" give "2024-3-5", which is sent as both SDate and
					// EDate.
					int Year = Integer.parseInt(year.getSelectedItem().toString());
					int Month = month.getSelectedItemPosition() + 1;
					int Day = Integer.parseInt(day.getSelectedItem().toString());
					String mdate = Year+"-"+Month+"-"+Day;
					String etype;
					// The type code follows spinner position: 0 is IN, 1 is OUT and any other
					// position is OPN. The order of excuses_array must match.
					int i = excuseType.getSelectedItemPosition();
					if(i == 0){
						etype = "IN";
					}else if (i == 1){
						etype = "OUT";
					}else{
						etype = "OPN";
					}
					// Uri.Builder encodes each query value, so notes with spaces or symbols travel
					// intact.
					String submitString = Uri.parse(Constants.CreateReqUrl).buildUpon()
							.appendQueryParameter("EmployeeID", Hadir.getInstance().getStoredEmployee().getId())
							.appendQueryParameter("Type", "E")
							.appendQueryParameter("SDate",mdate)
							.appendQueryParameter("EDate", mdate)
							.appendQueryParameter("Status", "W")
							.appendQueryParameter("ShortageType", etype)
							.appendQueryParameter("ManagerID", managers.get(managersSpinner.getSelectedItem()))
							.appendQueryParameter("Duration", duration)
							.appendQueryParameter("Notes", notes).build().toString();
					pDialog = new ProgressDialog(getActivity());
					pDialog.setMessage(getText(R.string.loading));
					// A non-cancelable dialog blocks the form until a callback dismisses it.
					pDialog.setCancelable(false);
					pDialog.show();
					StringRequest SubmitRequest = new StringRequest(Request.Method.GET,submitString, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							pDialog.dismiss();
							Log.v("Hadir", response);
							try {
								JSONObject responseObj = new JSONObject(response);
								// The reply must carry a boolean CreateRequestResult. If it is
								// missing or not a boolean, a JSONException leads to the failure
								// toast.
								Boolean result = responseObj.getBoolean(SUBMISSION_RESULT);
								if(result){ // success
									hours.setText("");
									mins.setText("");
									noteTxt.setText("");
									day.setSelection(0);
									month.setSelection(0);
									year.setSelection(0);
									managersSpinner.setSelection(0);
									excuseType.setSelection(0);
									// After a successful submission the form is reset and the back
									// stack is popped to return to the previous screen.
									Toast.makeText(getActivity(), getText(R.string.req_succ), Toast.LENGTH_LONG).show();
									//Go back to ExcuseListFragment
									getFragmentManager().popBackStack();
								} else{ // fail
									Toast.makeText(getActivity(), getText(R.string.req_fail), Toast.LENGTH_LONG).show();

								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Any network error closes the dialog and reports failure.
							pDialog.dismiss();
							Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
							error.printStackTrace();

						}
					});
					Hadir.getInstance().addToRequestQueue(SubmitRequest);
				}
			}
		});
		Constants.changeFonts((ViewGroup)view,mContext);
		return view;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a form built with a list fragment reloads that list. One made by the no-argument
		// constructor skips this step.
		if (reqListInstance != null)
			reqListInstance.getRequests(); // Update previous Fragment before destroying
	}
}
