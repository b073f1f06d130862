/*
 * Shows the signed-in employee's requests of type "JV" in a list, loaded through the app's shared
 * Volley queue. onCreateView builds the list and the add button, and reuses any adapter from an
 * earlier load. onViewCreated then calls getRequests. Its response goes through parseResponse into
 * EmployeesRequest objects and a new VacRequestsAdapter. The add button opens
 * JobVacationFormFragment on top of this list and passes the list to it. The form calls
 * getRequests when it is destroyed, so the rows reload after it closes.
 */
package sa.weltavio.hadir.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.LoginActivity;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.adapters.VacRequestsAdapter;
import sa.weltavio.hadir.model.EmployeesRequest;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class JobVacListFragment extends Fragment {

    /**
     * JSON keys read from each request object; RESULT names the top-level array that holds them.
     */
    private static final String REQ_ID = "RequestID";
    private static final String EMP_ID = "EmployeeID";
    private static final String EMP_NAME = "Fullname";
    private static final String EMPLOYEE = "Employee";
    private static final String START_DATE = "StartDate";
    private static final String END_DATE = "EndDate";
    private static final String VACATION = "Vacation";
    private static final String VACATION_ID = "VacationID";
    private static final String VACATION_NAME = "Name";
    private static final String STATUS = "Status";
    private static final String CREATED_ON = "CreatedOn";
    private static final String RESULT = "GetRequestsResult";

    /**
     * Taken from the hosting activity in onCreateView only when still null; getRequests needs it,
     * so it must not run before the first onCreateView.
     */
    private Context mContext;
    /**
     * Kept across view rebuilds so a new view shows the last loaded rows at once, before the next
     * load finishes.
     */
    private VacRequestsAdapter adapter;
    private ListView list;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public JobVacListFragment(){
        super();
    }

    /**
     * Checks connectivity first: when offline it shows a toast and sends nothing; otherwise it
     * builds the URL by joining the stored employee id with Type=JV.
     */
    public void getRequests() {
        ConnectionDetector cd = new ConnectionDetector(mContext);
        if(cd.isConnectingToInternet()) {

            StringRequest RequestsRequest = new StringRequest(Request.Method.GET,
                    Constants.RequestUrl + "?EmployeeID="+Hadir.getInstance().getStoredEmployee().getId()+"&Type=JV",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The answer arrives later, possibly after the fragment stopped being
                            // visible; it is then dropped, and the adapter and list stay as they
                            // were.
                            if (isVisible()) {
                                ArrayList<EmployeesRequest> requests = parseResponse(response);
                                if (requests == null) // an unreadable answer
                                    return;
                                // Each load makes a new adapter, so the rows are replaced as a
                                // whole, never merged.
                                adapter = new VacRequestsAdapter(mContext, R.layout.vac_req_row, requests, false);
                                list.setAdapter(adapter);
                                // Set again on each load so taps read the current adapter field.
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    // Loaded once per listener and reused for every tap.
                                    final Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_out);
                                    final Animation fadeIn = AnimationUtils.loadAnimation(mContext,R.anim.abc_fade_in);

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                                        EmployeesRequest req = adapter.getItem(position);
                                        // only waiting requests can show the delete control
                                        if(req.getStatus().equalsIgnoreCase("W")){
                                            View control = view.findViewById(R.id.del);
                                            // Each tap flips the control: visible becomes gone
                                            // with a fade-out, gone becomes visible with a
                                            // fade-in.
                                            if (control.getVisibility() == View.VISIBLE) {
                                                control.setVisibility(View.GONE);
                                                control.startAnimation(fadeOut);
                                            }else {
                                                control.setVisibility(View.VISIBLE);
                                                control.startAnimation(fadeIn);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, new Response.ErrorListener() {

                // A failed request shows nothing and keeps the previous rows.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Adding request to request queue
            Hadir.getInstance().addToRequestQueue(RequestsRequest);


        }else
        {
            Toast.makeText(mContext, getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.vac_list_fragment, container, false);
        if (mContext == null)
            mContext = getActivity();

        FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The form slides in from the top when added and slides out when popped; this list
                // does not animate.
                transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.nothing, R.anim.nothing, R.anim.slide_out_down);
                // add, not replace, keeps this list under the form; back-stack entry lets Back
                // close the form.
                transaction.add(R.id.frame_container, new JobVacationFormFragment(JobVacListFragment.this)).addToBackStack(null);
                transaction.commit();
            }
        });

        // The button is hidden only when the stored privilege value is false.
        if(Hadir.getInstance().getStoredEmployee().getPriveliges().get(LoginActivity.CAN_REQ_JOB_VAC).equals(false))
            fab.setVisibility(View.GONE);
        list = (ListView) view.findViewById(R.id.aList);
        if(adapter != null)
            list.setAdapter(adapter);
        // The empty view shows while the list has no adapter or no rows.
        list.setEmptyView(view.findViewById(R.id.empty));
        Constants.changeFonts((ViewGroup) view, mContext);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called here because the list now exists; every view creation starts a new load.
        getRequests();
    }

    /**
     * Returns the parsed list, an empty list for an empty array, or null when any JSONException is
     * thrown. A single entry with a missing required key therefore discards the whole response.
     */
    private ArrayList<EmployeesRequest> parseResponse(String response){
        try{
            ArrayList<EmployeesRequest> list = new ArrayList<>();
            JSONObject jsonRes = new JSONObject(response);
            JSONArray jsonArray = jsonRes.getJSONArray(RESULT);
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonReq = jsonArray.getJSONObject(i);
                EmployeesRequest empReq = new EmployeesRequest();
                empReq.setRequestId(jsonReq.getString(REQ_ID));
                empReq.setEmployeeId(jsonReq.getString(EMP_ID));
                JSONObject employee = jsonReq.getJSONObject(EMPLOYEE);
                empReq.setEmployeeName(employee.getString(EMP_NAME));
                empReq.setStartDate(jsonReq.getString(START_DATE));
                empReq.setEndDate(jsonReq.getString(END_DATE));
                empReq.setVacId(jsonReq.getString(VACATION_ID));
                // isNull is true for an absent key or a JSON null; both give an empty type.
                JSONObject vacation = null;
                if(!jsonReq.isNull(VACATION))
                vacation = jsonReq.getJSONObject(VACATION);
                empReq.setType(vacation==null?"":vacation.getString(VACATION_NAME));
                empReq.setStatus(jsonReq.getString(STATUS));
                empReq.setCreatedOn(jsonReq.getString(CREATED_ON));
                list.add(empReq);
            }
            return list;
        }catch(JSONException e){
            e.printStackTrace();
        }
        // null tells the caller the answer could not be read, so it leaves the list untouched.
        return null;
    }
}
