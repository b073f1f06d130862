/*
 * Robolectric tests of where the splash screen leads: with no stored session it opens sign-in
 * after its delay, a notification opened without data through the OneSignal stub changes nothing,
 * and a session stored before launch leads to the main menu, whose pager the last test builds from
 * that same intent.
 */
package sa.weltavio.hadir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.onesignal.OneSignal;

import sa.weltavio.hadir.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Rule
	public HadirServiceRule rule = new HadirServiceRule();

	/**
	 * Runs three seconds of the main looper so the splash's delayed start has happened, then
	 * returns the intent it started; a longer delay would leave no intent, and this would be null.
	 */
	private Intent startedAfterDelay() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void opensSignInWithoutASession() {
		assertEquals(LoginActivity.class.getName(), startedAfterDelay().getComponent().getClassName());
	}

	@Test
	public void aNotificationWithoutDataLeavesTheSplashToItsDelay() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		OneSignal.notificationOpenedHandler.notificationOpened("", null, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensMainMenuWithAStoredSession() {
		Employee employee = new Employee("1", "Ahmed Hassan", "a@hadir.example", "0500", "Ops", true, "en", "g");
		employee.setPriveliges(new HashMap<String, Boolean>());
		Hadir.getInstance().createLoginSession(employee);
		Intent next = startedAfterDelay();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

		// The menu is built from the splash's own intent; its pager must show these five titles in
		// this order and open on the first page.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		String[] titles = new String[pager.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = pager.getAdapter().getPageTitle(i).toString();
		assertArrayEquals(new String[] { "Attendance", "Excuses", "Duties", "Vacations", "Job vacations" }, titles);
		assertEquals(0, pager.getCurrentItem());
	}
}
