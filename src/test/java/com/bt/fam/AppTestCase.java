/*
 * Base class for the app's Robolectric tests. It starts a fresh booking service before each test
 * and stops it afterwards. Its helpers open an activity, follow the screen that one activity
 * started, and tap views, list rows and dialog buttons the way a user does. Each tap helper calls
 * AppLauncher.idle afterwards, so work the tap posted has run before the test inspects the screen.
 */
package com.bt.fam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.bt.fam.stub.AppLauncher;
import com.bt.fam.stub.BookingService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the stand-in booking service, and taps as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * A new instance is created for every test. A test may stop it early, as the refresh test
	 * does.
	 */
	protected BookingService service;

	@Before
	public void startService() throws Exception {
		service = AppLauncher.startService();
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected static Activity open(Class<? extends Activity> type) throws Exception {
		// The intent is built on the application context, because no activity exists yet.
		return AppLauncher.open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The screen that an activity opened, checked to be of the given type. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Null when the activity started nothing.
		Activity activity = AppLauncher.next(from);
		org.junit.Assert.assertNotNull("no screen opened from " + from, activity);
		// Compares exact classes, so a subclass of the expected screen fails.
		org.junit.Assert.assertEquals(type, activity.getClass());
		return (T) activity;
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppLauncher.idle();
	}

	protected static void tapRow(ListView list, int position) {
		// Builds the row the way the adapter would and passes the position as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppLauncher.idle();
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String alertMessage() {
		return shadowOf(latestAlert()).getMessage().toString();
	}

	/** Waits for work of the app's own threads (filters, posters) to reach the screen. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about three seconds. On a timeout it returns silently,
		// so the caller's next assertion reports the failure.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			AppLauncher.idle();
		}
	}

	protected static void press(int button) {
		// Acts on the most recently created dialog, which must be showing.
		latestAlert().getButton(button).performClick();
		AppLauncher.idle();
	}
}
