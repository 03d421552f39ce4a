/*
 * Opens the settings screen for a tag whose saved sound is ALERT_SOUND_2, taps the ringing row and
 * checks the RingtoneDialog it shows. The list holds four sounds with a single radio check;
 * tapping one moves the check and starts a preview, OK saves the choice to SettingsDao and the
 * screen, Cancel keeps the saved sound, and both close the dialog and stop the preview. The create
 * listener collects every MediaPlayer shadow in order, so players.get(n) is the nth preview.
 */
package cn.dalbenor.luggage_tag.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.Activity_settings;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.storage.SettingsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneDialogTest {
	static final String MAC = "D6:00:00:00:00:05";
	Application app = RuntimeEnvironment.getApplication();
	List<ShadowMediaPlayer> players = new ArrayList<>();
	Activity settings;
	RingtoneDialog dialog;
	ListView list;

	@Before
	public void setUp() {
		// The shadow player rejects a data source it has no media info for, so every source gets
		// empty info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Settings2 s = new Settings2();
		s.mac = MAC;
		s.alertTime = 10;
		s.alertSound = AppConstants.ALERT_SOUND_2;
		SettingsDao.insertSettings(s);
		Intent intent = new Intent(app, Activity_settings.class).putExtra(AppConstants.EXTRA_TAG_MAC, MAC);
		settings = Robolectric.buildActivity(Activity_settings.class, intent).setup().get();
		settings.findViewById(R.id.rl_ringing).performClick();
		dialog = (RingtoneDialog) ShadowDialog.getLatestDialog();
		list = dialog.findViewById(R.id.lv_rings);
	}

	/**
	 * Builds the row with no view to reuse, so it shows the adapter's state at call time.
	 */
	View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Each checked name is followed by ';', so a single check gives exactly one name and one ';'.
	 */
	String checked() {
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(i);
			if (((RadioButton) row.findViewById(R.id.rbtn_select_ringing)).isChecked()) {
				names += ((TextView) row.findViewById(R.id.tv_rings_name)).getText() + ";";
			}
		}
		return names;
	}

	@Test
	public void choosingPreviewsAndOkSaves() {
		assertTrue(dialog.isShowing());
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(AppConstants.ALERT_SOUND_2 + ";", checked());
		// Row 2 is the third sound, ALERT_SOUND_3, which must also start the first preview.
		row(2).findViewById(R.id.rbtn_select_ringing).performClick();
		assertEquals(AppConstants.ALERT_SOUND_3 + ";", checked());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ring03), players.get(0).getDataSource());
		dialog.findViewById(R.id.rl_ok).performClick();
		assertEquals(AppConstants.ALERT_SOUND_3, SettingsDao.findFirstSettings(MAC).alertSound);
		assertEquals(AppConstants.ALERT_SOUND_3, ((TextView) settings.findViewById(R.id.tv_ringing)).getText().toString());
		assertFalse(dialog.isShowing());
		// Closing with OK must leave the preview no longer playing.
		assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void cancelStopsThePreviewAndKeepsTheSound() {
		row(0).findViewById(R.id.rbtn_select_ringing).performClick();
		row(1).findViewById(R.id.rbtn_select_ringing).performClick();
		// Picking a second sound must end the first preview player before the second one plays.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		dialog.findViewById(R.id.rl_cancel).performClick();
		assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertFalse(dialog.isShowing());
		// Cancel keeps ALERT_SOUND_2 even though other sounds were picked.
		assertEquals(AppConstants.ALERT_SOUND_2, SettingsDao.findFirstSettings(MAC).alertSound);
	}
}
