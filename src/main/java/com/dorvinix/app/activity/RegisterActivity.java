/*
 * Lets a user register: it checks the phone number, the password typed twice and an SMS code, then
 * posts them as a form on a background thread to the URL in the register string resource. A second
 * button posts the phone number to the getCode URL. On status 1 it starts a 60-second countdown,
 * driven by a Handler runnable that reposts itself every second and relabels the button. The
 * fields msg, status, isSend and count are shared by the UI thread, the worker threads and the
 * countdown runnable. The code button only acts while count is 0 and isSend is true.
 */
package com.dorvinix.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvinix.app.MyApplication;
import com.dorvinix.app.util.Constant;
import com.bravatro.lan.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private EditText userPhoneE, pwd1E, pwd2E, phoneCodeE;
	private Button getPhoneCode, register;
	private String userPhone, pwd1, pwd2, phoneCode;
	private String msg;
	/**
	 * Holds the server's status field from the latest response; the value 1 is treated as success
	 * by both requests.
	 */
	private int status;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from
	 * worker threads run on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Guards against overlapping code requests: it is cleared before a request thread starts and
	 * set again when that thread ends.
	 */
	private boolean isSend = true;
	/**
	 * Seconds left in the resend countdown; 0 means no countdown is running.
	 */
	private int count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);
		userPhoneE = (EditText) findViewById(R.id.userPhone);
		pwd1E = (EditText) findViewById(R.id.pwd1);
		pwd2E = (EditText) findViewById(R.id.pwd2);
		phoneCodeE = (EditText) findViewById(R.id.phoneCode);
		getPhoneCode = (Button) findViewById(R.id.getPhoneCode);
		register = (Button) findViewById(R.id.goRegister);
		onClick();
	}

	/**
	 * Called once from onCreate after every view field is assigned, since both listeners
	 * dereference those fields.
	 */
	private void onClick() {
		register.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// Inputs are read fresh on each click and trimmed, so surrounding spaces neither
				// count toward lengths nor reach the server.
				userPhone = userPhoneE.getText().toString().trim();
				pwd1 = pwd1E.getText().toString().trim();
				pwd2 = pwd2E.getText().toString().trim();
				phoneCode = phoneCodeE.getText().toString().trim();
				if (userPhone.length() != 13 && userPhone.equals("")) {
					Constant.makeToast(RegisterActivity.this, "请输入正确的手机号");
				} else if (pwd1 != null && pwd1.equals("")) {
					Constant.makeToast(RegisterActivity.this, "请输入密码");
				} else if (pwd1.length() < 6) {
					Constant.makeToast(RegisterActivity.this, "密码不能少于6位");
				} else if (pwd2 != null && pwd2.equals("")) {
					Constant.makeToast(RegisterActivity.this, "请输入确认密码");
				} else if (!pwd1.equals(pwd2)) {
					Constant.makeToast(RegisterActivity.this, "两次输入密码不一致");
				} else if (phoneCode.equals("") && phoneCode != null) {
					Constant.makeToast(RegisterActivity.this, "手机验证码不能为空");
				} else {
					// The checks run top to bottom and the first failure shows its toast; only
					// when all pass is the request sent.
					register(userPhone, pwd1, pwd2, phoneCode);
				}
			}
		});
		getPhoneCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userPhone = userPhoneE.getText().toString().trim();
				// Clicks while a request is out or during the countdown are ignored, so a second
				// code cannot be requested within 60 seconds of a successful one.
				if (count <= 0 && isSend) {
					if (userPhone != null) {
						// Cleared before the thread starts, so a second tap while the request is
						// in flight is ignored.
						isSend = false;
						PostPhoneCode(userPhone);
					}
				}
			}
		});
	}

	private void register(final String phoneNum, final String pwd,
			final String pwd2, final String PhoneCode) {
		// The loading view is shown before the thread starts, and each outcome in the worker hides
		// it again.
		Constant.showLoadingView(RegisterActivity.this, true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = getResources().getString(R.string.register);
				HttpPost request = new HttpPost(url);
				BasicNameValuePair pairPhone = new BasicNameValuePair("mobile",
						phoneNum);
				BasicNameValuePair pairPwd = new BasicNameValuePair("password",
						pwd);
				BasicNameValuePair pairPwd1 = new BasicNameValuePair(
						"password1", pwd2);
				BasicNameValuePair pairPhoneCode = new BasicNameValuePair(
						"code", PhoneCode);
				// The body is URL-encoded with the fields mobile, password, password1 and code.
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(pairPhone);
				pairs.add(pairPwd);
				pairs.add(pairPwd1);
				pairs.add(pairPhoneCode);
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(pairs);
					request.setEntity(httpEntity);
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(request);
					Log.i("TAG",
							String.valueOf(httpResponse.getStatusLine()
									.getStatusCode()));
					// Only a 200 response is parsed. Its JSON must contain msg and status,
					// otherwise the JSONException falls through to the catch and its failure
					// toast.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String text = EntityUtils
								.toString(httpResponse.getEntity(), "utf-8");
						JSONObject jsObj = new JSONObject(text);
						Log.i("TAG", jsObj.toString());
						msg = jsObj.getString("msg");
						status = jsObj.getInt("status");
						Log.i("TAG", msg);
						Log.i("TAG", String.valueOf(status));
						// Status 1 opens MainActivity, finishes this screen and removes the
						// tracked activities; any other status shows the server's msg and keeps
						// the form open.
						if (status == 1) {
							Constant.showLoadingView(RegisterActivity.this,
									false);
							Constant.makeToast(RegisterActivity.this, msg);
							Intent intent = new Intent(RegisterActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
							MyApplication.removeAllActivity();
						} else {
							Constant.showLoadingView(RegisterActivity.this, false);
							Constant.makeToast(RegisterActivity.this, msg);
						}
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						Constant.showLoadingView(RegisterActivity.this, false);
						Log.i("TAG", "register=访问地址不存在");
					} else {
						Constant.showLoadingView(RegisterActivity.this, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Constant.showLoadingView(RegisterActivity.this, false);
					Constant.makeToast(RegisterActivity.this, "访问服务器失败");
				}
			}
		}).start();
	}

	/**
	 * One countdown tick. PostPhoneCode sets count to 60; the first run after 1 s makes it 59 and
	 * reposts, and so on until the sixtieth run reaches 0. Then the button is relabeled, its
	 * background restored and no further post is made.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			count--;
			if (count <= 0) {
				count = 0;
				getPhoneCode.setText("重发验证码");
				getPhoneCode.setBackgroundResource(R.drawable.getcode_selector);
				// Drops any copies of this runnable still queued, so the finished countdown cannot
				// tick again.
				handler.removeCallbacks(runnable);
			} else {
				handler.postDelayed(runnable, 1000);
				getPhoneCode.setText(String.valueOf(count) + "秒");
				isSend = true;
			}

		}
	};

	private void PostPhoneCode(final String Phone) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The code endpoint receives only the mobile field.
				String urlCode = getResources().getString(R.string.getCode);
				HttpPost postCode = new HttpPost(urlCode);
				BasicNameValuePair pairPhone = new BasicNameValuePair("mobile",
						Phone);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(pairPhone);
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(pairs);
					postCode.setEntity(httpEntity);
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(postCode);
					Log.i("TAG",
							String.valueOf(httpResponse.getStatusLine()
									.getStatusCode()));
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String text = EntityUtils
								.toString(httpResponse.getEntity(), "utf-8");
						JSONObject jsonObject = new JSONObject(text);
						Log.i("TAG", jsonObject.toString());
						msg = jsonObject.getString("msg");
						status = jsonObject.getInt("status");
						// The server's message is shown whatever the status is.
						Constant.makeToast(RegisterActivity.this, msg);
						if (status == 1) {
							isSend = false;
							count = 60;
							// The first tick runs one second later on the main thread through the
							// handler; the background change goes through runOnUiThread because
							// this is a worker thread.
							handler.postDelayed(runnable, 1000);
							runOnUiThread(new Runnable() {
								public void run() {
									getPhoneCode
											.setBackgroundResource(R.drawable.black_gray_shape);
								}
							});
						}
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						Constant.makeToast(RegisterActivity.this,
								"PostPhoneCode=访问地址不存在");
						Log.i("TAG", "PostPhoneCode=访问地址不存在");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Constant.makeToast(RegisterActivity.this, "访问服务器失败");
				}
				// The request is over: the code button takes clicks again (the countdown still holds
				// them after a sent code).
				isSend = true;
			}
		}).start();
	}
}
