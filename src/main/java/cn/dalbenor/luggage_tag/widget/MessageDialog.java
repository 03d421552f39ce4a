/*
 * Shows a message in bold text with an OK row and an optional cancel row. The constructor does all
 * the binding, so callers only adjust text, size and the OK action before show. Both rows dismiss
 * through onClick unless setOkListener replaces the OK action.
 */
package cn.dalbenor.luggage_tag.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    Context context;
    TextView messageView;
    View divider;
    TextView okText;
    TextView cancelText;
    RelativeLayout cancelLayout;
    RelativeLayout okLayout;

    /**
     * cancelVisibility is a View visibility constant, applied to both the cancel row and the
     * divider next to it.
     */
    public MessageDialog(Context context, String message, int cancelVisibility) {
        super(context, R.style.public_dialog_style);
        this.context = context;
        setContentView(R.layout.view_msgbox);

        messageView = findViewById(R.id.dialog_tv_messge);
        divider = findViewById(R.id.hovLine);
        okText = findViewById(R.id.dialog_tv_ok);
        cancelText = findViewById(R.id.dialog_tv_cancel);
        cancelLayout = findViewById(R.id.dialog_rl_cancel);
        okLayout = findViewById(R.id.dialog_rl_ok);

        BoldTextHelper.setBold(cancelText);
        BoldTextHelper.setBold(messageView);
        BoldTextHelper.setBold(okText);

        messageView.setText(message);
        //设置取消按钮的可见性
        divider.setVisibility(cancelVisibility);
        cancelLayout.setVisibility(cancelVisibility);


        okLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
    }

    /**
     * Places the window by offsets from its top-left corner; a width of 80% with x at 10% centers
     * it across the screen. On a 1080x1920 display this gives width 864, x 108 and y 640-50=590.
     * Alpha 0.8 makes the whole window translucent.
     */
    public void setSize(Activity a) {
        Window window = this.getWindow();
        Display d = a.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();

        p.width = (int) (d.getWidth() * 0.8);// 宽度为屏占比
        p.x = (int) (d.getWidth() * 0.1);
        int t = d.getHeight() * 1 / 3;
        p.y = t - 50;
        p.alpha = 0.8f;
        // The two flags share no bits, so their sum is the same as LEFT|TOP.
        window.setGravity(Gravity.LEFT + Gravity.TOP);
        window.setAttributes(p);
    }

    /**
     * This replaces the dismissing handler, so after it OK closes the dialog only if the new
     * listener calls dismiss.
     */
    public void setOkListener(View.OnClickListener listener){
        okLayout.setOnClickListener(listener);
    }

    public void setOkText(String text){
        okText.setText(text);
    }

    public void setCancelText(String text){
        cancelText.setText(text);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
