/*
 * Ties the volume keys and a volume watcher to one stream chosen from an audio mode. start first
 * releases any earlier watcher. It then registers a ContentObserver whose callbacks run on the
 * main looper. Each callback recomputes the stream's percent and reports only real changes. The
 * caller must call release to unregister the observer.
 */
package media;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Lets the volume keys set the stream of the given audio mode and reports each change of that
 * stream's volume (percent of its range) to the listener.
 */
public class AudioRouter {

    public interface VolumeListener {
        void onAudioVolumeChanged(int audioStreamType, int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private ContentObserver observer;

    public AudioRouter(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(int mode, final VolumeListener listener) {
        release();
        // Both call modes map to the voice call stream; every other mode uses the music stream.
        final int stream = (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION)
                ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        // Only an Activity can bind the hardware volume keys to a stream. With any other context
        // only the watching is set up.
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(stream);
        }
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Seeded with the volume at start, so only a change made after registration is
            // reported.
            private int last = volume(stream);

            @Override
            public void onChange(boolean selfChange) {
                int current = volume(stream);
                if (current != last) {
                    last = current;
                    listener.onAudioVolumeChanged(stream, current);
                }
            }
        };
        // Watching the whole Settings.System tree with descendants reports changes to any entry
        // under it. Callbacks for unrelated entries are dropped by the comparison in onChange.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void release() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private int volume(int stream) {
        // Truncating percent of the stream's range, so 3 of 15 gives 20.
        return audioManager.getStreamVolume(stream) * 100 / audioManager.getStreamMaxVolume(stream);
    }
}
