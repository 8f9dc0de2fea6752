/*
 * Tests the registration screen against ServerStandIn, whose codes map records the code sent to
 * each mobile. getCode requests a code and waits for the sent toast. fill types all four fields
 * and taps register, always with the same mobile. Waits drive the main looper because the requests
 * run on worker threads.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.bravatro.lan.R;
import com.dorvinix.app.activity.Login;
import com.dorvinix.app.activity.MainActivity;
import com.dorvinix.app.activity.RegisterActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private static final String MOBILE = "13800000002";
	private ServerStandIn server;
	private RegisterActivity register;

	@Before
	public void setUp() throws Exception {
		server = new ServerStandIn();
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void fill(String password, String password1, String code) {
		((TextView) register.findViewById(R.id.userPhone)).setText(MOBILE);
		((TextView) register.findViewById(R.id.pwd1)).setText(password);
		((TextView) register.findViewById(R.id.pwd2)).setText(password1);
		((TextView) register.findViewById(R.id.phoneCode)).setText(code);
		register.findViewById(R.id.goRegister).performClick();
	}

	private void getCode() throws Exception {
		((TextView) register.findViewById(R.id.userPhone)).setText(MOBILE);
		register.findViewById(R.id.getPhoneCode).performClick();
		Ui.await(() -> "验证码已发送".equals(Ui.toast()));
	}

	@Test
	public void getCodeStartsTheCountdown() throws Exception {
		getCode();
		Thread.sleep(200);
		// One second of looper time after the reply should bring the countdown label to 59秒.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒", ((TextView) register.findViewById(R.id.getPhoneCode)).getText().toString());
	}

	@Test
	public void secondTapBeforeTheReplyStartsNoSecondCountdown() throws Exception {
		((TextView) register.findViewById(R.id.userPhone)).setText(MOBILE);
		register.findViewById(R.id.getPhoneCode).performClick();
		// Two taps before any reply must end in exactly one toast and a label of 59秒 after one
		// second.
		register.findViewById(R.id.getPhoneCode).performClick();
		Ui.await(() -> "验证码已发送".equals(Ui.toast()));
		assertTrue(Ui.workersEnded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("59秒", ((TextView) register.findViewById(R.id.getPhoneCode)).getText().toString());
	}

	@Test
	public void formChecksRunInOrder() {
		// Each call fixes the problem that the previous toast named, so the next check in order is
		// reached. The mobile is filled every time.
		fill("", "", "");
		assertEquals("请输入密码", Ui.toast());
		fill("12345", "", "");
		assertEquals("密码不能少于6位", Ui.toast());
		fill("123456", "123457", "");
		assertEquals("两次输入密码不一致", Ui.toast());
		fill("123456", "123456", "");
		assertEquals("手机验证码不能为空", Ui.toast());
	}

	@Test
	public void registerWithTheSentCodeOpensMain() throws Exception {
		// Login is opened first so the test can check that a successful registration finishes it
		// too, along with this screen.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		getCode();
		fill("123456", "123456", server.codes.get(MOBILE));
		Ui.await(() -> shadowOf(register).peekNextStartedActivity() != null);
		Ui.open(register, MainActivity.class);
		assertTrue(register.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongCodeToastsTheServersMsg() throws Exception {
		getCode();
		// Picks a code that differs from the one the server sent, whatever that was.
		String wrong = server.codes.get(MOBILE).equals("000000") ? "111111" : "000000";
		fill("123456", "123456", wrong);
		// The loading dialog must be gone as well, and no worker thread may be left.
		Ui.await(() -> "验证码错误".equals(Ui.toast()) && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Ui.workersEnded());
	}

	@Test
	public void noServerHidesTheLoadingDialogAndToasts() throws Exception {
		server.stop();
		// The input passes the form checks, so a request is really attempted.
		fill("123456", "123456", "123456");
		Ui.await(() -> "访问服务器失败".equals(Ui.toast()) && !ShadowDialog.getLatestDialog().isShowing());
	}
}
