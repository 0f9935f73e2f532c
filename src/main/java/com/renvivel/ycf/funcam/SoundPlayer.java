/*
 * Plays a fixed set of short camera sounds through a SoundPool on the system stream, at the
 * current system volume. Each sound is loaded on its first play request. That request is queued as
 * a pending sample id, and the load-complete callback plays it once loading succeeds. Later
 * requests play the stored sample at once. After release, both play and the callback do nothing.
 * setEnabled only blocks new requests.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SoundPlayer {

    /**
     * The argument to play is an index into this array, so valid values are 0 to 4.
     */
    private static final int[] SOUND_IDS = new int[] {
            R.raw.camera_shot,
            R.raw.camera_focus,
            R.raw.camera_countdown_pre,
            R.raw.camera_countdown_post,
            R.raw.bling
    };

    private final AudioManager audioManager;
    private final SoundPool soundPool;
    /**
     * Holds the sample id per sound index. The value is -1 until loading of that sound has been
     * started.
     */
    private final int[] loadedIds;
    private volatile int pendingStreamId;
    /**
     * This set is shared by play, which adds ids, and the load callback, which removes them.
     */
    private final Set<Integer> pendingIds = Collections.synchronizedSet(new HashSet<Integer>());
    private volatile boolean released;
    private volatile boolean enabled = true;

    public SoundPlayer(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);

        loadedIds = new int[SOUND_IDS.length];
        soundPool = new SoundPool(SOUND_IDS.length, AudioManager.STREAM_SYSTEM, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (released) {
                    return;
                }

                // Status 0 means the sample loaded. Only ids still pending are played, so each
                // load triggers at most one playback from here.
                if (status == 0) {
                    // Play the sound that was requested while it was still loading.
                    if (pendingIds.remove(sampleId)) {
                        float volume = getVolume();
                        soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                        pendingStreamId = -1;
                    }
                } else {
                    Log.error("SoundPlayer", "Unable to load sound for playback (status: " + status + ")");
                }
            }
        });

        for (int i = 0; i < loadedIds.length; i++) {
            loadedIds[i] = -1;
        }

        pendingStreamId = -1;
    }

    public synchronized void play(int sound) {
        if (released) {
            return;
        }

        if (!enabled) {
            return;
        }

        if (sound < 0 || sound >= SOUND_IDS.length) {
            throw new RuntimeException("Unknown sound requested: " + sound);
        }

        // loadedIds is set when loading starts, not when it ends, so every later request for the
        // sound goes straight to soundPool.play.
        if (loadedIds[sound] == -1) {
            try {
                pendingStreamId = soundPool.load(Globals.getInstance(), SOUND_IDS[sound], 1);
                pendingIds.add(pendingStreamId);
                loadedIds[sound] = pendingStreamId;
            } catch (Resources.NotFoundException e) {
                Log.error("SoundPlayer", "play", e);
            }
        } else {
            float volume = getVolume();
            soundPool.play(loadedIds[sound], volume, volume, 1, 0, 1.0f);
        }
    }

    private float getVolume() {
        // Maps the stream's current level to 0..1. For example, level 5 of a maximum of 7 gives
        // about 0.71.
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public synchronized void release() {
        // The flag makes repeated calls harmless, and it also stops the pending callback from
        // playing.
        if (!released) {
            released = true;
            soundPool.release();
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
