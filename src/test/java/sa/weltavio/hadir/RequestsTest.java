/*
 * Robolectric tests that drive the request screens of the signed-in menu against the service run
 * by the rule. Each test signs in, moves the pager to a list, waits for its rows, opens the list's
 * form from its add button, fills the spinners and duration fields, submits, and then checks both
 * the toast and the rows that follow. The static helpers do all the waiting, because lists and
 * spinners are not filled at once. requests() reads the service's own count, so a test can tell a
 * request that was refused or deleted from a change seen only on screen. A form is closed with
 * popBackStack before the next one is opened.
 */
package sa.weltavio.hadir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static sa.weltavio.hadir.AttendanceTest.text;
import static sa.weltavio.hadir.HadirServiceRule.await;
import static sa.weltavio.hadir.HadirServiceRule.fragment;
import static sa.weltavio.hadir.HadirServiceRule.signIn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sa.weltavio.hadir.fragments.DutyFormFragment;
import sa.weltavio.hadir.fragments.DutyListFragment;
import sa.weltavio.hadir.fragments.ExcuseFormFragment;
import sa.weltavio.hadir.fragments.ExcuseListFragment;
import sa.weltavio.hadir.fragments.JobVacListFragment;
import sa.weltavio.hadir.fragments.JobVacationFormFragment;
import sa.weltavio.hadir.fragments.VacListFragment;
import sa.weltavio.hadir.fragments.VacationFormFragment;

