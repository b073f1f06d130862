/*
 * Shows a full-screen splash layout and registers OneSignal with a handler for opened
 * notifications. After three seconds it applies the stored language to the app resources, opens
 * the login screen or the main menu depending on the stored login state, and finishes itself. When
 * an opened notification carries a "Type" field, the handler applies the same locale, starts the
 * main menu in a fresh task with that type as an extra, and finishes the splash. The two paths
 * share the isThereNotification flag. onPause and onResume forward lifecycle events to OneSignal.
 */
package sa.weltavio.hadir;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.onesignal.OneSignal;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.util.Constants;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before the timed hand-off runs, so 3000 gives a three-second splash.
	 */
	private static int SPLASH_TIME_OUT=3000;
	/**
	 * Set by the notification handler when an opened notification has a type, and read once in
	 * onCreate to decide whether to schedule the timed hand-off.
	 */
	private boolean isThereNotification = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The title and fullscreen window settings are made before setContentView, because
		// requestWindowFeature must be called before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		OneSignal.init(this, Constants.GOOGLE_PROJECT_NO, Constants.ONE_SIGNAL_APP_ID, new NotificationHandler());

		// Checked right after init, so the delayed task is scheduled only if no notification has
		// set the flag by this point.
		if (!isThereNotification) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Resources res = getApplicationContext().getResources();
					DisplayMetrics dm = res.getDisplayMetrics();
					Configuration conf = res.getConfiguration();
					// The locale is rebuilt from the stored language code so that the next screen
					// loads its strings in the chosen language.
					conf.locale = new Locale(Hadir.getInstance().getPreferences().getLang());
					res.updateConfiguration(conf, dm);

					if (!Hadir.getInstance().getPreferences().isLoggedIn()) {

						Intent intent = new Intent(SplashActivity.this,
								LoginActivity.class);
						startActivity(intent);

					} else {
						Intent intent = new Intent(SplashActivity.this,
								MainMenuActivity.class);
						startActivity(intent);
					}

					// Finishing removes the splash from the back stack, so Back from the next
					// screen does not return here.
					finish();
				}
			}, SPLASH_TIME_OUT);

		}

	}

	private class NotificationHandler implements OneSignal.NotificationOpenedHandler {
		/**
		 * Called when a notification is opened from the Android status bar or
		 * a new one comes in while the app is running.
		 *
		 * @param message        The message string the user seen/should see in the Android status bar.
		 * @param additionalData The additionalData key value pair section of the notification.
		 * @param isActive       Was the app in the foreground when the notification was received.
		 */
		@Override
		public void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
			Log.v("Hadir", String.valueOf(additionalData));
			// A notification without additional data does nothing here, and the timed flow
			// proceeds as usual.
			if (additionalData == null)
				return;

			try {

				// getString throws JSONException when "Type" is absent, so the catch below handles
				// that case and the flag stays false.
				String reqType = additionalData.getString("Type");
				if (reqType != null) {
					isThereNotification = true;
					Resources res = getApplicationContext().getResources();
					DisplayMetrics dm = res.getDisplayMetrics();
					Configuration conf = res.getConfiguration();
					conf.locale = new Locale(Hadir.getInstance().getPreferences().getLang());
					res.updateConfiguration(conf, dm);
					Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context, and CLEAR_TASK drops the existing activities so the main menu
					// becomes the root of the task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("Type", reqType);
					startActivity(intent);
					finish();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		OneSignal.onPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OneSignal.onResumed();
	}
}
