/*
 * Login screen that asks to switch Bluetooth on, sends the typed username and password as a form
 * POST on a background thread, and routes the outcome back to the UI thread through a Handler. The
 * worker thread parses the JSON reply, stores the token in the shared access_token field, and
 * posts the status as the message object. The handler then shows a toast, or on status 1 saves the
 * login state and token to preferences and opens MainActivity.
 */
package com.dorvinix.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvinix.app.MyApplication;
import com.dorvinix.app.util.Constant;
import com.dorvinix.http.HttpUtil;
import com.bravatro.lan.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	private EditText username, pd;
	private Button bt;
	private SharedPreferences userInfo;
	private TextView register;
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs on the UI
	 * thread and may touch views, which the posting thread never does.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// msg.obj carries the login status. 0 is a bad password, 1 is success and 2 is an unknown
		// user. Any other value, such as -1, means the server could not be reached or read.
		public void handleMessage(android.os.Message msg) {
			Constant.showLoadingView(Login.this, false);
			int judge = (Integer) msg.obj;
			switch (judge) {
			case 0:
				Constant.makeToast(Login.this, "用户名或密码错误,请重新登陆");
				break;
			case 1:
				userInfo = getSharedPreferences("UserInfo", MODE_PRIVATE);
				SharedPreferences.Editor userEditor = userInfo.edit();
				userEditor.putBoolean("isLogin", true);
				userEditor.putString("access_token", access_token);
				// commit writes synchronously, so the flag and token are stored before
				// MainActivity starts; finish then drops this screen from the back stack.
				userEditor.commit();
				Constant.makeToast(Login.this, "用户登陆成功");
				Intent intent = new Intent();
				intent.setClass(Login.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case 2:
				Constant.makeToast(Login.this, "用户名不存在");
				break;
			default:
				Constant.makeToast(Login.this, "访问服务器失败");
				break;
			}
		};
	};
	/**
	 * Set by the worker thread before it posts status 1, and read only by the handler's success
	 * case.
	 */
	private String access_token;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		MyApplication.addToActivityList(this);
		username = (EditText) this.findViewById(R.id.login_username);
		pd = (EditText) this.findViewById(R.id.login_pd);
		bt = (Button) this.findViewById(R.id.login_bt);
		register = (TextView) findViewById(R.id.register);
		openBluetoth();
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final String user_name = username.getText().toString();
				final String user_pd = pd.getText().toString();
				// Both fields must be non-empty; otherwise no request is sent and no spinner is
				// shown.
				if (!TextUtils.isEmpty(username.getText())
						&& !TextUtils.isEmpty(pd.getText())) {
					doPost(user_name, user_pd, handler);
					Constant.showLoadingView(Login.this, true);
				} else {
					Constant.makeToast(Login.this, "请输入账号和密码");
				}
			}
		});
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
	}


	private void openBluetoth(){
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth, so those devices are
		// skipped, and an adapter that is already on is left alone.
		if (blueadapter != null && !blueadapter.isEnabled()) {
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enabler.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			blueadapter.enable();
		}
	}

	private void doPost(final String user_name, final String user_pd,
			final Handler handler) {
		new Thread(new Runnable() {
			// Stays -1 unless the server's JSON is read whole. The handler toasts a failure for -1.
			private int status = -1;

			@Override
			public void run() {
				String uriAPI = getResources().getString(R.string.login);
				try {
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					BasicNameValuePair pair = new BasicNameValuePair("username",
							user_name);
					BasicNameValuePair pair1 = new BasicNameValuePair("password",user_pd);
					list.add(pair);
					list.add(pair1);
					String httpRequest = HttpUtil.doPost(uriAPI, list);
					// Only a reply that HttpUtil.isNotHttp accepts is parsed; otherwise status
					// stays -1.
					if (HttpUtil.isNotHttp(httpRequest)) {
						JSONObject jsonStr = new JSONObject(httpRequest);
						status = jsonStr.getInt("status");
						String msg = jsonStr.getString("msg");
						if (status == 1) {
							// A missing token here throws JSONException, which resets status to
							// -1, so a status 1 reply without access_token is reported as a
							// failure rather than a login.
							access_token = jsonStr.getString("access_token");
							Log.e("console", status + "-------------");
						}
					} else {
						System.out.println("访问服务器失败");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					// Needed because getInt may already have set status before a later read
					// failed; for example, status 1 followed by a missing msg would otherwise be
					// posted as 1.
					status = -1;
				}
				// status is boxed into msg.obj as an Integer, which the handler unboxes; the
				// handler does not read the what or arg values.
				Message message = handler.obtainMessage(1, 1, 1, status);
				handler.sendMessage(message);
			}
		}).start();
	}

}
