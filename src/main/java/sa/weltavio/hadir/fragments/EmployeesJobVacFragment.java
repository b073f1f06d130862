/*
 * Loads the waiting job vacation requests addressed to the signed-in manager and shows them in a
 * list with a text filter. onCreateView creates the loading dialog and calls getRequests, which
 * queues one Volley GET; its success callback parses the answer with parseResponse into
 * EmployeesRequest objects, including the vacation id and name, and binds them to a
 * VacRequestsAdapter. The dialog and adapter are fields shared with the callbacks, so the dialog
 * must be ready before the request starts.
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

/**
 * <p>
 * a UI class export the list of requests for job vacations based on manager
 * id and request type id and status id.
 * </p>
 */
public class EmployeesJobVacFragment extends Fragment {

	/**
	 * JSON keys: VACATION_NAME is read inside the nested VACATION object and EMP_NAME inside
	 * EMPLOYEE; the rest come straight from each array element.
	 */
	private static final String RESULT = "GetEmployeesRequestsResult";
	private static final String REQ_ID = "RequestID";
	private static final String EMP_ID = "EmployeeID";
	private static final String EMP_NAME = "Fullname";
	private static final String EMPLOYEE = "Employee";
	private static final String START_DATE = "StartDate";
	private static final String END_DATE = "EndDate";
	private static final String STATUS = "Status";
	private static final String CREATED_ON = "CreatedOn";
	private static final String VACATION_ID = "VacationID";
	private static final String VACATION = "Vacation";
	private static final String VACATION_NAME = "Name";
	private Context mContext;
	/**
	 * Built in onCreateView, shown by getRequests, and dismissed by both callbacks.
	 */
	private ProgressDialog pDialog;
	/**
	 * Reassigned on every successful response; the filter watcher uses the current value.
	 */
	private VacRequestsAdapter adapter;

	private void getRequests() {
		/**
		 * get the requests from servers, check if the device is connected to
		 * the internet first then do the request, show message to the user if
		 * the device does not connect to the internet.
		 */

		ConnectionDetector cd = new ConnectionDetector(getActivity());
		if (cd.isConnectingToInternet()) {
			// A stored manager id of 42 gives "?ManagerID=42&Type=JV&Status=W", so only type JV
			// requests in status W come back.
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					Constants.EmpRequestsUrl + "?ManagerID="
							+ Hadir.getInstance().getStoredEmployee().getId()
							+ "&Type=JV" + "&Status=W",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							ArrayList<EmployeesRequest> data;
							data = parseResponse(response);
							// the screen may be gone, or the answer unreadable
							if (getView() == null || data == null) {
								pDialog.dismiss();
								return;
							}
							adapter = new VacRequestsAdapter(getActivity(),
									R.layout.vac_req_row, data, true);
							ListView list = (ListView) getView().findViewById(
									R.id.aList);
							LinearLayout ll = (LinearLayout) getView()
									.findViewById(R.id.vlist);

							list.setAdapter(adapter);
							// With an empty result array the list shows R.id.empty instead of
							// rows.
							list.setEmptyView(getView().findViewById(
									R.id.empty));

							LayoutInflater mInflater = (LayoutInflater) getActivity()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Inflated without a parent; filterText is looked up, then the child
							// at index 1 is removed before the header is added.
							View vi = mInflater.inflate(R.layout.filter_header,
									null);
							EditText filterText = (EditText) vi
									.findViewById(R.id.filter);
							((ViewGroup) vi).removeViewAt(1);
							filterText.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s,
										int start, int before, int count) {

								}

								@Override
								public void beforeTextChanged(
										CharSequence s, int start, int count,
										int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {
									// Every edit lowercases the full text with the default locale,
									// "Nora" becoming "nora", and the adapter does the matching.
									String text = s.toString().toLowerCase(
											Locale.getDefault());
									adapter.filter(text);
								}
							});
							// Index 0 places the header above vlist's other children; each
							// successful response adds another.
							ll.addView(vi, 0);

