/*
 * Records audio to a WAV file in the app's audio directory, started either by tapping the record
 * button or by an alert from the paired device. startRecording creates the directory if needed,
 * names the file after the start time in milliseconds, and starts the timer and the recorder.
 * stopRecording stops both and renames the file so its name carries the finish date and time and
 * the elapsed minutes and seconds behind the "&&" and "@@" markers. The timer field doubles as the
 * recording flag, so starting and stopping must stay paired with startTimer and stopTimer.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.BaseActivity;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.util.StorageUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_recordAudio extends BaseActivity implements View.OnClickListener {

    ImageView recordButton;
    RelativeLayout backButton;
    RelativeLayout listButton;
    TextView titleView;
    TextView timerView;
    int minutes;
    int seconds;
    AudioRecorder recorder;
    /**
     * Millisecond timestamp of the current recording. It names the file in startRecording and
     * locates it again in stopRecording.
     */
    long recordStartTime = -1L;
    Handler handler = new Handler(Looper.getMainLooper());
    Timer timer;
    /**
     * Time of the last alert that toggled recording, used to ignore repeats that arrive within 500
     * ms.
     */
    long lastAlertTime = 0L;
    String targetId;
    String deviceName;

    void initViews() {
        backButton = findViewById(R.id.rl_back);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.tvTitle);
        titleView.setText(this.getString(R.string.record_audio_activity_title));
        timerView = findViewById(R.id.tvTimer);
        recordButton = findViewById(R.id.iv_record);
        recordButton.setOnClickListener(this);
        listButton = findViewById(R.id.rl_list);
        listButton.setOnClickListener(this);
    }

    @Override
    public void onDataReceived(String deviceId, byte[] rawData, String data) {
        super.onDataReceived(deviceId, rawData, data);
        // Only an "Alert=True" message from the device whose id matches targetId, ignoring case,
        // counts. A second one within 500 ms of the last accepted one is dropped, so a single
        // alert does not start and then immediately stop.
        if (deviceId.equalsIgnoreCase(targetId) && data.equals("Alert=True") && System.currentTimeMillis() - lastAlertTime > 500L) {
            recordButton.performClick();
            lastAlertTime = System.currentTimeMillis();
        }

    }

    boolean isRecording() {
        // A live Timer is the only record of whether recording is in progress.
        return timer != null;
    }

    void startRecording() {
        String dir = StorageUtil.getAudioDirPath();
        File file = new File(dir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        recordStartTime = System.currentTimeMillis();
        startTimer();
        // Writes to <audio dir>/<start millis>.wav. stopRecording relies on this exact name when
        // it renames the file.
        String destination = dir + "/" + this.recordStartTime + ".wav";
        recorder.start(destination);
    }

    void stopRecording() {
        stopTimer();
        recorder.stop();

        // Builds "<start>&&<yyyy-MM-dd HH:mm:ss>@@<m:s>.wav". The duration is not zero-padded, so
        // 75 seconds gives "1:15" and 65 seconds gives "1:5".
        String newName = recordStartTime + "";
        newName = newName + "&&" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        newName = newName + "@@" + String.format("%d:%d", minutes, seconds) + ".wav";
        UiUtils.renameFileIfExists(StorageUtil.getAudioDirPath(), recordStartTime + ".wav", newName);

    }

    /**
     * Ticks once a second on the Timer thread, wraps 60 seconds into a minute and posts the mm:ss
     * text to the main thread.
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
                    minutes++;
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

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back: {
                this.finish();
                break;
            }
            case R.id.iv_record: {
                // Starting or stopping also swaps the button image between the stop and start
                // icons.
                if (!isRecording()) {
                    startRecording();
                    recordButton.setImageResource(R.drawable.btn_record_video_stop);
                } else {
                    stopRecording();
                    recordButton.setImageResource(R.drawable.btn_record_video_start);
                }
                break;
            }
            case R.id.rl_list: {
                startActivity(new Intent(context, Activity_audioList.class));
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // Falls back to the fixed id "LOVE" when no device id extra is given, so alerts then match
        // only a device with that id.
        targetId = getIntent().hasExtra(AppConstants.EXTRA_DEVICE_ID) ? getIntent().getStringExtra(AppConstants.EXTRA_DEVICE_ID) : "LOVE";
        deviceName = getIntent().hasExtra(AppConstants.EXTRA_DEVICE_NAME) ? getIntent().getStringExtra(AppConstants.EXTRA_DEVICE_NAME) : "LOVE";
        initViews();
        // The recorder is obtained from AudioRecorder.getInstance() rather than created here.
        recorder = AudioRecorder.getInstance();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

}
