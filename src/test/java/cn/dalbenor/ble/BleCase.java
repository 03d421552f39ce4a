/*
 * Base for the BLE library tests under Robolectric. Before each test it drops any earlier
 * controller and builds one as a passed licence check would. It stops the sync timer so queued
 * packets stay put, enables the shadow radio and registers the test as device, scan and beacon
 * listener. Callbacks append short strings to seen or the event objects to events, which tests
 * compare with expected lists. Helpers connect a tag through the shadow GATT and run the main
 * looper, where the library posts its callbacks.
 */
package cn.dalbenor.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** The library behind its licence check, with this case as every kind of listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleCase implements DeviceListener, ScanListener, BeaconListener {
	/**
	 * Well-formed MAC strings, since getRemoteDevice rejects malformed addresses.
	 */
	static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", C = "AA:BB:CC:DD:EE:03";
	final List<String> seen = new ArrayList<>();
	final List<Object> events = new ArrayList<>();
	BleController c;
	ShadowBluetoothAdapter radio;

	@Before
	public void behindLicence() throws Exception {
		// Cancels the tracker timers of any controller left by an earlier test before reset drops
		// it, so they stop running into this one.
		quiet(BleService.controller);
		BleTestState.reset();
		BleTestState.passLicence(RuntimeEnvironment.getApplication());
		// With the sync timer stopped, tests either read the queue untouched or drive their own
		// DeviceSyncTask by calling run.
		BleTestState.stopSync();
		c = BleService.controller;
		radio = shadowOf(c.bluetoothAdapter);
		radio.setEnabled(true);
		BleService.registerListener(this, true);
		c.scanListeners.add(this);
		c.beaconListeners.add(this);
	}

	@After
	public void tearDown() throws Exception {
		quiet(BleService.controller);
		BleTestState.reset();
	}

	static void quiet(BleController controller) {
		if (controller != null) {
			// Only these two timers; the connection manager's and the sync task's timers are
			// cancelled by BleTestState.reset.
			controller.scanResultTracker.timer.cancel();
			controller.beaconTracker.timer.cancel();
		}
	}

	static void idle() {
		// Runs the tasks queued on the main looper so far, which is where listener callbacks
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for what a library timer thread posts. */
	void waitFor(String event) throws Exception {
		// Polls up to 60 times at 50 ms, about three seconds, running the looper each time so that
		// posts from a timer thread are delivered.
		for (int i = 0; i < 60 && !seen.contains(event); i++) {
			Thread.sleep(50);
			idle();
		}
		// The message is the whole seen list, so a failure shows what did arrive.
		org.junit.Assert.assertTrue(seen.toString(), seen.contains(event));
	}

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = c.bluetoothAdapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** A known tag, connected as connectDevice and the radio do it, with the UART service. */
	BluetoothGatt connect(String address) {
		// The device must be known to the connection manager before connectDevice, whose gatt is
		// read right after.
		c.connectionManager.addDevice(new BleDevice(address));
		c.connectDevice(address);
		idle();
		return radioConnects(c.getDevice(address).gatt);
	}

	BluetoothGatt radioConnects(BluetoothGatt gatt) {
		// Mirrors a tag: tx notifies and can be read and carries the descriptor that enables
		// notifications, while rx accepts writes.
		BluetoothGattService uart = new BluetoothGattService(BleUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleUuids.txCharUuid(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(BleUuids.extraCharUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.rxCharUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		// Registered before the connected callback, so the service discovery that follows finds
		// the UART service.
		shadowOf(gatt).addDiscoverableService(uart);
		// Calls the controller's callback directly, as the radio would after connecting.
		c.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	static BluetoothGattCharacteristic chr(BluetoothGatt gatt, java.util.UUID uuid) {
		return gatt.getService(BleUuids.serviceUuid()).getCharacteristic(uuid);
	}

	/** A 62-byte scan record, as the radio delivers it, with the given bytes from index at. */
	static byte[] record(int at, int... bytes) {
		// Zero-filled, so only the given bytes differ; record(5, 0x4C, 0x00) sets r[5] and r[6],
		// and bytes past index 61 throw.
		byte[] r = new byte[62];
		for (int i = 0; i < bytes.length; i++) r[at + i] = (byte) bytes[i];
		return r;
	}

	/**
	 * Each callback logs a compact line such as "state AA:BB:CC:DD:EE:01 Connected", so tests can
	 * compare exact sequences; scan results and beacon updates go only to events.
	 */
	@Override public void onDeviceEvent(DeviceEvent e) { seen.add("event " + e.address + " " + e.found); events.add(e); }
	@Override public void onRssiChanged(String a, int o, int n) { seen.add("rssi " + a + " " + o + ">" + n); }
	@Override public void onStateChanged(String a, ConnectionState o, ConnectionState n) { seen.add("state " + a + " " + n); }
	@Override public void onDataReceived(String a, byte[] d, String t) { seen.add("data " + a + " " + t); }
	@Override public void onDataWritten(String a, byte[] d, String t) { seen.add("written " + a + " " + t); }
	@Override public void onScanResult(String a, ScanResult r) { events.add(r); }
	@Override public void onDeviceLost(String a) { seen.add("lost " + a); }
	@Override public void onBeaconUpdate(BeaconEvent e) { events.add(e); }
}
