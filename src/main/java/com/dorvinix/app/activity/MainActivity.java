/*
 * Finds a Bluetooth LE meter by name, reads its measurement, shows it on a dial and uploads it.
 * Start-up begins a scan and binds BluetoothLeService. The first device whose name contains
 * SampleGattAttributes.BLUETOOTHNAME stops the scan, and the service connects to its address, with
 * its broadcasts coming back to mGattUpdateReceiver. After service discovery, matching
 * characteristics are subscribed. Each data broadcast is parsed into testValue, drawn on the
 * needle and graded against the period picked in the spinner. The upload button posts testValue
 * with examtime and the stored access_token on a worker thread, and handler reports the outcome on
 * the main thread, opening ShowDataActivity when the server accepts it.
 */
package com.dorvinix.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvinix.app.BluetoothLeService;
import com.dorvinix.app.MyApplication;
import com.dorvinix.app.SampleGattAttributes;
import com.dorvinix.app.util.Constant;
import com.bravatro.lan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

@SuppressLint({ "NewApi", "ResourceAsColor" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) 
public class MainActivity extends Activity implements OnClickListener{
	private TextView btn;//上传按钮
	private BluetoothGatt mBluetoothGatt;
	private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器
	private BluetoothLeService mBluetoothLeService;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private SharedPreferences userInfo;
	private int mConnectionState = STATE_DISCONNECTED;


	// mDeviceAddress stays null until bluetoothConnect picks a device, so onRestart and onDestroy
	// use it to tell whether scanning must resume and whether the receiver was registered; postMsg
	// is written by the upload thread and read later by handler.
	private String mDeviceAddress,bluetoothName,access_token,strResult,postMsg,uuid;
	private TextView value;//血糖值显示	
	private ImageView iv_zhen, iv_clock;//表针，表盘
	private TextView testText;//上面底部测量结果
	private LinearLayout tooltip;
	private Spinner spinner;
	private TextView title;
	private ImageView rightImg,leftImg,textIcon;
	private RotateAnimation rotateAnimation;//旋转对象
	
	// testValue holds the last parsed reading, 0 meaning none or already uploaded. testType is the
	// dial's full scale times 10 and examtime the period code sent to the server; 80 and 1 match
	// spinner position 0, and the spinner listener changes both together (120 and 4 for position
	// 1).
	private float testValue,testType=80;
	// status2 is the server's status from the last upload, 1 when accepted, and 0 when the request
	// or its parsing did not complete.
	private int examtime=1,status2;//测量时间段，上传结果状态
	
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is the service's LocalBinder, so the service object is called directly in
			// this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// mDeviceAddress is set only by bluetoothConnect; if the meter was found before
			// binding finished, onRunt skipped its connect because mBluetoothLeService was still
			// null, and the connect below makes up for it.
			if (!mBluetoothLeService.initialize()) {
				Log.e("console", "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that onRunt skips its connect while no service is bound.
			mBluetoothLeService = null;
		}
	};
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		MyApplication.addToActivityList(this);
		onInitView();
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		access_token=userInfo.getString("access_token", "");
		mBluetoothAdapter.startLeScan(mLeScanCallback);// 开始搜索设备
		
		// BIND_AUTO_CREATE creates the service if it is not running; unbindService in onDestroy
		// pairs with this bind.
		Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
		// 启动服务
		bindService(gattServiceIntent, mServiceConnection,BIND_AUTO_CREATE);
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void onClick(View v) {
	}
	
	// Must run after setContentView, because every findViewById here looks in that layout; it also
	// fills the spinner and wires the upload and settings listeners.
	private void onInitView(){
		btn=(TextView) findViewById(R.id.commit);
		value = (TextView) findViewById(R.id.value);// 血糖值
		iv_zhen = (ImageView) findViewById(R.id.pointer);//表针
		iv_clock = (ImageView) findViewById(R.id.panelimage);//表盘
		testText=(TextView) findViewById(R.id.testText);//下部检测结果显示
		tooltip = (LinearLayout) findViewById(R.id.tooltip);//判断的标识显示框
		spinner   = (Spinner) findViewById(R.id.select_btn);	
		//头部
		title=(TextView) findViewById(R.id.title);
		rightImg=(ImageView) findViewById(R.id.rightImg);
		leftImg=(ImageView) findViewById(R.id.leftImg);
		//中间判断的标识
		textIcon=(ImageView) findViewById(R.id.icon);
		//初始化
		rightImg.setImageResource(R.drawable.me_setting);
        leftImg.setVisibility(View.GONE);
        title.setText("5D-8B血糖检测");
        value.setText("0.0");
		//下拉框的内容
	     List<String> data_list = new ArrayList<String>();         
	     // The order is fixed: position 0 is fasting and position 1 is two hours after a meal, as
	     // the switch in the listener expects.
	     data_list.add("空腹");
	     data_list.add("餐后两小时");
	     //适配器    
	     ArrayAdapter<String> arr_adapter= new ArrayAdapter<String>(MainActivity.this,R.layout.select_food_text, data_list);
	     //设置样式     
	     arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     //加载适配器    
	     spinner.setAdapter(arr_adapter);   
	     //给下拉框的条目设置监听器
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
            //parent：代表组件Spinner本身，可用its来表示;
			//view：代表显示项的视图；
			//postion：代表显示项在数据源中的索引；
			//id：代表当前选择项的ID号 
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// A Spinner also reports its first selection once the adapter is set, so case 0
				// runs at start-up. Each case changes the dial face, the full scale and examtime
				// together, then swings the needle back to 0 so an old angle does not sit on the
				// new scale.
				switch (position) {
				case 0:
					testType=80;
					examtime=1;//1代表空腹
					value.setText("0.0");//先置0
					iv_clock.setBackgroundResource(R.drawable.food_before);
					animation(0,testType);		
					break;
				case 1:
					testType=120;
					examtime=4;//4代表餐后两小时
					value.setText("0.0");//先置0
					iv_clock.setBackgroundResource(R.drawable.food_after);
					animation(0,testType);	
					break;
				default:
					break;
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}  

		});
		/***********上传按钮的点击事件*************/
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// analysisData assigns testValue even when it rejects the reading, hence three
				// cases: 0 (nothing measured or reset after upload) asks for a measurement, a
				// value above 1 is posted, and one in (0, 1], such as 0.5 from a raw byte of 5 or
				// exactly 1.0, asks to measure again.
				if (testValue <= 0) {
					Constant.makeToast(MainActivity.this, "请测量后再点击上传！");
				} else if (testValue > 1) {
					PostRequest(testValue, examtime);
				} else {
					Constant.makeToast(MainActivity.this, "测量错误，请重新检测！！");
				}
			}
		});
        rightImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	// 显示下面的底部字和显示的标识
	private void showDataText(float reading,int time) {
		// time is the examtime code; only 1 and 4 change the text, colour and icon, and any other
		// code leaves them as they were. Both share the low bands below 3.8; fasting treats up to
		// 6.1 as normal and 7.0 or more as very high, after a meal the limits are 7.7 and 11.0.
		// Example: 5.0 at time 1 is normal and green, 8.0 at time 4 is raised and yellow.
		if (time == 1) {
			if(reading>0&&reading<2.8){
				testText.setText("您的血糖很低");
				testText.setTextColor(getResources().getColor(R.color.text_red));
				textIcon.setImageResource(R.drawable.icon_r);
			}else if(reading>2.8&&reading<3.8){
				testText.setText("您的血糖偏低");
				testText.setTextColor(getResources().getColor(R.color.text_yellow));
				textIcon.setImageResource(R.drawable.icon_y);
			}else if(reading>3.8&&reading<6.1){
				testText.setText("您的血糖正常");
				testText.setTextColor(getResources().getColor(R.color.text_green));
				textIcon.setImageResource(R.drawable.icon_g);
			}else if(reading>6.1&&reading<7.0){
				testText.setText("您的血糖偏高");
				testText.setTextColor(getResources().getColor(R.color.text_yellow));
				textIcon.setImageResource(R.drawable.icon_y);
			}else if(reading>=7.0){
				testText.setText("您的血糖很高");
				testText.setTextColor(getResources().getColor(R.color.text_red));
				textIcon.setImageResource(R.drawable.icon_r);
			}
		} else if (time == 4) {
			if(reading>0&&reading<2.8){
				testText.setText("您的血糖很低");
				testText.setTextColor(getResources().getColor(R.color.text_red));
				textIcon.setImageResource(R.drawable.icon_r);
			}else if(reading>2.8&&reading<3.8){
				testText.setText("您的血糖偏低");
				testText.setTextColor(getResources().getColor(R.color.text_yellow));
				textIcon.setImageResource(R.drawable.icon_y);
			}else if(reading>3.8&&reading<7.7){
				testText.setText("您的血糖正常");
				testText.setTextColor(getResources().getColor(R.color.text_green));
				textIcon.setImageResource(R.drawable.icon_g);
			}else if(reading>7.7&&reading<11.0f){
				testText.setText("您的血糖偏高");
				testText.setTextColor(getResources().getColor(R.color.text_yellow));
				textIcon.setImageResource(R.drawable.icon_y);
			}else if(reading>=11.0f){
				testText.setText("您的血糖很高");
				testText.setTextColor(getResources().getColor(R.color.text_red));
				textIcon.setImageResource(R.drawable.icon_r);
			}
		}
	}

	// 底部图片的出现动画， 以及中间文字的显示
	private void toolTipAnimation() {
		// analysisData makes tooltip visible before calling this, so the entry animation is
		// actually seen.
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.hyperspace_in);
		tooltip.setAnimation(animation);
		animation.start();
	}
	
	/**
	 * 旋转表针动画
	 * @param reading 测量值
	 * @param fullScale 表盘满刻度对应的值（乘以10后）
	 * */	
	private void animation(float reading,float fullScale) {// 从0度旋转到与测量值成比例的角度
		// The angle is linear, and fullScale is the full-scale value times 10. With 80 (fasting), a
		// reading of 7.5 gives 271 / 80 * 75 ≈ 254°, and 8.0 reaches the full 271°. With 120
		// (after meal), the full 271° is reached at 12.0.
		rotateAnimation = new RotateAnimation(0f, 271f / fullScale * (reading * 10), Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);// 停留到最终位置
		rotateAnimation.setDuration(2000);// 动画播放2秒钟
		iv_zhen.startAnimation(rotateAnimation);// 启动动画
	}
	
	protected void onStop() {
		super.onStop();
		// Stops the scan by passing the same callback object given to startLeScan, which is how
		// the adapter identifies it.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The scan that onStop stopped starts again while no meter has been found.
		if (mDeviceAddress == null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onRunt registered the receiver once a meter was found.
		if (mDeviceAddress != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		// Pairs with bindService in onCreate.
		unbindService(mServiceConnection);
	}
	// Time of the last back press that showed the exit hint; starting at 0 makes the first press
	// always show it.
	long exitTime=0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key never reaches super here: a press more than 2000 ms after the last hint
		// shows the hint again, a press within 2000 ms finishes. Example: presses at 0 ms and 1500
		// ms exit; presses at 0 ms and 2500 ms show the hint twice.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Constant.makeToast(MainActivity.this, "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	// 扫描到蓝牙回调的方法
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Results are posted to the UI thread, so bluetoothConnect, the receiver registration
			// in onRunt and the field writes all happen on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// This local shadows the field; bluetoothConnect copies it into the field for
					// later log lines.
					String bluetoothName = device.getName();
					Log.i("bluetoothName", "蓝牙地址="+device.getAddress());
					Log.i("bluetoothName", "bluetoothName=" + bluetoothName);
					// Unnamed devices are skipped, and a match is any name containing
					// SampleGattAttributes.BLUETOOTHNAME anywhere, not only as a prefix.
					if (bluetoothName != null) {
						if (bluetoothName.indexOf(SampleGattAttributes.BLUETOOTHNAME) != -1) {
							bluetoothConnect(bluetoothName, device);
						}
					}
				}
			});
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("ACTION", "action=" + action);
			// Actions arrive only after onRunt registers this receiver with
			// makeGattUpdateIntentFilter; mConnected follows the connect and disconnect
			// broadcasts, and the services branch is what triggers subscription.
			if (ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
				Constant.makeToast(MainActivity.this, "血糖仪设备连接成功！");
				Log.e("console", "蓝牙连接成功！----" + bluetoothName);
			} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				Constant.makeToast(MainActivity.this, "蓝牙已断开！请重新连接蓝牙设备");
				Log.e("console", "蓝牙断开!");
			} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// 遍历所有的服务和特征值，并订阅需要的特征值
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
				Log.e("console", "ACTION_GATT_SERVICES_DISCOVERED");
			} else if (ACTION_DATA_AVAILABLE.equals(action)) {
				//接收到的蓝牙设备返回的数据
				analysisData(intent.getStringExtra(EXTRA_DATA));
			}
		}
	};
	
	/********************获取到数据，分析后显示***********************/
	public void analysisData(String bData) {
		float a;
		Log.e("console", "获得数据+++++" + bData);
			// bData must be non-null and at least six characters long, or substring throws. The
			// character four from the end must be F, and the two before it are read as one hex
			// byte. Example: for "004BF000" index 4 holds F and "4B" is 75, giving 7.5. Any other
			// shape leaves testValue and the display unchanged.
			if (bData.substring(bData.length() - 4, bData.length() - 3).equals("F")) {
				String results = bData.substring(bData.length() - 6,bData.length() - 4);
				Log.i("TAG", "截取信息===" + results);
				// Two hex digits span 0 to 0xFF, so readings run from 0.0 to 25.5.
				a = Integer.parseInt(bData.substring(bData.length() - 6,bData.length() - 4), 16);
				Log.i("TAG", "a=" + a);// 十六进制转换成十进制
				// a is a float, so this divides in floating point: 75 gives 7.5, not 7.
				testValue= a / 10;//计算出血糖值
				Log.i("TAG", "testValue=" + testValue);
				Log.e("console", "测量结果为：" + testValue + "mmol/L");
				// The rejected value stays in testValue, and the upload button checks it again; a
				// reading under 1 comes from a raw byte below 10.
				if (testValue < 1) {
					Constant.makeToast(this, "测量错误,请重新检测！");
				} else {
					value.setText(String.valueOf(testValue));
					// testType is the full scale picked in the spinner, so the needle angle and
					// the grade from showDataText refer to the same period.
					animation(testValue, testType);// 显示在中间的空白处，并产生动画
					tooltip.setVisibility(View.VISIBLE);// 现实眼睛状的图标以及动画
					toolTipAnimation();// 眼睛的动画
					showDataText(testValue, examtime);//中间显示的结果是高还是低
				}
			}
	}
	
	/**************************数据上传到服务器*****************************/
	HttpResponse httpResponse = null;
	// time is the examtime code (1 or 4). This runs on a worker thread because
	// Android forbids network calls on the main thread. The outcome goes back through handler, so
	// the UI is only touched on the main thread.
	private void PostRequest(final float reading, final int time) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String uriAPI=getResources().getString(R.string.uploadData);
				HttpPost httpRequest=new HttpPost(uriAPI);
				
				// mBluetoothLeService must be bound by now; the id is read at upload time and kept
				// in the uuid field for the log lines.
				uuid = mBluetoothLeService.getUUID();
				BasicNameValuePair uuid_param=new BasicNameValuePair("deviceid", uuid);
				BasicNameValuePair time_param=new BasicNameValuePair("examtime", String.valueOf(time));
				BasicNameValuePair token_param=new BasicNameValuePair("access_token", String.valueOf(access_token));
				BasicNameValuePair data_param=new BasicNameValuePair("examdata", String.valueOf(reading));
				// The form carries deviceid, examtime, access_token and examdata, with examtime as
				// the code 1 or 4 and examdata as the float's text, for example 7.5.
				List<NameValuePair> params_post = new ArrayList<NameValuePair>();
				params_post.add(uuid_param);
				params_post.add(time_param);
				params_post.add(token_param);
				params_post.add(data_param);
				// A request that fails leaves status 0 and this message, not the last upload's; a reply
				// from the server replaces both.
				status2 = 0;
				postMsg = "访问服务器失败";
				try{
					// Building the form entity and executing the request both sit inside the try,
					// so an encoding or IO error goes straight to the catch and the defaults above
					// stay.
					HttpEntity httpEntity = new UrlEncodedFormEntity(params_post);
					httpRequest.setEntity(httpEntity);
					httpResponse = new DefaultHttpClient().execute(httpRequest);
					Log.e("console", "post="+httpRequest.toString());
					Log.i("HttpStatusCode", String.valueOf(httpResponse.getStatusLine().getStatusCode()));
					//响应码=响应体
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");//得到响应体转换成字符串
						JSONObject jsonObject = new JSONObject(strResult);
							status2 =jsonObject.getInt("status");
							postMsg = jsonObject.getString("msg");
						if (status2 == 1) {//判断服务器接受后的回复
							Log.e("console", strResult+"************************");
							Log.e("console", "上传成功" + "==cardnum=null" + "deviceid=" + uuid + "，examtime=" + time+ ",examdata="+reading);
						} else {
							Log.e("console", "上传失败" + "==cardnum=null" + "deviceid=" + uuid + "，examtime=" + time + ",examdata="+reading);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();	
				}
				// what, arg1 and arg2 are all 1 and handleMessage ignores them; only obj, the
				// boxed status2, chooses the branch, while the text shown comes from the postMsg
				// field.
				Message msg = handler.obtainMessage(1, 1, 1,status2);
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/*将返回的msg用Toast显示*/
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On status 1 the extras are copied as strings before testValue is reset, so
			// ShowDataActivity receives the uploaded value and a second tap asks for a new
			// measurement; any other status only shows the message and keeps the reading for
			// another try.
			if((Integer)msg.obj==1){
				Constant.makeToast(MainActivity.this, postMsg);
				Intent intent =new Intent(MainActivity.this, ShowDataActivity.class);
				intent.putExtra("Value", String.valueOf(testValue));
				intent.putExtra("access_token", String.valueOf(access_token));
				intent.putExtra("examtime", String.valueOf(examtime));
				MainActivity.this.startActivity(intent);
				value.setText("0.0");//先置0
				testValue=0;
				animation(0,testType);	
				tooltip.setVisibility(View.INVISIBLE);//让文字消失
			}else{
				Constant.makeToast(MainActivity.this, postMsg);
			}
		}
	};
	
	/****************连接满足条件的蓝牙******************/
	private void bluetoothConnect(String bluetoothName, BluetoothDevice device) {
		// Stopping the scan keeps later matches from connecting again; the address recorded here
		// is what onRunt connects to and what onRestart and onDestroy test. mConnected is set
		// before any connect broadcast, and the receiver updates it afterwards.
		this.bluetoothName=bluetoothName;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);// 停止扫描
		mConnected = true;
		mDeviceAddress=device.getAddress();//获得装置的地址
		onRunt();
	}
	
	// Iterates through the supported GATT Services/Characteristics and
	// subscribes to the characteristic that carries the measurement.
	@SuppressLint("NewApi") 
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) 
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list returns without subscribing to anything.
		if (gattServices == null) return;
		
		String uuid = null;

		mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			Log.e("console", "1 gatt Characteristic"+uuid);
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			// Loops through available Characteristics.
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
				Log.e("console", "2 gatt Characteristic: "+uuid);
				// UUID.toString gives lowercase hex, so this lowercase literal matches; every
				// characteristic in any service whose UUID text contains it gets notifications
				// enabled and one read request.
				if (uuid.contains("2a18"))//获得数据
				{
					mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
					mBluetoothLeService.readCharacteristic(gattCharacteristic);
				}
			}
		}
	}

	// The receiver is registered here, not in onCreate, which is why onDestroy unregisters only
	// when mDeviceAddress is set. On API 33 and later the flag variant is used, and
	// RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching it.
	protected void onRunt() {
		Log.e("console", "蓝牙开始");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
		// When the service is not bound yet, onServiceConnected makes the connect with the same
		// address instead.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d("console", "Connect request result=" + result);
			if (mNotifyCharacteristic != null) {
				mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
				mNotifyCharacteristic = null;
			}
		}
	}

	// mGattUpdateReceiver tests exactly these four actions, so one added there must also be added
	// here.
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
	private static final int STATE_DISCONNECTED = 0; /* 当前状态：已经断开 */
	private static final int STATE_CONNECTING = 1; /* 当前状态：连接中 */
	private static final int STATE_CONNECTED = 2;	/* 当前状态：已经连接 */
	private boolean mConnected = false;	/* 是否已建立连接 */
	// mGattUpdateReceiver compares these strings with Intent.getAction, and EXTRA_DATA is the key
	// under which the receiver reads the string passed to analysisData.
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";// 连接成功
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";// 连接断开
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";// 发现GATT服务
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";// 收到蓝牙发送的信道信息
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";// 额外的数据
	public final static String SEARCH_HISTORY = "search_history";
}
