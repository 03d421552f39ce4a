/*
 * Robolectric tests for Activity_recordAudio, opened from tag detail, which records the microphone
 * into a WAV file in StorageUtil's audio folder. setUp starts MainService with an alert player,
 * registers it with BleService, fakes the microphone through ShadowAudioRecord and opens the
 * screen. While recording, the file is "<start>.wav"; on stop it is renamed to
 * "<start>&&<date>@@<m>:<s>.wav" and given a finished header. tearDown stops the AudioRecorder
 * singleton, the screen's timer and the alert player, and clears MainService's static instance, so
 * the next test starts from nothing.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.TagDetailTest;
import cn.dalbenor.util.StorageUtil;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
	static final String MAC = "AA:BB:CC:DD:EE:27";
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<Activity_recordAudio> ctl;
	Activity_recordAudio a;
	File dir;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		MainService s = Robolectric.buildService(MainService.class).create().get();
		s.alertPlayer = new AlertPlayer();
		s.alertPlayer.start(s);
		BleService.registerListener(s, true);
		// The microphone gives 10 ms of samples (320 bytes of 7) every 10 ms, as a device's does.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				// 320 bytes is 10 ms at 16 kHz mono 16-bit (16000 × 2 × 0.01). A smaller request
				// is filled only up to n.
				Arrays.fill(b, off, off + Math.min(n, 320), (byte) 7);
				return Math.min(n, 320);
			}
		});
		dir = new File(StorageUtil.getAudioDirPath());
		ctl = Robolectric.buildActivity(Activity_recordAudio.class,
				TagDetailTest.startFromDetail(MAC, "Bag", R.id.btn_record_audio)).setup();
		a = ctl.get();
		assertEquals(MAC + " Bag", a.targetId + " " + a.deviceName);
	}

	@After
	public void tearDown() throws Exception {
		AudioRecorder.getInstance().stop();
		a.stopTimer();
		MainService.getInstance().alertPlayer.cancel();
		// Clears the private static field named "instance" by reflection, so a later getInstance()
		// doesn't return this test's service.
		Field f = MainService.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		BleTestState.reset();
	}

	/** Alerts arriving together, handled in one pass of the main looper. */
	void alert(String... macs) {
		for (String mac : macs) BleTestState.receive(mac, "Alert=True");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one recording: "<start>&&<date>@@<m>:<s>.wav", its header describing the 16 kHz mono 16-bit bytes recorded. */
	void assertRecording(long start) throws Exception {
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The name is passed as the failure message. The minutes are expected to be 0 because
		// these recordings last well under a minute.
		assertTrue(files[0].getName(), files[0].getName()
				.matches(start + "&&\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d@@0:\\d+\\.wav"));
		byte[] w = Files.readAllBytes(files[0].toPath());
		ByteBuffer h = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in order: RIFF size = length − 8, fmt chunk size 16, format 1 (PCM), 1
		// channel, 16000 Hz, byte rate 32000 (16000 × 1 × 2), block align 2, 16 bits, data size =
		// length − 44.
		assertEquals("RIFF" + (w.length - 8) + "WAVEfmt 16 1 1 16000 32000 2 16 data" + (w.length - 44),
				new String(w, 0, 4) + h.getInt(4) + new String(w, 8, 8) + h.getInt(16) + " " + h.getShort(20) + " "
						+ h.getShort(22) + " " + h.getInt(24) + " " + h.getInt(28) + " " + h.getShort(32) + " "
						+ h.getShort(34) + " " + new String(w, 36, 4) + h.getInt(40));
		assertTrue(w.length > 44);
		// Every byte after the header must be a fake sample, so nothing but microphone data was
		// written.
		for (int i = 44; i < w.length; i++) assertEquals(7, w[i]);
	}

	@Test
	public void recordToggleLeavesDatedCompleteWav() throws Exception {
		a.recordButton.performClick();
		long start = a.recordStartTime;
		// While recording, the file carries only its start time as its name.
		assertTrue(new File(dir, start + ".wav").exists());
		for (int i = 0; i < 200 && !"00:01".contentEquals(a.timerView.getText()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("00:01", a.timerView.getText().toString());
		a.recordButton.performClick();
		assertRecording(start);
	}

	@Test
	public void tagAlertTogglesRecordingAtMostEvery500ms() throws Exception {
		alert("11:22:33:44:55:66");
		assertFalse(a.isRecording());
		// Both alerts are handled in one looper pass. The lowercase one starts recording, and the
		// second, inside 500 ms, is dropped, so recording stays on.
		alert(MAC.toLowerCase(), MAC);
		assertTrue(a.isRecording());
		// After a real 600 ms wait, the next alert stops recording and leaves a finished file.
		Thread.sleep(600);
		alert(MAC);
		assertFalse(a.isRecording());
		assertRecording(a.recordStartTime);
	}

	@Test
	public void listButtonOpensListAndClosingEndsRecording() throws Exception {
		a.listButton.performClick();
		assertEquals(Activity_audioList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.recordButton.performClick();
		// The 50 ms sleep lets a few microphone reads run; destroying the screen must then end the
		// recording with a complete, renamed file.
		Thread.sleep(50);
		ctl.pause().stop().destroy();
		assertRecording(a.recordStartTime);
	}
}
