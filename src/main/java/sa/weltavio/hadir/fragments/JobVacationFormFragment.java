/*
 * Form for creating a request of type "JV". Building the view queues two GET requests. One fills
 * the manager spinner and the other fills the vacation-type spinner, and each records a
 * display-name-to-id map. The same step fills six date spinners from arrays chosen by the calendar
 * preference and preselects today. On submit, validate must accept the dates first. The fields are
 * then sent as query parameters under a progress dialog that cannot be cancelled. A true result
 * resets the form and pops it from the back stack. onDestroy then asks the list given to the
 * constructor to reload.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

public class JobVacationFormFragment extends Fragment {

    /**
     * JSON keys for the manager list, the vacation-type list and the submission result.
     */
    private static final String RESULT = "GetManagersResult";
    private static final String MANAGER_ID = "EmployeeID";
    private static final String MANAGER_NAME = "Fullname";
    private static final String VACRESULT = "GetJobVacationsResult";
    private static final String VAC_ID = "VacationID";
    private static final String VAC_NAME = "Name";
    private static final String SUBMISSION_RESULT = "CreateRequestResult";

    /**
     * Null when built by the no-argument constructor; onDestroy then skips the reload.
     */
    private JobVacListFragment reqListInstance;
    private Context mContext;
    private Spinner fyear, fmonth, fday, tyear, tmonth, tday, vacType, managersSpinner;
    private TextView header;
    /**
     * Display name to id, filled by the responses and read at submit by the selected name. Two
     * entries with the same name share one key, so the later id wins.
     */
    private HashMap<String, String> managers;
    private HashMap<String, String> vacations;

    // the system's, when it makes the form anew: it has no list to update then
    public JobVacationFormFragment() {
    }

    /**
     * Casts to JobVacListFragment, so passing any other fragment type throws ClassCastException.
     */
    public JobVacationFormFragment(Fragment instance){
        super();
        this.reqListInstance = (JobVacListFragment)instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made in onCreate, before onCreateView queues the requests that fill them; a rebuilt view
        // adds to the same maps.
        managers = new HashMap<>();
        vacations = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vacation_form_fragment, container, false);

        mContext = getActivity();

        header = (TextView) view.findViewById(R.id.textView1);
        fyear = (Spinner) view.findViewById(R.id.fyear);
        fmonth = (Spinner) view.findViewById(R.id.fmonth);
        fday = (Spinner) view.findViewById(R.id.fday);
        tyear = (Spinner) view.findViewById(R.id.tyear);
        tmonth = (Spinner) view.findViewById(R.id.tmonth);
        tday = (Spinner) view.findViewById(R.id.tday);
        vacType = (Spinner) view.findViewById(R.id.type);
        managersSpinner = (Spinner) view.findViewById(R.id.manager);

        header.setText(R.string.job_vac_form);

        // URL built by plain concatenation of the employee id and Type=JV.
        StringRequest ManagersRequest = new StringRequest(Request.Method.GET,
                Constants.ManagerUrl + "?EmployeeID="+
                        Hadir.getInstance().getStoredEmployee().getId()+"&Type=JV",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonRes = new JSONObject(response);
                            JSONArray resArray = jsonRes.getJSONArray(RESULT);
                            // Spinner order follows the response order.
                            String[] spinnerArray = new String[resArray.length()];
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject jsonManager = resArray.getJSONObject(i);
                                spinnerArray[i] = jsonManager.getString(MANAGER_NAME);
                                managers.put(spinnerArray[i], jsonManager.getString(MANAGER_ID));
                            }
                            // Maps are filled even when the fragment is not visible; only the
                            // spinner update is skipped then.
                            if(isVisible())
                                managersSpinner.setAdapter(new ArrayAdapter(getActivity(),
                                    android.R.layout.simple_spinner_item, spinnerArray));
                        }catch (JSONException e){
                            // Malformed JSON is only printed; the spinner keeps no items.
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
            // A network failure is ignored and the spinner stays empty.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
            });


        // The builder encodes the id as a query parameter.
        Uri uri =  Uri.parse(Constants.JobVacTypesUrl).buildUpon()
                    .appendQueryParameter("EmployeeID", Hadir.getInstance().getStoredEmployee().getId()).build();
        StringRequest VacationTypesRequest = new StringRequest(Request.Method.GET,
                uri.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonRes = new JSONObject(response);
                            JSONArray resArray = jsonRes.getJSONArray(VACRESULT);
                            String[] spinnerArray = new String[resArray.length()];
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject jsonVacation = resArray.getJSONObject(i);
                                spinnerArray[i] = jsonVacation.getString(VAC_NAME);
                                vacations.put(spinnerArray[i], jsonVacation.getString(VAC_ID));
                            }
                            if(isVisible())
                                vacType.setAdapter(new ArrayAdapter(getActivity(),
                                        android.R.layout.simple_spinner_item, spinnerArray));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Both run independently; either may answer first, and each fills only its own spinner and
        // map.
        Hadir.getInstance().addToRequestQueue(ManagersRequest);
        Hadir.getInstance().addToRequestQueue(VacationTypesRequest);

        ArrayAdapter<String> dayArrayAdapter;
        // A trimmed preference of "h" selects the Hijri-named arrays here and HijriCalendarDate
        // for today's values below.
        Boolean isHijri = Hadir.getInstance().getPreferences().getCal().trim().equals("h");
        if (isHijri)
            dayArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days_h));
        else
            dayArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_days));
        ArrayAdapter<String> monthArrayAdapter;
        if (isHijri)
            monthArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_h));
        else
            monthArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.month_g));
        ArrayAdapter<String> yearArrayAdapter;
        if (isHijri)
            yearArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_h));
        else
            yearArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, getActivity().getResources().getStringArray(R.array.year_g));
        // From and to spinners share the same adapters, so both offer identical choices.
        fyear.setAdapter(yearArrayAdapter);
        fmonth.setAdapter(monthArrayAdapter);
        fday.setAdapter(dayArrayAdapter);
        tyear.setAdapter(yearArrayAdapter);
        tmonth.setAdapter(monthArrayAdapter);
        tday.setAdapter(dayArrayAdapter);

        final Calendar cal = Calendar.getInstance();
        int currDay;
        if (isHijri)
            currDay = Integer.parseInt(HijriCalendarDate.getSimpleDateDay(cal, 0));
        else
            currDay = cal.get(Calendar.DATE);
        int currMonth;
        if (isHijri)
            currMonth = Integer.parseInt(HijriCalendarDate.getSimpleDateMonth(cal, 0));
        else
            currMonth = cal.get(Calendar.MONTH);
        int currYear;
        if (isHijri)
            currYear = yearArrayAdapter.getPosition(HijriCalendarDate.getSimpleDateYear(cal, 0));
        else
            currYear = yearArrayAdapter.getPosition(String.valueOf(cal.get(Calendar.YEAR)));
        fmonth.setSelection(isHijri ? currMonth - 1 : currMonth);
        fyear.setSelection(currYear);
        // Day 15 selects position 14, so the day array is read as listing days from 1 in order.
        fday.setSelection(currDay - 1);
        tmonth.setSelection(isHijri ? currMonth - 1 : currMonth);
        tyear.setSelection(currYear);
        tday.setSelection(currDay - 1);

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener so the response callbacks can reach the dialog and the notes
            // field.
            private TextView noteTxt;
            private ProgressDialog pDialog;

            @Override
            public void onClick(View v) {
                // A rejected date range shows invalid_date and sends nothing.
                if (validate()) {

                    pDialog = new ProgressDialog(getActivity());
                    pDialog.setMessage(getText(R.string.loading));
                    // The user cannot dismiss it; only the response or error callback does.
                    pDialog.setCancelable(false);
                    pDialog.show();
                    noteTxt = (TextView) getView().findViewById(R.id.notes);
                    String notes = noteTxt.getText().toString();
                    // Year and day come from the item text and the month from position + 1. Month
                    // position 0 with day "7" gives "Y-1-7", without zero padding.
                    int mYear = Integer.parseInt(fyear.getSelectedItem().toString());
                    int mMonth = fmonth.getSelectedItemPosition()+1;
                    int mDay  = Integer.parseInt(fday.getSelectedItem().toString());
                    String fdate = mYear + "-" + mMonth + "-" + mDay;
                    mYear = Integer.parseInt(tyear.getSelectedItem().toString());
                    mMonth = tmonth.getSelectedItemPosition()+1;
                    mDay  = Integer.parseInt(tday.getSelectedItem().toString());
                    String tdate = mYear + "-" + mMonth + "-" + mDay;
                    // Each value is encoded by the builder; the ids are looked up by the selected
                    // display names.
                    Uri uri =  Uri.parse(Constants.CreateReqUrl).buildUpon()
                            .appendQueryParameter("EmployeeID",Hadir.getInstance().getStoredEmployee().getId())
                            .appendQueryParameter("Type","JV")
                            .appendQueryParameter("SDate",fdate)
                            .appendQueryParameter("EDate",tdate)
                            .appendQueryParameter("Status","W")
                            .appendQueryParameter("VacationID", vacations.get(vacType.getSelectedItem()))
                            .appendQueryParameter("ManagerID",managers.get(managersSpinner.getSelectedItem()))
                            .appendQueryParameter("Notes",notes).build();
                    Log.v("test", uri.toString());
                    StringRequest SubmitRequest = new StringRequest(Request.Method.GET,
                            uri.toString(),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.v("test", response);
                                    // Dismissed first, whatever the answer holds.
                                    pDialog.dismiss();
                                    JSONObject jsonRes;
                                    try {
                                        jsonRes = new JSONObject(response);
                                        // Only a true result clears the form and closes it; false
                                        // shows req_fail and keeps the entries for another try.
                                        if(jsonRes.getBoolean(SUBMISSION_RESULT)) {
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
                                            // Popping removes this form, which ends in onDestroy
                                            // and so reloads the list.
                                            getFragmentManager().popBackStack();
                                        }else{
                                            Toast.makeText(getActivity(), getText(R.string.req_fail), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // An unreadable answer counts as a failure.
                                        Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error also dismisses the dialog and reports failure.
                            pDialog.dismiss();
                            Toast.makeText(mContext, R.string.req_fail, Toast.LENGTH_LONG).show();
                        }
                    });
                    Hadir.getInstance().addToRequestQueue(SubmitRequest);

                }else{
                    Toast.makeText(getActivity(), R.string.invalid_date, Toast.LENGTH_LONG).show();
                }
            }
        });
        Constants.changeFonts((ViewGroup) view, mContext);
        return view;
    }

    /**
     * Runs whether the form closed after a submit or through Back; a given list is reloaded either
     * way.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (reqListInstance != null)
            reqListInstance.getRequests();
    }

    /**
     * Rebuilds both dates as yyyy-MM-dd text and parses them with SimpleDateFormat. Its default
     * lenient parsing rolls an overlong day into the next month rather than failing. The numbers
     * are compared as they are, whichever calendar they come from.
     */
    private boolean validate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {

            Date fdate = sdf.parse(fyear.getSelectedItem() +"-"+ (fmonth.getSelectedItemPosition()+1) +"-"+ fday.getSelectedItem());
            Date tdate = sdf.parse(tyear.getSelectedItem() +"-"+ (tmonth.getSelectedItemPosition()+1) +"-"+ tday.getSelectedItem());
            // True when the start is before or on the end, so a one-day range passes; a
            // ParseException gives false.
            return fdate.compareTo(tdate) < 0 || fdate.compareTo(tdate) == 0;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
