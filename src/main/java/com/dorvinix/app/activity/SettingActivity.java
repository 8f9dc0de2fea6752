/*
 * Shows a settings screen with the app version, and shows the logout button only when the UserInfo
 * preferences report a login. Logout wipes those preferences, opens Login, then finishes this
 * screen and removes the tracked activities.
 */
package com.dorvinix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvinix.app.MyApplication;
import com.dorvinix.app.util.Constant;
import com.bravatro.lan.R;

public class SettingActivity extends Activity {
	private LinearLayout update;
	private TextView title;
	private ImageView leftimg;
	private Button exitBtn;
	private TextView versionText;
	/**
	 * The private "UserInfo" preferences file; its editor is created once in onCreate and used by
	 * the logout button.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userEditor;
	private boolean isLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		userInfo = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Defaults to true, so when no flag is stored, for example after logout clears the file,
		// the button is still shown.
		isLogin = userInfo.getBoolean("isLogin", true);
		userEditor = userInfo.edit();
		// Must run after isLogin and userEditor are set, since the view setup and listeners read
		// them.
		onInitView();
	}

	private void onInitView() {
		update = (LinearLayout) findViewById(R.id.update);
		versionText = (TextView) findViewById(R.id.version_text);
		versionText.setText(Constant.getVersionName(SettingActivity.this));
		title = (TextView) findViewById(R.id.title);
		leftimg = (ImageView) findViewById(R.id.leftImg);
		exitBtn = (Button) findViewById(R.id.exitBtn);
		if(isLogin)
		{
			exitBtn.setVisibility(View.VISIBLE);
		}else{
			// GONE also frees the button's space in the layout instead of leaving a blank gap.
			exitBtn.setVisibility(View.GONE);
		}
		title.setText("设置");
		onInitEvent();
	}

	private void onInitEvent() {
		leftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes every key in UserInfo, not just the login flag, and commit writes
				// synchronously before Login starts.
				userEditor.clear();
				userEditor.commit();
				Intent intent = new Intent(SettingActivity.this,Login.class);
				startActivity(intent);
				finish();
				MyApplication.removeAllActivity();
			}
		});
	}

}
