/*
 * Converts density-independent pixels to pixels using the display density of the given context.
 */
package cn.dalbenor.luggage_tag.util;

import android.content.Context;

public class DensityUtil {

    /**
     * Rounded to whole pixels, e.g. 14 dp at density 3.0 gives 42 px.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest: 11 dp at density 1.5 is
        // 16.5, plus 0.5 gives 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
