/*
 * Robolectric tests for Activity_takePhoto, the camera screen opened from tag detail, using
 * DeviceCamera in place of Robolectric's camera shadow. open() seeds camera 0's preview sizes,
 * builds the activity, then fires surfaceCreated and surfaceChanged by hand. Once the surface
 * exists, the activity opens a camera, picks a preview size and starts preview. The shutter goes
 * through the autofocus callback, plays the click sound through MediaPlayer, saves a rotated JPEG
 * in StorageUtil's photo folder and broadcasts a media scan. Tag alerts come in through
 * BleTestState.receive and are handled on the main looper.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.util.StorageUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {TakePhotoTest.DeviceCamera.class})
public class TakePhotoTest {
	static final String MAC = "AA:BB:CC:DD:EE:07";
	final Application app = RuntimeEnvironment.getApplication();
	Activity_takePhoto a;

	/** Robolectric's camera, but a busy one fails to open and a picture is a real 40x30 JPEG, as on a device. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * These are static, so setUp resets them before every test. busy makes open throw.
		 * fixedFocus makes setParameters reject continuous-picture focus.
		 */
		static boolean busy, fixedFocus;
		static byte[] jpeg;

		@Implementation
		protected void setParameters(Camera.Parameters p) {
			if (fixedFocus && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(p.getFocusMode())) throw new RuntimeException("setParameters failed");
			super.setParameters(p);
		}

		@Implementation
		protected static Camera open(int id) {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The picture callback always gets the prepared 40x30 JPEG, whatever the activity
			// asked for.
			jpeg.onPictureTaken(DeviceCamera.jpeg, null);
		}
	}

	/** A device's Toast.makeText takes the null text UiUtils.showToast passes before setText; Robolectric's throws. */
	@Before
	public void setUp() throws Exception {
		DeviceCamera.busy = DeviceCamera.fixedFocus = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		DeviceCamera.jpeg = out.toByteArray();
		BleTestState.reset();
		BleTestState.passLicence(app);
		// Camera ids 0 and 1 get facing 0 (back) and 1 (front), both mounted at 90 degrees. That
		// rotation is why the saved 40x30 picture comes out 30x40.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
		// The click sound gets a 300 ms duration, so ShadowMediaPlayer can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(click(), new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
	}

	DataSource click() {
		// The test expects this same resource Uri to be the player's data source.
		return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.camera_click));
	}

	/** Opens the screen on a camera 0 with these preview sizes (w, h pairs), then the surface appears. */
	void open(int... sizes) {
		if (sizes.length > 0) {
			// The test opens camera 0 here only to swap its supported preview sizes; the sizes
			// come in w, h pairs, so index i is a width and i + 1 a height.
			ShadowCamera.ShadowParameters p = Shadow.extract(Camera.open(0).getParameters());
			p.initSupportedPreviewSizes();
			for (int i = 0; i < sizes.length; i += 2) p.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		Intent intent = TagDetailTest.startFromDetail(MAC, "Bag", R.id.btn_take_photo);
		a = Robolectric.buildActivity(Activity_takePhoto.class, intent).setup().get();
		assertEquals(MAC + " Bag", a.deviceId + " " + a.deviceName);
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(a.surfaceView).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that changes the holder's list while
		// running can't break the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		// Reports format 1 and the view's laid-out size, which the preview choice is made against.
		h.emitSurfaceChanged(1, a.surfaceView.getWidth(), a.surfaceView.getHeight());
	}

	String preview() {
		ShadowCamera.ShadowParameters p = Shadow.extract(a.camera.getParameters());
		return p.getPreviewWidth() + "x" + p.getPreviewHeight();
	}

	void alert(String mac) {
		BleTestState.receive(mac, "Alert=True");
		// Idling the main looper runs the alert handling the receive call posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shutterSavesRotatedJpegAndAnnouncesIt() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// Two sizes are 16:9, 1280x720 and 1920x1080, and the test expects the larger one.
		open(640, 480, 1440, 1080, 1280, 720, 1920, 1080);
		Camera c = a.camera;
		assertEquals("1920x1080", preview());
		assertTrue(shadowOf(c).isPreviewing());
		a.recordButton.performClick();
		shadowOf(c).invokeAutoFocusCallback(true, c);
		assertEquals(click(), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Idling a second of looper time lets the delayed save and the scan broadcast run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		File[] files = StorageUtil.getPhotoDirectory().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d+\\.jpg"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals("30x40", b.getWidth() + "x" + b.getHeight());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(files[0]), scan.getData());
	}

	@Test
	public void previewSizeMatchesAspectElseNearestHeight() {
		// 1280x720 wins by matching the surface aspect. With neither 640x480 nor 1440x1080 at
		// 16:9, 1440x1080 is expected, its height of 1080 being nearest.
		open(1440, 1080, 1280, 720);
		assertEquals("1280x720", preview());
		open(640, 480, 1440, 1080);
		assertEquals("1440x1080", preview());
	}

	@Test
	public void tagAlertTakesAPictureAtMostEvery500ms() throws Exception {
		open(1280, 720);
		Camera c = a.camera;
		a.recordButton.performClick();
		shadowOf(c).invokeAutoFocusCallback(true, c);
		// An alert from another mac is ignored, and a lowercase mac counts as this tag. A repeat
		// alert right after one that fired is dropped.
		alert("11:22:33:44:55:66");
		assertFalse(shadowOf(c).hasRequestedAutoFocus());
		alert(MAC.toLowerCase());
		shadowOf(c).invokeAutoFocusCallback(true, c);
		alert(MAC);
		assertFalse(shadowOf(c).hasRequestedAutoFocus());
		// The test sleeps for real, so the 500 ms limit is measured in wall-clock time, not looper
		// time.
		Thread.sleep(600);
		alert(MAC);
		assertTrue(shadowOf(c).hasRequestedAutoFocus());
	}

	@Test
	public void switchCameraWrapsAndBackReleasesAndCloses() {
		open(1280, 720);
		Camera first = a.camera;
		// Switching releases the open camera and opens the next id, wrapping from 1 back to 0.
		// Back releases the current camera and finishes.
		a.switchCameraButton.performClick();
		assertTrue(shadowOf(first).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		a.switchCameraButton.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera last = a.camera;
		a.backButton.performClick();
		assertTrue(shadowOf(last).isReleased());
		assertTrue(a.isFinishing());
	}

	@Test
	public void surfaceBackAfterLeavingAndFixedFocusCameraKeepThePreview() {
		open(1280, 720);
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(a.surfaceView).getFakeSurfaceHolder();
		// The surface goes away and comes back on a camera that refuses continuous focus; the
		// activity must still preview and stay open.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceDestroyed(h);
		DeviceCamera.fixedFocus = true;
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		h.emitSurfaceChanged(1, 100, 100);
		assertTrue(shadowOf(a.camera).isPreviewing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void busyCameraShowsOccupiedAndCloses() {
		// When the camera can't be opened, the screen toasts camera_is_occupied and finishes.
		DeviceCamera.busy = true;
		open();
		assertEquals(app.getString(R.string.camera_is_occupied), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
