/*
 * Plays raw ringtone resources through one static MediaPlayer. setContext must be called first,
 * because the resource URI and the data source both need the context. playRingtoneByName maps a
 * name to a raw id with UiUtils.getRingtoneRes, and stop() releases the current player before a
 * new one starts.
 */
package cn.dalbenor.luggage_tag.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/*
播放指定ID的铃声资源
 */
public class SoundPlayer {

    static Context context;

    public static void setContext(Context context) {
        SoundPlayer.context = context;
    }

    static MediaPlayer player;

    public static void playRingtone(int id, boolean looped) {
        // A ringtone still playing is stopped and released first, so the field holds the only player.
        stop();
        try {
            player = new MediaPlayer();
            Uri u = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
            player.setDataSource(context, u);
            // prepare() is synchronous, so the caller waits until playback can start; an
            // IOException leaves a player that was never started in the field.
            player.prepare();
            player.setLooping(looped);
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void playRingtoneByName(String name, boolean looped) {
        int id = UiUtils.getRingtoneRes(name);
        playRingtone(id, looped);
    }

    public static void stop() {
        if (player != null) {
            try {
                // Catching IllegalStateException from reset lets release and clearing the field
                // still happen.
                player.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
    }

    static Handler handler = new Handler(Looper.getMainLooper());

}
