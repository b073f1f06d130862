/*
 * Main screen after login, whose navigation drawer is built from the stored employee's privilege
 * flags. Only employees holding at least one view or approve flag get an unlocked drawer, listing
 * a header and then one item per view right in a fixed order. displayView picks a fragment by
 * comparing the selected item's title with the manager titles, because items without rights are
 * left out and indexes shift. A "Type" intent extra from a notification either opens one of these
 * screens or opens MainBaseFragment at a page chosen by type and language. OneSignal ids are
 * registered with the server on create and unregistered on logout.
 */
package sa.weltavio.hadir;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;

import sa.weltavio.hadir.adapters.NavDrawerListAdapter;
import sa.weltavio.hadir.fragments.EmployeesDutyFragment;
import sa.weltavio.hadir.fragments.EmployeesExcuseFragment;
import sa.weltavio.hadir.fragments.EmployeesJobVacFragment;
import sa.weltavio.hadir.fragments.EmployeesVacFragment;
import sa.weltavio.hadir.fragments.FollowUpFragment;
import sa.weltavio.hadir.fragments.MainBaseFragment;
import sa.weltavio.hadir.model.NavDrawerItem;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;

public class MainMenuActivity extends FragmentActivity {
	private String[] navMngrMenuTitles;
	/**
	 * The icon array shares its indexes with navMngrMenuTitles; for example, index 2 is the icon
	 * of title 2.
	 */
	private TypedArray navMenuIcons;
	/**
	 * Stays null for employees without manager rights. drawerPosition relies on that and returns
	 * -1.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	private MainBaseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// The callback stores the push id in preferences and sends it with the stored employee's
		// id, so a logged-in employee must already be stored.
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable(String userId, String registrationId) {
				Hadir.getInstance().getPreferences().setOneSignalId(userId);
				String empNo = Hadir.getInstance().getStoredEmployee().getId();
				registerOneSignalId(empNo, userId);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// A default toggle exists even when no drawer is offered, because onPostCreate,
		// onConfigurationChanged and onOptionsItemSelected all call it unconditionally.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.app_name, R.string.app_name);

		// Locked closed by default; it is unlocked only for managers, below.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Layout direction can be set only from API 17. On older devices the layout keeps the
		// default direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(
					View.LAYOUT_DIRECTION_RTL);
		}

		mTitle = getTitle();
		HashMap<String, Boolean> priveliges = Hadir.getInstance()
				.getStoredEmployee().getPriveliges();
		// the rights to request vacations are no manager privileges
		HashMap<String, Boolean> mngrPriveliges = new HashMap<String, Boolean>(priveliges);
		mngrPriveliges.remove(LoginActivity.CAN_REQ_VAC);
		mngrPriveliges.remove(LoginActivity.CAN_REQ_JOB_VAC);
		// Any remaining true flag qualifies, approve flags included. An employee with only approve
		// rights therefore gets a drawer holding just the header.
		if (mngrPriveliges.containsValue(true)) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			navMngrMenuTitles = getResources().getStringArray(
					R.array.nav_mngr_items);
			navMenuIcons = getResources().obtainTypedArray(
					R.array.nav_drawer_icons);
			navDrawerItems = new ArrayList<NavDrawerItem>();
			// The header takes index 0, so the first screen item sits at drawer position 1.
			NavDrawerItem mheader = new NavDrawerItem();
			mheader.setTitle(getString(R.string.mngr_ops));
			mheader.setType(Constants.VIEW_TYPE_HEADER);
			
			navDrawerItems.add(mheader);
			
			// Items are added only for view rights, always in title order 0 to 4. Each item takes
			// its title and icon from the same index.
			if (priveliges.get(LoginActivity.FOLLOWUP_VIEW)) {
				navDrawerItems.add(new NavDrawerItem(navMngrMenuTitles[0],
						navMenuIcons.getResourceId(0, -1), Constants.VIEW_TYPE_ITEM));
			}
			if (priveliges.get(LoginActivity.EXECUSE_VIEW)) {
				navDrawerItems.add(new NavDrawerItem(navMngrMenuTitles[1],
						navMenuIcons.getResourceId(1, -1), Constants.VIEW_TYPE_ITEM));
			}
			if (priveliges.get(LoginActivity.DUTY_VIEW)) {
				navDrawerItems.add(new NavDrawerItem(navMngrMenuTitles[2],
						navMenuIcons.getResourceId(2, -1), Constants.VIEW_TYPE_ITEM));
			}
			if (priveliges.get(LoginActivity.VACATION_VIEW)) {
				navDrawerItems.add(new NavDrawerItem(navMngrMenuTitles[3],
						navMenuIcons.getResourceId(3, -1), Constants.VIEW_TYPE_ITEM));
			}
			if (priveliges.get(LoginActivity.JOB_VACATION_VIEW)) {
				navDrawerItems.add(new NavDrawerItem(navMngrMenuTitles[4],
						navMenuIcons.getResourceId(4, -1), Constants.VIEW_TYPE_ITEM));
			}
			// Recycled once the resource ids are read; the TypedArray is not used afterwards.
			navMenuIcons.recycle();
			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
			adapter = new NavDrawerListAdapter(getApplicationContext(),
					navDrawerItems);
			mDrawerList.setAdapter(adapter);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);

			// Replaces the default toggle with one registered as the drawer listener, so the home
			// icon follows drawer open and close.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					R.string.app_name, R.string.app_name);
			mDrawerLayout.setDrawerListener(mDrawerToggle);

		}

		// Only on first creation: after recreation, the fragment manager restores the fragments it
		// had.
		if (savedInstanceState == null) {
			// The employee id "0" skips the main fragment and opens drawer position 1 directly.
			if (Hadir.getInstance().getStoredEmployee().getId().equals("0")) {
				displayView(1);
			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragment = new MainBaseFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.frame_container, fragment).commit();
				mTitle = Hadir.getInstance().getStoredEmployee().getFullName();
				setTitle(mTitle);
			}
		}

		// Set when the activity is started from a notification; the value selects the screen.
		String fromNotification = getIntent().getStringExtra("Type");
		if (fromNotification != null) {
			// "EE", "ED" and "EV" map to manager screens 1, 2 and 3 through drawerPosition. A
			// screen the employee may not view yields -1, which displayView ignores.
			if (fromNotification.equals("EE")) {
				displayView(drawerPosition(1));
			} else if (fromNotification.equals("ED")) {
				displayView(drawerPosition(2));
			} else if (fromNotification.equals("EV")) {
				displayView(drawerPosition(3));
			} else {
				if (!Hadir.getInstance().getStoredEmployee().getId()
						.equals("0")) {
					FragmentManager fragmentManager2 = getSupportFragmentManager();
					fragment = new MainBaseFragment();

					// The Arabic page is 4 minus the other language's page: E is 3 or 1, D is 2, V
					// is 1 or 3, and JV is 0 or 4. Any other type opens MainBaseFragment without a
					// position set.
					if (fromNotification.equals("E")) {
						if (Hadir.getInstance().getPreferences().getLang()
								.equals("ar"))
							fragment.setPosition(3);
						else
							fragment.setPosition(1);
					} else if (fromNotification.equals("D")) {
						if (Hadir.getInstance().getPreferences().getLang()
								.equals("ar"))
							fragment.setPosition(2);
						else
							fragment.setPosition(2);
					} else if (fromNotification.equals("V")) {
						if (Hadir.getInstance().getPreferences().getLang()
								.equals("ar"))
							fragment.setPosition(1);
						else
							fragment.setPosition(3);
					} else if (fromNotification.equals("JV")) {
						if (Hadir.getInstance().getPreferences().getLang()
								.equals("ar"))
							fragment.setPosition(0);
						else
							fragment.setPosition(4);
					}

					fragmentManager2.beginTransaction()
							.replace(R.id.frame_container, fragment).commit();
				} else {
					displayView(1);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super has already popped a fragment; an empty back stack means the main fragment is
		// showing again, so its title returns.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setTitle(Hadir.getInstance().getStoredEmployee().getFullName());
		}
	}

	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			displayView(position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance, so the home icon opens or closes the drawer instead of
		// reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.action_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.logout)
					.setMessage(R.string.logout_message)
					.setCancelable(false)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									logout();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The unregister request is queued with the stored push id before logoutUser runs on the
	 * preferences. Finishing afterwards keeps back from returning to this menu.
	 */
	private void logout() {
		unRegisterOneSignalId(Hadir.getInstance().getPreferences()
				.getOneSignalId());
		Hadir.getInstance().getPreferences().logoutUser();
		Intent i = new Intent(MainMenuActivity.this, LoginActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	// The drawer's position of that manager screen, or -1 where the employee may not view it
	private int drawerPosition(int screen) {
		// Returns the index of the item whose title matches that screen. For example, with
		// follow-up rights missing, the items are [header, excuses, ...], so screen 1 gives 1.
		for (int i = 0; navDrawerItems != null && i < navDrawerItems.size(); i++)
			if (navDrawerItems.get(i).getTitle().equals(navMngrMenuTitles[screen]))
				return i;
		return -1;
	}

	private void displayView(int position) {
		// A negative position comes from drawerPosition when the screen is not allowed, and
		// nothing happens.
		if (position < 0)
			return;
		// Matching on the title instead of the position keeps the choice correct when items are
		// left out. The header matches no title and opens nothing.
		String selected = ((NavDrawerItem) adapter.getItem(position)).getTitle();
		Fragment fragment = null;
		if (selected.equals(navMngrMenuTitles[0])) {
			fragment = new FollowUpFragment();
		} else if (selected.equals(navMngrMenuTitles[1])) {
			fragment = new EmployeesExcuseFragment();
		} else if (selected.equals(navMngrMenuTitles[2])) {
			fragment = new EmployeesDutyFragment();
		} else if (selected.equals(navMngrMenuTitles[3])) {
			fragment = new EmployeesVacFragment();
		} else if (selected.equals(navMngrMenuTitles[4])) {
			fragment = new EmployeesJobVacFragment();
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Pops the previous manager screen, so at most one stays stacked above the main
			// fragment.
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack();
			}
			// For id "0" no back stack entry is added, so back leaves the activity instead of
			// returning to an empty container.
			if (Hadir.getInstance().getStoredEmployee().getId().equals("0")) {
				fragmentManager.beginTransaction()
						.add(R.id.frame_container, fragment).commit();
			} else {
				fragmentManager.beginTransaction()
						.add(R.id.frame_container, fragment)
						.addToBackStack(null).commit();
			}
			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(selected);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored in mTitle as well as shown, so the field always holds the current action bar
		// title.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	public void registerOneSignalId(String empNo, String oneSignalId) {
		ConnectionDetector cd = new ConnectionDetector(this);
		// When offline, nothing is sent and nothing is retried. The success response is only
		// logged, and errors are ignored.
		if (cd.isConnectingToInternet()) {
			StringRequest registerID = new StringRequest(
					Request.Method.GET,
					Constants.OneSignalId + "?EmployeeID="
							+ empNo + "&OneSignalID=" + oneSignalId
							+ "&Platform=Android",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							Log.d("Hadir", response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

			Hadir.getInstance().addToRequestQueue(registerID);
		}
	}

	public void unRegisterOneSignalId(String oneSignalId) {
		ConnectionDetector cd = new ConnectionDetector(this);
		if (cd.isConnectingToInternet()) {
			// Sends only the push id, so the server unregisters the device without the employee
			// id.
			StringRequest unRegisterID = new StringRequest(
					Request.Method.GET,
					Constants.LogOut + "?OneSignalID="
							+ oneSignalId, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							Log.d("Hadir", response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

			Hadir.getInstance().addToRequestQueue(unRegisterID);
		}
	}
}
