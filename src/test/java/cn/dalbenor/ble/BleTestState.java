/*
 * Test support that reaches into the library's package-private and private state. passLicence
 * builds the controller parts initialize would after its licence check. stopSync and reset cancel
 * timers and clear statics between tests. The other helpers add devices, read the queue as text
 * and inject received data. The controller and the queue are static, so reset must run after each
 * test, or their timers and queued packets carry into the next one.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;

/**
 * Builds, for tests, the state that BleController.initialize sets up once its licence check has
 * passed, and resets the library's static state between tests.
 */
public final class BleTestState {

	/** The context, manager, adapter and a started sync task, as the rest of initialize builds them. */
	public static void passLicence(Context context) throws Exception {
		// Reuses a controller if one exists, so calling this twice still leaves one controller.
		BleController controller = BleService.controller != null ? BleService.controller : new BleController();
		controller.context = context;
		// Under Robolectric this adapter is the shadow that BleCase enables.
		controller.bluetoothManager = (BluetoothManager) context.getApplicationContext()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		controller.bluetoothAdapter = controller.bluetoothManager.getAdapter();
		DeviceSyncTask task = new DeviceSyncTask();
		// start is given the controller directly; the private syncTask field is then set by
		// reflection.
		task.start(controller);
		Field config = BleController.class.getDeclaredField("syncTask");
		config.setAccessible(true);
		config.set(controller, task);
		BleService.controller = controller;
	}

	/** Stops the sync task's timer, so that queued packets stay where a test can read them. */
	public static void stopSync() throws Exception {
		Field config = BleController.class.getDeclaredField("syncTask");
		config.setAccessible(true);
		DeviceSyncTask task = (DeviceSyncTask) config.get(BleService.controller);
		// The null checks let this run when passLicence was never called or the task has no timer.
		if (task != null && task.timer != null) {
			task.timer.cancel();
		}
	}

	/** A tag known to the controller, in the given state, with the given RSSI. */
	public static BleDevice addDevice(String address, ConnectionState state, int rssi) {
		BleDevice device = new BleDevice(address);
		BleService.controller.connectionManager.addDevice(device);
		device.setState(state);
		device.setRssi(rssi);
		return device;
	}

	/** The packets queued for the tags, as text. */
	public static java.util.List<String> queuedTexts() {
		java.util.List<String> texts = new java.util.ArrayList<>();
		// Reads the queue field directly, so nothing is taken off it; each packet is decoded as
		// UTF-8, the way sendText encodes.
		for (Packet packet : MessageQueue.getInstance().queue) {
			texts.add(new String(packet.data, java.nio.charset.StandardCharsets.UTF_8));
		}
		return texts;
	}

	/** Data from a tag, handed to the listeners as the controller hands it (posted to the main looper). */
	public static void receive(String address, String text) {
		BleService.controller.notifyDataReceived(address, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** No controller and an empty queue, as before the app's first start. */
	public static void reset() throws Exception {
		if (BleService.controller != null) {
			stopSync();
			// Also cancels the connection manager's timer, which BleCase.quiet does not cover.
			BleService.controller.connectionManager.timer.cancel();
		}
		BleService.controller = null;
		// Clearing the instance gives the next test an empty queue.
		MessageQueue.instance = null;
	}
}
