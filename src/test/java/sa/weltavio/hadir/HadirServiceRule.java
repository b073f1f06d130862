package sa.weltavio.hadir;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import hadirservice.HadirService;
import sa.weltavio.hadir.util.Constants;

/**
 * Starts the service stand-in with its sample data, points the app's service
 * address at it through the JVM's proxy settings, trusting its certificate, and
 * waits for Volley's answers, which come on the main looper.
 */
public class HadirServiceRule extends ExternalResource {
	public HadirService service;

	@Override
	protected void before() throws IOException {
		start(new File("stubs/service/hadir-data.json"));
	}

	/** Starts the service with that data, in place of the one running. */
	public void start(File data) throws IOException {
		// Stopping the running service first keeps one port in use and points the proxy at the new
		// one.
		if (service != null)
			service.stop();
		// Port 0 lets the system choose a free port, which is read back with port().
		service = HadirService.start(0, data);
		// The proxy settings send every HTTPS connection of the JVM to the local service, whatever
		// host the app's address names.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(service.port()));
		// This trust stays for the whole JVM, including the rule's own call().
		HttpsURLConnection.setDefaultSSLSocketFactory(HadirService.tls().getSocketFactory());
	}

	@Override
	protected void after() {
		service.stop();
	}

	public static void await(BooleanSupplier condition) {
		// Ten seconds of wall-clock time, after which the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Volley's answers wait on the main looper, which runs only when idled, so it is idled
			// before every check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for the service");
			try {
				// The pause lets Volley's network threads get on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The answer of one of the service's methods, asked directly. */
	public JSONObject call(String methodAndQuery) {
		// Goes through the same proxy and trust settings as the app.
		try (InputStream in = new URL(Constants.Server + "/" + methodAndQuery).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The fragment of that class that the activity holds now, or one of its fragments does. */
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		// Idling first runs pending fragment transactions, so the fragment looked for is attached.
		shadowOf(Looper.getMainLooper()).idle();
		T found = fragment(activity.getSupportFragmentManager(), type);
		if (found == null)
			throw new AssertionError("no " + type.getSimpleName());
		return found;
	}

	private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
		// The list may be null and may hold null slots; both are passed over. Each fragment's
		// children are searched before its next sibling.
		for (Fragment f : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
			if (type.isInstance(f))
				return type.cast(f);
			T child = f == null ? null : fragment(f.getChildFragmentManager(), type);
			if (child != null)
				return child;
		}
		return null;
	}

	/** Signs in through LoginActivity, then opens the main menu it starts. */
	public static MainMenuActivity signIn(String userName, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(userName);
		((EditText) login.findViewById(R.id.pass)).setText(password);
		// The click handler is called directly, with no view.
		login.signIn(null);
		// The login screen finishes only after a sign-in it accepted.
		await(login::isFinishing);
		// Robolectric records the started activity without starting it, so the main menu is built
		// from its intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
	}
}
