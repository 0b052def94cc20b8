/*
 * Plays an amount announcement. onHandleIntent turns the intent's amount text into asset clips,
 * and playFile plays them one after another on the single MediaPlayer created in onCreate. Each
 * clip's completion starts the next index, and the player is released after the last clip or on an
 * error.
 */
package com.melvitix.payment.audio;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

/**
 * <p><b>语音播报类</b></p>
 */
public class AudioIntentService extends IntentService {

    private MediaPlayer mediaPlayer;

    private List<AssetFileDescriptor> audioFiles;

    public AudioIntentService(String name) {
        super(name);
    }

    public AudioIntentService() {
        super("AudioIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The extra goes to getAudioFiles unchanged, so it must already be the Chinese amount
        // text; plain digits would yield only the two lead-in clips.
        String amount = intent.getStringExtra("amount");
        audioFiles = AmountSpeechUtil.getAudioFiles(this, amount);
        if (audioFiles != null && audioFiles.size() > 0) playFile(0);
    }

    private void playFile(final int index) {
        AssetFileDescriptor file = audioFiles.get(index);
        // Listeners are set again for each clip so that the completion callback captures this
        // clip's index.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //结束当前播放 继续播放下一段
                int nextPlayIndex = index + 1;
                if (nextPlayIndex < audioFiles.size()) {
                    playFile(nextPlayIndex);
                } else {
                    mediaPlayer.release();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here, so no completion follows to play the next clip on the released player.
                mediaPlayer.release();
                return true;
            }
        });

        try {
            // After the previous clip the player is in the completed state, and reset returns it
            // to the idle state that setDataSource requires. prepare is synchronous, and start
            // runs from the prepared listener.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            mediaPlayer.prepare();
        } catch (IOException e) {
            // A failed load leaves no completion callback, so the later clips in the list are not
            // played.
            e.printStackTrace();
        }
    }

}
