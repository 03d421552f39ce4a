/*
 * Drives AlertPlayer by hand: the player is started and its timer cancelled, and each tick calls
 * run() and then drains the main looper, where the dialog and sound work lands. The tests read the
 * queue's effect through the latest AlertDialog, the private MediaPlayer inside SoundPlayer, and
 * the shadow Vibrator. The static helpers are shared with MainServiceTest and RangeTrackingTest;
 * setUpAlerts must run before any alert is shown and tearDownAlerts after it.
 */
package cn.dalbenor.luggage_tag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.util.Prefs;
import cn.dalbenor.luggage_tag.util.SoundPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlertPlayerTest {
	/**
	 * Kept so that tearDownAlerts removes the same activity it pushed.
	 */
	static Activity top;

	/** The top activity, a ringtone the shadow can play, and the vibration pref on. */
	static void setUpAlerts() {
		// Under the shadow every data source lasts 1000 ms with no preparation delay, so the
		// ringtone starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Prefs.putBoolean(AppConstants.VIBRATE_ENABLED_KEY, true);
		top = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityStack.getInstance().push(top);
	}

	static void tearDownAlerts() {
		ActivityStack.getInstance().remove(top);
		SoundPlayer.stop();
	}

	/** Started as initService starts it; its timer is stopped at once and the test ticks it. */
	static AlertPlayer player(Context context) throws Exception {
		AlertPlayer p = new AlertPlayer();
		p.start(context);
		// With the timer cancelled, run() is called only by the test, so tick counts are exact.
		p.timer.cancel();
		Thread.sleep(100);
		return p;
	}

	static void tick(AlertPlayer p, int n) {
		for (int i = 0; i < n; i++) {
			p.run();
			// Idling after each run makes the work run() posts to the main thread happen before
			// the next tick.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MediaPlayer sound() throws Exception {
		Field f = SoundPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	static ShadowVibrator vibrator() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	static String shownTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog is showing; this is how a dismissed or never-shown alert is
		// detected.
		return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : null;
	}

	AlertPlayer p;

	@Before
	public void setUp() throws Exception {
		setUpAlerts();
		p = player(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		tearDownAlerts();
	}

	@Test
	public void repeatIsDroppedAndNewestPerTagKept() {
		// Trace: B's "b" shows first, then A's "new", then nothing. So B's later "B" never shows,
		// and A's "old" is replaced.
		p.enqueueAlert("A", "old", 1000);
		p.enqueueAlert("B", "b", 1000);
		p.enqueueAlert("A", "new", 1000);
		p.enqueueAlert("B", "B", 1000);
		tick(p, 1);
		assertEquals("b", shownTitle());
		ok();
		tick(p, 1);
		assertEquals("new", shownTitle());
		ok();
		tick(p, 1);
		assertNull(shownTitle());
	}

	@Test
	public void oneSoundAtATimeEachStoppedAfterItsDelay() throws Exception {
		p.enqueueAlert("A", "a", 1000);
		p.enqueueAlert("B", "b", 1000);
		tick(p, 1);
		MediaPlayer first = sound();
		// The sound loops for as long as the dialog stays up.
		assertTrue(first.isLooping() && first.isPlaying());
		// With 1000 given, the same MediaPlayer survives eleven ticks, and the twelfth stops it
		// and cancels the vibration.
		tick(p, 10);
		assertSame(first, sound());
		assertEquals("a", shownTitle());
		tick(p, 1);
		assertNull(sound());
		assertTrue(vibrator().isCancelled());
		// The next tick starts a fresh MediaPlayer for the alert that is still on screen.
		tick(p, 1);
		assertNotNull(sound());
		assertNotSame(first, sound());
		assertEquals("a", shownTitle());
		// OK stops the sound at once; only the next tick moves on to B.
		ok();
		assertNull(sound());
		tick(p, 1);
		assertEquals("b", shownTitle());
	}

	@Test
	public void busyMainThreadStillGetsOneDialog() {
		p.enqueueAlert("A", "a", 1000);
		// Two runs before the main looper drains still produce one dialog, so a dialog already
		// posted is not posted again.
		p.run();
		p.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noAlertSoundAndVibrationOffStaySilent() throws Exception {
		Settings2 s = new Settings2();
		s.mac = "C";
		s.alertSound = AppConstants.NO_ALERT_SOUND;
		// C's settings turn its sound off and the pref turns vibration off, so the alert shows
		// only its dialog.
		SettingsDao.insertSettings(s);
		Prefs.putBoolean(AppConstants.VIBRATE_ENABLED_KEY, false);
		p.enqueueAlert("C", "c", 1000);
		tick(p, 1);
		assertEquals("c", shownTitle());
		assertNull(sound());
		assertFalse(vibrator().isVibrating());
	}
}
