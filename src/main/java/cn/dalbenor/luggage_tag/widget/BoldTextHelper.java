/*
 * Turns on fake bold in a TextView's paint, which thickens the glyphs it draws without changing
 * the font.
 */
package cn.dalbenor.luggage_tag.widget;

import android.text.TextPaint;
import android.widget.TextView;

public class BoldTextHelper {
    public static void setBold(TextView textView) {
        TextPaint textPaint = textView.getPaint();
        textPaint.setFakeBoldText(true);
    }
}
