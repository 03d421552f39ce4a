/*
 * Shows a modal message with an icon, a main line, a detail line and OK and cancel buttons,
 * centered on screen. Construction inflates the layout and binds the views, so the setters can be
 * called before show. A click on either button runs the matching callback method and then
 * dismisses the dialog.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;

public class MessageBoxDialog extends Dialog implements View.OnClickListener{

    public interface Callback {
        void onOk();
        void onCancel();
    }

    private TextView mainMessage;
    private TextView detailMessage;
    private ImageView iconView;

    private Button okButton;
    private Button cancelButton;

    private Callback callback = null;

    /**
     * Without a callback, the cancel button is hidden and OK is the only button.
     */
    public MessageBoxDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_messagebox, null);
        setContentView(contentView);
        bindViews();
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Keeps the cancel button visible and reports each button press to callback.
     */
    public MessageBoxDialog(@NonNull Context context, Callback callback, @StyleRes int theme) {
        super(context, theme);
        this.callback = callback;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_messagebox, null);
        setContentView(contentView);
        bindViews();
    }



    /**
     * This has to run after setContentView, because findViewById searches the inflated content.
     */
    private void bindViews() {
        cancelButton = findViewById(R.id.btn_msgBox_Cancel);
        okButton = findViewById(R.id.btn_msgBtn_OK);
        detailMessage = findViewById(R.id.tv_msgBox_detailedMsg);
        mainMessage = findViewById(R.id.tv_msgBox_mainMsg);
        iconView = findViewById(R.id.iv_msgBox_Icon);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setIcon(int icon) {
        // The icon is set as the view's background, so it is stretched to the view's bounds.
        iconView.setBackgroundResource(icon);
    }

    public void setMessage(String main, String detail){
        mainMessage.setText(main);
        detailMessage.setText(detail);
    }

    /**
     * Writes the width, in pixels or as a LayoutParams constant such as MATCH_PARENT, into the
     * window's layout params, replacing the width the theme gave.
     */
    public void setWidth(int width){
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_msgBox_Cancel:
                callback.onCancel();
                dismiss();
                break;

            case R.id.btn_msgBtn_OK:
                // OK works without a callback and still dismisses.
                if(callback != null)
                    callback.onOk();
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back dismisses without calling onOk or onCancel.
        this.setCancelable(true);

        Window window = getWindow();
        assert window != null;
        window.setGravity(Gravity.CENTER);
    }
}
