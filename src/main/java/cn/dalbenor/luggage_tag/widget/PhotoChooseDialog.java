/*
 * A dialog anchored to the bottom that offers album, camera, photo removal or cancel. Each of the
 * four rows maps to a PhotoChoice, which is reported to the listener passed in. The dialog never
 * closes itself on a click, so the listener decides when to dismiss it. Touching outside or
 * pressing back cancels it without calling the listener.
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
import android.widget.LinearLayout;

import cn.dalbenor.luggage_tag.R;

public class PhotoChooseDialog extends Dialog implements View.OnClickListener {

    public enum PhotoChoice {
        CAMERA, ALBUM, REMOVE_PHOTO, CANCEL
    }

    private OnPhotoChosenListener listener;

    private LinearLayout albumLayout;
    private LinearLayout cameraLayout;
    private LinearLayout removeLayout;
    private LinearLayout cancelLayout;



    public PhotoChooseDialog(@NonNull Context context, OnPhotoChosenListener listener, @StyleRes int theme) {
        super(context, theme);
        this.listener = listener;
        // Inflates with the dialog's own context, which carries the theme passed to the
        // constructor.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_album_camera, null);
        setContentView(contentView);
        bindViews();
    }

    private void bindViews() {
        albumLayout = findViewById(R.id.ll_dialog_photoAlbum);
        cameraLayout = findViewById(R.id.ll_dialog_camera);
        removeLayout = findViewById(R.id.ll_dialog_remove_photo);
        cancelLayout = findViewById(R.id.ll_dialog_choosePhotoCamera_cancel);
        albumLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        removeLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
    }



    /**
     * Holds the latest choice; onClick sets it before each listener call.
     */
    private PhotoChoice choice;

    /**
     * Writes the width into the window's layout params, replacing the width the theme gave.
     */
    public void setWidth(int width){
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // Every row registered in bindViews has a case here, so each click sets choice before the
        // listener runs.
        switch (view.getId()){
            case R.id.ll_dialog_photoAlbum:
                choice = PhotoChoice.ALBUM;
                break;
            case R.id.ll_dialog_camera:
                choice = PhotoChoice.CAMERA;
                break;
            case R.id.ll_dialog_remove_photo:
                choice = PhotoChoice.REMOVE_PHOTO;
                break;
            case R.id.ll_dialog_choosePhotoCamera_cancel:
                choice = PhotoChoice.CANCEL;
                break;
        }
        listener.onPhotoChosen(choice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Bottom gravity together with this animation style makes the dialog appear at the bottom
        // edge.
        window.setWindowAnimations(R.style.dialog_bottom_animation);
    }

    public interface OnPhotoChosenListener {
        void onPhotoChosen(PhotoChoice choice);
    }
}
