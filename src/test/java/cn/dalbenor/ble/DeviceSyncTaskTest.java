/*
 * Steps DeviceSyncTask by hand through its state machine: each run call is one tick, and until
 * counts the ticks needed to reach a state. The tests cover the full cycle from adding the GATT
 * service through scanning, connecting, sending and waiting to checking Bluetooth. They also check
 * that scanning is skipped when no tag wants to connect and that a refused connection times out.
 * Packets for disconnected tags must stay queued, and connected tags' RSSI must be read in turn.
 */
package cn.dalbenor.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import cn.dalbenor.ble.DeviceSyncTask.SyncState;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;

public class DeviceSyncTaskTest extends BleCase {

	/** The controller's sync task, started as initialize starts it but without its real timer. */
	DeviceSyncTask task() throws Exception {
		DeviceSyncTask t = new DeviceSyncTask();
		// The timer is cancelled before start, so nothing ticks on its own and each tick happens
		// only when a test calls run.
		t.timer = new Timer();
		t.timer.cancel();
		t.start(c);
		Field f = BleController.class.getDeclaredField("syncTask");
		f.setAccessible(true);
		f.set(c, t);
		return t;
	}

	static int until(DeviceSyncTask t, SyncState s) {
		int ticks = 0;
		// The 1000-tick cap turns a stuck state machine into a failed assertion instead of a hung
		// test.
		while (t.state != s && ticks < 1000) {
			t.run();
			ticks++;
		}
		assertEquals(s, t.state);
		return ticks;
	}

	@Test
	public void cycleRunsThroughEveryState() throws Exception {
		DeviceSyncTask t = task();
		BleDevice tag = new BleDevice(A);
		tag.autoConnect = true;
		c.connectionManager.addDevice(tag);
		// With a tag set to auto-connect, one tick reaches AddingServiceToMobileGatt and one more
		// reaches Scanning.
		assertEquals(1, until(t, SyncState.AddingServiceToMobileGatt));
		assertEquals(1, until(t, SyncState.Scanning));
		assertNotNull(c.gattServer.getService(BleUuids.serviceUuid()).getCharacteristic(BleUuids.rxCharUuid()));
		// After setScanInterval(300) the scan takes 20 further ticks to reach Connecting, leaving
		// the countdown at 0.
		BleService.setScanInterval(300);
		t.run();
		assertTrue(radio.getLeScanCallbacks().contains(c.scanCallback));
		assertEquals(20, until(t, SyncState.Connecting));
		assertEquals(0, t.scanCountdown);
		// Leaving Scanning stops the scan, so the radio holds no scan callbacks.
		assertFalse(c.isScanning());
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		t.run();
		assertEquals(ConnectionState.Connecting, tag.getState());
		// The connection is completed by hand, so the next tick finds the tag connected.
		BluetoothGatt g = radioConnects(tag.gatt);
		assertEquals(1, until(t, SyncState.SendingData));
		BleService.sendText(A, "Bat?");
		assertEquals(1, until(t, SyncState.ScanningInterval));
		// The packet queued before SendingData is written to the tag's gatt and leaves the queue
		// before the interval starts.
		assertArrayEquals("Bat?".getBytes(UTF_8), shadowOf(g).getLatestWrittenBytes());
		assertEquals(0, MessageQueue.getInstance().size());
		// ScanningInterval takes 21 ticks here before Bluetooth is checked again.
		assertEquals(21, until(t, SyncState.CheckingBluetoothStatus));
		radio.setEnabled(false);
		// With the radio off, one tick reaches TurningOnBluetooth and the controller switches the
		// adapter back on.
		assertEquals(1, until(t, SyncState.TurningOnBluetooth));
		assertTrue(c.bluetoothAdapter.isEnabled());
	}

	@Test
	public void scanningIsSkippedWithNothingToConnectAndKeptForMinusOne() throws Exception {
		DeviceSyncTask t = task();
		t.state = SyncState.CheckingBluetoothStatus;
		// Starting from CheckingBluetoothStatus with no tags, Scanning lasts one tick and the
		// radio never scans.
		assertEquals(1, until(t, SyncState.Scanning));
		assertEquals(1, until(t, SyncState.Connecting));
		assertFalse(c.isScanning());
		assertEquals(1, until(t, SyncState.SendingData));
		t.state = SyncState.Scanning;
		// A countdown of -1 still leaves Scanning after 20 ticks, but the value stays -1 instead
		// of reaching 0.
		t.scanCountdown = -1;
		t.run();
		assertTrue(c.isScanning());
		assertEquals(20, until(t, SyncState.Connecting));
		assertEquals(-1, t.scanCountdown);
	}

	@Test
	public void connectingEndsAfterTimeoutWhenTheRadioRefuses() throws Exception {
		DeviceSyncTask t = task();
		t.state = SyncState.Connecting;
		c.setConnected(A, true);
		// Every connect attempt throws, as a refusing radio would.
		shadowOf(c.bluetoothAdapter.getRemoteDevice(A)).setGattConnectionInterceptor(gatt -> {
			throw new IllegalStateException("busy");
		});
		// Connecting gives up after 21 ticks and the tag falls back to Disconnected.
		assertEquals(21, until(t, SyncState.SendingData));
		assertEquals(ConnectionState.Disconnected, c.getDevice(A).getState());
	}

	@Test
	public void packetForADisconnectedTagWaitsInTheQueue() throws Exception {
		DeviceSyncTask t = task();
		BluetoothGatt g = connect(A);
		t.state = SyncState.SendingData;
		// B is not connected, so its packet waits; A's packet is written even though it was queued
		// later.
		BleService.sendText(B, "Sleep");
		BleService.sendText(A, "Alert=True");
		assertEquals(21, until(t, SyncState.Scanning));
		assertArrayEquals("Alert=True".getBytes(UTF_8), shadowOf(g).getLatestWrittenBytes());
		assertEquals(Arrays.asList("Sleep"), BleTestState.queuedTexts());
	}

	@Test
	public void rssiIsReadFromConnectedTagsInTurnEvery500ms() throws Exception {
		DeviceSyncTask t = task();
		t.state = SyncState.ScanningInterval;
		// A long interval keeps the task in ScanningInterval for all six runs below.
		t.intervalDuration = 100000;
		BluetoothGatt ga = connect(A), gb = connect(B);
		connect(C);
		shadowOf(ga).setRssi(-50);
		shadowOf(gb).setRssi(-60);
		// Backdating by 4 seconds puts A and B in the RSSI rotation; C, connected just now, is
		// left out.
		c.getDevice(A).stateChangedTime -= 4000;
		c.getDevice(B).stateChangedTime -= 4000;
		String first = t.nextAddress(), second = t.nextAddress();
		assertEquals(new HashSet<>(Arrays.asList(A, B)), new HashSet<>(Arrays.asList(first, second)));
		// nextAddress alternates between the two, so the third call returns the first again.
		assertEquals(first, t.nextAddress());
		t.lastAddress = C;
		// An address outside the rotation, such as C, restarts it at the first.
		assertEquals(first, t.nextAddress());
		// Six ticks read both A and B, while C keeps its initial -255.
		for (int i = 0; i < 6; i++) t.run();
		assertEquals(-255, c.getDevice(C).getRssi());
		assertEquals(-50, c.getDevice(A).getRssi());
		assertEquals(-60, c.getDevice(B).getRssi());
	}
}
