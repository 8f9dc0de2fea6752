/*
 * Tests the measuring screen end to end with MeterStandIn and ServerStandIn. Each test binds the
 * service, opens MainActivity, lets the meter answer the scan and then has it notify readings.
 * Idling the main looper delivers the connection and the service's broadcasts. The tests then
 * check the dial value, the verdict text with its colour and icon, the needle's final rotation,
 * and what an upload sent to the server.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatro.lan.R;
import com.dorvinix.app.activity.MainActivity;
import com.dorvinix.app.activity.ShowDataActivity;
import com.dorvinix.http.HttpUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MeterStandIn;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private ServerStandIn server;
	private MeterStandIn meter;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new ServerStandIn();
		meter = new MeterStandIn(ADDRESS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void connect() {
		main = Ui.main();
		meter.advertise();
		// The meter posts its connection report to the main looper, so nothing is connected until
		// idle runs.
		idle();
		assertEquals("血糖仪设备连接成功！", Ui.toast());
	}

	private void measure(double reading) {
		// measure returns false unless the app is connected and has written the notification
		// descriptor, so this assertion also proves the subscription.
		assertTrue(meter.measure(reading));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private float needleDegrees() {
		Animation rotation = main.findViewById(R.id.pointer).getAnimation();
		// The animation needs sizes before getTransformation. Asking for the transformation at its
		// duration, from start time 0, gives the end state.
		rotation.initialize(10, 10, 10, 10);
		rotation.setStartTime(0);
		Transformation end = new Transformation();
		rotation.getTransformation(rotation.getDuration(), end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		// m[0] and m[3] hold the cosine and sine of the rotation, so atan2 returns its angle
		// within -180 to 180 degrees.
		return (float) Math.toDegrees(Math.atan2(m[3], m[0]));
	}

	@Test
	public void readingTurnsTheNeedleAndShowsTheVerdict() {
		connect();
		measure(7.5);
		assertEquals("7.5", text(R.id.value));
		// Worked number: 271/80 × 75 = 254.06 degrees for 7.5, which atan2 reports as 254.06 − 360
		// = −105.94.
		assertEquals(271f / 80 * 75 - 360, needleDegrees(), 0.1);
		assertEquals("您的血糖很高", text(R.id.testText));
		assertEquals(main.getColor(R.color.text_red), ((TextView) main.findViewById(R.id.testText)).getCurrentTextColor());
		assertEquals(R.drawable.icon_r, resId(((ImageView) main.findViewById(R.id.icon)).getDrawable()));
		meter.disconnect();
		idle();
		assertEquals("蓝牙已断开！请重新连接蓝牙设备", Ui.toast());
	}

	@Test
	public void scanMatchBeforeTheServiceIsBoundStillConnects() {
		Ui.bindService();
		// Only create runs and the looper has not idled, so the meter's scan result arrives before
		// the service connection is handled. The connection toast must still follow once idle
		// runs.
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		meter.advertise();
		assertNull(Ui.toast());
		idle();
		assertEquals("血糖仪设备连接成功！", Ui.toast());
		measure(5.0);
		assertEquals("您的血糖正常", text(R.id.testText));
	}

	@Test
	public void scanStartsAgainOnReturnBeforeTheMeterIsFound() {
		Ui.bindService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Going through pause, stop, restart and resume before the meter appears checks that a
		// scan is running again after the return.
		main = controller.pause().stop().restart().resume().get();
		meter.advertise();
		idle();
		assertEquals("血糖仪设备连接成功！", Ui.toast());
	}

	@Test
	public void afterMealSwitchesTheDialAndThresholds() {
		connect();
		measure(7.5);
		((Spinner) main.findViewById(R.id.select_btn)).setSelection(1);
		idle();
		assertEquals(R.drawable.food_after, resId(main.findViewById(R.id.panelimage).getBackground()));
		// Switching the period clears the dial to 0.0. The same 7.5 then counts as normal after a
		// meal instead of very high.
		assertEquals("0.0", text(R.id.value));
		measure(7.5);
		assertEquals("您的血糖正常", text(R.id.testText));
	}

	@Test
	public void readingBelowOneIsAnError() {
		connect();
		measure(0.5);
		assertEquals("测量错误,请重新检测！", Ui.toast());
		assertEquals("0.0", text(R.id.value));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tooltip).getVisibility());
		main.findViewById(R.id.commit).performClick();
		assertEquals("测量错误，请重新检测！！", Ui.toast());
	}

	@Test
	public void verdictThresholdsForBothPeriods() {
		connect();
		// Rows sit next to the boundaries. Fasting, 2.7 and 2.9 give different verdicts, as do 6.9
		// and 7.0; after a meal, 7.6 and 7.8 differ, and so do 10.9 and 11.0.
		Object[][] fasting = { { 2.7, "很低" }, { 2.9, "偏低" }, { 3.9, "正常" }, { 6.2, "偏高" }, { 6.9, "偏高" }, { 7.0, "很高" } };
		Object[][] afterMeal = { { 7.6, "正常" }, { 7.8, "偏高" }, { 10.9, "偏高" }, { 11.0, "很高" } };
		for (Object[] row : fasting) {
			measure((Double) row[0]);
			assertEquals("fasting " + row[0], "您的血糖" + row[1], text(R.id.testText));
		}
		((Spinner) main.findViewById(R.id.select_btn)).setSelection(1);
		idle();
		for (Object[] row : afterMeal) {
			measure((Double) row[0]);
			assertEquals("after a meal " + row[0], "您的血糖" + row[1], text(R.id.testText));
		}
	}

	@Test
	public void uploadOpensShowDataAndResetsTheDial() throws Exception {
		Ui.registerUser(server, "13800000003", "secret3");
		String reply = HttpUtil.doPost(app().getString(R.string.login), Arrays.asList(
				new BasicNameValuePair("username", "13800000003"), new BasicNameValuePair("password", "secret3")));
		String token = new JSONObject(reply).getString("access_token");
		// The token is stored in UserInfo, where a completed login leaves it.
		app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
		connect();
		measure(7.5);
		main.findViewById(R.id.commit).performClick();
		Ui.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The server records each upload as address, examtime and value: the meter's address, 1
		// for fasting, and 7.5.
		assertEquals(List.of(ADDRESS + " 1 7.5"), server.readings.get("13800000003"));
		ShowDataActivity show = Ui.open(main, ShowDataActivity.class);
		assertEquals("7.5 mmol/L", ((TextView) show.findViewById(R.id.value)).getText().toString());
		assertEquals("空腹", ((TextView) show.findViewById(R.id.period)).getText().toString());
		// Once ShowDataActivity is started, the dial is back at 0.0, so a second tap only asks for
		// a new measurement.
		assertEquals("0.0", text(R.id.value));
		main.findViewById(R.id.commit).performClick();
		assertEquals("请测量后再点击上传！", Ui.toast());
		measure(6.5);
		server.stop();
		main.findViewById(R.id.commit).performClick();
		Ui.await(() -> "访问服务器失败".equals(Ui.toast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		// A failed upload keeps the reading on the dial and starts no screen.
		assertEquals("6.5", text(R.id.value));
	}

	@Test
	public void uploadWithUnknownTokenToastsTheServersMsg() throws Exception {
		connect();
		measure(7.5);
		main.findViewById(R.id.commit).performClick();
		Ui.await(() -> "登录已失效,请重新登录".equals(Ui.toast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		// With no token stored, the server refuses the upload and records nothing.
		assertTrue(server.readings.isEmpty());
	}

	@Test
	public void backTwiceExits() {
		main = Ui.main();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only toasts; the second, dispatched straight after it, finishes the
		// activity.
		assertEquals("再按一次退出程序", Ui.toast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	private static Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
