/*
 * Robolectric test that walks the help menu. Each row opens its screen, and each screen's back
 * area, like the menu's own, finishes it.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Clicks row on from and checks that the started intent names expected. It then builds that
	 * screen from the same intent, clicks its back area and asserts that the screen finishes. It
	 * returns the screen so callers can read its views.
	 */
	private static Activity open(Activity from, int row, Class<? extends Activity> expected, int back) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
		screen.findViewById(back).performClick();
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void rowsOpenScreensAndBackAreasCloseThem() {
		Activity help = Robolectric.buildActivity(Activity_help.class).setup().get();
		open(help, R.id.rl_help_tips, Activity_Help_Tips.class, R.id.rl_help_tips_left);
		Activity contact = open(help, R.id.rl_help_contact, Activity_Help_Contact.class, R.id.rl_help_contact_left);
		assertEquals("Manufactured, marketed and distributed by Maple Home Goods under license. ",
				((TextView) contact.findViewById(R.id.help_contact_tnc1)).getText().toString());
		assertEquals("Maple Home Goods", ((TextView) contact.findViewById(R.id.help_contact_tnc2)).getText().toString());
		// The privacy policy screen's back area has the same id as the contact screen's,
		// R.id.rl_help_contact_left.
		open(help, R.id.rl_help_privacy_policy, Activity_help_PrivacyPolicy.class, R.id.rl_help_contact_left);
		help.findViewById(R.id.rl_help_left).performClick();
		assertTrue(help.isFinishing());
	}
}
