/*
 * Tests BleService as a facade. A refused licence check must leave the controller with no adapter
 * and no sync task. Sends, connects and disconnects must reach the queue, the controller and the
 * shadow radio. The RSSI distance and level conversions must give fixed values.
 */
package cn.dalbenor.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BleServiceTest extends BleCase {

	@Test
	public void licenceCheckRefuses() throws Exception {
		// Undoes the base setup, so initialize runs its own licence check from a clean state.
		quiet(c);
		BleTestState.reset();
		assertFalse(BleService.initialize(RuntimeEnvironment.getApplication(), true, 25000));
		assertEquals("BleLib expired!!!", ShadowToast.getTextOfLatestToast());
		assertNull(BleService.controller.bluetoothAdapter);
		// syncTask is private, so reflection reads it; null shows that initialize stopped before
		// starting sync.
		java.lang.reflect.Field config = BleController.class.getDeclaredField("syncTask");
		config.setAccessible(true);
		assertNull(config.get(BleService.controller));
	}

	@Test
	public void facadeQueuesConnectsAndDisconnects() {
		BleService.sendText(A, "Bat? é");
		// The packet stays at the head of the queue because the base setup stopped the sync timer.
		Packet p = MessageQueue.getInstance().current();
		assertEquals(A, p.address);
		// The text is encoded as UTF-8, so é takes two bytes.
		assertArrayEquals("Bat? é".getBytes(UTF_8), p.data);
		BleService.setConnected(A, true);
		assertTrue(c.getDevice(A).autoConnect);
		// Setting a tag to auto-connect starts a scan, which shows as the controller's callback
		// registered with the radio.
		assertTrue(radio.getLeScanCallbacks().contains(c.scanCallback));
		assertEquals(ConnectionState.Disconnected, BleService.getConnectionState(A));
		c.connectDevice(A);
		BluetoothGatt g = radioConnects(c.getDevice(A).gatt);
		assertTrue(BleService.isDeviceConnected(A));
		BleService.setConnected(A, false);
		// Turning auto-connect off closes the gatt as well as clearing the flag.
		assertTrue(shadowOf(g).isClosed());
		assertFalse(c.getDevice(A).autoConnect);
		assertEquals(ConnectionState.Disconnected, BleService.getConnectionState(A));
		BleService.disconnect(A);
		// disconnect forgets the device entirely, whereas setConnected false kept it known.
		assertNull(BleService.getDevice(A));
		assertEquals(ConnectionState.Disconnected, BleService.getConnectionState(B));
	}

	@Test
	public void distanceAndLevel() {
		// Matches 10^((-59 - -69) / (10 × 2)) = 10^0.5 ≈ 3.162.
		assertEquals(3.162, BleService.rssiToDistance(-69, 2, -59), 0.001);
		// With the same reading of -70, raising the third argument from -80 to -50 raises the
		// level from 3 to 5, and a reading of -95, below -90, gives 0.
		assertEquals(3, BleService.distanceToLevel(-70, -90, -80));
		assertEquals(5, BleService.distanceToLevel(-70, -90, -50));
		assertEquals(0, BleService.distanceToLevel(-95, -90, -80));
	}
}
