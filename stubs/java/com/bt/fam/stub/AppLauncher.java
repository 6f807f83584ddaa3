package com.bt.fam.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bt.fam.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A stand-in for the device that hosts the app: Robolectric runs it on the JVM. It starts the
 * stand-in booking service, launches SplashActivity as the launcher does, hands every activity that
 * the app starts on to Robolectric and prints what each screen shows, until no screen opens
 * another. Run by `mvn -B -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		BookingService service = startService();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
			for (Activity activity = open(launcher); activity != null; activity = next(activity)) {
				System.out.println(describe(activity));
			}
		} finally {
			service.stop();
		}
	}

	/** Starts the booking service on a free loopback port and points the app at it. */
	public static BookingService startService() throws Exception {
		BookingService service = new BookingService(0);
		service.start();
		System.setProperty("fam.service.url", service.getUrl());
		// The app's background tasks run at once on the caller's thread; their results reach the
		// screen when the main looper runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return service;
	}

	/** Creates, starts and shows the activity that an intent names, and lets its work finish. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Lets pending work and delays (such as the splash's) run on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Opens the screen that an activity started last, or answers null when it started none. */
	public static Activity next(Activity activity) throws ClassNotFoundException {
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/** The texts of a screen as a user reads them: its views, list rows, dialog and toast. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
		describe(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("[dialog]\n");
			describe(dialog.getWindow().getDecorView(), text);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				text.append("  * ").append(adapter.getItem(i)).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
	}
}
