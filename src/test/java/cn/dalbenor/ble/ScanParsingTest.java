/*
 * Feeds raw advertising records through the scan callback and checks what comes out: iBeacon
 * layouts become a ScanResult, Eddystone frames become BeaconData merged per address, and any
 * other record becomes a found BleDevice with its parsed data blocks. scan() stands in for the
 * platform's callback, and idle() lets the events it posts reach events in scan order. Later tests
 * check the gates in front of the listeners: the RSSI floor, ScanFilter bounds, the blacklist and
 * whitelist, and the parser's offset and length limits.
 */
package cn.dalbenor.ble;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class ScanParsingTest extends BleCase {
	static final String UUID = "a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", D = "AA:BB:CC:DD:EE:04";
	/**
	 * Eddystone URL frame after a flags block: 15 bytes of service data hold frame type 0x10, the
	 * tx byte 0xEB, read as the signed -21, scheme byte 1, which comes out as https, and then the
	 * text ab.cn.
	 */
	static final byte[] URL = record(0, 2, 1, 6, 3, 3, 0xAA, 0xFE, 15, 0x16, 0xAA, 0xFE, 0x10, 0xEB, 1, 'a', 'b', '.', 'c', 'n');
	/**
	 * Eddystone UID frame for the same service: frame type 0, the same -21 tx byte, a ten-byte
	 * namespace 01..0a and a six-byte instance b1..b6, which end up as identifier and
	 * serialNumber.
	 */
	static final byte[] UID = record(0, 2, 1, 6, 3, 3, 0xAA, 0xFE, 23, 0x16, 0xAA, 0xFE, 0, 0xEB,
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xB1, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6);

	/** An iBeacon record whose 02 15 stands at i + 2: major 258, minor 7, tx power -59. */
	static byte[] ibeacon(int i) {
		// The UUID bytes A0..AF at i + 4 read back as UUID. Major is 1 * 256 + 2 = 258, from i +
		// 20 and i + 21. Minor is 0 * 256 + 7 = 7, since i + 22 is left zero.
		byte[] r = record(i + 2, 2, 0x15);
		for (int k = 0; k < 16; k++) r[i + 4 + k] = (byte) (0xA0 + k);
		r[i + 20] = 1;
		r[i + 21] = 2;
		r[i + 23] = 7;
		r[i + 24] = (byte) -59;
		return r;
	}

	static String blocks(BleDevice d) throws Exception {
		// dataBlocks is private, so it is read by reflection; its toString prints each block as a
		// byte list, length byte first.
		Field f = BleDevice.class.getDeclaredField("dataBlocks");
		f.setAccessible(true);
		return f.get(d).toString();
	}

	void scan(String address, String name, int rssi, byte[] record) {
		c.scanCallback.onLeScan(device(address, name), rssi, record);
	}

	@Test
	public void scanResultsReachTheirListeners() throws Exception {
		scan(A, "iTag", -60, ibeacon(5));
		scan(B, "Eddy", -70, URL);
		scan(C, "JW-ALARM", -65, record(0, 2, 1, 6, 4, 9, 'T', 'a', 'g'));
		idle();
		// Events arrive in scan order: the iBeacon first, the Eddystone URL second, and third the
		// plain record, which neither parser takes, as a DeviceEvent.
		ScanResult r = (ScanResult) events.get(0);
		assertEquals(UUID + " 258 7 -59 -60 " + A + " iTag",
				r.uuid + " " + r.major + " " + r.minor + " " + r.txPower + " " + r.rssi + " " + r.address + " " + r.name);
		BeaconData b = ((BeaconEvent) events.get(1)).beacon;
		assertEquals(B + " https -21 ab.cn -70", b.address + " " + b.scheme + " " + b.flags + " " + b.host + " " + b.rssi);
		DeviceEvent e = (DeviceEvent) events.get(2);
		assertTrue(e.found);
		assertSame(c.getDevice(C), e.device);
		// 84, 97, 103 are the name bytes T, a, g after length 4 and type 9.
		assertEquals("[[2, 1, 6], [4, 9, 84, 97, 103]]", blocks(e.device));
		// A second sighting of C updates the same BleDevice and its RSSI instead of creating a new
		// one.
		scan(C, "JW-ALARM", -55, record(0, 2, 1, 6));
		assertSame(e.device, c.getDevice(C));
		assertEquals(-55, e.device.getRssi());
		// With a negative timeout, waitFor passes only once A's iBeacon result is reported lost.
		c.timeout = -1;
		waitFor("lost " + A);
	}

	@Test
	public void unseenDisconnectedTagIsReportedLost() throws Exception {
		scan(C, "Tag", -65, record(0, 2, 1, 6));
		c.timeout = -1;
		// The running timer is cancelled and cleared before startTimeoutTimer builds a new one, so
		// the new check runs under timeout -1; C, never connected, is then reported with found
		// false.
		c.connectionManager.timer.cancel();
		c.connectionManager.timer = null;
		c.connectionManager.startTimeoutTimer();
		waitFor("event " + C + " false");
	}

	@Test
	public void weakOrUnfilteredResultsAreDropped() {
		ScanFilter f = new ScanFilter();
		// The filter holds the UUID in upper case without dashes, so a match also shows the forms
		// are normalised before they are compared.
		f.uuid = UUID.toUpperCase().replace("-", "");
		f.minMajor = 258;
		c.scanFilters.add(f);
		// -99 passes and -100 is dropped, so -100 is the first RSSI that is cut.
		scan(A, "a", -99, ibeacon(5));
		scan(B, "b", -100, ibeacon(5));
		ScanFilter g = new ScanFilter();
		g.maxMinor = 6;
		c.scanFilters.add(g);
		// C passes f, with its UUID and major 258, but fails g because minor 7 exceeds 6, and it
		// is dropped. So a result must satisfy every filter in the list.
		scan(C, "c", -50, ibeacon(5));
		assertEquals(Collections.singleton(A), c.scanResultTracker.results.keySet());
	}

	@Test
	public void uidFrameMergesIntoTheSameBeacon() {
		// Both frames come from B with no name. The UID frame fills identifier and serialNumber on
		// the BeaconData the URL frame created, keeps scheme, host and flags, and moves -70 into
		// previousRssi.
		scan(B, null, -70, URL);
		scan(B, null, -75, UID);
		idle();
		BeaconData b = c.beaconTracker.store.getBeacon(B);
		assertEquals("https ab.cn -21 0102030405060708090a b1b2b3b4b5b6 -70>-75",
				b.scheme + " " + b.host + " " + b.flags + " " + b.identifier + " " + b.serialNumber + " " + b.previousRssi + ">" + b.rssi);
		assertSame(b, ((BeaconEvent) events.get(1)).beacon);
	}

	boolean found(String address, String name) {
		// A flags-only record, so whether a BleDevice appears depends only on the name checks.
		scan(address, name, -50, record(0, 2, 1, 6));
		return c.getDevice(address) != null;
	}

	@Test
	public void blacklistWinsAndAnEmptyWhitelistLetsAllThrough() {
		c.blacklist.add("X");
		// The blacklisted name is refused even while the whitelist is empty, and any other name
		// passes.
		assertFalse(found(A, "X"));
		assertTrue(found(B, "Y"));
		BleService.addWhitelistName("X");
		BleService.addWhitelistName("Z");
		// Once the whitelist has names, X is still refused because the blacklist is checked too, Y
		// is refused for not being listed, and Z at the same address D then passes.
		assertFalse(found(C, "X"));
		assertFalse(found(D, "Y"));
		assertTrue(found(D, "Z"));
	}

	@Test
	public void iBeaconParserOffsetsAndFixedPrefixes() {
		BluetoothDevice d = device(A, "n");
		// The fields of ibeacon(2) end at index 26, yet a 29-byte copy is refused, so the parser
		// asks for a longer record than the fields alone.
		assertNull(IBeaconParser.parse(d, -60, Arrays.copyOf(ibeacon(2), 29)));
		// The 02 15 marker is accepted at indexes 4 to 7 and refused at 8.
		for (int i = 2; i <= 5; i++) assertEquals(UUID, IBeaconParser.parse(d, -60, ibeacon(i)).uuid);
		assertNull(IBeaconParser.parse(d, -60, ibeacon(6)));
		// Two other four-byte prefixes at index 3 are accepted as well, and each gives a zero
		// UUID, major and minor with tx -55.
		for (int[] p : new int[][] {{0x2d, 0x24, 0xbf, 0x16}, {0xad, 0x77, 0x00, 0xc6}}) {
			ScanResult r = IBeaconParser.parse(d, -60, record(3, p));
			assertEquals("00000000-0000-0000-0000-000000000000 0 0 -55", r.uuid + " " + r.major + " " + r.minor + " " + r.txPower);
		}
		// The same kind of prefix at index 2, sent through the callback, still reaches the
		// listeners as a ScanResult for A.
		c.scanCallback.onLeScan(d, -60, record(2, 0x2d, 0x24, 0xbf, 0x16));
		idle();
		assertEquals(A, ((ScanResult) events.get(0)).address);
	}

	@Test
	public void scanFilterBoundsAndUuidForms() {
		ScanResult r = new ScanResult();
		r.uuid = UUID;
		r.major = 5;
		r.minor = 9;
		ScanFilter f = new ScanFilter();
		// An empty filter matches every result, but never null.
		assertTrue(f.matches(r));
		assertFalse(f.matches(null));
		// Spaces, dots, commas and letter case in the filter's UUID are ignored in the comparison.
		f.uuid = "A0A1A2A3 A4A5.A6A7,A8A9AAABACADAEAF";
		f.minMajor = f.maxMajor = 5;
		f.minMinor = f.maxMinor = 9;
		assertTrue(f.matches(r));
		// -1 leaves a bound open. Each row sets one bound that excludes major 5 or minor 9: min
		// major 6, max major 4, min minor 10, max minor 8.
		for (long[] m : new long[][] {{6, -1, -1, -1}, {-1, 4, -1, -1}, {-1, -1, 10, -1}, {-1, -1, -1, 8}}) {
			ScanFilter g = new ScanFilter();
			g.minMajor = m[0];
			g.maxMajor = m[1];
			g.minMinor = m[2];
			g.maxMinor = m[3];
			assertFalse(g.matches(r));
		}
		f.uuid = UUID.replace('a', 'b');
		assertFalse(f.matches(r));
		// UUID text that is too short or empty normalises to null, and a null UUID never equals
		// another.
		assertNull(UuidUtils.normalizeUuid("a0a1"));
		assertNull(UuidUtils.normalizeUuid(""));
		assertFalse(UuidUtils.sameUuid(null, UUID));
		// A four-digit UUID does not match the full 128-bit one.
		f.uuid = "180f";
		assertFalse(f.matches(r));
	}

	@Test
	public void advertisingBlocksStopAtZeroLengthOrOverrun() throws Exception {
		BleDevice d = new BleDevice(A);
		// The zero length byte at index 3 ends the parse, so the name block after it is never
		// read.
		d.setRawData(new byte[] {2, 1, 6, 0, 3, 9, 65, 66});
		assertEquals("[[2, 1, 6]]", blocks(d));
		// The length-5 block would run past the end of the six-byte array, so it is dropped and
		// parsing stops.
		d.setRawData(new byte[] {2, 1, 6, 5, 9, 65});
		assertEquals("[[2, 1, 6]]", blocks(d));
	}
}
