/*
 * Speaks a series of amounts given in cents, one after another, on one reused MediaPlayer.
 * onHandleIntent prepares the first amount, and PlaybackHandler.playFile chains that amount's
 * clips. After the last clip or an error, index is advanced, and message 0x111 makes handleMessage
 * load and play the next amount. The amounts, index, audioFiles and the player are shared by the
 * service and the handler, and the player is released once index reaches the array length.
 */
package com.melvitix.payment.audio;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * <p><b>语音播报数组类</b></p>
 */
public class AudioIntentServiceArray extends IntentService {

    private MediaPlayer mediaPlayer;

    private List<AssetFileDescriptor> audioFiles;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * service, so 0x111 messages are handled there.
     */
    private final PlaybackHandler handler = new PlaybackHandler(this);

    private int[] amounts;

    /**
     * Position in amounts of the amount being spoken; it starts at 0 and only grows, by one per
     * finished amount.
     */
    private int index;

    private boolean finished;

    public AudioIntentServiceArray() {
        super("AudioIntentService");
    }

    public AudioIntentServiceArray(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        amounts = intent.getIntArrayExtra("total");
        // Values are in cents: 12345 / 100.0 gives "123.45", spoken as 壹佰贰拾叁点肆伍元. From 10^7 yuan
        // upward, String.valueOf uses exponent form such as 1.0E7, which BigDecimal still parses.
        String amount = AmountSpeechUtil.toChineseAmount(String.valueOf(
                amounts[index] / 100.0));
        audioFiles = AmountSpeechUtil.getAudioFiles(this, amount);
        if (audioFiles != null && audioFiles.size() > 0) handler.playFile(0);
    }

    private class PlaybackHandler extends Handler {

        private final WeakReference<AudioIntentServiceArray> serviceRef;

        private PlaybackHandler(AudioIntentServiceArray service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioIntentServiceArray service = serviceRef.get();
            if (service == null) return;
            switch (msg.what) {
                case 0x111:
                    // This bound check makes the message sent after the final amount do nothing,
                    // so the released player is not used again.
                    if (service.index < amounts.length) {
                        String amount = AmountSpeechUtil.toChineseAmount(String.valueOf(
                                service.amounts[service.index] / 100.0));
                        service.audioFiles = AmountSpeechUtil.getAudioFiles(service, amount);
                        if (service.audioFiles != null && service.audioFiles.size() > 0) playFile(0);
                    }
                    break;
            }
        }

        private void playFile(final int index) {
            AssetFileDescriptor file = audioFiles.get(index);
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
                        // Index is advanced before the message is sent because handleMessage reads
                        // it. For {100, 250}, finishing 壹元 moves index to 1, and the message loads
                        // 贰点伍元; after that index is 2, equal to the length, so the player is
                        // released.
                        finished = true;
                        AudioIntentServiceArray.this.index++;
                        handler.sendEmptyMessage(0x111);
                        if (AudioIntentServiceArray.this.index == amounts.length) mediaPlayer.release();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // An error skips the remaining clips of this amount and continues with the
                    // next one, as completion does; handled here, so completion does not advance again.
                    finished = true;
                    AudioIntentServiceArray.this.index++;
                    handler.sendEmptyMessage(0x111);
                    if (AudioIntentServiceArray.this.index == amounts.length) mediaPlayer.release();
                    return true;
                }
            });

            try {
                // The player is reused across clips and amounts, and setDataSource is only allowed
                // from the idle state that reset restores.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
