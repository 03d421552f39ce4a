/*
 * Follows the app from launch without a device. Each round idles the main looper for six seconds,
 * takes the next activity the front one asked for and builds it, at most ten times. Intents with
 * no component are printed and skipped, so only the app's own screens are entered. The last screen
 * is measured and laid out at exactly 1080 by 1920 before it is drawn into the bitmap.
 */
package cn.dalbenor.luggage_tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. It launches the app's launcher activity, lets the splash run
 * out, starts each activity the app asks for, then prints the screen in front with its texts and
 * saves a screenshot as target/screenshot.png. Run with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity front = start(launch);
		for (int i = 0; i < 10; i++) {
			// Six seconds of looper time per round lets delayed posts, such as the splash's, run
			// before the next start is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			Intent next = shadowOf(front).getNextStartedActivity();
			while (next != null && next.getComponent() == null) {
				// The system's own screens, such as the permission request, are not part of the app.
				System.out.println("System screen asked for: " + next.getAction());
				next = shadowOf(front).getNextStartedActivity();
			}
			// If no activity was started, the front screen is where the app comes to rest.
			if (next == null) {
				break;
			}
			front = start(next);
		}
		// One more second lets the last screen finish its posted work before its texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Screen in front: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		printTexts(root);
		// Measure and layout are done explicitly so that every view has a size when it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screenshot.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * setup() takes the activity through to resumed and visible, and the intent is passed so the
	 * activity gets its extras.
	 */
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printTexts(View view) {
		// Hidden subtrees are skipped, so only text that is on screen is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