/**
 * Runs on the JVM under Robolectric, so clicks, dialogs, toasts and the main looper are its
 * shadows, driven step by step by the helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
	/**
	 * Each test gets the rule's service; requests() queries it directly and
	 * formsRefuseWhatTheyCannotSend stops it to make a send fail.
	 */
	@Rule
	public HadirServiceRule rule = new HadirServiceRule();

	/** The list once it shows that many rows; some lists ask the service twice, so a late answer is waited for too. */
	static ListView listed(Fragment fragment, int rows) throws InterruptedException {
		// The list is looked up once; the awaits below read its adapter again each time, so a new
		// adapter set after a later answer is still seen.
		ListView list = (ListView) fragment.getView().findViewById(R.id.aList);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		// The pause lets a second answer arrive before the count is checked again; without it the
		// first match could pass while an update is still to come.
		Thread.sleep(200);
		await(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * Builds the row from the adapter with no view to reuse, so each call makes a new view for
	 * that position rather than returning the one shown on screen.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@SuppressWarnings("unchecked")
	static void select(View form, int spinner, String item) {
		// The spinner's entries come later than the form's view, so the adapter must exist before
		// a position can be looked up.
		Spinner s = (Spinner) form.findViewById(spinner);
		await(() -> s.getAdapter() != null);
		// The item must equal an entry exactly, since ArrayAdapter.getPosition finds it by
		// equality and gives -1 when it is missing.
		s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(item));
	}

	/** Opens the list's form from its add button, once the form has its managers. */
	static <T extends Fragment> View openForm(MainMenuActivity menu, Fragment list, Class<T> form) {
		list.getView().findViewById(R.id.fab).performClick();
		View view = fragment(menu, form).getView();
		// The manager spinner is the last thing the form fills, so a form that has it is ready to
		// be filled and submitted.
		await(() -> ((Spinner) view.findViewById(R.id.manager)).getAdapter() != null);
		return view;
	}

	static String submit(View form) {
		// Earlier toasts are cleared so that the await waits for the toast from this click;
		// otherwise the previous submit's toast would end the wait at once.
		ShadowToast.reset();
		form.findViewById(R.id.submit).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Sets both fields as typed text, so each field's input rules apply: out of range values such
	 * as 25 hours leave it empty.
	 */
	static void duration(View form, String hours, String minutes) {
		((EditText) form.findViewById(R.id.hours)).setText(hours);
		((EditText) form.findViewById(R.id.minutes)).setText(minutes);
	}

	int requests(String employee, String type) {
		try {
			// The query values are joined without encoding, so employee and type must be plain
			// ids; the result is the number of the employee's requests of that type held by the
			// service.
			return rule.call("GetRequests?EmployeeID=" + employee + "&Type=" + type).getJSONArray("GetRequestsResult").length();
		} catch (JSONException e) {
			// A reply the test cannot read fails it as an assertion, so callers need not declare
			// JSONException.
			throw new AssertionError(e);
		}
	}

	/**
	 * Moves the pager first so the fragment for that page has been made before it is looked up.
	 */
	static <T extends Fragment> T page(MainMenuActivity menu, int page, Class<T> type) {
		((ViewPager) menu.findViewById(R.id.pager)).setCurrentItem(page);
		return fragment(menu, type);
	}

	@Test
	public void excuseIsListedAndCreated() throws InterruptedException {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		ExcuseListFragment excuses = fragment(menu, ExcuseListFragment.class);
		// The first list row is a waiting excuse shown as dd-MM-yyyy with its duration as
		// HH:mm:ss.
		View waiting = row(listed(excuses, 1), 0);
		assertEquals("03-11-2026", text(waiting, R.id.date));
		assertEquals("Waiting", text(waiting, R.id.status));
		assertEquals("In", text(waiting, R.id.type));
		assertEquals("01:30:00", text(waiting, R.id.duration));

		View form = openForm(menu, excuses, ExcuseFormFragment.class);
		select(form, R.id.year, "2026");
		select(form, R.id.month, "November");
		select(form, R.id.day, "5");
		select(form, R.id.type, "Out");
		duration(form, "01", "15");
		// Hours 01 and minutes 15 are sent; the new row below shows them as 01:15:00.
		assertEquals("Request sent", submit(form));

		// The new request comes after the existing one, at position 1 once the list has two rows.
		View created = row(listed(excuses, 2), 1);
		assertEquals("05-11-2026", text(created, R.id.date));
		assertEquals("Out", text(created, R.id.type));
		assertEquals("01:15:00", text(created, R.id.duration));
	}

	@Test
	public void hijriDutyIsCreatedWithMinutesBeforeHoursInArabic() throws InterruptedException {
		MainMenuActivity menu = signIn("sara", "sara123");
		DutyListFragment duties = page(menu, 2, DutyListFragment.class);
		listed(duties, 1);

		View form = openForm(menu, duties, DutyFormFragment.class);
		ViewGroup duration = (ViewGroup) form.findViewById(R.id.va);
		// In this signed-in language the minutes field comes before the hours field within the
		// duration group.
		assertEquals(R.id.minutes, duration.getChildAt(0).getId());
		assertEquals(R.id.hours, duration.getChildAt(2).getId());
		select(form, R.id.year, "1448");
		select(form, R.id.month, "Jumada al-Ula");
		select(form, R.id.day, "25");
		duration(form, "02", "00");
		assertEquals("Request sent", submit(form));

		View created = row(listed(duties, 2), 1);
		// Jumada al-Ula is month 5, so 25 Jumada al-Ula 1448 is shown as 25-05-1448 written in
		// Arabic-Indic digits.
		assertEquals("٢٥-٠٥-١٤٤٨", text(created, R.id.date));
		assertEquals("٠٢:٠٠:٠٠", text(created, R.id.duration));
	}

	@Test
	public void vacationIsListedAndCreated() throws InterruptedException {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		VacListFragment vacations = page(menu, 3, VacListFragment.class);
		View waiting = row(listed(vacations, 1), 0);
		assertEquals("20-12-2026", text(waiting, R.id.fdate));
		assertEquals("24-12-2026", text(waiting, R.id.tdate));
		assertEquals("Annual", text(waiting, R.id.type));
		// This employee may request vacations, so the add button is shown.
		assertEquals(View.VISIBLE, vacations.getView().findViewById(R.id.fab).getVisibility());

		View form = openForm(menu, vacations, VacationFormFragment.class);
		// Both year spinners are set to the same year; the months and days are set one by one
		// below.
		for (int spinner : new int[] { R.id.fyear, R.id.tyear })
			select(form, spinner, "2027");
		select(form, R.id.fmonth, "January");
		select(form, R.id.tmonth, "January");
		select(form, R.id.fday, "7");
		select(form, R.id.tday, "9");
		select(form, R.id.type, "Sick");
		assertEquals("Request sent", submit(form));

		View created = row(listed(vacations, 2), 1);
		assertEquals("07-01-2027", text(created, R.id.fdate));
		assertEquals("09-01-2027", text(created, R.id.tdate));
		assertEquals("Sick", text(created, R.id.type));
	}

	@Test
	public void jobVacationIsCreatedAsAJobVacation() throws InterruptedException {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		JobVacListFragment jobVacations = page(menu, 4, JobVacListFragment.class);
		assertEquals("Training", text(row(listed(jobVacations, 1), 0), R.id.type));

		View form = openForm(menu, jobVacations, JobVacationFormFragment.class);
		// The form's title shows it is the job vacation form and not the vacation form.
		assertEquals("Job vacation request", text(form, R.id.textView1));
		for (int spinner : new int[] { R.id.fyear, R.id.tyear })
			select(form, spinner, "2027");
		select(form, R.id.fmonth, "February");
		select(form, R.id.tmonth, "February");
		select(form, R.id.type, "Official mission");
		assertEquals("Request sent", submit(form));

		assertEquals("Official mission", text(row(listed(jobVacations, 2), 1), R.id.type));
		// The service still holds one request of type V, so the new request was stored under
		// another type, not as a vacation.
		assertEquals(1, requests("1", "V"));
	}

	@Test
	public void formsRefuseWhatTheyCannotSend() throws InterruptedException {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		View form = openForm(menu, fragment(menu, ExcuseListFragment.class), ExcuseFormFragment.class);
		EditText hours = (EditText) form.findViewById(R.id.hours);
		EditText minutes = (EditText) form.findViewById(R.id.minutes);
		// 25 hours and 60 minutes are refused as typed and leave both fields empty, while 24 and
		// 59 below are the highest values kept.
		duration(form, "25", "60");
		assertEquals("", hours.getText().toString());
		assertEquals("", minutes.getText().toString());
		duration(form, "24", "59");
		assertEquals("24", hours.getText().toString());
		assertEquals("59", minutes.getText().toString());

		// A missing hours value and a duration of 00:00 are both refused before sending.
		duration(form, "", "30");
		assertEquals("Enter the duration", submit(form));
		duration(form, "00", "00");
		assertEquals("Enter the duration", submit(form));
		// The service still has its one excuse, so neither refused submit reached it.
		assertEquals(1, requests("1", "E"));

		// Closes the open form so the vacation list and its add button can be reached.
		menu.getSupportFragmentManager().popBackStack();
		VacListFragment vacations = page(menu, 3, VacListFragment.class);
		form = openForm(menu, vacations, VacationFormFragment.class);
		// Only the days are changed: start day 9 after end day 7 in the same month, so the dates
		// are out of order.
		select(form, R.id.fday, "9");
		select(form, R.id.tday, "7");
		assertEquals("The start date is after the end date", submit(form));
		assertEquals(1, requests("1", "V"));

		// the service gone: the form says that the request was not sent
		menu.getSupportFragmentManager().popBackStack();
		form = openForm(menu, page(menu, 1, ExcuseListFragment.class), ExcuseFormFragment.class);
		duration(form, "01", "00");
		// The service is stopped after the form is filled, so the only failure left is the send
		// itself.
		rule.service.stop();
		assertEquals("The request could not be sent", submit(form));
	}

	@Test
	public void waitingRequestsCanBeDeletedAndOthersCannot() throws InterruptedException {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		// Deleting the only waiting excuse leaves the service with no excuse for employee 1.
		delete(listed(fragment(menu, ExcuseListFragment.class), 1), 0);
		assertEquals(0, requests("1", "E"));

		ListView duties = listed(page(menu, 2, DutyListFragment.class), 2);
		View approved = row(duties, 0);
		// Clicking the first duty, which is not waiting, must not offer deletion: its delete
		// button stays invisible.
		duties.performItemClick(approved, 0, 0);
		assertEquals(View.INVISIBLE, approved.findViewById(R.id.del).getVisibility());
		delete(duties, 1);
		// Only the waiting duty at position 1 is removed; the other duty stays at the service.
		assertEquals(1, requests("1", "D"));

		delete(listed(page(menu, 3, VacListFragment.class), 1), 0);
		assertEquals(0, requests("1", "V"));
	}

	/**
	 * Clicks the row to show its delete button, confirms the dialog's positive button, and waits
	 * until the list has one row fewer than before.
	 */
	private void delete(ListView list, int position) {
		int rows = list.getAdapter().getCount();
		View row = row(list, position);
		// The click is made with the very view that row() built, so the delete button is then
		// looked up in that view.
		list.performItemClick(row, position, 0);
		View delete = row.findViewById(R.id.del);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work for 300 ms so the steps after the confirmation have
		// run before the wait begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		await(() -> list.getAdapter().getCount() == rows - 1);
	}

	@Test
	public void addButtonsHideWithoutTheRightToRequest() throws InterruptedException {
		MainMenuActivity menu = signIn("sara", "sara123");
		// For this employee the add buttons of both lists are removed from the layout, not just
		// hidden.
		assertEquals(View.GONE, page(menu, 1, VacListFragment.class).getView().findViewById(R.id.fab).getVisibility());
		assertEquals(View.GONE, page(menu, 0, JobVacListFragment.class).getView().findViewById(R.id.fab).getVisibility());
	}

	@Test
	public void openFormsAreMadeAnewWithTheScreen() {
		signIn("ahmed", "ahmed123");
		// A second menu is built and set up; the forms below are opened in it and its state is
		// what survives the recreation.
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity menu = controller.get();
		openForm(menu, fragment(menu, ExcuseListFragment.class), ExcuseFormFragment.class);
		openForm(menu, page(menu, 2, DutyListFragment.class), DutyFormFragment.class);
		openForm(menu, page(menu, 3, VacListFragment.class), VacationFormFragment.class);
		openForm(menu, page(menu, 4, JobVacListFragment.class), JobVacationFormFragment.class);
		// Recreation makes the activity anew; each form opened before must come back with its
		// view, as must the job vacation list beneath them.
		controller.recreate();
		for (Class<? extends Fragment> form : Arrays.asList(ExcuseFormFragment.class, DutyFormFragment.class,
				VacationFormFragment.class, JobVacationFormFragment.class))
			assertNotNull(fragment(controller.get(), form).getView());
		assertNotNull(fragment(controller.get(), JobVacListFragment.class).getView());
	}
}
