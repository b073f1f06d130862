/*
 * Gathers service endpoint addresses, list item type codes, two app identifiers and a font name as
 * static constants, plus one helper that applies that font to a view tree. changeFonts walks a
 * group's children, setting the font on text views and recursing into nested groups, so one call
 * on a layout's root covers the whole hierarchy.
 */
package sa.weltavio.hadir.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Contains all constants used through the application.
 * 
 */
public class Constants {
	/**
	 * SERVICES URLs
	 */
	public static final String AttendaceUrl = "https://attendance-portal.example/services/hadirservices.svc/GetAttendace";
	/**
	 * Each endpoint is Server plus an operation name, spelled out in full, so changing the host
	 * means editing every line.
	 */
	public static final String CreateReqUrl = "https://attendance-portal.example/services/hadirservices.svc/CreateRequest";
	public static final String EmpRequestDeleteUrl = "https://attendance-portal.example/services/hadirservices.svc/DeleteRequest";
	public static final String EmpRequestsUrl = "https://attendance-portal.example/services/hadirservices.svc/GetEmployeesRequests";
	public static final String EmpRequestUpdateUrl = "https://attendance-portal.example/services/hadirservices.svc/UpdateRequest";
	public static final String FollowUpUrl = "https://attendance-portal.example/services/hadirservices.svc/GetEmployeesAttendace";
	public final static String JobVacTypesUrl = "https://attendance-portal.example/services/hadirservices.svc/GetJobVacations";
	public static final String LoginUrl = "https://attendance-portal.example/services/hadirservices.svc/login";
	public static final String LogOut = "https://attendance-portal.example/services/hadirservices.svc/Logoff";
	public static final String ManagerUrl = "https://attendance-portal.example/services/hadirservices.svc/GetManagers";
	/**
	 * Despite its name, this holds the RegisterPN endpoint address, not an identifier.
	 */
	public static final String OneSignalId = "https://attendance-portal.example/services/hadirservices.svc/RegisterPN";
	public static final String RequestUrl = "https://attendance-portal.example/services/hadirservices.svc/GetRequests";
	public final static String Server = "https://attendance-portal.example/services/hadirservices.svc";
	public final static String VacTypesUrl = "https://attendance-portal.example/services/hadirservices.svc/GetVacations";

	/**
	 * List view item types.
	 */
	public static final int VIEW_TYPE_SPACE = 0;
	/**
	 * Adapters that return these codes from getItemViewType must keep them between 0 and
	 * getViewTypeCount() minus one, so with all three codes in use the count must be 3.
	 */
	public static final int VIEW_TYPE_HEADER = 1;
	public static final int VIEW_TYPE_ITEM = 2;

	/**
	 * Google Project Number.
	 */
	public static final String GOOGLE_PROJECT_NO = "YOUR_GOOGLE_PROJECT_NO";

	/**
	 * One Signal app ID.
	 */
	public static final String ONE_SIGNAL_APP_ID = "YOUR_ONE_SIGNAL_APP_ID";
	
	/**
	 * Loaded by changeFonts through createFromAsset, so this file must exist in the app's assets
	 * folder.
	 */
	private static final String HADIR_FONT = "DroidSansArabic.ttf";

	/**
	 * Change the font dynamically behind the scene. Each view will be swept and
	 * if the view is a group, call this method recursively.
	 * 
	 * @param root The root view or view group.
	 * @param context The context to get font from.
	 */
	public static void changeFonts(ViewGroup root, Context context) {
		// The typeface is loaded again on every call, including each recursive call for a nested
		// group.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), HADIR_FONT);
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(tf);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(tf);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(tf);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v, context);
			}
		}
	}
}
