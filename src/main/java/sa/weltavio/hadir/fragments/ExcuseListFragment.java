/*
 * Shows the signed-in employee's excuse requests in a list and lets them open a form to add one.
 * getRequests checks connectivity and sends a GET with the stored employee id and Type=E through
 * the app's shared request queue. On success, parseResponse turns the JSON into EmployeesRequest
 * objects, and these become the list's adapter. The adapter is kept in a field, so a recreated
 * view can show the last result before a new fetch answers. Tapping a row whose status is W
 * toggles that row's del control with a fade.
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
import sa.weltavio.hadir.adapters.ExcuseRequestsAdapter;
import sa.weltavio.hadir.model.EmployeesRequest;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class ExcuseListFragment extends Fragment {
	private Context mContext;
	private ListView list;
	private ExcuseRequestsAdapter adapter;
	/**
	 * JSON keys read by parseResponse: RESULT names the top-level array, and EMPLOYEE names a
	 * nested object inside each element that holds the full name.
	 */
	private static final String RESULT = "GetRequestsResult";
	private static final String REQ_ID = "RequestID";
	private static final String EMP_ID = "EmployeeID";
	private static final String EMP_NAME = "Fullname";
	private static final String START_DATE = "StartDate";
	private static final String DURATION = "Duration";
	private static final String CREATED_ON = "CreatedOn";
	private static final String STATUS = "Status";
	private static final String SHORTAGE_TYPE = "ShortageType";
	private static final String EMPLOYEE = "Employee";

	/**
	 * Needs mContext, which onCreateView sets first. With no connection it only shows a toast, and
	 * server errors are ignored, so the list keeps whatever it showed before.
	 */
	public void getRequests() {
		ConnectionDetector cd = new ConnectionDetector(mContext);

		if (cd.isConnectingToInternet()) {

			StringRequest fetchRequests = new StringRequest(
					Request.Method.GET,
					Constants.RequestUrl + "?EmployeeID="
							+ Hadir.getInstance().getStoredEmployee().getId()
							+ "&Type=" + "E",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							final ArrayList<EmployeesRequest> requests = parseResponse(response);
							// The answer arrives asynchronously, so if the fragment is no longer
							// visible the parsed list is dropped and the adapter field stays as it
							// was.
							if (isVisible()) {
								adapter = new ExcuseRequestsAdapter(mContext,
										R.layout.excuse_req_row, requests, false);
								list.setAdapter(adapter);

								list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									// Both animations are loaded once per listener, which means
									// once per successful response, and are reused for every tap.
									Animation fadeOut = AnimationUtils.loadAnimation(
											mContext, R.anim.abc_fade_out);
									Animation fadeIn = AnimationUtils.loadAnimation(
											mContext, R.anim.abc_fade_in);

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										EmployeesRequest req = adapter.getItem(position);
										// The row's request is read from the adapter at the tapped
										// position, and rows with any status other than W ignore
										// taps.
										if (req.getStatus().equalsIgnoreCase("W")) {
											View control = view.findViewById(R.id.del);
											// Hiding sets GONE before the fade-out starts, and
											// showing sets VISIBLE before the fade-in starts.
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
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		} else {
			Toast.makeText(mContext, getResources().getText(R.string.nointernet), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.excuse_list_fragment, container, false);
		// The context is taken from the activity only when none is set yet; getRequests and the
		// font change both rely on it.
		if (mContext == null)
			mContext = getActivity();

		View fab = view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// Custom animation
				ft.setCustomAnimations(R.anim.slide_in_down, R.anim.nothing, R.anim.nothing, R.anim.slide_out_down);
				// The form is added on top of the list rather than replacing it, and receives this
				// fragment. The back-stack entry lets back remove it with slide_out_down.
				ft.add(R.id.frame_container, new ExcuseFormFragment(ExcuseListFragment.this)).addToBackStack(null);
				ft.commit();
			}
		});

		list = (ListView) view.findViewById(R.id.aList);
		// Reuses the adapter from an earlier response, so rows appear at once while getRequests
		// fetches again.
		if (adapter != null)
			list.setAdapter(adapter);
		getRequests();

		list.setEmptyView(view.findViewById(R.id.empty));
		Constants.changeFonts((ViewGroup) view, mContext);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getRequests();
	}

	/**
	 * Builds one EmployeesRequest per element of the result array, taking the name from that
	 * element's nested Employee object. A missing key or malformed JSON stops the whole parse and
	 * returns null instead of a partial list. An empty array gives an empty list.
	 */
	private ArrayList<EmployeesRequest> parseResponse(String response) {
		ArrayList<EmployeesRequest> list = new ArrayList<>();
		try {
			JSONObject object = new JSONObject(response);
			JSONArray jsonArray = object.getJSONArray(RESULT);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonReq = jsonArray.getJSONObject(i);
				EmployeesRequest empReq = new EmployeesRequest();
				empReq.setRequestId(jsonReq.getString(REQ_ID));
				empReq.setEmployeeId(jsonReq.getString(EMP_ID));
				JSONObject jsonEmp = jsonReq.getJSONObject(EMPLOYEE);
				empReq.setEmployeeName(jsonEmp.getString(EMP_NAME));
				empReq.setStartDate(jsonReq.getString(START_DATE));
				empReq.setDuration(jsonReq.getString(DURATION));
				empReq.setShortageType(jsonReq.getString(SHORTAGE_TYPE));
				empReq.setStatus(jsonReq.getString(STATUS));
				empReq.setCreatedOn(jsonReq.getString(CREATED_ON));
				list.add(empReq);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
			list = null;
		}
		return list;
	}
}
