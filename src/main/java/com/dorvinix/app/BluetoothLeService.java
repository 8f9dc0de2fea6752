/*
 * Keeps one GATT link to a remote device and turns its callbacks into broadcasts. A client binds,
 * takes the instance from LocalBinder, calls initialize and then connect with an address. A
 * connected report starts service discovery. After the discovered broadcast, the client can list
 * services, read a characteristic or subscribe to it. Read results and notifications both leave
 * through broadcastData as hex text, and each broadcast is limited to this app's package.
 * Unbinding closes and clears the link, after which the GATT methods return without doing
 * anything.
 */
package com.dorvinix.app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dorvinix.app.activity.MainActivity;
import com.dorvinix.app.util.IStundent;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the glucose meter and broadcasts its events
 * with MainActivity's actions.
 */
public class BluetoothLeService extends Service implements IStundent {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it is what asks the remote side to send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until connect and again after onUnbind; every method that uses it checks for null
	 * first.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set by connect and not cleared on unbind, so getUUID still returns the last address.
	 */
	private String mBluetoothDeviceAddress;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(MainActivity.ACTION_GATT_CONNECTED));
				// Discovery starts only on a connected report; its outcome arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(MainActivity.ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so the client never hears that services are
			// ready.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(MainActivity.ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}
	};

	// The value's bytes as upper-case hex with no separators, as MainActivity.analysisData reads it.
	private void broadcastData(byte[] data) {
		// Null or empty values send nothing. Example: the bytes 0x4B, 0xF0, 0xAB give "4BF0AB";
		// %02X prints a negative byte such as 0xF0 in its two-digit unsigned form.
		if (data == null || data.length == 0) return;
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02X", b));
		}
		Intent intent = new Intent(MainActivity.ACTION_DATA_AVAILABLE);
		intent.putExtra(MainActivity.EXTRA_DATA, hex.toString());
		broadcastUpdate(intent);
	}

	private void broadcastUpdate(Intent intent) {
		// Setting the package keeps the broadcast to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Must run before connect, which refuses to work while the adapter is null.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w("console", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Returning true only means the request was made; the connected or disconnected state
		// comes later through onConnectionStateChange.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	// Also writes the client configuration descriptor, which the meter needs to start notifying.
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) return;
		// The local flag only routes incoming notifications to mGattCallback. Without a descriptor
		// the remote is never asked, and the method ends after setting that flag.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	// The connected meter's address, sent as deviceid with each upload.
	@Override
	public String getUUID() {
		return mBluetoothDeviceAddress;
	}
}
