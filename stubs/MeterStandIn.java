/*
 * Nothing happens on its own: each advertisement, reading and disconnection is triggered by a test
 * call.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dorvinix.app.SampleGattAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A plain stand-in for the Bluetooth LE glucose meter, which these machines lack, under Robolectric's
 * Bluetooth shadows: it advertises its name to the app's scans, accepts a GATT connection, offers one
 * service with the measurement characteristic (uuid ...2a18..., with its client configuration
 * descriptor) and, once the app has subscribed, notifies a frame for a reading. It can drop the
 * connection too.
 */
public class MeterStandIn {
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
			UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"),
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private BluetoothGatt gatt;
	public final BluetoothDevice device;

	public MeterStandIn(String address) {
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("BLE " + SampleGattAttributes.BLUETOOTHNAME + " Glucose");
		measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(measurement);
		// Like a real link, the connection is reported after connectGatt has returned.
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			shadowOf(newGatt).addDiscoverableService(service);
			shadowOf(newGatt).allowCharacteristicNotification(measurement);
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
		});
	}

	/** Advertises the meter to every LE scan that is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	/**
	 * Notifies the frame for a reading: the reading times 10 as one byte, 0xF0, then one more byte.
	 * Returns false when the app is not connected or has not subscribed.
	 */
	public boolean measure(double reading) {
		if (gatt == null || !shadowOf(gatt).isConnected() || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				measurement.getDescriptor(CLIENT_CONFIG).getValue())) {
			return false;
		}
		byte[] frame = { (byte) Math.round(reading * 10), (byte) 0xF0, (byte) 0xAB };
		measurement.setValue(frame);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, frame);
		return true;
	}

	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}
}
