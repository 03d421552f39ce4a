/*
 * Robolectric tests for choosing a tag photo on Activity_tagDetail. Tapping the logo opens a
 * chooser dialog whose camera, album, remove and cancel entries lead to capture, pick and crop
 * intents started for result. Photos live in the app's external TemporaryPhoto and CropPhoto
 * folders, named by MAC. The tests write a 40x40 JPEG wherever the activity expects a camera or
 * crop result, then feed results back with ShadowActivity.receiveResult. Native graphics mode
 * makes Bitmap compress and decode for real, so the width of a shown bitmap tells which image is
 * displayed.
 */
package cn.dalbenor.luggage_tag.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.*;
import cn.dalbenor.luggage_tag.storage.TagDao;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagPhotoTest {
	static final String MAC = "D6:00:00:00:00:02";
	Application app = RuntimeEnvironment.getApplication();
	File temp = new File(app.getExternalFilesDir("TemporaryPhoto"), MAC + ".jpg");
	File crop = new File(app.getExternalFilesDir("CropPhoto"), MAC + ".jpg");
	Activity_tagDetail a;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		forgetProviderRoots();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is pointed at the folder that holds TemporaryPhoto and CropPhoto, so
		// the code sees both under mounted storage.
		ShadowEnvironment.setExternalStorageDirectory(temp.getParentFile().getParentFile().toPath());
		Tag tag = new Tag();
		tag.mac = MAC;
		tag.name = "Case";
		TagDao.insertTag(tag);
		// The tag is stored before the screen opens, so the detail screen finds its record.
		a = open();
	}

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
		forgetProviderRoots();
	}

	/** FileProvider keeps the roots it found in a static map; each test has other folders. */
	static void forgetProviderRoots() throws Exception {
		// The private static field is looked up by name, so this throws NoSuchFieldException if
		// FileProvider has no field called sCache.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	Activity_tagDetail open() {
		Intent intent = new Intent(app, Activity_tagDetail.class)
				.putExtra(AppConstants.EXTRA_MAC, MAC).putExtra(AppConstants.EXTRA_NAME, "Case");
		// Each call builds a new activity; the camera test uses this to check that a saved photo
		// is loaded again by a fresh screen.
		return Robolectric.buildActivity(Activity_tagDetail.class, intent).setup().get();
	}

	void choose(int id) {
		a.findViewById(R.id.iv_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Every chooser entry must close the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	ShadowActivity.IntentForResult started() {
		return shadowOf(a).getNextStartedActivityForResult();
	}

	static int width(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	static void jpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Width 40 sets a chosen photo apart from the default logo, which the tests see as 96
			// pixels wide.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void cameraThenCropShowsPhotoOnDetailAndList() throws Exception {
		shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		choose(R.id.ll_dialog_camera);
		ShadowActivity.IntentForResult capture = started();
		// The capture request code is 499969, album pick is 499970 and crop is 499971; the tests
		// pin these exact values. The capture output is a content Uri under the app's fileprovider
		// authority.
		assertEquals(499969, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri taken = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("cn.dalbenor.luggage_tag.fileprovider", taken.getAuthority());
		jpeg(temp);
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult cropping = started();
		assertEquals(499971, cropping.requestCode);
		assertEquals("com.android.camera.action.CROP", cropping.intent.getAction());
		// Crop reads the same Uri the camera wrote and writes to a plain file Uri of the crop
		// file.
		assertEquals(taken, cropping.intent.getData());
		assertEquals(Uri.fromFile(crop), cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		jpeg(crop);
		shadowOf(a).receiveResult(cropping.intent, Activity.RESULT_OK, null);
		// Once crop succeeds, the logo shows the 40-wide crop and the temporary capture is
		// deleted. The new detail screen and the list row both load the crop file.
		assertEquals(40, width(a.findViewById(R.id.iv_logo)));
		assertFalse(temp.exists());
		assertEquals(40, width(open().findViewById(R.id.iv_logo)));
		ListView list = Robolectric.buildActivity(Activity_tagList.class).setup().get().findViewById(R.id.lv_devices);
		assertEquals(40, width(list.getAdapter().getView(0, null, list).findViewById(R.id.iv_devices_logo)));

		// Removing the photo deletes the crop file and brings back the 96-wide default logo.
		choose(R.id.ll_dialog_remove_photo);
		assertFalse(crop.exists());
		assertEquals(96, width(a.findViewById(R.id.iv_logo)));
	}

	@Test
	public void cameraWithoutPermissionsOpensAppSettings() {
		// Without camera and storage permissions, the camera entry asks for nothing and opens app
		// settings instead.
		choose(R.id.ll_dialog_camera);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void albumAsksWithCode17ThenPicksAndCrops() throws Exception {
		// The album entry first asks for permissions with code 17 and starts no pick until they
		// are granted. Once they are, the pick starts, and a later album choice starts the pick at
		// once.
		choose(R.id.ll_dialog_photoAlbum);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(17, request.requestCode);
		assertNotEquals(Intent.ACTION_PICK, started().intent.getAction());
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// The result array has two entries, so the test assumes the request named exactly two
		// permissions.
		a.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult pick = started();
		assertEquals(499970, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		choose(R.id.ll_dialog_photoAlbum);
		assertEquals(499970, started().requestCode);

		File picked = new File(temp.getParentFile(), "picked.jpg");
		jpeg(picked);
		// A picked file is cropped through a fileprovider Uri of that same file, not through the
		// file Uri it came back as.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowActivity.IntentForResult cropping = started();
		assertEquals(499971, cropping.requestCode);
		assertEquals("cn.dalbenor.luggage_tag.fileprovider", cropping.intent.getData().getAuthority());
		assertTrue(cropping.intent.getData().getPath().endsWith("/picked.jpg"));

		choose(R.id.ll_dialog_choosePhotoCamera_cancel);
		assertNull(started());
	}
}
