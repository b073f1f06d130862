/*
 * Shows a form for one duty request and sends it to the server. While the view is built, it starts
 * a GET for the employee's managers. It fills the date spinners from Hijri or Gregorian string
 * arrays chosen by the stored calendar preference, preselects today, and limits the hours and
 * minutes fields. The submit button checks the duration, builds a GET URL carrying every field as
 * a query parameter, and shows a blocking progress dialog until the answer arrives. A successful
 * answer pops the form off the back stack, and when the form is destroyed it asks the list that
 * opened it to fetch its requests again.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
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

public class DutyFormFragment extends Fragment {

    /**
     * The most characters either time field accepts, so both hold two-digit values once they are
     * padded on focus loss.
     */
    private final int maxLength = 2;
    /**
     * The list that opened the form; it is refreshed in onDestroy and stays null when the
     * no-argument constructor is used.
     */
    private DutyListFragment reqListInstance;
    private Spinner DutyType;
    private Spinner year, day, month;
    private EditText hours;
    private EditText mins;
    private Context mContext;
    /**
     * Maps each manager's displayed full name to the ID sent as ManagerID; because put overwrites,
     * a name that occurs twice keeps the ID of its last occurrence.
     */
    private HashMap<String, String> managers;
    private Spinner managersSpinner;
    private static final String RESULT = "GetManagersResult";
    private static final String MANAGER_NAME = "Fullname";
    private static final String MANAGER_ID = "EmployeeID";
    private static final String SUBMISSION_RESULT = "CreateRequestResult";

    // the system's, when it makes the form anew: it has no list to update then
    public DutyFormFragment() {
    }

    /**
     * The cast requires the given fragment to be a DutyListFragment; any other fragment throws
     * ClassCastException here.
     */
    public DutyFormFragment(Fragment instance) {
        reqListInstance = (DutyListFragment) instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so the map exists before the
        // managers request is queued and its callback fills it.
        managers = new HashMap<String, String>();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.duty_req_form_fragment,
                container, false);
        mContext = getActivity();

        year = (Spinner) view.findViewById(R.id.year);
        month = (Spinner) view.findViewById(R.id.month);
        day = (Spinner) view.findViewById(R.id.day);
        DutyType = (Spinner) view.findViewById(R.id.type);
        managersSpinner = (Spinner) view.findViewById(R.id.manager);

        // The managers are fetched asynchronously while the rest of the form is set up; the
        // callback fills the map and the spinner later, and a network failure leaves both empty.
        StringRequest ManagersRequest = new StringRequest(Request.Method.GET, Constants.ManagerUrl + "?" + "EmployeeID=" + Hadir.getInstance().getStoredEmployee().getId() + "&Type=D",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray resArray = result.getJSONArray(RESULT);
                            String[] spinnerArray = new String[resArray.length()];
                            // Each array element gives one spinner entry, its full name, in server
                            // order; the same name is the key used to look up the ID at submit
                            // time.
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject jsonManager = resArray.getJSONObject(i);
                                spinnerArray[i] = jsonManager.getString(MANAGER_NAME);
                                managers.put(spinnerArray[i], jsonManager.getString(MANAGER_ID));
                            }
                            // The adapter is set only while the fragment is visible, so an answer
                            // that arrives after the form is left touches no views; the map is
                            // filled either way.
                            if (isVisible())
                                managersSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, spinnerArray));
                        } catch (JSONException e) {
                            // A malformed answer leaves the spinner without entries, though names
                            // parsed before the failure are already in the map.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Hadir.getInstance().addToRequestQueue(ManagersRequest);

        // The calendar preference picks every date array below: "h", after trimming spaces,
        // selects the Hijri arrays, and any other value selects the Gregorian ones.
        Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
        ArrayAdapter<String> dayArrayAdapter = isHijri ? new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                getActivity().getResources().getStringArray(R.array.month_days_h)) :
                new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item,
                        getActivity().getResources().getStringArray(R.array.month_days));

        ArrayAdapter<String> monthArrayAdapter = isHijri ? new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                getActivity().getResources().getStringArray(R.array.month_h)) :
                new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item,
                        getActivity().getResources().getStringArray(R.array.month_g));

        ArrayAdapter<String> yearArrayAdapter = isHijri ? new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                getActivity().getResources().getStringArray(R.array.year_h)) :
                new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item,
                        getActivity().getResources().getStringArray(R.array.year_g));

        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                getActivity().getResources().getStringArray(R.array.excuses_array));

        year.setAdapter(yearArrayAdapter);
        month.setAdapter(monthArrayAdapter);
        day.setAdapter(dayArrayAdapter);
        DutyType.setAdapter(typeArrayAdapter);

        Calendar cal = Calendar.getInstance();
        int currDay = isHijri ? Integer.parseInt(HijriCalendarDate.getSimpleDateDay(cal, 0)) : cal.get(Calendar.DAY_OF_MONTH);
        int currMonth = isHijri ? Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(cal, 0)) : cal.get(Calendar.MONTH);
        // For the year, the matching text is looked up in the year adapter, so currYear is a
        // spinner position, not a year number.
        int currYear = isHijri ? yearArrayAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(cal, 0)) : yearArrayAdapter.getPosition(String.valueOf(cal.get(Calendar.YEAR)));

        // Calendar.MONTH is already zero-based and is used as the position directly, while the
        // parsed Hijri month is treated as one-based and lowered by one, so Hijri month 9 selects
        // position 8.
        month.setSelection(isHijri ? (currMonth - 1) : currMonth);
        year.setSelection(currYear);
        // Days are assumed to be listed from 1 in order, so the 15th selects position 14.
        day.setSelection(currDay - 1);

        hours = (EditText) view.findViewById(R.id.hours);
        mins = (EditText) view.findViewById(R.id.minutes);
        if (Hadir.getInstance().getPreferences().getLang().equals("ar")) {
            // right-to-left: show minutes before hours
            ViewGroup cont = (ViewGroup) view.findViewById(R.id.va);
            // After the first removal the indices shift, so the second removal takes the child
            // that was originally third; the middle child stays and ends up between minutes at 0
            // and hours at 2.
            cont.removeViewAt(0);
            cont.removeViewAt(1);
            cont.addView(mins, 0);
            cont.addView(hours, 2);
        }

        // Each field gets a range filter, 0 to 24 for hours and 0 to 59 for minutes, plus the
        // two-character length limit.
        InputFilter[] hrsFilter = new InputFilter[]{new InputFilterMinMax(0,
                24), new InputFilter.LengthFilter(maxLength)};
        InputFilter[] minsFilter = new InputFilter[]{new InputFilterMinMax(0,
                59), new InputFilter.LengthFilter(maxLength)};

        hours.setFilters(hrsFilter);
        mins.setFilters(minsFilter);

        hours.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, a single-digit entry is zero-padded, so "7" becomes "07"; empty
                // and two-digit text are left alone.
                if (!hasFocus) {
                    String s = hours.getText().toString();
                    if (s.length() > 0 && s.length() < 2)
                        hours.setText(String.format("%02d",
                                Integer.parseInt(s)));
                }
            }
        });

        mins.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String s = mins.getText().toString();
                    if (s.length() > 0 && s.length() < 2)
                        mins.setText(String.format("%02d", Integer.parseInt(s)));
                }
            }
        });

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            private ProgressDialog pDialog;

            @Override
            public void onClick(View v) {
                // Both fields must be non-empty and at least one must differ from "00": "00" hours
                // with "30" minutes passes, while "00" with "00" shows the no-duration message.
                // Only the exact text "00" counts as zero here.
                if (!mins.getText().toString().isEmpty() && !hours.getText().toString().isEmpty() && (!mins.getText().toString().equals("00") || !hours.getText().toString().equals("00"))) {
                    // The duration is sent as hours:minutes:seconds with the seconds fixed, so
                    // "07" and "30" give "07:30:00".
                    String duration = hours.getText().toString() + ":" + mins.getText().toString() + ":" + "00";
                    final TextView noteTxt = (TextView) getView().findViewById(R.id.notes);
                    String notes = noteTxt.getText().toString();

                    //  the month is range between 0-11
                    //  hence add 1 to the retrieved position before sending.
                    int mYear = Integer.parseInt(year.getSelectedItem().toString());
                    int mMonth = month.getSelectedItemPosition() + 1;
                    int mDay = Integer.parseInt(day.getSelectedItem().toString());
                    // The date is not zero-padded, so the third month and fifth day of year Y give
                    // "Y-3-5"; the same value is sent as both start and end date.
                    String date = mYear + "-" + mMonth + "-" + mDay;
                    int index = DutyType.getSelectedItemPosition();
                    String etype;
                    // The value sent as ShortageType follows the spinner position: 0 is IN, 1 is
                    // OUT, and every later position is OPN.
                    if (index == 0)
                        etype = "IN";
                    else if (index == 1)
                        etype = "OUT";
                    else
                        etype = "OPN";

                    // appendQueryParameter percent-encodes each value, so notes with spaces or
                    // symbols survive; the request is created with status W, which the list treats
                    // as deletable.
                    String url = Uri.parse(Constants.CreateReqUrl).buildUpon()
                            .appendQueryParameter("EmployeeID", Hadir.getInstance().getStoredEmployee().getId()).appendQueryParameter("Type", "D")
                            .appendQueryParameter("SDate", date).appendQueryParameter("EDate", date).appendQueryParameter("Status", "W")
                            .appendQueryParameter("ShortageType", etype).appendQueryParameter("ManagerID", managers.get(managersSpinner.getSelectedItem()))
                            .appendQueryParameter("Duration", duration).appendQueryParameter("Notes", notes).build().toString();

                    // The dialog cannot be cancelled, so the user waits until one of the two
                    // callbacks below dismisses it.
                    pDialog = new ProgressDialog(getActivity());
                    pDialog.setMessage(getText(R.string.loading));
                    pDialog.setCancelable(false);
                    pDialog.show();

                    StringRequest SubmitRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The dialog is dismissed first so that it goes away even when
                                    // parsing the answer fails.
                                    pDialog.dismiss();
                                    try {
                                        JSONObject result = new JSONObject(response);
                                        Boolean success = result.getBoolean(SUBMISSION_RESULT);

                                        if (success) {
                                            // The form is reset before it is popped, so the fields
                                            // are blank if the same instance is shown again.
                                            hours.setText("");
                                            mins.setText("");
                                            noteTxt.setText("");
                                            day.setSelection(0);
                                            month.setSelection(0);
                                            year.setSelection(0);
                                            managersSpinner.setSelection(0);
                                            DutyType.setSelection(0);

                                            Toast.makeText(getActivity(), getText(R.string.req_succ),
                                                    Toast.LENGTH_LONG).show();
                                            // Popping the back stack removes this form, and its
                                            // onDestroy then refreshes the list.
                                            getFragmentManager().popBackStack();
                                        } else {
                                            Toast.makeText(getActivity(), getText(R.string.req_fail),
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // An answer without a boolean under the result key is
                                        // reported the same way as a refused request.
                                        Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors dismiss the dialog and report failure; the
                            // request is not retried.
                            pDialog.dismiss();
                            Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                    });
                    Hadir.getInstance().addToRequestQueue(SubmitRequest);
                } else {
                    Toast.makeText(getActivity(), getText(R.string.no_duration), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Fonts are applied to the whole tree after every view, including the reordered time
        // fields, is in place.
        Constants.changeFonts((ViewGroup) view, mContext);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is refreshed whenever the form goes away, whether after a successful submission
        // or a plain back press.
        if (reqListInstance != null)
            reqListInstance.getRequests();
    }
}
