/*
 * Records video from the device camera into an MP4 file, started by the record button or by an
 * alert from the paired device. The surface callbacks own the preview: surfaceCreated opens the
 * camera and starts the preview, surfaceChanged fits the preview size, and surfaceDestroyed
 * releases the camera. A press while no recorder exists runs startRecording, which reopens the
 * camera and has prepareRecorder unlock it and build a MediaRecorder writing to the video
 * directory, then starts recording and the timer. The next press runs stopRecording, which frees
 * the recorder, relocks and releases the camera and asks the media scanner to index the file, and
 * then the screen closes. The static recorder field is the only recording flag.
 */
package cn.dalbenor.luggage_tag.activity.record_video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.BaseActivity;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class Activity_recordVideo extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    String targetId;
    String deviceName;
    /**
     * Starts at 1. findBackCamera replaces it with the first back-facing camera id, and it stays 1
     * if there is none.
     */
    int cameraId = 1;
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Button recordButton;
    ImageView takePhotoButton;
    ImageView switchCameraButton;
    ImageView flashButton;
    ImageView categoryView;
    ImageView backButton;
    /**
     * Static, so it is shared across instances of this class and outlives each one. onClick treats
     * null as not recording, and onDestroy releases it if it is still set.
     */
    static MediaRecorder recorder;
    /**
     * True while the camera shows a preview. startRecording uses it to decide whether to release
     * the camera first.
     */
    boolean previewing = false;
    /**
     * Set false only by openCamera. releaseCamera calls stopPreview only while it is false.
     */
    boolean cameraReleased = true;
    String emptyString = "";
    /**
     * Degrees passed to setDisplayOrientation. onCreate sets it to 90, and prepareRecorder
     * recomputes it from the display rotation.
     */
    int displayOrientation = 0;
    /**
     * Rotation hint written into the recorded file. It is set to 90 in onCreate and not assigned
     * anywhere else.
     */
    int recordOrientation = 0;
    String outputPath;
    TextView timerView;
    Timer timer;
    int unusedCounter;
    int minutes;
    int seconds;
    /**
     * Millisecond time at which prepareRecorder built the recorder. It names the output file and
     * starts at -1.
     */
    long recordStartTime;
    Handler handler;
    /**
     * Time of the last alert that toggled recording, used to drop repeats within 500 ms.
     */
    long lastAlertTime;

    public Activity_recordVideo() {
        unusedCounter = 0;
        minutes = 0;
        seconds = 0;
        recordStartTime = -1L;
        handler = new Handler(Looper.getMainLooper());
        lastAlertTime = 0L;
    }

    /**
     * Picks the camera size that best fits the surface. For example, on a 1080x1920 surface the
     * target ratio is about 1.78. 1920x1080 (ratio 1.78, height off by 0) beats 1280x720 (off by
     * 360), while 640x480 (ratio 1.33) is skipped because it is more than 0.1 away. Returns null
     * for a null or empty list.
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int targetHeight, int targetWidth) {
        double targetRatio = (double) targetHeight / (double) targetWidth;
        if (sizes == null) {
            return null;
        } else {
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            // The surface is portrait while camera sizes are landscape, so the
            // camera height is matched against the surface width.
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / (double) size.height;
                if (Math.abs(ratio - targetRatio) <= 0.1D) {
                    double diff = Math.abs((double) size.height - (double) targetWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        optimalSize = size;
                    }
                }
            }

            // The second pass has no ratio filter, so any non-empty list still yields the size
            // whose height is closest to the surface width.
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;

                for (Camera.Size size : sizes) {
                    double diff = Math.abs((double) size.height - (double) targetWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        optimalSize = size;
                    }
                }
            }

            return optimalSize;
        }
    }

    /**
     * Scans camera ids in order and keeps the first back-facing one.
     */
    void findBackCamera() {
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

    }

    @Override
    public void onDataReceived(String deviceId, byte[] rawData, String data) {
        super.onDataReceived(deviceId, rawData, data);
        // Only an "Alert=True" message from the device whose id equals targetId, ignoring case,
        // clicks the record button. Repeats within 500 ms of the last accepted one are ignored.
        if (deviceId.equalsIgnoreCase(targetId) && data.equals("Alert=True") && System.currentTimeMillis() - lastAlertTime > 500L) {
            recordButton.performClick();
            lastAlertTime = System.currentTimeMillis();
        }

    }

    /**
     * The photo button and category image are hidden, and the timer label stays hidden until
     * recording starts. The holder callback registered here drives the camera lifecycle through
     * surfaceCreated, surfaceChanged and surfaceDestroyed.
     */
    void initViews() {
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        switchCameraButton = findViewById(R.id.iv_selectCamera);
        switchCameraButton.setOnClickListener(this);
        flashButton = findViewById(R.id.iv_selectFlashLight);
        flashButton.setOnClickListener(this);
        categoryView = findViewById(R.id.iv_imageCatagory);
        categoryView.setVisibility(View.INVISIBLE);
        surfaceView = findViewById(R.id.surfaceView);
        recordButton = findViewById(R.id.btn_recordVideo);
        recordButton.setOnClickListener(this);
        recordButton.setBackgroundResource(R.drawable.button_paizhao_dianji);
        takePhotoButton = findViewById(R.id.iv_takePhoto);
        takePhotoButton.setImageResource(R.drawable.xiangji);
        takePhotoButton.setOnClickListener(this);
        takePhotoButton.setVisibility(View.INVISIBLE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        timerView = findViewById(R.id.tv_time);
        timerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Used by switchCamera to reopen the camera at cameraId: it opens the camera, applies the
     * display rotation, attaches the preview surface and starts the preview. If opening fails, a
     * toast is shown and, after switchCamera's releaseCamera, camera is left null.
     */
    void openCamera() {
        try {
            camera = Camera.open(cameraId);
            cameraReleased = false;
        } catch (Exception e) {
            Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
            return;
        }

        setCameraDisplayOrientation();

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // A failure to attach the surface is only reported; the preview is still started.
            Toast.makeText(context, "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();
        }

        camera.startPreview();
        previewing = true;
        onPreviewStarted();
    }

    /**
     * Does nothing when no camera is held. Otherwise it frees the camera and clears camera and
     * previewing so later code opens a fresh one.
     */
    void releaseCamera() {
        if (camera != null) {
            if (!cameraReleased) {
                camera.stopPreview();
            }
            camera.release();
            cameraReleased = true;

            this.camera = null;
            previewing = false;
        }
    }

    /**
     * Steps to the next camera id and wraps to 0 past the last one. A recording in progress is
     * stopped and saved before the camera is reopened.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    void switchCamera() {
        stopRecording();
        ++cameraId;
        if (cameraId >= Camera.getNumberOfCameras()) {
            cameraId = 0;
        }

        releaseCamera();
        openCamera();
    }

    /**
     * Front cameras are mirrored, so their result is negated. A back camera mounted at 90 with the
     * display at ROTATION_0 gives (90-0+360)%360 = 90. A front camera mounted at 270 with the
     * display at ROTATION_90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
     */
    void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the display rotation constant to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
                break;
            }
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180: {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270: {
                degrees = 270;
                break;
            }
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Hook called once openCamera has started the preview; it does nothing here.
     */
    void onPreviewStarted() {
    }

    /**
     * Builds a recorder only when none exists. It uses the chosen preview size as the video size,
     * falling back to 1920x1080 when the lookup or chooseBestSize fails. It then stops the preview
     * and unlocks the camera, which MediaRecorder.setCamera needs before it can use the device.
     */
    @SuppressLint({"NewApi"})
    void prepareRecorder() {
        if (recorder == null) {
            int width = 1920;
            int height = 1080;

            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                Camera.Size size = this.chooseBestSize(sizes, this.surfaceView.getHeight(), this.surfaceView.getWidth());
                width = size.width;
                height = size.height;
            } catch (Exception ignored) {
            }

            camera.stopPreview();
            previewing = false;
            camera.unlock();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: {
                    degrees = 0;
                    break;
                }
                case Surface.ROTATION_90: {
                    degrees = 90;
                    break;
                }
                case Surface.ROTATION_180: {
                    degrees = 180;
                    break;
                }
                case Surface.ROTATION_270: {
                    degrees = 270;
                    break;
                }
            }

            // Same formula as setCameraDisplayOrientation, stored in displayOrientation for the
            // next camera that startRecording opens. The file itself is tagged with
            // recordOrientation instead.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (info.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }

            try {
                // MediaRecorder needs this order: camera and sources first, then output format,
                // then encoders and video settings, then the output file, and prepare last. Moving
                // a call out of place throws IllegalStateException.
                recorder = new MediaRecorder();
                recorder.setCamera(camera);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setVideoSize(width, height);
                recorder.setVideoFrameRate(30);
                recorder.setVideoEncodingBitRate(921600);
                recorder.setOrientationHint(recordOrientation);
                recorder.setPreviewDisplay(surfaceHolder.getSurface());
                recordStartTime = System.currentTimeMillis();
                // The file is named <start millis>.mp4 in the video directory, which onCreate
                // creates if it is missing.
                outputPath = StorageUtil.getVideoDirPath() + "/" + recordStartTime + ".mp4";
                recorder.setOutputFile(outputPath);
                recorder.prepare();
            } catch (Exception e) {
                // The recorder is dropped and the camera given back, so the next press tries again.
                recorder.release();
                recorder = null;
                camera.lock();
                releaseCamera();
            }
        }
    }

    /**
     * Ticks once a second on the Timer thread. Seconds wrap into minutes at 60, and each tick
     * posts the mm:ss text to the main thread, so 125 ticks show 02:05.
     */
    void startTimer() {
        minutes = 0;
        seconds = 0;
        timer = new Timer();
        timerView.setText("00:00");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                seconds++;
                if (seconds == 60) {
                    seconds = 0;
                    ++minutes;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerView.setText(String.format("%02d:%02d", minutes, seconds));
                    }
                });
            }
        }, 1000, 1000);
    }

    void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Reopens the camera at cameraId, releasing a previewing camera first, applies
     * displayOrientation and calls prepareRecorder. If opening fails, a toast is shown and nothing
     * else happens.
     */
    @SuppressLint({"NewApi"})
    void startRecording() {
        if (previewing) {
            releaseCamera();
        }

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
            return;
        }

        camera.setDisplayOrientation(displayOrientation);
        prepareRecorder();
        try {
            // If prepareRecorder failed, recorder is null and this call throws. That case also
            // lands in the catch, which hides the timer and re-enables the buttons.
            recorder.start();
            startTimer();
            timerView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            timerView.setVisibility(View.INVISIBLE);
            switchCameraButton.setEnabled(true);
            takePhotoButton.setEnabled(true);
            recordButton.setEnabled(true);
        }
    }

    /**
     * Can be called when nothing is recording; then it only hides the timer label and re-enables
     * the buttons. Any exception while stopping is printed and swallowed.
     */
    void stopRecording() {
        try {
            timerView.setVisibility(View.INVISIBLE);
            switchCameraButton.setEnabled(true);
            takePhotoButton.setEnabled(true);
            recordButton.setEnabled(true);
            if (recorder != null) {
                stopTimer();
                // The recorder is stopped and released before camera.lock() takes the camera back,
                // and only then is the camera released.
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;

                camera.lock();
                releaseCamera();
                // The scanner broadcast lets apps that read the media store see the new MP4.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(outputPath)));
                this.sendBroadcast(scanIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            // The flash button only swaps its icon; no camera flash setting is changed here.
            case R.id.iv_selectFlashLight: {
                flashButton.setImageResource(R.drawable.shanguangdeng_guanbi);
                break;
            }
            case R.id.iv_selectCamera: {
                switchCamera();
                break;
            }
            // The first press starts recording; the second stops it, saves the file and closes the
            // screen. Alerts from onDataReceived go through this same path.
            case R.id.btn_recordVideo: {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                    this.finish();
                }
            }
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetId = this.getIntent().hasExtra(AppConstants.EXTRA_DEVICE_ID) ? this.getIntent().getStringExtra(AppConstants.EXTRA_DEVICE_ID) : "LOVE";
        deviceName = this.getIntent().hasExtra(AppConstants.EXTRA_DEVICE_NAME) ? this.getIntent().getStringExtra(AppConstants.EXTRA_DEVICE_NAME) : "LOVE";
        // requestWindowFeature must be called before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // NOSENSOR stops the screen from following device rotation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        this.setContentView(R.layout.activity_camera);
        this.initViews();
        // Runs before any surface callback opens a camera, so the back camera is the first one
        // used when present.
        this.findBackCamera();
        // Both orientations start at 90. prepareRecorder later recomputes displayOrientation, but
        // recordOrientation keeps this value.
        this.displayOrientation = 90;
        this.recordOrientation = 90;
        File dirFile = new File(StorageUtil.getVideoDirPath());
        if (!dirFile.isDirectory()) {
            dirFile.mkdirs();
        }

    }

    /**
     * Releases the static recorder if it is still held, since the field outlives this instance.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

    }

    /**
     * Leaving the screen stops and saves any recording in progress.
     */
    protected void onPause() {
        super.onPause();
        stopRecording();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes the screen with a toast when no camera is held, for example when surfaceCreated
     * could not open one. Otherwise it applies the preview size chosen for the surface's current
     * dimensions, and a rejected parameter set is ignored.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        this.surfaceHolder = surfaceHolder;
        if (camera == null) {
            UiUtils.showToast(this, this.getResources().getString(R.string.camera_is_occupied));
            this.finish();
        } else {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size optimalSize = chooseBestSize(sizes, surfaceView.getHeight(), surfaceView.getWidth());
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            try {
                camera.setParameters(parameters);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Opens the camera and starts the preview only if no camera is held yet. Parameter errors are
     * swallowed so the preview still starts with the camera's default size. The outer catch
     * handles the IOException that setPreviewDisplay may throw.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;

        try {
            if (this.camera == null) {
                try {
                    this.camera = Camera.open(cameraId);
                } catch (Exception e) {
                    Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                    Camera.Size optimalSize = chooseBestSize(sizes, surfaceView.getHeight(), surfaceView.getWidth());
                    parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                    this.camera.setParameters(parameters);
                } catch (Exception ignored) {
                }

                this.camera.setDisplayOrientation(displayOrientation);
                this.camera.setPreviewDisplay(holder);
                this.camera.startPreview();
                this.camera.cancelAutoFocus();
                previewing = true;
            }
        } catch (IOException e) {
            Toast.makeText(context, "Can not connect the camera, please restart your mobile phone !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the camera when the surface goes away; surfaceCreated opens it again.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCamera();
    }

}
