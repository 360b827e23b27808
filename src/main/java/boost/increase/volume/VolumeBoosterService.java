package boost.increase.volume;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.IBinder;

/**
 * Applies volume to the music stream and boost as loudness gain on the output mix.
 */
public class VolumeBoosterService extends Service {

    /** Loudness gain at 100 % boost, in millibels. */
    private static final int MAX_GAIN_MB = 1000;

    private static AudioManager audio = null;
    private static SharedPreferences mySettings = null;
    static LoudnessEnhancer enhancer = null;

    public static void init(Context context)
    {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mySettings = context.getSharedPreferences("VATSpkPro", Context.MODE_PRIVATE);
        // Audio session 0 is the output mix, so the gain applies to every player.
        if (null == enhancer) enhancer = new LoudnessEnhancer(0);
    }

    /** Both in percent, 0 to 100. */
    public static void setVolume(int volume, int boost)
    {
        int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * maxVol / 100f), 0);
        setBoost(boost);

        SharedPreferences.Editor editor = mySettings.edit();
        editor.putInt("boost", boost);
        editor.commit();
    }

    private static void setBoost(int boost)
    {
        enhancer.setTargetGain(boost * MAX_GAIN_MB / 100);
        enhancer.setEnabled(boost > 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's toggle has just saved boost; the app may not have run init yet.
        if (null == enhancer) init(this);
        setBoost(mySettings.getInt("boost", 0));
        return START_STICKY;
    }
}
