/*
 * Stores a context and its AudioManager, both set by init; nothing shown here reads them.
 */
package cn.dalbenor.util;

import android.content.Context;
import android.media.AudioManager;

public class AudioHelper {
    static Context context;
    static AudioManager audioManager;
    public static void init(Context context){
        AudioHelper.context = context;
        audioManager = (AudioManager)AudioHelper.context.getSystemService(Context.AUDIO_SERVICE);
    }
}
