/*
 * Static helpers that every test class calls. open and main build screens through Robolectric as
 * the host would start them, binding BluetoothLeService first. Waits alternate sleeping with
 * idling the main looper, so results posted by worker threads get delivered.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.lan.R;
import com.dorvinix.app.activity.MainActivity;
import com.dorvinix.http.HttpUtil;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerStandIn;

/** What the tests share: the host's side of starting screens, and reading what a user sees. */
final class Ui {
	/** The text of the latest toast (the app's toasts are a custom view). */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast has been shown yet.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
	}

	/** Runs the main looper until the app's worker threads have done what is awaited. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms give about five seconds. The condition is checked once more
		// afterwards, so a timeout fails the assertion instead of passing silently.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits up to 2 s for the app's worker threads to end; false if one is still alive. */
	static boolean workersEnded() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// A thread counts as the app's when any frame of its stack belongs to a com.dorvinix.
			// class. The test's own thread is left out, since it runs such frames itself.
			if (Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
					&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.dorvinix.")))) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the activity that the manifest names as launcher, resolved as the host does. */
	static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest, so changing the launcher activity needs no
		// change here.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	/** Starts the screen that the given one asked for, as the host would. */
	static <T extends Activity> T open(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent's text becomes the failure message, naming what was started instead.
		assertTrue(String.valueOf(intent), intent != null && expected.getName().equals(intent.getComponent().getClassName()));
		// Binding again before each build lets a MainActivity opened here find the service.
		bindService();
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The host's part: binds the app's own BluetoothLeService for MainActivity's bindService. */
	static void bindService() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Only onCreate runs on the service; onBind ignores its intent and returns the same
		// binder.
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	/** Opens MainActivity with the service bound to it. */
	static MainActivity main() {
		bindService();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Registers a user on the server replacement through its own forms. */
	static void registerUser(ServerStandIn server, String mobile, String password) throws Exception {
		// getCode must come first, so the server holds a code for this mobile that the register
		// request can send back.
		HttpUtil.doPost(RuntimeEnvironment.getApplication().getString(R.string.getCode), Arrays.asList(new BasicNameValuePair("mobile", mobile)));
		HttpUtil.doPost(RuntimeEnvironment.getApplication().getString(R.string.register), Arrays.asList(new BasicNameValuePair("mobile", mobile),
				new BasicNameValuePair("password", password), new BasicNameValuePair("password1", password),
				new BasicNameValuePair("code", server.codes.get(mobile))));
	}
}
