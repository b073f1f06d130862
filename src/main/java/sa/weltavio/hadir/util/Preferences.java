package sa.weltavio.hadir.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class that manages preferences like language and calendar type.
 * 
 */
public class Preferences {
	private static final String CAL = "calendar";
	private static final String IS_LOGGED_IN = "IsLoggedIn";
	private static final String LANG = "language";
	private static final String ONE_SIGNAL_ID = "oneSignalID";
	private static final String PREF_NAME = "HadirPref";
	SharedPreferences.Editor editor;
	SharedPreferences pref;
	// Shared pref mode
	int PRIVATE_MODE = 0;
	Context _context;

	public Preferences(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// A single editor is created here and reused by every setter. Committing it while empty
		// writes nothing.
		editor = pref.edit();
		editor.commit();
	}

	/**
	 * Get calendar type preference (hijri or grigorian).
	 * 
	 * @return The application's calendar type ('h' for hijri and 'g' for
	 *         grigorian).
	 */
	public String getCal() {
		// Returns 'h' when nothing has been stored, so dates show as Hijri until the user chooses
		// otherwise.
		return pref.getString(CAL, "h");
	}

	/**
	 * Get language preference (Arabic or English).
	 * 
	 * @return The application's language preference as String ('ar' or 'en').
	 */
	public String getLang() {
		// Returns "ar" when unset, so Arabic is used until the user chooses otherwise.
		return pref.getString(LANG, "ar");
	}

	public String getOneSignalId() {
		// Stays null until setOneSignalId has stored a value.
		return pref.getString(ONE_SIGNAL_ID, null);
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGGED_IN, false);
	}

	public void logoutUser() {
		// Clears every key, not just the login flag. Language and calendar therefore fall back to
		// "ar" and 'h'.
		editor.clear();
		editor.commit();
	}

	/**
	 * Set the application's calendar type preference.
	 * 
	 * @param cal The value to save (hijri or grigorian).
	 */
	public void setCal(String cal) {
		editor.putString(CAL, cal);
		editor.commit();
	}

	/**
	 * Set the application's locale.
	 * 
	 * @param lang The value to save (Arabic or English).
	 */
	public void setLang(String lang) {
		editor.putString(LANG, lang);
		editor.commit();
	}

	/**
	 * Set login status.
	 * 
	 * @param isLoggedIn Login status to save.
	 */
	public void setLoggedIn(Boolean isLoggedIn) {
		editor.putBoolean(IS_LOGGED_IN, isLoggedIn);
		editor.commit();
	}
	
	public void setOneSignalId(String oneSignalId) {
		editor.putString(ONE_SIGNAL_ID, oneSignalId);
		editor.commit();
	}

}
