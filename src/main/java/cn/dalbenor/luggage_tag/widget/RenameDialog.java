/*
 * A dialog with a name field and save and cancel buttons. Neither button has a handler until the
 * caller sets one, and neither dismisses the dialog by itself. The caller reads the text through
 * getName.
 */
package cn.dalbenor.luggage_tag.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.dalbenor.luggage_tag.R;

public class RenameDialog extends Dialog {
    private Button saveButton;
    private Button cancelButton;
    private EditText nameInput;

    private String name;
    private Context context;

    public RenameDialog(Context context, int style) {
        super(context, R.style.public_dialog_style);
        this.context = context;
        setContentView(R.layout.dialog_rename);
        bindViews();
    }

    private void bindViews() {
        saveButton = findViewById(R.id.btn_saveName);
        cancelButton = findViewById(R.id.btn_cancel);
        nameInput = findViewById(R.id.ed_file_name);
        nameInput.setText("");
    }

    /**
     * Reads the field's current text on each call, so it includes edits made after setName.
     */
    public String getName(){
        name = nameInput.getText().toString();
        return name;
    }

    public void centerWindow(Activity activity){
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Zero offsets with CENTER gravity put the window in the middle of the screen.
        lp.x = 0 ;
        lp.y = 0 ;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
    }

    public void setCancelListener(View.OnClickListener listener){
        cancelButton.setOnClickListener(listener);
    }

    public void setName(String name){
        this.name = name;
        nameInput.setText(name);
        // Selecting all lets the first keystroke replace the preset name.
        nameInput.selectAll();
    }

    public void setSaveListener(View.OnClickListener listener){
        saveButton.setOnClickListener(listener);
    }


}
