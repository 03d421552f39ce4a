/*
 * Shadows Toast.makeText only: null text becomes an empty string before Robolectric's own makeText
 * runs, and any other text passes through unchanged.
 */
package cn.dalbenor.luggage_tag;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast: a device accepts Toast.makeText with null text (UiUtils.showToast sets the
 * text afterwards), Robolectric's shadow does not. Set for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
