/*
 * Checks that TagRangeStatus's static map of tags out of or in range saves to TagInRangeStatus.txt
 * in StorageUtil's storage dir and loads back. reset() clears the map and sets the file path to
 * null before and after each test, so each starts with no tag known.
 */
package cn.dalbenor.luggage_tag.model;

import static org.junit.Assert.*;

import android.content.Context;

import cn.dalbenor.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TagRangeStatusTest {
	Context app = RuntimeEnvironment.getApplication();
	File file;

	@Before
	@After
	public void reset() {
		TagRangeStatus.statusByDevice.clear();
		TagRangeStatus.statusFilePath = null;
		file = new File(StorageUtil.getStorageDir(), "TagInRangeStatus.txt");
	}

	@Test
	public void savedStatusLoadsBack() throws Exception {
		TagRangeStatus.setOut("AA", true);
		TagRangeStatus.setOut("BB", false);
		TagRangeStatus.saveStatus(app);
		// Lines are split on CRLF and compared as a set, so their order does not matter.
		Set<String> lines = new HashSet<>(Arrays.asList(new String(Files.readAllBytes(file.toPath())).split("\r\n")));
		assertEquals(new HashSet<>(Arrays.asList("AA=out", "BB=in")), lines);

		TagRangeStatus.statusByDevice.clear();
		TagRangeStatus.loadStatus(app);
		assertTrue(TagRangeStatus.isOut("AA"));
		assertTrue(TagRangeStatus.isIn("BB"));
		// CC was never saved, yet counts as out.
		assertTrue(TagRangeStatus.isOut("CC"));
	}

	@Test
	public void otherValuesLoadAsInAndMalformedLinesAreSkipped() throws Exception {
		file.getParentFile().mkdirs();
		// OUT in any case loads as out and any other value as in; C3 with no '=' and C4 with two
		// are skipped, so the in state set just before must survive the load.
		Files.write(file.toPath(), "C1=OUT\r\nC2=maybe\r\nC3\r\nC4=a=b\r\n".getBytes());
		TagRangeStatus.setOut("C3", false);
		TagRangeStatus.setOut("C4", false);
		TagRangeStatus.loadStatus(app);
		assertTrue(TagRangeStatus.isOut("C1"));
		assertTrue(TagRangeStatus.isIn("C2"));
		assertTrue(TagRangeStatus.isIn("C3"));
		assertTrue(TagRangeStatus.isIn("C4"));
	}
}
