/*
 * Drives the Login screen against ServerStandIn, with one user registered before each test. Each
 * test types into the two fields and taps the button. It then waits on the main looper, because
 * the request runs on a worker thread.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.bravatro.lan.R;
import com.dorvinix.app.activity.Login;
import com.dorvinix.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private ServerStandIn server;
	private Login login;

	@Before
	public void setUp() throws Exception {
		server = new ServerStandIn();
		Ui.registerUser(server, "13800000001", "secret1");
		login = Robolectric.buildActivity(Login.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void logIn(String username, String password) {
		((TextView) login.findViewById(R.id.login_username)).setText(username);
		((TextView) login.findViewById(R.id.login_pd)).setText(password);
		login.findViewById(R.id.login_bt).performClick();
	}

	@Test
	public void registeredUserLogsIn() throws Exception {
		SharedPreferences userInfo = login.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		logIn("13800000001", "secret1");
		// isLogin turning true shows that the reply was handled. The stored token must then map
		// back to the same user on the server.
		Ui.await(() -> userInfo.getBoolean("isLogin", false));
		assertEquals("13800000001", server.tokens.get(userInfo.getString("access_token", "")));
		Ui.open(login, MainActivity.class);
		// The activity finishes itself once MainActivity has been requested.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordAndUnknownUserAreToasted() throws Exception {
		logIn("13800000001", "wrong1");
		Ui.await(() -> "用户名或密码错误,请重新登陆".equals(Ui.toast()));
		logIn("13900000000", "secret1");
		Ui.await(() -> "用户名不存在".equals(Ui.toast()));
	}

	@Test
	public void noServerIsToastedAndTheWorkerEnds() throws Exception {
		server.stop();
		logIn("13800000001", "secret1");
		// The loading dialog is already showing right after the tap, before any reply.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Ui.await(() -> !ShadowDialog.getLatestDialog().isShowing() && "访问服务器失败".equals(Ui.toast()));
		// Also checks that no thread from the app's packages is left running after the failure.
		assertTrue(Ui.workersEnded());
	}
}
