/*
 * Checks how a payment amount becomes speech: AmountSpeechUtil turns a digit string into Chinese
 * words and the words into clip descriptors, and the two services play those clips through
 * MediaPlayer. The spoken helper names each clip by its asset offset, gives Robolectric's
 * ShadowMediaPlayer a fixed length and an optional error per clip, and runs the main looper until
 * the player is released. This lets the tests read the exact play order, including what is still
 * played after a clip fails.
 */
package com.melvitix.payment.audio;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.melvitix.payment.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AmountSpeechTest {

	@Test
	public void amountBecomesWordsAndClips() throws Exception {
		// Worked case: in 1005.50 the empty hundreds and tens fold into a single 零, and the
		// trailing 0 of the fraction is dropped.
		assertEquals("壹千零伍点伍元", AmountSpeechUtil.toChineseAmount("1005.50"));
		assertEquals("零点伍元", AmountSpeechUtil.toChineseAmount("0.5"));
		assertEquals("壹亿元", AmountSpeechUtil.toChineseAmount("100000000"));
		// A string with a non-digit suffix is read as 零元 rather than as 12.
		assertEquals("零元", AmountSpeechUtil.toChineseAmount("12元"));
		// Each run of zeros between 亿, 万 and 拾 gives one 零.
		assertEquals("壹亿零壹万零壹拾元", AmountSpeechUtil.toChineseAmount("100010010"));
		assertEquals("贰拾点零叁元", AmountSpeechUtil.toChineseAmount("20.03"));
		// A value under one cent reads as 零元.
		assertEquals("零元", AmountSpeechUtil.toChineseAmount("0.004"));

		// Every clip opens as a file descriptor (stored uncompressed); the offset tells them apart.
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Map<Long, String> clips = new HashMap<>();
		// All tts clips open from the same packed asset file, so each start offset is distinct and
		// serves as the clip's key; the size check below proves that no key collided.
		for (String name : assets.list("tts")) clips.put(assets.openFd("tts/" + name).getStartOffset(), name);
		assertEquals(19, clips.size());
		List<String> opened = new ArrayList<>();
		// The clip list opens with two fixed clips before the digits, and the trailing 整 adds no
		// clip of its own.
		for (AssetFileDescriptor file : AmountSpeechUtil.getAudioFiles(RuntimeEnvironment.getApplication(), "壹千零伍点伍元整")) {
			opened.add(clips.get(file.getStartOffset()).replace(".mp3", ""));
		}
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1", "tts_thousand", "tts_0", "tts_5",
				"tts_dot", "tts_5", "tts_yuan"), opened);
	}

	@Test
	public void amountIsReadTheSameOnADeviceWithADecimalComma() {
		Locale locale = Locale.getDefault();
		// Germany writes decimals with a comma, so the same output shows the conversion does not
		// follow the default locale; finally restores the locale for the other tests in this JVM.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("壹千零伍点伍元", AmountSpeechUtil.toChineseAmount("1005.50"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aClipThatFailsEndsItsAmountOnly() throws Exception {
		Intent words = new Intent(RuntimeEnvironment.getApplication(), AudioIntentService.class).putExtra("amount", "壹拾贰元");
		// The word service stops at the failing tts_1 and plays nothing after it.
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1"), spoken(AudioIntentService.class, words, "tts_1"));
		Intent amounts = new Intent(RuntimeEnvironment.getApplication(), AudioIntentServiceArray.class)
				.putExtra("total", new int[] {100, 250, 300});
		// The totals are in cents (100, 250 and 300 are 1, 2.5 and 3 yuan); each amount starts
		// with its own two opening clips, and the failure cuts only the first amount short.
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1",
				"diaoluo_da", "tts_success", "tts_2", "tts_dot", "tts_5", "tts_yuan",
				"diaoluo_da", "tts_success", "tts_3", "tts_yuan"), spoken(AudioIntentServiceArray.class, amounts, "tts_1"));
	}

	/**
	 * Runs the service and returns the clips its MediaPlayer took, in order, once it has released the
	 * player. Each clip plays 250 ms; the clip named broken (none when null) fails 100 ms in.
	 */
	public static List<String> spoken(Class<? extends IntentService> type, Intent intent, String broken) throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// Each openFd gives a new descriptor, so keying the DataSource on the offset alone lets
		// the service's descriptors match the ones built here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Map<DataSource, String> clips = new HashMap<>();
		for (String name : assets.list("tts")) {
			AssetFileDescriptor file = assets.openFd("tts/" + name);
			clips.put(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
					name.replace(".mp3", ""));
		}
		// A synchronized list, because an IntentService handles its intent on a worker thread
		// while the test thread reads the list.
		List<String> played = new Vector<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(clips.get(source));
			// 250 ms of playing, with no preparation delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(250, 0);
			// The broken clip reports an error 100 ms into its 250 ms.
			if (clips.get(source).equals(broken)) info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Keeps the shadow of the player created most recently.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// END is the state a MediaPlayer enters once it is released.
		AppHost.runUntil(10000, () -> player[0].getState() == ShadowMediaPlayer.State.END);
		// The extra run catches any clip started after the release; the assert then shows it did
		// not happen.
		AppHost.run(300);
		assertEquals(played.toString(), ShadowMediaPlayer.State.END, player[0].getState());
		return new ArrayList<>(played);
	}
}
