/*
 * Feeds GATT events straight to the controller's callback and checks what listeners receive.
 * Notifications, reads, writes, RSSI and state changes must arrive in order. Only tx data and
 * successful rx writes may pass, and a failed discovery must leave notifications off. RSSI
 * smoothing must average the newest readings.
 */
package cn.dalbenor.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.util.Arrays;

public class GattCallbackTest extends BleCase {

	@Test
	public void gattEventsReachListeners() {
		BluetoothGatt g = connect(A);
		BluetoothGattCharacteristic tx = chr(g, BleUuids.txCharUuid());
		// Service discovery after connect has set ENABLE_NOTIFICATION_VALUE on tx's descriptor and
		// written it through the shadow gatt.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(BleUuids.extraCharUuid()).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
		tx.setValue("Bat=80");
		c.gattCallback.onCharacteristicChanged(g, tx);
		tx.setValue("Öl".getBytes(UTF_8));
		// A successful read of tx reaches listeners the same way as a notification, decoded as
		// UTF-8.
		c.gattCallback.onCharacteristicRead(g, tx, BluetoothGatt.GATT_SUCCESS);
		// sendBytes returns true for a connected tag; the written event arrives only after the
		// looper runs.
		assertTrue(c.sendBytes(A, "Alert".getBytes(UTF_8)));
		idle();
		shadowOf(g).setRssi(-70);
		g.readRemoteRssi();
		idle();
		c.gattCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		// -255 is the RSSI a tag has before its first reading.
		assertEquals(Arrays.asList("state " + A + " Connecting", "state " + A + " Connected", "data " + A + " Bat=80",
				"data " + A + " Öl", "written " + A + " Alert", "rssi " + A + " -255>-70", "state " + A + " Disconnected"), seen);
		assertEquals(ConnectionState.Disconnected, BleService.getConnectionState(A));
	}

	@Test
	public void quickStateChangesReachListenersEachInTurn() {
		BleDevice d = new BleDevice(A);
		d.setState(ConnectionState.Connecting);
		// Both quick changes arrive in order once the looper runs; the first is not lost to the
		// second.
		d.setState(ConnectionState.Connected);
		idle();
		assertEquals(Arrays.asList("state " + A + " Connecting", "state " + A + " Connected"), seen);
	}

	@Test
	public void onlyTxDataAndGoodRxWritesReachListeners() {
		BluetoothGatt g = connect(A);
		seen.clear();
		BluetoothGattCharacteristic tx = chr(g, BleUuids.txCharUuid()), rx = chr(g, BleUuids.rxCharUuid());
		tx.setValue("x");
		rx.setValue("y");
		// An rx change, a failed tx read, an rx read, a failed rx write and a tx write: none of
		// them reaches listeners.
		c.gattCallback.onCharacteristicChanged(g, rx);
		c.gattCallback.onCharacteristicRead(g, tx, BluetoothGatt.GATT_FAILURE);
		c.gattCallback.onCharacteristicRead(g, rx, BluetoothGatt.GATT_SUCCESS);
		c.gattCallback.onCharacteristicWrite(g, rx, BluetoothGatt.GATT_FAILURE);
		c.gattCallback.onCharacteristicWrite(g, tx, BluetoothGatt.GATT_SUCCESS);
		idle();
		assertEquals(Arrays.asList(), seen);
	}

	@Test
	public void failedDiscoveryLeavesNotificationsOff() {
		BluetoothGatt g = connect(A);
		BluetoothGattDescriptor d = chr(g, BleUuids.txCharUuid()).getDescriptor(BleUuids.extraCharUuid());
		d.setValue(new byte[] {0});
		// A failed discovery stops before the descriptor is written, so the value set here stays.
		c.gattCallback.onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
		assertArrayEquals(new byte[] {0}, d.getValue());
	}

	@Test
	public void rssiIsSmoothedWhenOnAndReportedWhenChanged() {
		BluetoothGatt g = connect(A);
		seen.clear();
		// Without smoothing, a repeated -70 is reported only once, as a change from -255.
		for (int rssi : new int[] {-70, -70}) {
			shadowOf(g).setRssi(rssi);
			g.readRemoteRssi();
			idle();
		}
		assertEquals(Arrays.asList("rssi " + A + " -255>-70"), seen);
		c.setRssiSmoothing(true, new float[] {0.25f, 0.5f, 0.25f});
		int[] got = new int[4];
		int i = 0;
		for (int rssi : new int[] {-60, -80, -70, -70}) {
			shadowOf(g).setRssi(rssi);
			g.readRemoteRssi();
			got[i++] = c.getDevice(A).getRssi();
		}
		// sorted strongest first, weighted by position, over the newest three; fewer are divided by their weights,
		// so a first reading comes back as itself (the rounding adds 0.5 and truncates: -60 reads -59, -70 -69)
		assertEquals(-59, got[0]);
		// Third: -60, -80 and -70 sort to -60, -70, -80 and weigh to exactly -70, which the
		// rounding turns into -69.
		assertEquals(-69, got[2]);
		// Fourth: the newest three, -80, -70 and -70, sort to -70, -70, -80; 0.25 × -70 + 0.5 ×
		// -70 + 0.25 × -80 = -72.5, plus 0.5 truncates to -72.
		assertEquals(-72, got[3]);
	}
}
