/*
 * Keeps process-wide state for the app: a static reference to the running Application, set in
 * onCreate, a Preferences wrapper, the signed-in employee and one Volley queue. A login session
 * writes the employee with Java serialization, Base64-encodes the bytes into the private HadirPref
 * preferences, then records the logged-in flag, language and calendar in Preferences.
 * getStoredEmployee reverses that encoding. getInstance and getPreferences return null until
 * onCreate has run.
 */
package sa.weltavio.hadir;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sa.weltavio.hadir.model.Employee;
import sa.weltavio.hadir.util.Preferences;

/**
 * The application: holds the preferences, the signed-in employee and the
 * Volley request queue.
 */
public class Hadir extends Application {
	private static final String PREF_NAME = "HadirPref";
	private static final String EMPLOYEE = "employee";
	private static Hadir instance;
	private Preferences preferences;
	private RequestQueue requestQueue;

	public static Hadir getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = new Preferences(this);
	}

	public Preferences getPreferences() {
		return preferences;
	}

	/**
	 * Stores the employee (in the same preferences, so that logging out clears
	 * it) with the employee's language and calendar.
	 */
	public void createLoginSession(Employee employee) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Employee must be Serializable; a write failure becomes an unchecked
		// IllegalStateException before anything is stored, so no partial session is left.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(employee);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// commit writes synchronously, so a getStoredEmployee call right after this one already
		// sees the new value.
		session().edit().putString(EMPLOYEE, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		preferences.setLoggedIn(true);
		preferences.setLang(employee.getLocale());
		preferences.setCal(employee.getCalendar());
	}

	public Employee getStoredEmployee() {
		String stored = session().getString(EMPLOYEE, null);
		// No stored string means no session, and callers get null rather than an exception.
		if (stored == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)))) {
			return (Employee) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Text that does not decode to a readable object, or names a class that can't be
			// loaded, surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public <T> void addToRequestQueue(Request<T> request) {
		// Created on the first request and reused for every later one.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		requestQueue.add(request);
	}

	private SharedPreferences session() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}
}
