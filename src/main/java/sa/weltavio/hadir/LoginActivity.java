/*
 * Signs an employee in and opens the main menu. signIn checks connectivity and then the two
 * fields, shows a progress dialog that cannot be cancelled, and queues a Volley GET with the
 * URL-encoded credentials. On success, parseResponse turns the "LoginResult" object into an
 * Employee carrying a map of eleven boolean privilege flags, and closes the dialog. An active
 * employee gets a login session and is sent to MainMenuActivity, and this screen finishes. Network
 * failures, unparsable replies and inactive accounts each show a toast instead. The public
 * privilege keys are the map keys that MainMenuActivity later reads from the stored employee.
 */
package sa.weltavio.hadir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.model.Employee;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class LoginActivity extends Activity {

	private ProgressDialog pDialog;
	private EditText username;
	private EditText password;
	/**
	 * JSON keys of the employee record inside the login response; they are read only by
	 * parseResponse, to build the Employee.
	 */
	private static final String LOGIN_RESULT = "LoginResult";
	private static final String ID = "EmployeeID";
	private static final String FULL_NAME = "Fullname";
	private static final String EMAIL = "Email";
	private static final String MOBILE = "Mobile";
	private static final String DEP = "DepartmentName";
	private static final String IS_ACTIVE = "IsActive";
	private static final String LANG = "Language";
	private static final String CALENDAR = "Calendar";
	
	/**
	 * Public because they serve both as JSON keys and as keys of the Employee privilege map, which
	 * MainMenuActivity reads with these same constants.
	 */
	public static final String VACATION_APPROVE = "HasVacAprv";
	public static final String VACATION_VIEW = "HasVacView";
	public static final String JOB_VACATION_APPROVE = "HasJbVacAprv";
	public static final String JOB_VACATION_VIEW = "HasJbVacView";
	public static final String EXECUSE_APROVE = "HasExcAprv";
	public static final String EXECUSE_VIEW = "HasExcView";
	public static final String FOLLOWUP_VIEW = "HasFlUpVew";
	public static final String DUTY_APPROVE = "HasDtyAprv";
	public static final String DUTY_VIEW = "HasDtyView";
	public static final String CAN_REQ_VAC = "CanRequestVacations";
	public static final String CAN_REQ_JOB_VAC = "CanRequestJobVacations";

	/**
	 * Only emptiness is checked, so a field holding just spaces counts as filled.
	 */
	private boolean fieldsAreValid() {
		if (username.getText().toString().isEmpty()
				|| password.getText().toString().isEmpty())
			return false;

		return true;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.pass);
		// One dialog per activity: signIn shows it, and either parseResponse or the error listener
		// dismisses it. Being non-cancelable keeps the user from submitting again while a request
		// is pending.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getText(R.string.loading));
		pDialog.setCancelable(false);

		Constants.changeFonts((ViewGroup) username.getRootView(), this);
	}

	/**
	 * Returns null when the reply is not JSON, lacks "LoginResult", or is missing any employee
	 * field or has one of the wrong type. The JSONException is caught and printed. The finally
	 * block closes the dialog on every parse outcome.
	 */
	private Employee parseResponse(String response) {
		JSONObject jsonObj;
		Employee empUser = null;
		try {
			// The reply must wrap the record, as in
			// {"LoginResult":{"EmployeeID":...,"IsActive":true,...}}.
			jsonObj = new JSONObject(response).getJSONObject(LOGIN_RESULT);
			empUser = new Employee(jsonObj.getString(ID),
					jsonObj.getString(FULL_NAME), jsonObj.getString(EMAIL),
					jsonObj.getString(MOBILE), jsonObj.getString(DEP),
					jsonObj.getBoolean(IS_ACTIVE), jsonObj.getString(LANG),
					jsonObj.getString(CALENDAR));

			// Every flag is required: getBoolean accepts a JSON boolean or the strings
			// "true"/"false", and throws for a missing key.
			HashMap<String, Boolean> empPreviliges = new HashMap<String, Boolean>();
			empPreviliges.put(DUTY_APPROVE, jsonObj.getBoolean(DUTY_APPROVE));
			empPreviliges.put(DUTY_VIEW, jsonObj.getBoolean(DUTY_VIEW));
			empPreviliges.put(EXECUSE_APROVE, jsonObj.getBoolean(EXECUSE_APROVE));
			empPreviliges.put(EXECUSE_VIEW, jsonObj.getBoolean(EXECUSE_VIEW));
			empPreviliges.put(FOLLOWUP_VIEW, jsonObj.getBoolean(FOLLOWUP_VIEW));
			empPreviliges.put(VACATION_APPROVE, jsonObj.getBoolean(VACATION_APPROVE));
			empPreviliges.put(VACATION_VIEW, jsonObj.getBoolean(VACATION_VIEW));
			empPreviliges.put(JOB_VACATION_APPROVE, jsonObj.getBoolean(JOB_VACATION_APPROVE));
			empPreviliges.put(JOB_VACATION_VIEW, jsonObj.getBoolean(JOB_VACATION_VIEW));
			empPreviliges.put(CAN_REQ_VAC, jsonObj.getBoolean(CAN_REQ_VAC));
			empPreviliges.put(CAN_REQ_JOB_VAC, jsonObj.getBoolean(CAN_REQ_JOB_VAC));
			
			empUser.setPriveliges(empPreviliges);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			pDialog.dismiss();
		}
		return empUser;
	}

	public void signIn(View v) {
		ConnectionDetector cd = new ConnectionDetector(this);

		// Connectivity is checked first, so with no network the empty-fields toast is never shown.
		if (cd.isConnectingToInternet()) {
			if (fieldsAreValid()) {
				pDialog.show();

				// Uri.encode keeps characters such as & or = in the credentials from splitting the
				// query; for example "a&b" is sent as "a%26b".
				StringRequest LoginRequest = new StringRequest(
						Request.Method.GET,
						Constants.LoginUrl + "?UserName="
								+ Uri.encode(username.getText().toString()) + "&Password="
								+ Uri.encode(password.getText().toString()),
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								Employee user = parseResponse(response);
								// A null user means parsing failed, and it is reported with the
								// same message as a network error.
								if (user == null) {
									Toast.makeText(
											LoginActivity.this,
											getResources().getText(
													R.string.loginfailed),
											Toast.LENGTH_LONG).show();
								} else {
									// An inactive employee gets no session and stays on this
									// screen.
									if(user.isActive()){
										Hadir.getInstance().createLoginSession(user);
										Intent i = new Intent(LoginActivity.this,
												MainMenuActivity.class);
										startActivity(i);
										overridePendingTransition(
												R.anim.slide_in_right,
												R.anim.slow_left);
										// Finishing here removes the login screen, so pressing
										// back in the main menu does not return to it.
										finish();
									}else{
										Toast.makeText(LoginActivity.this, getResources().getText(R.string.notActive), Toast.LENGTH_LONG).show();
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// parseResponse is not reached on a network error, so this
								// listener must close the dialog itself.
								pDialog.dismiss();
								Toast.makeText(
										LoginActivity.this,
										getResources().getText(
												R.string.loginfailed),
										Toast.LENGTH_LONG).show();
							}
						});

				Hadir.getInstance().addToRequestQueue(LoginRequest);
			} else {
				Toast.makeText(this,
						getResources().getText(R.string.emptyfields),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getResources().getText(R.string.nointernet),
					Toast.LENGTH_LONG).show();
		}
	}
}
