/*
 * Stores tags, settings and lost records through TagDao, SettingsDao and LostDao, each keyed by a
 * MAC, then reads, updates and deletes them. Two MACs are stored in every test so each check also
 * shows that work on one MAC leaves the other's rows alone.
 */
package cn.dalbenor.luggage_tag.storage;

import static org.junit.Assert.*;

import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private static final String A = "DD:00:00:00:00:01", B = "DD:00:00:00:00:02";

	@Test
	public void tagsStoreFindUpdateDeleteByMac() {
		TagDao.insertTag(new Tag(A, "Bag"));
		TagDao.insertTag(new Tag(B, "Case"));
		Tag tag = TagDao.findFirstTag(A);
		tag.name = "Red bag";
		tag.markedForDelete = true;
		// Changes made to the found object reach storage only through updateTag.
		TagDao.updateTag(tag);
		assertTrue(TagDao.hasTag(A));
		assertEquals("Red bag", TagDao.getTagName(A));
		assertTrue(TagDao.getTagsByMac(A).get(0).markedForDelete);
		TagDao.deleteTagsByMac(A);
		assertNull(TagDao.findFirstTag(A));
		assertEquals(1, TagDao.getAllTags().size());
		// Once A is gone, getTagName gives the default JW-ALARM instead of null.
		assertEquals("JW-ALARM", TagDao.getTagName(A));
		assertEquals("Case", TagDao.getTagName(B));
	}

	@Test
	public void settingsStoreFindUpdateDeleteByMac() {
		for (String mac : new String[] {A, B}) {
			Settings2 s = new Settings2();
			s.mac = mac;
			s.alertSound = "Ringtone 1";
			SettingsDao.insertSettings(s);
		}
		Settings2 s = SettingsDao.findFirstSettings(A);
		s.alarmOnReturn = true;
		s.alertTime = 20;
		s.alertDistance = 15.5;
		s.alertSound = "Ringtone 3";
		// updateSettings must report success with true.
		assertTrue(SettingsDao.updateSettings(s));
		s = SettingsDao.findFirstSettings(A);
		assertTrue(s.alarmOnReturn);
		// Never set, so it must stay false through insert and update.
		assertFalse(s.alarmOnOutOfRange);
		assertEquals(20, s.alertTime);
		assertEquals(15.5, s.alertDistance, 0.001);
		assertEquals("Ringtone 3", s.alertSound);
		assertEquals("Ringtone 1", SettingsDao.findFirstSettings(B).alertSound);
		SettingsDao.deleteSettingsByMac(A);
		assertFalse(SettingsDao.hasSettings(A));
		assertTrue(SettingsDao.hasSettings(B));
	}

	@Test
	public void lostRecordsNewestFirstDeleteOneOrAllOfMac() {
		// Inserted out of time order, with 2000 under B, so A's read must sort: 3000 before 1000.
		for (long t : new long[] {1000, 3000, 2000}) {
			LostRecord r = new LostRecord();
			r.mac = t == 2000 ? B : A;
			r.timeTick = t;
			r.lat = 1.5;
			r.address = "Main St";
			LostDao.insertLostRecord(r);
		}
		List<LostRecord> a = LostDao.getLostRecordsByMac(A);
		assertEquals(3000, a.get(0).timeTick);
		assertEquals(1000, a.get(1).timeTick);
		assertEquals("Main St", a.get(0).address);
		assertEquals(1.5, a.get(0).lat, 0);
		// Deletes only the record matching both MAC and timeTick, leaving A's 1000.
		LostDao.deleteLostRecord(A, 3000);
		assertEquals(1, LostDao.getLostRecordsByMac(A).size());
		assertEquals(1, LostDao.countLostByMac(A));
		assertEquals(1, LostDao.getLostRecordsByMac(A).size());
		LostDao.deleteLostByMac(A);
		assertTrue(LostDao.getLostRecordsByMac(A).isEmpty());
		// B's record is the only one left once all of A's are deleted.
		assertEquals(B, LostDao.getAllLostRecords().get(0).mac);
	}
}
