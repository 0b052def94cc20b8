package com.melvitix.payment.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AmountSpeechTest {

	@Test
	public void amountBecomesWordsAndClips() throws Exception {
		assertEquals("壹千零伍点伍元", AmountSpeechUtil.toChineseAmount("1005.50"));
		assertEquals("零点伍元", AmountSpeechUtil.toChineseAmount("0.5"));
		assertEquals("壹亿元", AmountSpeechUtil.toChineseAmount("100000000"));
		assertEquals("零元", AmountSpeechUtil.toChineseAmount("12元"));
		assertEquals("壹亿零壹万零壹拾元", AmountSpeechUtil.toChineseAmount("100010010"));
		assertEquals("贰拾点零叁元", AmountSpeechUtil.toChineseAmount("20.03"));
		assertEquals("零元", AmountSpeechUtil.toChineseAmount("0.004"));

		// Every clip opens as a file descriptor (stored uncompressed); the offset tells them apart.
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Map<Long, String> clips = new HashMap<>();
		for (String name : assets.list("tts")) clips.put(assets.openFd("tts/" + name).getStartOffset(), name);
		assertEquals(19, clips.size());
		List<String> opened = new ArrayList<>();
		for (AssetFileDescriptor file : AmountSpeechUtil.getAudioFiles(RuntimeEnvironment.getApplication(), "壹千零伍点伍元整")) {
			opened.add(clips.get(file.getStartOffset()).replace(".mp3", ""));
		}
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1", "tts_thousand", "tts_0", "tts_5",
				"tts_dot", "tts_5", "tts_yuan"), opened);
	}

	@Test
	public void amountIsReadTheSameOnADeviceWithADecimalComma() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("壹千零伍点伍元", AmountSpeechUtil.toChineseAmount("1005.50"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
