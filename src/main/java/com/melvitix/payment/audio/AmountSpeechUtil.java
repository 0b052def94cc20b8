/*
 * Turns a numeric amount string into Chinese uppercase money text, then turns that text into an
 * ordered list of audio clips from the app's assets. toChineseAmount rounds to two decimals. It
 * then pairs the integer digits with the right end of a fixed unit table and appends the
 * fractional digits after 点. getAudioFiles opens two fixed lead-in clips, then one clip for each
 * recognised character of the text. Both methods are static and share no state, so the text from
 * the first is meant as input to the second.
 */
package com.melvitix.payment.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p><b>语音播报工具类</b></p>
 */
public class AmountSpeechUtil {

    /**
     * 将金额数字转换为中文大写金额
     *
     * @param amount 需要转换的金额
     * @return 转换之后的中文金额
     */
    public static String toChineseAmount(String amount) {
        //首先转换成保留两位小数的String
        try {
            // Unparseable input returns 零元. Formatting to two decimals rounds with DecimalFormat's
            // default HALF_EVEN mode, with a period as the separator whatever the device's locale.
            BigDecimal bigDecimal = new BigDecimal(amount);
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            amount = df.format(bigDecimal);
        } catch (Exception e) {
            return "零元";
        }
        // Two-decimal formatting always leaves one period, so amounts[1] exists and holds exactly
        // two digits.
        String[] amounts = amount.split("\\.");
        String integer = amounts[0];
        // Units run from the highest position down to 元 at the last index, and the integer part is
        // read against the rightmost integer.length() of them, one unit per digit.
        String chineseUnit = "万千佰拾亿千佰拾万千佰拾元";
        String chineseNumber = "零壹贰叁肆伍陆柒捌玖";
        //所有的大写金额是基于chineseUnit的后x位
        int start = chineseUnit.length() - integer.length();
        int j = 0;
        // Marks a run of zeros, so that a single 零 is written before the next nonzero digit
        // however long the run was; a run reaching the ones digit writes nothing.
        boolean isPreZero = false;
        String chinese = "";
        // Tracing 1005: start begins at 13 - 4 = 9, which is 千. The 1 gives 壹千, the two zeros only
        // set isPreZero, and the 5 at 元 adds 零 then 伍, giving 壹千零伍.
        while (j < integer.length()) {
            char number = integer.charAt(j);
            // A zero writes no numeral, but the 亿 and 万 slots keep their unit so the group size is
            // not lost; 100000 becomes 壹拾万 because its zero in the 万 slot still writes 万.
            if (number == '0') {
                //亿位或万位为0时仍添加单位
                if (chineseUnit.charAt(start) == '亿' ||
                        chineseUnit.charAt(start) == '万') {
                    chinese += chineseUnit.charAt(start);
                }
                //整数部分只有一位0时添加零
                if (chineseUnit.charAt(start) == '元' && integer.length() == 1) {
                    chinese += "零";
                }
                isPreZero = true;
            } else {
                if (isPreZero) {
                    chinese += "零";
                    isPreZero = false;
                }
                //是否为个位
                if (chineseUnit.charAt(start) == '元') {
                    // number - 48 maps the digit character to its index in chineseNumber, because
                    // '0' has code 48. The ones digit takes no unit here since 元 is appended once
                    // at the end.
                    chinese += chineseNumber.charAt(number - 48);
                } else {
                    chinese += "" + chineseNumber.charAt(number - 48) + chineseUnit.charAt(start);
                }
            }
            j++;
            start++;
        }
        // When every digit between 亿 and 万 is zero, the 万 slot still writes its unit right after
        // 亿. This collapses it, so 100000000 reads 壹亿 and not 壹亿万.
        chinese = chinese.replaceAll("亿万", "亿");
        String fraction = amounts[1];
        // A fraction of 00 adds nothing. One ending in 0 reads only the tenths, so 0.50 gives
        // 零点伍元; any other reads both digits, so 0.05 gives 零点零伍元.
        if (!fraction.endsWith("00")) {
            if (fraction.endsWith("0")) {
                chinese += "点" + chineseNumber.charAt(fraction.charAt(0) - 48);
            } else {
                chinese += "点";
                for (int i = 0; i < fraction.length(); i++) {
                    chinese += chineseNumber.charAt(fraction.charAt(i) - 48);
                }
            }
        }
        // 元 comes after any fraction, so 1.25 ends as 壹点贰伍元.
        chinese += "元";
        return chinese;
    }

    /**
     * 根据中文金额生成对应的金额音频
     *
     * @param context 上下文
     * @param amount  中文金额
     * @return 音频列表
     */
    public static List<AssetFileDescriptor> getAudioFiles(Context context, String amount) {
        // Descriptors are in play order: two fixed lead-in clips first, then one clip per
        // recognised character of amount.
        List<AssetFileDescriptor> assetFileDescriptorList = new ArrayList<>();
        assetFileDescriptorList.clear();

        AssetManager am = context.getAssets();
        try {
            assetFileDescriptorList.add(am.openFd("tts/diaoluo_da.mp3"));
            assetFileDescriptorList.add(am.openFd("tts/tts_success.mp3"));
            // Each case covers one character that toChineseAmount can produce; any other
            // character, such as an ASCII digit, matches no case and is skipped.
            for (int i = 0; i < amount.length(); i++) {
                switch (amount.charAt(i)) {
                    case '零':
                        assetFileDescriptorList.add(am.openFd("tts/tts_0.mp3"));
                        break;
                    case '壹':
                        assetFileDescriptorList.add(am.openFd("tts/tts_1.mp3"));
                        break;
                    case '贰':
                        assetFileDescriptorList.add(am.openFd("tts/tts_2.mp3"));
                        break;
                    case '叁':
                        assetFileDescriptorList.add(am.openFd("tts/tts_3.mp3"));
                        break;
                    case '肆':
                        assetFileDescriptorList.add(am.openFd("tts/tts_4.mp3"));
                        break;
                    case '伍':
                        assetFileDescriptorList.add(am.openFd("tts/tts_5.mp3"));
                        break;
                    case '陆':
                        assetFileDescriptorList.add(am.openFd("tts/tts_6.mp3"));
                        break;
                    case '柒':
                        assetFileDescriptorList.add(am.openFd("tts/tts_7.mp3"));
                        break;
                    case '捌':
                        assetFileDescriptorList.add(am.openFd("tts/tts_8.mp3"));
                        break;
                    case '玖':
                        assetFileDescriptorList.add(am.openFd("tts/tts_9.mp3"));
                        break;
                    case '拾':
                        assetFileDescriptorList.add(am.openFd("tts/tts_ten.mp3"));
                        break;
                    case '佰':
                        assetFileDescriptorList.add(am.openFd("tts/tts_hundred.mp3"));
                        break;
                    case '千':
                        assetFileDescriptorList.add(am.openFd("tts/tts_thousand.mp3"));
                        break;
                    case '万':
                        assetFileDescriptorList.add(am.openFd("tts/tts_ten_thousand.mp3"));
                        break;
                    case '亿':
                        assetFileDescriptorList.add(am.openFd("tts/tts_ten_million.mp3"));
                        break;
                    case '点':
                        assetFileDescriptorList.add(am.openFd("tts/tts_dot.mp3"));
                        break;
                    case '元':
                        assetFileDescriptorList.add(am.openFd("tts/tts_yuan.mp3"));
                        break;
                }
            }
        } catch (Exception ignore) {
        }
        // If an asset fails to open, the loop ends and the clips opened so far are returned, so
        // the list can be shorter than the text; a null amount returns only the two lead-in clips.
        return assetFileDescriptorList;
    }
}
