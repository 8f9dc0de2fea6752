/*
 * Checks the screens that need neither meter nor server: the launcher, navigation between screens,
 * form and spinner content, logout and the result screen. Screens are started through Ui, so the
 * service binding and the host's start-up are reproduced.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;


import com.bravatro.lan.R;
import com.dorvinix.app.activity.Login;
import com.dorvinix.app.activity.MainActivity;
import com.dorvinix.app.activity.RegisterActivity;
import com.dorvinix.app.activity.SettingActivity;
import com.dorvinix.app.activity.ShowDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherIsLoginAndTurnsBluetoothOn() throws Exception {
		// Bluetooth is switched off first, so the test shows the launcher screen turning it on.
		BluetoothAdapter.getDefaultAdapter().disable();
		Activity login = Ui.launch();
		assertEquals(Login.class, login.getClass());
		// isShown confirms the login button is really visible in the laid-out window.
		assertTrue(login.findViewById(R.id.login_bt).isShown());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void registerTextOpensRegisterActivity() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.register).performClick();
		// The register button being shown confirms that the right layout was loaded.
		assertTrue(Ui.open(login, RegisterActivity.class).findViewById(R.id.goRegister).isShown());
	}

	@Test
	public void emptyLoginAsksForBoth() {
		// Only the username is filled: an empty password alone is enough for the message that asks
		// for both.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.login_username)).setText("13800000000");
		login.findViewById(R.id.login_bt).performClick();
		assertEquals("请输入账号和密码", Ui.toast());
	}

	@Test
	public void mainOffersBothPeriodsAndSettingsShowsVersion() {
		// Ui.main binds the service first, as MainActivity expects.
		MainActivity main = Ui.main();
		Spinner spinner = main.findViewById(R.id.select_btn);
		assertEquals(2, spinner.getCount());
		assertEquals("空腹", spinner.getItemAtPosition(0));
		assertEquals("餐后两小时", spinner.getItemAtPosition(1));
		main.findViewById(R.id.rightImg).performClick();
		SettingActivity setting = Ui.open(main, SettingActivity.class);
		// The settings screen shows version 1.0, and leaving through the left image finishes it.
		assertEquals("1.0", ((TextView) setting.findViewById(R.id.version_text)).getText().toString());
		setting.findViewById(R.id.leftImg).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void logoutClearsUserInfoAndOpensLogin() {
		SharedPreferences userInfo = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Marks a user as logged in, so logout has something to clear.
		userInfo.edit().putBoolean("isLogin", true).putString("access_token", "t").commit();
		MainActivity main = Ui.main();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.exitBtn).performClick();
		assertTrue(userInfo.getAll().isEmpty());
		Ui.open(setting, Login.class);
		assertTrue(setting.isFinishing());
		// Logout also finishes MainActivity, which was opened before the settings screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void showDataShowsValueAndPeriod() {
		// examtime 4 must be shown as the after-meal period.
		Intent intent = new Intent(app, ShowDataActivity.class).putExtra("Value", "7.5").putExtra("examtime", "4");
		ShowDataActivity show = Robolectric.buildActivity(ShowDataActivity.class, intent).setup().get();
		assertEquals("7.5 mmol/L", ((TextView) show.findViewById(R.id.value)).getText().toString());
		assertEquals("餐后两小时", ((TextView) show.findViewById(R.id.period)).getText().toString());
		show.findViewById(R.id.leftImg).performClick();
		assertTrue(show.isFinishing());
	}
}
