/*
 * Runs a 100 ms fixed-rate timer task that turns queued alerts into a non-cancelable dialog on the
 * top activity and a ringtone plus vibration for each alert. enqueueAlert records each alert
 * twice: an AlertEntry in alertList for the dialog and a PendingAlert in pendingQueue for the
 * sound. Each tick of run shows the next dialog when none is showing, then either starts the next
 * sound or stops the current one once its duration has passed. Pressing OK, reset and
 * stopAlertSound return the player to the not-playing state. start must run once with a context
 * before ticks can vibrate or build dialogs.
 */
package cn.dalbenor.luggage_tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.util.Prefs;
import cn.dalbenor.luggage_tag.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertPlayer extends TimerTask {

	/**
	 * Tick period in ms; elapsed time is tickCount times this, so 100 ticks make 10000 ms.
	 */
	protected static long interval = 100;

	protected Context context;
	protected Timer timer;

	/**
	 * Ticks since the last state change: setState zeroes it, and run adds one only on ticks that
	 * change no state.
	 */
	protected long tickCount = 0;
	/**
	 * The alert whose dialog is on screen; findAlert and enqueueAlert check it before the lists so
	 * a showing alert is not queued again.
	 */
	protected AlertEntry currentAlert;
	protected AlertDialog dialog;

	enum PlayState {
		NotPlayingAlertSound,
		PlayingAlertSound
	}

	protected PlayState state;

	class AlertEntry {
		String tag;
		String message;

		public AlertEntry(String tag, String message) {
			this.tag = tag;
			this.message = message;
		}

		/**
		 * Two entries match when both tag and message are equal ignoring case.
		 */
		public boolean matches(AlertEntry src) {
			if (src == null) {
				return false;
			}

			if (this.tag == null && src.tag != null) {
				return false;
			}

			if (this.message == null && src.message != null) {
				return false;
			}

			return this.tag.equalsIgnoreCase(src.tag) && this.message.equalsIgnoreCase(src.message);
		}

		public boolean matches(String tag, String message) {
			return matches(new AlertEntry(tag, message));
		}
	}

	/**
	 * Checks the alert on screen first, then scans alertList from the end, so the most recently
	 * added entry for the tag wins.
	 */
	AlertEntry findAlert(String tag) {

		if (this.currentAlert != null &&
				this.currentAlert.tag != null &&
				this.currentAlert.tag.equalsIgnoreCase(tag)) {
			return this.currentAlert;
		}

		for (int idx = alertList.size() - 1; idx >= 0; idx--) {
			AlertEntry e = alertList.get(idx);
			if (e.tag.equalsIgnoreCase(tag)) {
				return e;
			}
		}

		return null;
	}

	class PendingAlert {
		String tag;
		long duration;

		public PendingAlert(String tag, long duration) {
			this.tag = tag;
			this.duration = duration;
		}
	}

	/**
	 * The alert whose sound and vibration are running; while it is non-null startNextAlert takes
	 * nothing from pendingQueue.
	 */
	protected PendingAlert soundingAlert;

	/**
	 * Sound side of each alert: tags in arrival order with their durations in ms.
	 */
	protected ArrayList<PendingAlert> pendingQueue = new ArrayList<PendingAlert>();

	/**
	 * Dialog side of each alert; showDialog moves an entry out of this list into currentAlert when
	 * its dialog opens.
	 */
	protected ArrayList<AlertEntry> alertList = new ArrayList<AlertEntry>();

	/**
	 * Drops every waiting alert, closes the dialog and silences sound and vibration; MainService
	 * calls this when the alert notification is tapped.
	 */
	public synchronized void reset() {

		if (alertList != null) {
			alertList.clear();
		}

		if (pendingQueue != null) {
			pendingQueue.clear();
		}

		dismissDialog();
		stopAlertSound();
	}

	// While paused, ticks show no dialog and start no sound; queued alerts wait for resume.
	protected volatile boolean paused = false;

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public AlertPlayer() {

	}

	Vibrator vibrator;

	/**
	 * Only the first call takes effect: it stores the context, schedules this task at a fixed rate
	 * starting at once, and fetches the vibrator. A TimerTask can be scheduled only once, so the
	 * timer guard also keeps a second call from throwing.
	 */
	public void start(Context context) {
		if (timer == null) {
			this.context = context;
			timer = new Timer();
			timer.scheduleAtFixedRate(this, 0, interval);

			state = PlayState.NotPlayingAlertSound;

			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	protected volatile boolean dialogShowing = false;
	/**
	 * Dialogs must be built on the main thread, so the work is posted there. With no top activity
	 * it clears the flag so a later tick retries; otherwise it moves the entry into currentAlert
	 * and shows the dialog.
	 */
	protected void showDialog(final AlertEntry alert) {
		// Set before the post, so later ticks do not post this alert again while it waits.
		dialogShowing = true;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				Activity topActivity = ActivityStack.getInstance().top();
				if (topActivity == null) {
					dialogShowing = false;
				} else {
					dialogShowing = true;

					synchronized (AlertPlayer.this) {
						alertList.remove(alert);
						currentAlert = alert;
					}

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopAlertSound();
							dismissDialog();

							dialogShowing = false;

							// With currentAlert cleared, showNextAlert can pick the next entry,
							// and the not-playing state lets run start the next queued sound.
							currentAlert = null;
							setState(PlayState.NotPlayingAlertSound);
						}
					};

					dialog = new AlertDialog.Builder(topActivity)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(alert.message)
							.setMessage("Click OK to Stop Alert.")
							.setPositiveButton(context.getString(R.string.ok), listener)
							.setCancelable(false)
							.create();

					// 为dialog设置按键监视
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Consumes the search key while the alert is up; every other key falls
							// through to default handling.
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					});

					dialog.show();
				}
			}
		});
	}

	protected void setState(PlayState state) {

		if (state != this.state) {
			this.state = state;
			tickCount = 0;
		}
	}

	/**
	 * Ignores a repeat of the message already waiting or showing for this tag. Otherwise it drops
	 * any waiting entries for the tag from both lists and adds the new one, unless that alert is
	 * already on screen. Example: enqueueing "left" then "returned" for tag A before either shows
	 * leaves only "returned" in each list.
	 */
	public synchronized void enqueueAlert(String tag, String message, long duration) {

		AlertEntry last = findAlert(tag);
		if (last != null && last.message != null && last.message.equalsIgnoreCase(message)) {
			return;
		}

		for (int idx = 0; idx < pendingQueue.size(); idx++) {
			PendingAlert p = pendingQueue.get(idx);
			if (p.tag.equalsIgnoreCase(tag)) {
				pendingQueue.remove(idx);
				// Steps back after a removal so the element that shifted into this index is
				// checked too.
				idx--;
			}
		}

		for (int idx = 0; idx < alertList.size(); idx++) {
			AlertEntry p = alertList.get(idx);
			if (p.tag.equalsIgnoreCase(tag)) {
				alertList.remove(idx);
				idx--;
			}
		}

		if (!(currentAlert != null && currentAlert.matches(tag, message))) {
			alertList.add(new AlertEntry(tag, message));
		}

		if (!(currentAlert != null && currentAlert.matches(tag, message))) {
			pendingQueue.add(new PendingAlert(tag, duration));
		}
	}

	/**
	 * Returns true when it took a PendingAlert off the queue, even if the settings ask for no
	 * sound and vibration is off.
	 */
	protected boolean startNextAlert() {

		// Only one sound plays at a time; the next starts after stopAlertSound clears soundingAlert.
		if (soundingAlert != null) {
			return false;
		}
		if (pendingQueue.size() == 0) {
			return false;
		}

		/* Start next alert */
		soundingAlert = pendingQueue.get(0);
		pendingQueue.remove(soundingAlert);

		/* Sound alert */
		String ringtoneName = AppConstants.DEFAULT_ALERT_SOUND;
		// Per-tag settings pick the ringtone and the default is used without them; the no-sound
		// value skips playback, but vibration still follows its own preference.
		Settings2 curSettings = SettingsDao.findFirstSettings(soundingAlert.tag);
		if (curSettings != null) {
			ringtoneName = curSettings.alertSound;
		}

		if (!ringtoneName.equals(AppConstants.NO_ALERT_SOUND)) {
			SoundPlayer.playRingtoneByName(ringtoneName, true);
		}
		/* Vibrator */
		if (Prefs.getBoolean(AppConstants.VIBRATE_ENABLED_KEY, true)) {
			// Alternating off and on durations in ms, starting with no delay; repeat index -1
			// plays the pattern once.
			long[] pattern = {0, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600};

			vibrator.vibrate(pattern, -1);
		}

		return true;
	}
	/**
	 * Clearing soundingAlert and forcing the state lets the next tick start the next queued sound.
	 */
	public synchronized void stopAlertSound() {

		SoundPlayer.stop();
		vibrator.cancel();

		soundingAlert = null;

		state = PlayState.NotPlayingAlertSound;
	}

	/**
	 * Does nothing to currentAlert when no dialog exists, but always clears the showing flag.
	 */
	public synchronized void dismissDialog() {
		if (dialog != null) {

			/* Only dismiss while the dialog is still attached to a window. */
			if (dialog.getWindow() != null && dialog.getWindow().getWindowManager() != null) {
				dialog.dismiss();
			}
			dialog = null;

			currentAlert = null;
		}

		dialogShowing = false;
	}

	/**
	 * Shows the oldest waiting entry, and only while no alert is on screen.
	 */
	public void showNextAlert() {

		if (currentAlert == null && alertList.size() > 0) {
			showDialog(alertList.get(0));
		}
	}

	@Override
	public synchronized void run() {

		boolean nextStateReached = false;
		long ms = tickCount * interval;

		if (!dialogShowing && !paused) {
			showNextAlert();
		}

		if (state == PlayState.NotPlayingAlertSound && !paused) {
			/* start playing alert. */
			boolean started = startNextAlert();
			if (started) {
				setState(PlayState.PlayingAlertSound);
				nextStateReached = true;
			}
		} else if (state == PlayState.PlayingAlertSound) {
			// Sound and vibration stop once the alert's duration has passed, e.g. 10000 ms after 100
			// ticks.
			if (soundingAlert != null && ms >= soundingAlert.duration) {
				stopAlertSound();
				setState(PlayState.NotPlayingAlertSound);
				nextStateReached = true;
			}
		}

		if (!nextStateReached) {

			++tickCount;
		}
	}
}
