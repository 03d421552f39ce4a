/*
 * Shows the toast layout as a dialog fixed to the bottom of the screen. Back and outside touches
 * cannot cancel it, so the caller has to dismiss it.
 */
package cn.dalbenor.luggage_tag.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import cn.dalbenor.luggage_tag.R;

public class ToastDialog extends Dialog {

    public ToastDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
        // The content is set at construction, so the dialog can be shown right away.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null);
        setContentView(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        Window window = getWindow();
        assert window != null;
        window.setGravity(Gravity.BOTTOM);
    }
}
