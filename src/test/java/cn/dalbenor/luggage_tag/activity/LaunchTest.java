/*
 * Robolectric test for the splash screen's timing. On the first launch it waits 5000 ms, then
 * opens the tag list and clears MainService.serviceEnabled. Once that flag is false, a later
 * launch goes to the tag list straight away. Leaving the splash before the delay ends must cancel
 * the pending launch.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.dalbenor.luggage_tag.MainService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@After
	public void tearDown() {
		// serviceEnabled is static and the splash changes it, so it is reset to true for the other
		// tests.
		MainService.serviceEnabled = true;
	}

	@Test
	public void splashThenTagListOnceThenAtOnce() {
		MainService.serviceEnabled = true;
		Activity_Launch splash = Robolectric.buildActivity(Activity_Launch.class).setup().get();
		// Nothing happens by 4900 ms. The extra 100 ms below reaches 5000 ms, when the splash
		// starts the tag list, finishes and sets serviceEnabled to false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Activity_tagList.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertFalse(MainService.serviceEnabled);

		// With serviceEnabled false, create alone already starts the tag list and finishes, with
		// no delay.
		Activity_Launch again = Robolectric.buildActivity(Activity_Launch.class).create().get();
		assertEquals(Activity_tagList.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());

		MainService.serviceEnabled = true;
		org.robolectric.android.controller.ActivityController<Activity_Launch> left = Robolectric.buildActivity(Activity_Launch.class).setup();
		// Going back and destroying the splash before the delay must cancel the pending launch, so
		// nothing starts even after a full 5000 ms.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}