							// Made visible only after its adapter and empty view are set.
							list.setVisibility(View.VISIBLE);

							// Row taps toggle the controls only when the stored privileges mark
							// JOB_VACATION_APPROVE as true; otherwise no listener is set.
							if (Hadir
									.getInstance()
									.getStoredEmployee()
									.getPriveliges()
									.get(LoginActivity.JOB_VACATION_APPROVE)) {
								list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									final Animation fadeOut = AnimationUtils
											.loadAnimation(getActivity(),
													R.anim.abc_fade_out);
									final Animation fadeIn = AnimationUtils
											.loadAnimation(getActivity(),
													R.anim.abc_fade_in);

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {

										// The tapped row holds the state: a visible panel becomes
										// GONE with a fade-out, a hidden one VISIBLE with a
										// fade-in.
										View cntrl = view
												.findViewById(R.id.controls);

										if (cntrl.getVisibility() == View.VISIBLE) {
											cntrl.setVisibility(View.GONE);
											cntrl.startAnimation(fadeOut);
										} else {
											cntrl.setVisibility(View.VISIBLE);
											cntrl.startAnimation(fadeIn);
										}
									}
								});
							}
							pDialog.dismiss();
						}
					}, new Response.ErrorListener() {
						/**
						 * error listener, dismisses the progress dialog when
						 * the request fails
						 */
						@Override
						public void onErrorResponse(VolleyError error) {
							pDialog.dismiss();
						}
					});
			// Shown before the request is queued; not cancelable, so only a callback closes it.
			pDialog.show();
			// Add the request to the RequestQueue.
			Hadir.getInstance().addToRequestQueue(stringRequest);

		} else {
			// Offline, nothing is sent and no dialog appears; the list keeps no adapter.
			Toast.makeText(getActivity(),
					getResources().getText(R.string.nointernet),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the dialog before calling getRequests, which shows it; the view is returned after the
	 * request starts, so the callbacks check getView() for null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedIntanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.emp_vac_fragment, container,
				false);
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getText(R.string.loading));
		pDialog.setCancelable(false);
		getRequests();
		Constants.changeFonts((ViewGroup) view, mContext);
		return view;
	}

	/**
	 * private method used to parse the response and create new object from
	 * EmployeesRequest class using the information
	 * 
	 * @param response
	 *            String
	 * 
	 */

	private ArrayList<EmployeesRequest> parseResponse(String response) {
		// Any JSONException gives null: one element missing EndDate or the nested Vacation object
		// discards the whole list. An empty array gives an empty list.
		JSONObject object;
		try {
			object = new JSONObject(response);
			JSONArray ja = object.getJSONArray(RESULT);
			ArrayList<EmployeesRequest> requests = new ArrayList<EmployeesRequest>();
			EmployeesRequest eRequest;
			JSONObject tmpObj;
			for (int i = 0; i < ja.length(); i++) {
				tmpObj = ja.getJSONObject(i);
				eRequest = new EmployeesRequest();
				eRequest.setRequestId(tmpObj.getString(REQ_ID));
				eRequest.setEmployeeId(tmpObj.getString(EMP_ID));
				eRequest.setEmployeeName(tmpObj.getJSONObject(EMPLOYEE)
						.getString(EMP_NAME));
				eRequest.setStartDate(tmpObj.getString(START_DATE));
				eRequest.setEndDate(tmpObj.getString(END_DATE));
				eRequest.setVacId(tmpObj.getString(VACATION_ID));
				// The vacation's Name from the nested Vacation object is stored as the request
				// type, next to the VacationID.
				eRequest.setType(tmpObj.getJSONObject(VACATION).getString(
						VACATION_NAME));
				eRequest.setStatus(tmpObj.getString(STATUS));
				eRequest.setCreatedOn(tmpObj.getString(CREATED_ON));
				requests.add(eRequest);
			}
			return requests;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
