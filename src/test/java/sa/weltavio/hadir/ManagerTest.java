/*
 * Exercises the manager side of the app against the service. It covers the drawer built from view
 * privileges, the follow-up day search, approving and rejecting each kind of employee request with
 * the result read back from the service, decisions the service did not take, privileges that hide
 * controls or screens, and notifications that open screens. Each session comes either from signing
 * in or from an Employee built here and stored with createLoginSession before the main menu is set
 * up, which skips the service. Rows are reached through helpers shared with AttendanceTest and
 * RequestsTest.
 */
package sa.weltavio.hadir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sa.weltavio.hadir.AttendanceTest.text;
import static sa.weltavio.hadir.HadirServiceRule.await;
import static sa.weltavio.hadir.HadirServiceRule.fragment;
import static sa.weltavio.hadir.HadirServiceRule.signIn;
import static sa.weltavio.hadir.RequestsTest.listed;
import static sa.weltavio.hadir.RequestsTest.row;
import static sa.weltavio.hadir.RequestsTest.select;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.onesignal.OneSignal;

import sa.weltavio.hadir.fragments.EmployeesDutyFragment;
import sa.weltavio.hadir.fragments.EmployeesExcuseFragment;
import sa.weltavio.hadir.fragments.EmployeesJobVacFragment;
import sa.weltavio.hadir.fragments.EmployeesVacFragment;
import sa.weltavio.hadir.fragments.ExcuseListFragment;
import sa.weltavio.hadir.fragments.FollowUpFragment;
import sa.weltavio.hadir.fragments.MainBaseFragment;
import sa.weltavio.hadir.model.Employee;
import sa.weltavio.hadir.model.NavDrawerItem;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	@Rule
	public HadirServiceRule rule = new HadirServiceRule();

	static ListView drawer(MainMenuActivity menu) {
		return (ListView) menu.findViewById(R.id.list_slidermenu);
	}

	static <T extends Fragment> T choose(MainMenuActivity menu, int position, Class<T> screen) {
		// Passes the position as the id too, matching the drawer adapter's ids. fragment then
		// idles the main looper, so the screen's transaction has run before the screen is looked
		// up.
		drawer(menu).performItemClick(null, position, position);
		return fragment(menu, screen);
	}

	/** The status of the employee's request of that type, as the service has it. */
	String status(String employee, String type, int requestId) {
		try {
			// Asks the service directly rather than through the app, so the check sees what the
			// service stored, not what a screen shows.
			JSONArray requests = rule.call("GetRequests?EmployeeID=" + employee + "&Type=" + type).getJSONArray("GetRequestsResult");
			for (int i = 0; i < requests.length(); i++)
				if (requests.getJSONObject(i).getInt("RequestID") == requestId)
					return requests.getJSONObject(i).getString("Status");
			// Returns null when the employee has no request of that type with that id.
			return null;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Searches the follow-up for that day of November 2026. */
	static void searchNovember(View followUp, String day) {
		// The year and month are chosen by their labels, and the day by its number.
		select(followUp, R.id.year, "2026");
		select(followUp, R.id.month, "November");
		select(followUp, R.id.day, day);
		followUp.findViewById(R.id.search).performClick();
	}

	/** Filters the screen's waiting requests by name, then approves or rejects the one left. */
	void decide(Fragment screen, int waiting, String name, int button) throws Exception {
		ListView list = listed(screen, waiting);
		((EditText) screen.getView().findViewById(R.id.filter)).setText(name);
		// The filter must leave exactly one row, so the name has to be unique among the screen's
		// waiting requests.
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals(name, text(row, R.id.name));
		// Clicking a row opens its approve and reject controls.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.controls).getVisibility());
		row.findViewById(button).performClick();
		// Runs the main looper 300 ms ahead, past the 250 ms delay after which RequestsAdapter
		// puts a refused request back, so a refusal would show up in the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// No row is left while the filter still holds the name, so the decided request has left
		// the list.
		assertEquals(0, list.getAdapter().getCount());
		((EditText) screen.getView().findViewById(R.id.filter)).setText("");
		// With the filter cleared the other requests come back, one fewer than before, and none of
		// them is the decided one.
		assertEquals(waiting - 1, list.getAdapter().getCount());
		for (int i = 0; i < waiting - 1; i++)
			assertNotEquals(name, text(row(list, i), R.id.name));
	}

	@Test
	public void drawerListsOneEntryForEachViewPrivilege() {
		// This manager has every view privilege, so the drawer holds a header and five screens, in
		// the order asserted below.
		MainMenuActivity menu = signIn("mona", "mona123");
		ListView drawer = drawer(menu);
		String[] titles = new String[drawer.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle();
		assertEquals("[Manager operations, Follow-up, Employees' excuses, Employees' duties, "
				+ "Employees' vacations, Employees' job vacations]", Arrays.toString(titles));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
				((DrawerLayout) menu.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
		// Position 3 is the duties entry; choosing it also sets the action bar title.
		choose(menu, 3, EmployeesDutyFragment.class);
		assertEquals("Employees' duties", menu.getActionBar().getTitle());

		menu = signIn("ahmed", "ahmed123");
		// A plain employee gets no drawer adapter and a drawer locked closed.
		assertNull(drawer(menu).getAdapter());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) menu.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void accountZeroOpensOnTheFirstManagerScreen() {
		HashMap<String, Boolean> privileges = new HashMap<>();
		// Only the follow-up view is granted, so follow-up is the one manager screen the menu can
		// open on.
		privileges.put(LoginActivity.FOLLOWUP_VIEW, true);
		for (String view : new String[] { LoginActivity.EXECUSE_VIEW, LoginActivity.DUTY_VIEW, LoginActivity.VACATION_VIEW,
				LoginActivity.JOB_VACATION_VIEW })
			privileges.put(view, false);
		Employee admin = new Employee("0", "Admin", "", "", "", true, "en", "g");
		admin.setPriveliges(privileges);
		// Stored without the service; the main menu reads this session when it is set up.
		Hadir.getInstance().createLoginSession(admin);
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		fragment(menu, FollowUpFragment.class);
		assertEquals("Follow-up", menu.getActionBar().getTitle());
	}

	@Test
	public void followUpShowsTheDayOfEachManagedEmployee() {
		MainMenuActivity menu = signIn("mona", "mona123");
		// Position 1 is the follow-up entry.
		View view = choose(menu, 1, FollowUpFragment.class).getView();
		searchNovember(view, "2");
		ListView list = (ListView) view.findViewById(R.id.aList);
		// The day searched holds two managed employees.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// The first child of vlist carries the date, the weekday and the name filter for the rows
		// in aList.
		ViewGroup vlist = (ViewGroup) view.findViewById(R.id.vlist);
		assertEquals("02-11-2026", text(vlist.getChildAt(0), R.id.date));
		assertEquals("Mon", text(vlist.getChildAt(0), R.id.day));
		View absent = row(list, 0);
		assertEquals("Ahmed Hassan", text(absent, R.id.name));
		assertEquals("Absent", text(absent, R.id.note));
		assertEquals("08:10:00", text(row(list, 1), R.id.in));

		((EditText) vlist.getChildAt(0).findViewById(R.id.filter)).setText("sar");
		assertEquals(0, list.getAdapter().getCount());
		((EditText) vlist.getChildAt(0).findViewById(R.id.filter)).setText("ahm");
		assertEquals(1, list.getAdapter().getCount());

		searchNovember(view, "1");
		await(() -> "01-11-2026".equals(text(vlist.getChildAt(0), R.id.date)));
		// Another search replaces the header's date in place, and vlist now has three children.
		assertEquals(3, vlist.getChildCount());

		// a row that showed a punch shows none where the next has none
		View worked = row(list, 0);
		searchNovember(view, "3");
		await(() -> "03-11-2026".equals(text(vlist.getChildAt(0), R.id.date)));
		assertEquals("--:--:--", text(list.getAdapter().getView(0, worked, list), R.id.out));
	}

	@Test
	public void screensLeftBeforeTheirAnswerAreLeftAlone() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		FragmentManager manager = menu.getSupportFragmentManager();
		// each screen asks the service, then the next takes its place before the answer can come
		drawer(menu).performItemClick(null, 1, 1);
		// Runs the replace at once, so the search below goes to the follow-up screen.
		manager.executePendingTransactions();
		menu.findViewById(R.id.search).performClick();
		// Positions 2 to 5 open the excuse, duty, vacation and job-vacation screens in turn, each
		// one replacing the last before its answer arrives.
		for (int position = 2; position <= 5; position++) {
			drawer(menu).performItemClick(null, position, position);
			manager.executePendingTransactions();
		}
		// Only the last screen should show its answers. Reaching two rows there, with no failure
		// from the answers of the screens left behind, is the check.
		listed(fragment(menu, EmployeesJobVacFragment.class), 2);
	}

	@Test
	public void unreadableDaysLeaveTheFollowUpAsItWas() throws Exception {
		// days that lack a field the app reads
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service/hadir-data.json")),
				StandardCharsets.UTF_8));
		for (int i = 0; i < data.getJSONArray("attendance").length(); i++)
			data.getJSONArray("attendance").getJSONObject(i).remove("IsHoliday");
		File file = File.createTempFile("hadir-data", ".json");
		// The altered copy is deleted when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// Restarts the service on the altered data, in place of the one before() started.
		rule.start(file);

		MainMenuActivity menu = signIn("mona", "mona123");
		View view = choose(menu, 1, FollowUpFragment.class).getView();
		searchNovember(view, "2");
		// The progress dialog closing marks the answer as handled; the list still has no adapter,
		// so the unreadable days replaced nothing.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(((ListView) view.findViewById(R.id.aList)).getAdapter());
	}

	@Test
	public void employeesExcuseIsApprovedAndTheEmployeeSeesIt() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		decide(choose(menu, 2, EmployeesExcuseFragment.class), 2, "Ahmed Hassan", R.id.approve);
		// The service records the approved excuse as "A" for employee "1", while the other
		// employee's excuse stays "W".
		await(() -> "A".equals(status("1", "E", 1)));
		assertEquals("W", status("2", "E", 5));

		// The employee who made the request now sees it approved in their own excuse list.
		menu = signIn("ahmed", "ahmed123");
		assertEquals("Approved", text(row(listed(fragment(menu, ExcuseListFragment.class), 1), 0), R.id.status));
	}

	@Test
	public void employeesDutyIsRejected() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		decide(choose(menu, 3, EmployeesDutyFragment.class), 2, "Ahmed Hassan", R.id.reject);
		// Duty request 9 is stored as "D" after the reject.
		await(() -> "D".equals(status("1", "D", 9)));
	}

	@Test
	public void employeesVacationIsApproved() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		decide(choose(menu, 4, EmployeesVacFragment.class), 1, "Ahmed Hassan", R.id.approve);
		// Vacation request 3 reads "A" after the approve.
		await(() -> "A".equals(status("1", "V", 3)));
	}

	@Test
	public void employeesJobVacationIsRejected() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		decide(choose(menu, 5, EmployeesJobVacFragment.class), 2, "سارة علي", R.id.reject);
		// Job-vacation request 8 of employee "2" reads "D" after the reject.
		await(() -> "D".equals(status("2", "JV", 8)));
	}

	@Test
	public void aDecisionTheServiceDidNotTakeStaysListed() throws Exception {
		MainMenuActivity menu = signIn("mona", "mona123");
		ListView list = listed(choose(menu, 2, EmployeesExcuseFragment.class), 2);
		// refused first, as the session's employee is not the requests' manager; then the service is gone
		Employee other = new Employee("1", "Ahmed Hassan", "", "", "", true, "en", "g");
		other.setPriveliges(new HashMap<String, Boolean>());
		Hadir.getInstance().createLoginSession(other);
		// The approve runs against a service that refuses it, and the reject against one already
		// stopped. Both must end with the same toast and with the request back in the list.
		for (int button : new int[] { R.id.approve, R.id.reject }) {
			ShadowToast.reset();
			View row = row(list, 0);
			list.performItemClick(row, 0, 0);
			row.findViewById(button).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
			// Runs past the 250 ms after which the refused request is put back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertEquals("The request could not be sent", ShadowToast.getTextOfLatestToast());
			assertEquals(2, list.getAdapter().getCount());
			// Stopping the service here leaves the second pass with no service to reach.
			rule.service.stop();
		}
	}

	@Test
	public void withoutTheApprovePrivilegeNoControlsShow() throws Exception {
		HashMap<String, Boolean> privileges = new HashMap<>();
		// Every screen may be viewed, but no approve privilege is granted.
		for (String privilege : new String[] { LoginActivity.FOLLOWUP_VIEW, LoginActivity.EXECUSE_VIEW,
				LoginActivity.DUTY_VIEW, LoginActivity.VACATION_VIEW, LoginActivity.JOB_VACATION_VIEW })
			privileges.put(privilege, true);
		for (String privilege : new String[] { LoginActivity.EXECUSE_APROVE, LoginActivity.DUTY_APPROVE,
				LoginActivity.VACATION_APPROVE, LoginActivity.JOB_VACATION_APPROVE })
			privileges.put(privilege, false);
		Employee viewer = new Employee("9", "Mona Saleh", "", "", "", true, "en", "g");
		viewer.setPriveliges(privileges);
		Hadir.getInstance().createLoginSession(viewer);
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		ListView list = listed(choose(menu, 4, EmployeesVacFragment.class), 1);
		View row = row(list, 0);
		list.performItemClick(row, 0, 0);
		// The controls stay invisible even after the row is clicked.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.controls).getVisibility());
	}

	private MainMenuActivity openedByNotification(String type) throws JSONException {
		// The splash screen comes up first. The notification handler is then called with a payload
		// that holds only the type, and the main menu is built from the intent the splash started.
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		OneSignal.notificationOpenedHandler.notificationOpened("", new JSONObject().put("Type", type), false);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
	}

	@Test
	public void notificationsOpenTheManagerScreens() throws Exception {
		signIn("mona", "mona123");
		// The codes EE, ED and EV open the employees' excuse, duty and vacation screens.
		fragment(openedByNotification("EE"), EmployeesExcuseFragment.class);
		fragment(openedByNotification("ED"), EmployeesDutyFragment.class);
		fragment(openedByNotification("EV"), EmployeesVacFragment.class);
	}

	@Test
	public void notificationsOpenOnlyTheScreensTheManagerMayView() throws Exception {
		HashMap<String, Boolean> privileges = new HashMap<>();
		// Excuse and duty screens are granted; follow-up, vacations and job vacations are not.
		for (String privilege : new String[] { LoginActivity.EXECUSE_VIEW, LoginActivity.EXECUSE_APROVE,
				LoginActivity.DUTY_VIEW, LoginActivity.DUTY_APPROVE })
			privileges.put(privilege, true);
		for (String privilege : new String[] { LoginActivity.FOLLOWUP_VIEW, LoginActivity.VACATION_VIEW,
				LoginActivity.JOB_VACATION_VIEW })
			privileges.put(privilege, false);
		Employee manager = new Employee("9", "Mona Saleh", "", "", "", true, "en", "g");
		manager.setPriveliges(privileges);
		Hadir.getInstance().createLoginSession(manager);
		fragment(openedByNotification("EE"), EmployeesExcuseFragment.class);
		fragment(openedByNotification("ED"), EmployeesDutyFragment.class);
		// no vacations' entry: the main menu stays
		fragment(openedByNotification("EV"), MainBaseFragment.class);
	}

	@Test
	public void notificationsOpenTheirTabInEitherLanguage() throws Exception {
		// Types and titles are paired by index, and the tab opened must carry the title paired
		// with its type.
		String[] types = { "E", "D", "V", "JV" };
		String[] titles = { "Excuses", "Duties", "Vacations", "Job vacations" };
		// One account's pages run left to right and the other's right to left, so the same title
		// check covers both page orders.
		for (String user : new String[] { "ahmed", "sara" }) {
			signIn(user, user + "123");
			for (int i = 0; i < types.length; i++) {
				ViewPager pager = (ViewPager) openedByNotification(types[i]).findViewById(R.id.pager);
				assertEquals(titles[i], pager.getAdapter().getPageTitle(pager.getCurrentItem()));
			}
		}
	}
}
