/*
 * Fetches the vacation requests that are waiting on the stored manager and shows them in a
 * filterable list. onCreateView prepares the progress dialog and then calls getRequests, which
 * sends a Volley GET. The response is turned into EmployeesRequest objects by parseResponse. The
 * list is filled in the callback, which may run after the screen is gone, so it checks getView
 * first. Employees whose stored privileges grant vacation approval can tap a row to show or hide
 * its controls.
 */
package sa.weltavio.hadir.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Locale;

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

public class EmployeesVacFragment extends Fragment {

	/**
	 * JSON keys read by parseResponse: RESULT names the top-level array, while EMPLOYEE and
	 * VACATION name nested objects that hold Fullname and Name.
	 */
	private final static String RESULT = "GetEmployeesRequestsResult";
	private final static String EMPLOYEE ="Employee";
	private final static String REQ_ID = "RequestID";
	private final static String EMP_ID = "EmployeeID";
	private final static String EMP_NAME = "Fullname";
	private final static String START_DATE = "StartDate";
	private final static String END_DATE = "EndDate";
	private final static String CREATED_ON = "CreatedOn";
	private final static String STATUS = "Status";
	private final static String VACATION_ID = "VacationID";
	private final static String VACATION_NAME = "Name";
	private final static String VACATION = "Vacation";

	private Context mContext;
	private VacRequestsAdapter adapter;
	private ProgressDialog pDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emp_vac_fragment, container, false);
		mContext = getActivity();
		// The dialog must exist before getRequests runs, because getRequests shows it and both
		// network callbacks dismiss it.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getText(R.string.loading));
		pDialog.setCancelable(false);
		getRequests();
		Constants.changeFonts((ViewGroup) view, mContext);
		return view;
	}

	private void getRequests(){
		ConnectionDetector cd = new ConnectionDetector(getActivity());
		if(cd.isConnectingToInternet()){
			// The query carries the stored employee's id as ManagerID plus the fixed Type=V and
			// Status=W. An id of 17 gives "?ManagerID=17&Type=V&Status=W" after the base URL.
			StringRequest EmpRequest = new StringRequest(Request.Method.GET,Constants.EmpRequestsUrl + "?ManagerID="+Hadir.getInstance().getStoredEmployee().getId()+"&Type=V&Status=W", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					ArrayList<EmployeesRequest> array = parseResponse(response);
					// the screen may be gone, or the answer unreadable
					if (getView() == null || array == null) {
						pDialog.dismiss();
						return;
					}
					// The adapter is kept in a field so the filter box's TextWatcher can reach it
					// later.
					adapter = new VacRequestsAdapter(getActivity(), R.layout.vac_req_row, array, true);
					ListView list = (ListView)getView().findViewById(R.id.aList);
					LinearLayout listContainer = (LinearLayout)getView().findViewById(R.id.vlist);
					list.setAdapter(adapter);
					list.setEmptyView(getView().findViewById(R.id.empty));
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.filter_header, null);
					EditText filterText = (EditText)view.findViewById(R.id.filter);
					ViewGroup headerView = (ViewGroup)view;
					// Drops the inflated header's second child before the header is inserted,
					// keeping the filter box.
					headerView.removeViewAt(1);
					filterText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                            // Each edit refilters on the whole box text, lowercased with the
                            // default locale, so "ALI" and "ali" filter alike.
                            String text = arg0.toString().toLowerCase(Locale.getDefault());
                            adapter.filter(text);
                        }
                    });

					// Index 0 puts the header above the list inside the container.
					listContainer.addView(view, 0);
					list.setVisibility(View.VISIBLE);

									
					// Only an employee whose stored privileges map VACATION_APPROVE to true gets a
					// tap handler; for others the list is read-only.
					Boolean priv = Hadir.getInstance().getStoredEmployee().getPriveliges().get(LoginActivity.VACATION_APPROVE);
					if(priv){
						list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							// Animation
							private final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
							private final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
							@Override
							public void onItemClick(AdapterView<?> parent, View view,final int pos, long id) {
								View controls = view.findViewById(R.id.controls);

								// Tapping a row flips its controls between visible and gone, and
								// fades them in or out to match.
								if(controls.getVisibility() == View.VISIBLE){
									controls.setVisibility(View.GONE);
									controls.startAnimation(fadeOut);
								}else{
									controls.setVisibility(View.VISIBLE);
									controls.startAnimation(fadeIn);
								}
							}
						});
					}
					pDialog.dismiss();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On a network error the dialog is closed and nothing else changes.
					pDialog.dismiss();
				}
			});
			pDialog.show();
			Hadir.getInstance().addToRequestQueue(EmpRequest);
		} else {
			// With no connection, no request is sent and the dialog is never shown.
			Toast.makeText(getActivity(), getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
		}
	}

	private ArrayList<EmployeesRequest> parseResponse (String response){
		// Any missing key or malformed JSON aborts the whole parse and returns null, discarding
		// rows already read. An empty array gives an empty list, which the list's empty view then
		// covers.
		ArrayList<EmployeesRequest> empRequests = new ArrayList<EmployeesRequest>();
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray array = responseObj.getJSONArray(RESULT);
			for(int i=0;i<array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				EmployeesRequest req = new EmployeesRequest();
				
				req.setRequestId(obj.getString(REQ_ID));
				req.setEmployeeId(obj.getString(EMP_ID));
				// The employee's name comes from the nested Employee object, and the request type
				// from the nested Vacation object.
				JSONObject emp = obj.getJSONObject(EMPLOYEE);
				req.setEmployeeName(emp.getString(EMP_NAME));
				req.setStartDate(obj.getString(START_DATE));
				req.setEndDate(obj.getString(END_DATE));
				req.setVacId(obj.getString(VACATION_ID));
				JSONObject type = obj.getJSONObject(VACATION);
				req.setType(type.getString(VACATION_NAME));
				req.setStatus(obj.getString(STATUS));
				req.setCreatedOn(obj.getString(CREATED_ON));
				
				empRequests.add(req);
			}
			return empRequests;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
