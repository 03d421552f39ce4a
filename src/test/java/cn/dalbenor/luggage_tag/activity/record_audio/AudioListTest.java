/*
 * Robolectric tests for the recorded-audio list and its player. The list reads StorageUtil's audio
 * folder and only fills the adapter later, so the test polls the main looper. A name of the form
 * "<start>&&<date>@@<m>:<s>.wav" is split into a shown name "<start>.wav", a length and a date;
 * any other .wav name is shown as it is. The player is driven through ShadowMediaPlayer with a
 * made-up 2500 ms duration.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.util.StorageUtil;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
	final File dir = new File(StorageUtil.getAudioDirPath());

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listDecodesNamesAndRowOpensPlayer() throws Exception {
		File rec = new File(dir, "1431000000000&&2015-05-07 09:14:00@@1:5.wav");
		assertTrue(rec.createNewFile() && new File(dir, "memo.wav").createNewFile());
		Activity_audioList l = Robolectric.buildActivity(Activity_audioList.class).setup().get();
		ListAdapter ad = l.listView.getAdapter();
		// Waits in real time, idling the main looper every 10 ms, for at most about 3 s until both
		// rows exist.
		for (int i = 0; i < 300 && ad.getCount() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rows are keyed by shown name, since the test does not fix their order.
		Map<String, View> rows = new HashMap<>();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, l.listView);
			rows.put(text(row, R.id.tv_name), row);
		}
		assertEquals(Set.of("1431000000000.wav", "memo.wav"), rows.keySet());
		View row = rows.get("1431000000000.wav");
		assertEquals("1:5 2015-05-07 09:14:00", text(row, R.id.tv_long_time) + " " + text(row, R.id.tv_record_date));
		// A row tap opens the player with the file's full path in the "recordFilePath" extra.
		row.findViewById(R.id.relativeLayout).performClick();
		Intent play = shadowOf(l).getNextStartedActivity();
		assertEquals(Activity_audioPlay.class.getName(), play.getComponent().getClassName());
		assertEquals(rec.getPath(), play.getStringExtra("recordFilePath"));
	}

	@Test
	public void playerPlaysCountsAndStopsAtEndOrOnTap() throws Exception {
		File f = new File(dir, "memo.wav");
		assertTrue(f.createNewFile());
		DataSource source = DataSource.toDataSource(f.getPath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2500, 0));
		Activity_audioPlay p = Robolectric.buildActivity(Activity_audioPlay.class,
				new Intent().putExtra("recordFilePath", f.getPath())).setup().get();
		ShadowMediaPlayer s = shadowOf(p.player);
		assertEquals(source, s.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, s.getState());
		// Polls until the on-screen counter reaches 00:01, at most about 2 s.
		for (int i = 0; i < 200 && !"00:01".contentEquals(p.timerView.getText()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("00:01", p.timerView.getText().toString());
		// Idling past the 2500 ms duration completes playback; the player must end up released and
		// its field cleared to null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(ShadowMediaPlayer.State.END, s.getState());
		assertNull(p.player);
		// The play button starts a new player when none exists, and a second tap stops and clears
		// it.
		p.playButton.performClick();
		s = shadowOf(p.player);
		assertEquals(ShadowMediaPlayer.State.STARTED, s.getState());
		p.playButton.performClick();
		assertEquals(ShadowMediaPlayer.State.END, s.getState());
		assertNull(p.player);
		p.backLayout.performClick();
		assertTrue(p.isFinishing());
		// Without a path extra, no player is created.
		assertNull(Robolectric.buildActivity(Activity_audioPlay.class).setup().get().player);
	}
}
