/*
 * Plays back one recorded audio file and shows the elapsed time. onCreate reads the path from the
 * "recordFilePath" extra and, when it is non-empty, triggers the play button's click, which runs
 * playFile. playFile creates a MediaPlayer and starts the timer. stopPlayback releases the player
 * and cancels the timer; it runs on a second click, when playback completes, on a failure and in
 * onDestroy. The timer field doubles as the playing flag, and both the Timer ticks and the
 * completion callback post their UI work through the main-thread handler.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_audioPlay extends BaseActivity implements View.OnClickListener {

    ImageView playButton;
    RelativeLayout backLayout;
    TextView titleView;
    TextView timerView;
    int minutes;
    int seconds;
    Timer timer;
    MediaPlayer player;
    String filePath;
    /**
     * Bound to the main looper so the Timer and MediaPlayer callbacks can hand view updates to the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    void initViews() {
        backLayout = findViewById(R.id.rl_back);
        backLayout.setOnClickListener(this);
        titleView = findViewById(R.id.tvTitle);
        titleView.setText(this.getString(R.string.play_audio_play));
        timerView = findViewById(R.id.tvTimer);
        playButton = findViewById(R.id.iv_record);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.rl_list).setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the blocking prepare(), so the player is ready before start() is called. Any exception
     * from setting the source, preparing or starting ends in stopPlayback.
     */
    void playFile(String filePath) {
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The completion callback is posted to the main handler because stopPlayback
                    // touches the play button.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayback();
                        }
                    });
                }
            });
            player.prepare();
            player.start();
            startTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopPlayback();
        }
    }

    /**
     * A non-null timer means playback is running. onClick uses this to choose between starting and
     * stopping.
     */
    boolean isTimerRunning() {
        return timer != null;
    }

    void stopPlayback() {
        // Does nothing when no player exists, so repeated calls, including the one from onDestroy,
        // have no effect.
        if (player != null) {
            try {
                // The timer is cancelled before the player is released so no further ticks update
                // the display for a finished file.
                stopTimer();
                player.release();
                player = null;
                playButton.setImageResource(R.drawable.btn_record_video_start);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Counts elapsed seconds on the Timer thread and posts the display update to the main thread.
     * The first tick comes after one second, so 00:00 turns into 00:01 then. At 60 seconds the
     * count rolls over into minutes, so 75 ticks show 01:15.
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
                        playButton.setImageResource(R.drawable.btn_record_video_start);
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
                finish();
                break;
            }
            case R.id.iv_record: {
                // A null timer means idle, so the click plays the file at filePath; otherwise it
                // stops the current playback.
                if (!isTimerRunning()) {
                    playFile(filePath);
                } else {
                    stopPlayback();
                }
                break;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initViews();
        if (getIntent().hasExtra("recordFilePath")) {
            filePath = getIntent().getStringExtra("recordFilePath");
            // A non-empty path starts playback at once through the same click handler a user tap
            // would use.
            if (!filePath.equals("")) {
                playButton.performClick();
            }
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onDestroy() {
        // Releases the player and cancels the timer before the activity goes away.
        stopPlayback();
        super.onDestroy();
    }
}
