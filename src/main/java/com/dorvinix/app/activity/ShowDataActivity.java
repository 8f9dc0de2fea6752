/*
 * Fills three labels from the start intent's Value and examtime extras, and closes itself when the
 * left image is tapped.
 */
package com.dorvinix.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.lan.R;

/**
 * Shows the reading that MainActivity has just uploaded, with its period.
 */
public class ShowDataActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_data);
		((TextView) findViewById(R.id.title)).setText("测量结果");
		((TextView) findViewById(R.id.value)).setText(getIntent().getStringExtra("Value") + " mmol/L");
		// examtime 1 is fasting, 4 is two hours after a meal, as MainActivity sends them.
		((TextView) findViewById(R.id.period)).setText("4".equals(getIntent().getStringExtra("examtime")) ? "餐后两小时" : "空腹");
		ImageView leftImg = (ImageView) findViewById(R.id.leftImg);
		leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
