/*
 * Checks sign-in against the service. A good sign-in stores the employee with their language and
 * calendar and opens the main menu. Refusals leave the login screen open with a message. The main
 * menu's push id is registered with the service and dropped again on logout.
 */
package sa.weltavio.hadir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public HadirServiceRule rule = new HadirServiceRule();

	@Test
	public void signInStoresTheEmployeeAndOpensTheMainMenu() {
		MainMenuActivity menu = HadirServiceRule.signIn("sara", "sara123");
		// The stored employee comes back through deserialization with the service's id, and the
		// session takes the account's Arabic language and Hijri calendar.
		assertEquals("2", Hadir.getInstance().getStoredEmployee().getId());
		assertTrue(Hadir.getInstance().getPreferences().isLoggedIn());
		assertEquals("ar", Hadir.getInstance().getPreferences().getLang());
		assertEquals("h", Hadir.getInstance().getPreferences().getCal());
		// The action bar shows the employee's name.
		assertEquals("سارة علي", menu.getActionBar().getTitle());
	}

	/**
	 * Signs in from a fresh LoginActivity and returns the text of the toast it shows, after
	 * checking that the screen stayed open and no session was made.
	 */
	private String toastAfterSignIn(String userName, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(userName);
		((EditText) login.findViewById(R.id.pass)).setText(password);
		// Reset so that each call waits for its own toast rather than an earlier one.
		ShadowToast.reset();
		login.signIn(null);
		HadirServiceRule.await(() -> ShadowToast.getLatestToast() != null);
		assertFalse(login.isFinishing());
		assertFalse(Hadir.getInstance().getPreferences().isLoggedIn());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void refusedSignInsSayWhy() {
		assertEquals("Enter your user name and password", toastAfterSignIn("ahmed", ""));
		assertEquals("Wrong user name or password", toastAfterSignIn("ahmed", "wrong"));
		assertEquals("Wrong user name or password", toastAfterSignIn("nobody", "ahmed123"));
		assertEquals("This account is not active", toastAfterSignIn("khalid", "khalid123"));
		ConnectivityManager connectivity = (ConnectivityManager) Hadir.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed last so that the earlier cases still reach the service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("No internet connection", toastAfterSignIn("ahmed", "ahmed123"));
	}

	@Test
	public void theMainMenuRegistersItsPushIdAndLogOutDropsIt() {
		MainMenuActivity menu = HadirServiceRule.signIn("ahmed", "ahmed123");
		String pushId = Hadir.getInstance().getPreferences().getOneSignalId();
		// The service maps the registered push id to employee id "1"; registration is
		// asynchronous, hence the wait.
		HadirServiceRule.await(() -> "1".equals(rule.service.pushIds().get(pushId)));

		shadowOf(menu).clickMenuItem(R.id.action_logout);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog starts the logout.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HadirServiceRule.await(() -> rule.service.pushIds().isEmpty());
		assertFalse(Hadir.getInstance().getPreferences().isLoggedIn());
		// Logout clears the stored employee as well as the logged-in flag, and returns to
		// LoginActivity.
		assertNull(Hadir.getInstance().getStoredEmployee());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
