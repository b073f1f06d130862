/*
 * A form for a new vacation request. onCreateView fills the manager and vacation-type spinners
 * from two server calls, recording each shown name with its id, and fills the from and to date
 * pickers (day, month and year spinners) with Hijri or Gregorian lists according to a stored
 * preference, set to today. On submit, validate checks that the start is not after the end, and
 * the ids, dates and notes go out as query parameters with status "W". A success clears the fields
 * and pops the form. onDestroy then asks the list fragment it was given to reload.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drasania.hijricalendar.HijriCalendarDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.util.Constants;

public class VacationFormFragment extends Fragment {

	private Context mContext;
	private Spinner tday;
	private Spinner tyear;
	private Spinner tmonth;
	private Spinner fyear;
	private Spinner fday;
	private Spinner fmonth;
	private Spinner vacType;
	/**
	 * Maps a shown manager name to its id, so two managers with the same name keep only the last
	 * id read.
	 */
	private HashMap<String, String> managers;
	private HashMap<String, String> vacations;
	private Spinner managersSpinner;
	private static final String RESULT = "GetManagersResult";
	private static final String VACRESULT = "GetVacationsResult";
	private static final String MANAGER_NAME = "Fullname";
	private static final String MANAGER_ID = "EmployeeID";
	private static final String VAC_NAME = "Name";
	private static final String VAC_ID = "VacationID";
	private static final String SUBMISSION_RESULT = "CreateRequestResult";
	/**
	 * Null when the system rebuilds the form with the no-argument constructor, so onDestroy checks
	 * it first.
	 */
	private VacListFragment reqListInstance;

	// the system's, when it makes the form anew: it has no list to update then
	public VacationFormFragment() {
	}

	public VacationFormFragment(Fragment instance) {
		super();
		// The cast throws ClassCastException if any other kind of fragment is passed.
		reqListInstance= (VacListFragment)instance;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The maps exist from here on, before the replies in onCreateView can write into them.
		managers = new HashMap<String, String>();
		vacations = new HashMap<String, String>();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vacation_form_fragment, container, false);
		mContext = getActivity();

		fyear = (Spinner) view.findViewById(R.id.fyear);
		fmonth = (Spinner) view.findViewById(R.id.fmonth);
		fday = (Spinner) view.findViewById(R.id.fday);
		tyear = (Spinner) view.findViewById(R.id.tyear);
		tmonth = (Spinner) view.findViewById(R.id.tmonth);
		tday = (Spinner) view.findViewById(R.id.tday);
		vacType = (Spinner) view.findViewById(R.id.type);
		managersSpinner = (Spinner) view.findViewById(R.id.manager);

		String url = Constants.ManagerUrl + "?EmployeeID=" + Hadir.getInstance().getStoredEmployee().getId() + "&Type=V";
		StringRequest ManagersRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					JSONArray resArray = jsonObj.getJSONArray(RESULT);
					// Names are kept in reply order, and that order is the order shown in the
					// spinner.
					String managersArray[] = new String[resArray.length()];
					for (int i = 0; i < resArray.length(); i++) {
						JSONObject jsonManager = resArray.getJSONObject(i);
						managersArray[i] = jsonManager.getString(MANAGER_NAME);
						managers.put(managersArray[i], jsonManager.getString(MANAGER_ID));
					}
					// A reply that comes after the form has left the screen still fills the map
					// but leaves the spinner alone.
					if (isVisible())
						managersSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, managersArray));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			// Errors are ignored, so the spinner stays empty.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// Vacations Request
		url = Uri.parse(Constants.VacTypesUrl).buildUpon()
				.appendQueryParameter("EmployeeID", Hadir.getInstance().getStoredEmployee().getId())
				.build().toString();
		StringRequest VacationTypesRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					JSONArray resArray = jsonObj.getJSONArray(VACRESULT);
					String vacationTypesArray[] = new String[resArray.length()];
					for (int i = 0; i < resArray.length(); i++) {
						JSONObject jsonVacation = resArray.getJSONObject(i);
						vacationTypesArray[i] = jsonVacation.getString(VAC_NAME);
						vacations.put(vacationTypesArray[i], jsonVacation.getString(VAC_ID));
					}
					if (isVisible())
						vacType.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, vacationTypesArray));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		// Both requests are queued together, and their replies may come in either order because
		// each one fills only its own spinner and map.
		Hadir.getInstance().addToRequestQueue(ManagersRequest);
		Hadir.getInstance().addToRequestQueue(VacationTypesRequest);

		ArrayAdapter<String> dayArrayAdapter, monthArrayAdapter, yearArrayAdapter;
		// A trimmed preference of exactly "h" selects the Hijri arrays; any other value selects
		// the Gregorian ones.
		Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
		if (isHijri) {
			dayArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days_h));
		} else {
			dayArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days));
		}
		if (isHijri) {
			monthArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_h));
		} else {
			monthArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_g));
		}
		if (isHijri) {
			yearArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_h));
		} else {
			yearArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_g));
		}

		// The from and to pickers share the same three adapters.
		fyear.setAdapter(yearArrayAdapter);
		fmonth.setAdapter(monthArrayAdapter);
		fday.setAdapter(dayArrayAdapter);

		tyear.setAdapter(yearArrayAdapter);
		tmonth.setAdapter(monthArrayAdapter);
		tday.setAdapter(dayArrayAdapter);


		Calendar c = Calendar.getInstance();
		int day;
		if (isHijri) {
			// The Hijri values come from the library as text and are parsed here. The Hijri month
			// is 1-based, while Calendar.MONTH is 0-based, which is why the selection below
			// subtracts one only for Hijri, so that month 3 and MONTH 2 both select position 2.
			day = Integer.parseInt(HijriCalendarDate.getSimpleDateDay(c, 0));
		} else {
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		int month;
		if (isHijri) {
			month = Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(c, 0));
		} else {
			month = c.get(Calendar.MONTH);
		}
		int year;
		if (isHijri) {
			// The year is found by its text in the year list, and getPosition gives -1 when the
			// current year is not listed.
			year = yearArrayAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(c, 0));
		} else {
			year = yearArrayAdapter.getPosition(String.valueOf(c.get(Calendar.YEAR)));
		}
		fmonth.setSelection(isHijri ? month -1 : month);
		fyear.setSelection(year);
		// The day list is indexed from zero, so day 15 selects position 14.
		fday.setSelection(day - 1);


		tmonth.setSelection(isHijri ? month - 1 : month);
		tyear.setSelection(year);
		tday.setSelection(day - 1);

		Button submit = (Button) view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			private TextView noteTxt;
			private ProgressDialog pDialog;

			@Override
			public void onClick(View v) {

				// Nothing is sent, and no progress dialog is shown, unless the start date is on or
				// before the end date.
				if (validate()) {
					// send the request
					pDialog = new ProgressDialog(getActivity());
					pDialog.setMessage(getText(R.string.loading));
					pDialog.setCancelable(false);
					pDialog.show();
					noteTxt = (TextView) getView().findViewById(R.id.notes);
					String notes = noteTxt.getText().toString();
					// The year and day are read from the spinner text and the month from the
					// position plus one. For example, year text Y, month position 2 and day "5"
					// give "Y-3-5", with no zero padding.
					int mYear = Integer.parseInt(fyear.getSelectedItem().toString());
					int mMonth = fmonth.getSelectedItemPosition() + 1;
					int mDay = Integer.parseInt(fday.getSelectedItem().toString());
					String fdate = mYear + "-" + mMonth + "-" + mDay;
					mYear = Integer.parseInt(tyear.getSelectedItem().toString());
					mMonth = tmonth.getSelectedItemPosition() + 1;
					mDay = Integer.parseInt(tday.getSelectedItem().toString());
					String tdate = mYear + "-" + mMonth + "-" + mDay;
					// The Uri builder encodes each value, and the vacation and manager ids are
					// looked up in the maps by the selected spinner text.
					String url = Uri.parse(Constants.CreateReqUrl).buildUpon()
							.appendQueryParameter("EmployeeID", Hadir.getInstance().getStoredEmployee().getId())
							.appendQueryParameter("Type", "V")
							.appendQueryParameter("SDate", fdate)
							.appendQueryParameter("EDate", tdate)
							.appendQueryParameter("Status", "W")
							.appendQueryParameter("VacationID", vacations.get(vacType.getSelectedItem()))
							.appendQueryParameter("ManagerID", managers.get(managersSpinner.getSelectedItem()))
							.appendQueryParameter("Notes", notes)
							.build().toString();
					StringRequest SubmitRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The dialog is dismissed before parsing, so it closes whether the
							// reply is readable or not.
							pDialog.dismiss();
							try {
								JSONObject jsonObj = new JSONObject(response);
								boolean result = jsonObj.getBoolean(SUBMISSION_RESULT);
								// CreateRequestResult must be a JSON boolean; any other value
								// throws, and the catch below reports a failure.
								if (result) {
									// clear fields
									noteTxt.setText("");
									fday.setSelection(0);
									fmonth.setSelection(0);
									fyear.setSelection(0);
									tday.setSelection(0);
									tmonth.setSelection(0);
									tyear.setSelection(0);
									managersSpinner.setSelection(0);
									vacType.setSelection(0);


									Toast.makeText(getActivity(), getText(R.string.req_succ), Toast.LENGTH_LONG).show();
									// Popping the back stack removes the form, and its onDestroy
									// then reloads the request list.
									getFragmentManager().popBackStack();

								} else {
									Toast.makeText(getActivity(), getText(R.string.req_fail), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An unreadable reply is reported the same way as a refusal.
								Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error also closes the dialog, so the non-cancelable dialog
							// cannot stay on screen.
							pDialog.dismiss();
							Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
						}
					});
					Hadir.getInstance().addToRequestQueue(SubmitRequest);
				} else {
					Toast.makeText(getActivity(), R.string.invalid_date, Toast.LENGTH_LONG).show();
				}
			}
		});

		Constants.changeFonts((ViewGroup) view, mContext);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs however the form closes, whether after a successful submit or through back
		// navigation, so the list refreshes in both cases.
		if (reqListInstance != null)
			reqListInstance.getRequests();
	}

	private boolean validate() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// The same text layout as the submit handler is parsed here. SimpleDateFormat is
			// lenient by default, so an impossible day such as 31 in a 30-day month rolls into the
			// next month instead of failing.
			Date fdate = sdf.parse(fyear.getSelectedItem() + "-" + (fmonth.getSelectedItemPosition() + 1) + "-" + fday.getSelectedItem());
			Date tdate = sdf.parse(tyear.getSelectedItem() + "-" + (tmonth.getSelectedItemPosition() + 1) + "-" + tday.getSelectedItem());
			// Equal dates pass, so a single-day request is allowed. A start date after the end
			// date falls through to false, as does a parse failure.
			if (fdate.compareTo(tdate) < 0 || fdate.compareTo(tdate) == 0)
				return true;
		} catch (ParseException e){
			e.printStackTrace();
		}

		return false;
	}
}
