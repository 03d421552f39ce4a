/*
 * Full-screen camera screen that opens a camera when its surface is created, fits the preview size
 * to the surface, and saves each captured photo as a JPEG rotated by 90 degrees. Each saved file
 * is then passed to the media scanner. A capture starts from the shutter or record button, or from
 * an "Alert=True" message sent by the tag whose mac came in the launch intent. surfaceCreated
 * opens the camera and surfaceChanged reapplies the preview settings. releaseCamera runs on pause,
 * on surface destruction, on exit and on camera switch, and it nulls the shared camera field so
 * later calls see no camera. The photo is decoded and written on the main thread one second after
 * capture, while the preview restarts at once.
 */
package cn.dalbenor.luggage_tag.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dalbenor.util.StorageUtil;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.util.SoundPlayer;
import cn.dalbenor.luggage_tag.util.UiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Activity_takePhoto extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    SurfaceView surfaceView;               // 把这个作为显示取景的SurfaceView
    SurfaceHolder surfaceHolder;	// 控制SurfaceView
    Camera camera;
    ImageView backButton;
    ImageView switchCameraButton;
    ImageView flashButton;
    ImageView takePhotoButton;
    ImageView categoryImage;
    Button recordButton;

    String deviceId;
    String deviceName;
    Camera.Parameters cameraParameters = null;

    /**
     * Index passed to Camera.open. onCreate replaces it with the back camera's index, or with -1
     * when there is no back camera.
     */
    int cameraId = 1;
    int cameraOrientation = 90;

    /**
     * Receives the JPEG bytes from takePicture. It defers decoding and saving for one second and
     * restarts the preview before that work runs.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera c) {
            if (camera != null) {
                camera.stopPreview();
            }

            // The closure keeps the captured bytes, and the work runs 1000 ms later on the main
            // thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap decodedPicture = null;
                    Bitmap tempPicture = null;
                    try {
                        decodedPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Rotated by a fixed 90 degrees, so a 1024x768 capture is saved as
                        // 768x1024.
                        tempPicture = rotateBitmap(90, decodedPicture);
                    } catch (Exception e) {
                        // On a decode or rotate failure no file is written. A decoded bitmap that
                        // already exists is recycled before the error toast.
                        if (decodedPicture != null) {
                            decodedPicture.recycle();
                        }
                        Toast.makeText(context, "decode photo data failed !", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Save the photo and let the media scanner pick it up.
                    try {
                        // The file is named by the current millisecond followed by .jpg, inside
                        // StorageUtil's photo directory.
                        String filepath = StorageUtil.getPhotoDirectory() + "/" + System.currentTimeMillis() + ".jpg";
                        File file = new File(filepath);
                        // try-with-resources closes the stream even if compress throws. The outer
                        // catch then recycles the bitmap and shows the failure toast.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                            tempPicture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                        }
                        tempPicture.recycle();

                        // This broadcast asks the media scanner to index the new JPEG from its
                        // file URI, so it appears in the gallery.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        context.sendBroadcast(intent);
                    } catch (Exception ee) {
                        tempPicture.recycle();
                        Toast.makeText(context, "save photo failed !", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 1000);

            if (camera != null) {
                camera.startPreview();
            }
        }
    };

    /**
     * Time of the last alert-triggered capture. Alerts that arrive less than 500 ms after it are
     * ignored.
     */
    long lastCaptureTime = 0;

    /**
     * Picks the supported size whose width/height ratio is within 0.1 of width/height and whose
     * height is nearest to height. If no size fits the ratio, the nearest height alone decides.
     * For example, with a 1920x1080 target (ratio 1.78), 1280x720 and 1920x1080 both pass, 640x480
     * (ratio 1.33) is skipped, and 1920x1080 wins with a height difference of 0. Returns null for
     * a null list and also for an empty one.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> choices, int width, int height) {
        double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double)width / height;
        if (choices == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : choices) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict < keeps the earlier size when two heights are equally close.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : choices) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Rotates about the origin with filtering turned on. createBitmap shifts the result so it
     * starts at 0,0. The source bitmap is not recycled here.
     */
    public Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Registers this activity as the surface callback, so surfaceCreated, surfaceChanged and
     * surfaceDestroyed drive opening and releasing the camera.
     */
    void initViews()
    {
        backButton = findViewById(R.id.iv_back);
        switchCameraButton = findViewById(R.id.iv_selectCamera);
        switchCameraButton.setOnClickListener(this);
        switchCameraButton.setVisibility(View.INVISIBLE);

        flashButton = findViewById(R.id.iv_selectFlashLight);
        flashButton.setOnClickListener(this);

        categoryImage = findViewById(R.id.iv_imageCatagory);

        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder(); // get SurfaceHolder

        surfaceHolder.addCallback(this); // set callback
        surfaceHolder.setKeepScreenOn(true);
        // SURFACE_TYPE_PUSH_BUFFERS is required for camera preview on old Android versions and is
        // ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        recordButton = findViewById(R.id.btn_recordVideo);
        recordButton.setBackgroundResource(R.drawable.button_paizhao_dianji);
        recordButton.setOnClickListener(this);

        takePhotoButton = findViewById(R.id.iv_takePhoto);
        takePhotoButton.setImageResource(R.drawable.xiangji);
        takePhotoButton.setOnClickListener(this);

        findViewById(R.id.tv_time).setVisibility(View.INVISIBLE);

        // event handlers
        backButton.setOnClickListener(this);
    }

    @Override
    public void onDataReceived(String mac, byte[] data, String dataString) {
        super.onDataReceived(mac, data, dataString);

        // Only messages from the tag this screen was opened for are handled. equalsIgnoreCase
        // tolerates differences in letter case within the mac.
        if (!mac.equalsIgnoreCase(deviceId))
            return;

        // Check alert button.
        if (dataString.equals("Alert=True") && (System.currentTimeMillis() - lastCaptureTime) > 500) {
            takePhotoButton.performClick();
            lastCaptureTime = System.currentTimeMillis();
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    void switchCamera()
    {
        // Cycles through the camera indexes, e.g. with two cameras 0 -> 1 -> 0. The old camera is
        // released before the next one opens.
        cameraId++;
        if (cameraId >= Camera.getNumberOfCameras()) {
            cameraId = 0;
        }

        releaseCamera();
        openCamera();
    }

    /**
     * Reads the selected camera's facing and applies 90 degrees of display rotation in every case.
     * openCamera then sets the rotation again from the screen orientation.
     */
    void setCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int orientation = 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            orientation = 90;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = 90;
        }
        cameraOrientation = orientation;

        camera.setDisplayOrientation(orientation);
    }


    /**
     * Returns the index of the first back-facing camera, or -1 when there is none.
     */
    int findBackCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        for( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( camIdx, info );

            // Select the back-facing camera.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return  camIdx;
        }

        return -1;
    }


    void selectDefaultCamera() {
        cameraId = findBackCameraId();
    }

    /**
     * Returns false when the camera cannot be opened or cannot be bound to the surface, and
     * surfaceCreated then closes the screen. Rejected parameters do not stop the preview.
     */
    boolean openCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (Exception ex) {
            return false;
        }

        setCameraOrientation();

        try {
            // The preview display must be set before startPreview.
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // Height and width are passed in swapped order, so the target ratio is the surface
            // height over its width. For example, a 1080x1920 portrait surface targets 1920/1080 ≈
            // 1.78 with height 1080, which matches landscape sizes such as 1920x1080.
            Camera.Size bestPreviewSize = chooseOptimalSize(parameters.getSupportedPreviewSizes(), surfaceView.getHeight(), surfaceView.getWidth());
            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

            // Asks for a fixed 1024x768 capture. When the camera accepts it, this is the size that
            // pictureCallback rotates.
            parameters.setPictureSize(1024, 768);

            camera.setParameters(parameters);
        } catch (IOException ex) {
            Toast.makeText(context,  "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();
            return false;
        } catch (RuntimeException ex) {
            // Parameters the camera refuses leave its own settings; the preview still starts.
        }

        //获取屏幕方向
        int orientation = this.getResources().getConfiguration().orientation;
        // Portrait gets 90 degrees and landscape gets 0, replacing the value setCameraOrientation
        // applied.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(90);
        } else {
            camera.setDisplayOrientation(0);
        }

        camera.startPreview();
        camera.cancelAutoFocus();

        return true;
    }

    /**
     * Takes the shot inside the autofocus callback whether or not focus succeeded. The shutter
     * sound plays first, and pictureCallback then receives the JPEG data.
     */
    void focusAndTakePicture() {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                SoundPlayer.playRingtone(R.raw.camera_click, false);
                camera.takePicture(null, null,  pictureCallback);
                camera.cancelAutoFocus();
            }
        });
    }

    /**
     * The null check lets this run from any path, even twice. Nulling the field makes
     * surfaceChanged treat the camera as unavailable.
     */
    void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    void exitCamera()
    {
        releaseCamera();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_back:
                exitCamera();
                break;

            case R.id.iv_selectFlashLight:
                flashButton.setImageResource(R.drawable.shanguangdeng_guanbi);
                break;

            case R.id.iv_selectCamera:
                switchCamera();
                break;

            case R.id.iv_takePhoto:
            case R.id.btn_recordVideo:
                // autoFocus returns before the picture is taken, so the button is enabled again
                // right away. The try only catches errors raised while starting autofocus.
                takePhotoButton.setEnabled(false);
                try {
                    focusAndTakePicture();
                } catch (Exception ex) {
                    Toast.makeText(context, "take photo failed !", Toast.LENGTH_SHORT).show();
                }
                takePhotoButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras both values fall back to the literal "LOVE". deviceId is compared with
        // the mac of each incoming message.
        deviceId = (getIntent().hasExtra(AppConstants.EXTRA_MAC)) ? getIntent().getStringExtra(AppConstants.EXTRA_MAC) : "LOVE";
        deviceName = (getIntent().hasExtra(AppConstants.EXTRA_NAME)) ? getIntent().getStringExtra(AppConstants.EXTRA_NAME) : "LOVE";

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // no notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // NOSENSOR replaces the portrait request made in BaseActivity.onCreate, so the screen does
        // not follow the device's rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // prepare user interface
        setContentView(R.layout.activity_camera);
        initViews();

        // The shutter image stays hidden, but taps on the record button and tag alerts still reach
        // the capture code.
        takePhotoButton.setVisibility(View.INVISIBLE);

        // Only chooses the index here. The camera opens later, when the surface is created.
        selectDefaultCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera when the screen leaves the foreground. It is reopened only through
        // surfaceCreated.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // If opening fails, the camera is released and the screen closes.
        if (!openCamera())
            exitCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height)
    {
        // Reapplies focus mode and preview size for the new surface dimensions. A null camera
        // means opening failed or the camera was released, so the screen closes with the occupied
        // message.
        surfaceHolder = holder;
        if(camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            Camera.Size bestPreviewSize = chooseOptimalSize(parameters.getSupportedPreviewSizes(), surfaceView.getHeight(), surfaceView.getWidth());
            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

            try {
                camera.setParameters(parameters);
            } catch (RuntimeException ex) {
                // Refused parameters leave the camera's own settings, as in openCamera.
            }
        }
        else {
            UiUtils.showToast(this, getResources().getString(R.string.camera_is_occupied));
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview surface is gone, so the camera is released rather than left drawing to it.
        releaseCamera();
    }
}
