/*
 * Lists the employee's duty requests and opens the duty form over them. Once the view exists,
 * getRequests fetches the requests with a GET, parses each JSON element into an EmployeesRequest
 * and hands the results to a DutyRequestsAdapter. The form calls getRequests again when it is
 * destroyed. Tapping a row in waiting status toggles its delete control. One shared instance is
 * kept in a static field and cleared in onDestroy.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.adapters.DutyRequestsAdapter;
import sa.weltavio.hadir.model.EmployeesRequest;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class DutyListFragment extends Fragment {
    private Context mContext;
    private ListView list;
    /**
     * The shared instance handed out by newInstance; onDestroy resets it to null so the next call
     * builds a fresh fragment.
     */
    private static DutyListFragment fragment;
    /**
     * Kept across view recreation, so a rebuilt view shows the last fetched rows at once until the
     * next fetch replaces them.
     */
    private DutyRequestsAdapter adapter;
    private static final String RESULT = "GetRequestsResult";
    private static final String CREATED_ON = "CreatedOn";
    private static final String REQ_ID = "RequestID";
    private static final String EMP_ID = "EmployeeID";
    private static final String EMP_NAME = "Fullname";
    private static final String EMPLOYEE = "Employee";
    private static final String STATUS = "Status";
    private static final String SHORTAGE_TYPE = "ShortageType";
    private static final String DURATION = "Duration";
    private static final String START_DATE = "StartDate";

    /**
     * Synchronized so that concurrent callers cannot both see null and create two instances.
     */
    static synchronized DutyListFragment newInstance() {
        if (fragment == null)
            fragment = new DutyListFragment();
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.duty_list_fragment, container,
                false);
        // Set only the first time, so later view creations keep the first context.
        if (mContext == null)
            mContext = getActivity();

        view.findViewById(R.id.fab).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager mFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager
                                .beginTransaction();
                        mFragmentTransaction.setCustomAnimations(
                                R.anim.slide_in_down, R.anim.nothing,
                                R.anim.nothing, R.anim.slide_out_down);
                        // The form is added over the container instead of replacing it, and it
                        // gets this list so its onDestroy can refresh it. The back-stack entry
                        // lets a pop remove the form again, and the animations slide it in on
                        // enter and out on pop while the list stays still.
                        mFragmentTransaction.add(R.id.frame_container,
                                new DutyFormFragment(DutyListFragment.this))
                                .addToBackStack(null);
                        mFragmentTransaction.commit();
                    }
                });
        list = (ListView) view.findViewById(R.id.aList);
        if (adapter != null)
            list.setAdapter(adapter);
        list.setEmptyView(view.findViewById(R.id.empty));
        Constants.changeFonts((ViewGroup) view, mContext);
        return view;
    }

    public void getRequests() {
        ConnectionDetector cd = new ConnectionDetector(mContext);
        // Without a connection, nothing is queued and only a message is shown.
        if (cd.isConnectingToInternet()) {
            StringRequest fetchRequests = new StringRequest(Request.Method.GET, Constants.RequestUrl + "?" + "EmployeeID=" + Hadir.getInstance().getStoredEmployee().getId() + "&Type=D",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Answers that arrive while the fragment is not visible are dropped,
                            // which also keeps getView non-null for the empty view set below.
                            if (isVisible()) {
                                ArrayList<EmployeesRequest> requests = parseResponse(response);
                                if (requests == null) // an unreadable answer
                                    return;
                                // Every successful fetch replaces the old adapter with a fresh
                                // one.
                                adapter = new DutyRequestsAdapter(mContext, R.layout.duty_req_row, requests, false);
                                list.setAdapter(adapter);
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    // Both animations are loaded once per listener and reused on
                                    // every tap.
                                    final Animation fadeOut = AnimationUtils
                                            .loadAnimation(mContext,
                                                    R.anim.abc_fade_out);
                                    final Animation fadeIn = AnimationUtils
                                            .loadAnimation(mContext,
                                                    R.anim.abc_fade_in);

                                    @Override
                                    public void onItemClick(AdapterView<?> parent,
                                                            View view, int position, long id) {
                                        EmployeesRequest req = adapter.getItem(position);
                                        // only waiting requests can be deleted
                                        if (req.getStatus().equalsIgnoreCase("W")) {
                                            View control = view.findViewById(R.id.del);
                                            // Each tap flips the row's delete control between
                                            // shown and gone, fading it in or out; rows whose
                                            // status is not W, compared case-insensitively, ignore
                                            // taps.
                                            if (control.getVisibility() == View.VISIBLE) {
                                                control.setVisibility(View.GONE);
                                                control.startAnimation(fadeOut);
                                            } else {
                                                control.setVisibility(View.VISIBLE);
                                                control.startAnimation(fadeIn);
                                            }
                                        }
                                    }
                                });
                                // The empty view is set again against the current view, so the
                                // placeholder shows when the answer has no rows.
                                list.setEmptyView(getView().findViewById(R.id.empty));
                            }
                        }
                    }, new Response.ErrorListener() {

                // Failed fetches are ignored, which leaves the rows already shown.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            Hadir.getInstance().addToRequestQueue(fetchRequests);
        } else {
            Toast.makeText(mContext, getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any missing key or wrong type in any element aborts the whole parse and returns null, so a
     * partly read list is never shown; an empty array gives an empty list.
     */
    private ArrayList<EmployeesRequest> parseResponse(String response) {
        ArrayList<EmployeesRequest> list = new ArrayList<EmployeesRequest>();

        try {

            JSONObject result = new JSONObject(response);
            JSONArray jsonArray = result.getJSONArray(RESULT);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonReq = jsonArray.getJSONObject(i);
                EmployeesRequest empReq = new EmployeesRequest();
                empReq.setRequestId(jsonReq.getString(REQ_ID));
                empReq.setEmployeeId(jsonReq.getString(EMP_ID));
                // The name comes from the nested Employee object, not from the request element
                // itself.
                empReq.setEmployeeName(jsonReq.getJSONObject(EMPLOYEE)
                        .getString(EMP_NAME));
                empReq.setStartDate(jsonReq.getString(START_DATE));
                empReq.setDuration(jsonReq.getString(DURATION));
                empReq.setShortageType(jsonReq.getString(SHORTAGE_TYPE));
                empReq.setStatus(jsonReq.getString(STATUS));
                empReq.setCreatedOn(jsonReq.getString(CREATED_ON));
                list.add(empReq);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fetch runs here, after onCreateView has set list and mContext, which the
        // callback needs.
        getRequests();
    }
}
