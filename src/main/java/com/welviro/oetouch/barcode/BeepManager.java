/*
 * Plays a short beep from a raw resource, but only if the ringer was in normal mode when the
 * manager was built; otherwise, or if loading fails, the player stays null and playBeep does
 * nothing.
 */
package com.welviro.oetouch.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.johnstonesupply.oetouch.R;

public class BeepManager {

    private static final String TAG = "b";
    private MediaPlayer mediaPlayer;

    public BeepManager(Activity activity) {
        if (shouldBeep(activity)) {
            initMediaPlayer(activity);
        }
    }

    public void playBeep() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private boolean shouldBeep(Context context) {
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void initMediaPlayer(Activity activity) {
        // Lets the hardware volume keys adjust the music stream, which is the stream the beep
        // plays on, while this activity is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Rewinds after each play so the next start replays the beep from the beginning.
                mp.seekTo(0);
            }
        });

        AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.w(TAG, "Error loading beep audio file", e);
            // Clearing the player turns every later playBeep into a no-op instead of starting an
            // unprepared player.
            mediaPlayer = null;
        }
    }

}
