/*
 * Drives the attendance screen against the service the rule starts. It covers a month searched in
 * English with the Gregorian calendar, one in Arabic with the Hijri calendar, a search with no
 * network, and the parsing of the service's dates. The text helper is also used by ManagerTest.
 */
package sa.weltavio.hadir;

import static org.junit.Assert.assertEquals;
import static sa.weltavio.hadir.HadirServiceRule.await;
import static sa.weltavio.hadir.HadirServiceRule.fragment;
import static sa.weltavio.hadir.HadirServiceRule.signIn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import sa.weltavio.hadir.fragments.AttendanceFragment;
import sa.weltavio.hadir.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	@Rule
	public HadirServiceRule rule = new HadirServiceRule();

	/**
	 * Waits for the month the screen opens with, so that its answer can't come
	 * after the search's, then chooses the year and the month (by its position),
	 * presses search and waits for that many days.
	 */
	@SuppressWarnings("unchecked")
	static ListView search(View view, String year, int month, int days) {
		await(() -> ((ListView) view.findViewById(R.id.aList)).getAdapter() != null);
		Spinner years = (Spinner) view.findViewById(R.id.year);
		// The year is chosen by looking up its label in the spinner's adapter, while the month is
		// a zero-based position.
		years.setSelection(((ArrayAdapter<String>) years.getAdapter()).getPosition(year));
		((Spinner) view.findViewById(R.id.month)).setSelection(month);
		view.findViewById(R.id.search).performClick();
		ListView list = (ListView) view.findViewById(R.id.aList);
		// The wait is for the day count, not just an adapter, because the opening month has
		// already set one.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == days);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void gregorianMonthShowsEachDay() {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		// Position 10 is the eleventh month, which matches the dates asserted below; the sample
		// data holds five days of it for this account.
		ListView list = search(fragment(menu, AttendanceFragment.class).getView(), "2026", 10, 5);

		// Passing null as convertView inflates each row afresh, so an earlier row can't leak into
		// a later check.
		View worked = list.getAdapter().getView(0, null, list);
		assertEquals("01-11-2026", text(worked, R.id.date));
		assertEquals("Sun", text(worked, R.id.day));
		assertEquals("08:00:00", text(worked, R.id.in));
		assertEquals("16:00:00", text(worked, R.id.out));
		assertEquals("00:30:00", text(worked, R.id.excuse));
		assertEquals("00:00:00", text(worked, R.id.duty));
		// An ordinary worked day keeps its label hidden.
		assertEquals(View.INVISIBLE, worked.findViewById(R.id.label).getVisibility());

		View missingPunch = list.getAdapter().getView(2, null, list);
		// A day without an out punch shows dashes and reports a shortage.
		assertEquals("--:--:--", text(missingPunch, R.id.out));
		assertEquals("01:30:00", text(missingPunch, R.id.shortage));

		String[] labels = { "Absent", "Holiday", "Weekend" };
		for (int i = 0; i < labels.length; i++) {
			// Positions 1, 3 and 4 are paired by index with the labels, in the order Absent,
			// Holiday, Weekend.
			View day = list.getAdapter().getView(new int[] { 1, 3, 4 }[i], null, list);
			assertEquals(View.VISIBLE, day.findViewById(R.id.label).getVisibility());
			assertEquals(labels[i], text(day, R.id.note));
		}
	}

	@Test
	public void hijriMonthInArabicComesFirstInTheRightToLeftPages() {
		// This account's session is Arabic and Hijri, as LoginActivityTest asserts, so the pages
		// run right to left.
		MainMenuActivity menu = signIn("sara", "sara123");
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		// With right-to-left pages the attendance tab is the last one, at position 4, and is the
		// current tab, while position 0 holds job vacations.
		assertEquals(4, pager.getCurrentItem());
		assertEquals("Attendance", pager.getAdapter().getPageTitle(4));
		assertEquals("Job vacations", pager.getAdapter().getPageTitle(0));

		// Jumada al-Ula 1448 runs from 12 October to 10 November 2026
		ListView list = search(fragment(menu, AttendanceFragment.class).getView(), "1448", 4, 2);
		View day = list.getAdapter().getView(0, null, list);
		// Dates and times are expected in the locale's own digits, not in ASCII.
		assertEquals("٢١-٠٥-١٤٤٨", text(day, R.id.date));
		assertEquals("٠٩:٠٠:٠٠", text(day, R.id.in));
		assertEquals("٠١:٠٠:٠٠", text(day, R.id.duty));
	}

	@Test
	public void withoutANetworkSearchSaysSo() {
		MainMenuActivity menu = signIn("ahmed", "ahmed123");
		View view = fragment(menu, AttendanceFragment.class).getView();
		// The network is removed only after the screen has opened, so it is the search click that
		// meets the missing connection.
		Shadows.shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Cleared so that a toast from sign-in can't pass for the search's.
		ShadowToast.reset();
		view.findViewById(R.id.search).performClick();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceDatesWithoutAnOffsetAreRead() {
		// Language and calendar are set directly, without a sign-in, to fix the format DateUtils
		// uses.
		Hadir.getInstance().getPreferences().setLang("en");
		Hadir.getInstance().getPreferences().setCal("g");
		// noon UTC on 2 November 2026, sent as a UTC date is: with no offset
		String date = "/Date(1793620800000)/";
		assertEquals("02-11-2026", DateUtils.formatDate(date));
		assertEquals("Mon", DateUtils.getDayOfWeek(date));
		assertEquals(1793620800000L, DateUtils.getMilliseconds(date, null));
	}
}
