/*
 * Registers a receiver for the "com.android.music.metachanged" broadcast and passes the "artist"
 * and "track" string extras of each broadcast to the listener given at registration. init is the
 * only way to make one, because the constructor is private.
 */
package boost.increase.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the artist and track of music players' metadata broadcasts to a listener.
 */
public class SongInfoReceiver extends BroadcastReceiver {

    public interface OnMetaChanged
    {
        public void onMetaChanged(String artist, String track);
    }

    private final OnMetaChanged listener;

    private SongInfoReceiver(OnMetaChanged listener)
    {
        this.listener = listener;
    }

    public static void init(Context context, OnMetaChanged listener)
    {
        context.registerReceiver(new SongInfoReceiver(listener),
                new IntentFilter("com.android.music.metachanged"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null for an absent extra, so either argument may be null.
        listener.onMetaChanged(intent.getStringExtra("artist"), intent.getStringExtra("track"));
    }
}
