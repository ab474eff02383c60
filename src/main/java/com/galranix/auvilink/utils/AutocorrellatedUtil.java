/*
 * Treats byte arrays as 16-bit little-endian PCM samples and offers two operations on them:
 * scaling every sample down to one hundredth, and a voice check. The check normalizes samples to
 * about -1..1, computes their circular autocorrelation, averages it over all lags and records
 * whether the average beats a fixed threshold. Each result goes into a short shared history that
 * getIsManTalk reads, so autocorelation must run on incoming buffers before that query means
 * anything.
 */
package com.galranix.auvilink.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类描述：	音频自相关算法处理
 * 
 */
public class AutocorrellatedUtil {

    //这个值是用来设定音频处理的阈值，平均值大于这个阈值就认为有人声数据
    private static double threshold = 0.0001;
    //这个是用来校验人声数据的
    private static final int manTalkTotal = 5;

    //用来存放人声数据
    private static CopyOnWriteArrayList<Integer> manTalks = new CopyOnWriteArrayList<Integer>();

    /**
     * 将音频音量降低到原来的百分之一
     * @param voice
     * @return
     */
    public static byte[] weakenVoice(byte[] voice) {
        // An odd trailing byte is dropped, since only count / 2 whole samples are unpacked.
        short[] unPackShorts = shortsUnPackFromBytes(voice, voice.length);
        LogUtils.d("weakenVoice--", "");
        short[] weakenData = new short[unPackShorts.length];
        for (int i = 0; i < unPackShorts.length; i++) {
            // The cast truncates toward zero, so 1000 becomes 10 and -150 becomes -1; any sample
            // from -99 to 99 becomes 0.
            weakenData[i] = (short) (unPackShorts[i] * 0.01);
        }
        byte[] retureVoice = shortsPackToBytes(weakenData, weakenData.length);
        return retureVoice;
    }

    /**
     * voice 声音的自相关计算
     * 
     * @param voice
     */
    public static void autocorelation(byte[] voice) {

        //voice 声音数据解析成shorts
        short[] voiceData = shortsUnPackFromBytes(voice, voice.length);

        double[] voiceSample = new double[voiceData.length];
        StringBuffer sb = new StringBuffer();
        sb.append("voiceSample lenght=");
        sb.append(voiceSample.length);
        sb.append("   ");
        StringBuffer sbVoice = new StringBuffer();
        sbVoice.append("voice   lenght=");
        sbVoice.append(voiceData.length);
        sbVoice.append("   ");
        StringBuffer sbFromMan = new StringBuffer();
        sbFromMan.append("声音数据 大于 0.3 ");
        for (int i = 0; i < voiceData.length; i++) { //short  2个byte 代表一个采样点
            // Dividing by 32768 maps the short range onto -1.0 up to just under 1.0.
            voiceSample[i] = voiceData[i] / 32768.0;
            if (Math.abs(voiceSample[i]) >= 0.3) {
                sbFromMan.append(voiceSample[i]);
                sbFromMan.append(", ");
            }
            sb.append(voiceSample[i]);
            sb.append(", ");
            sbVoice.append(voiceData[i]);
            sbVoice.append(", ");
        }
        double[] sum = new double[voiceSample.length];
        bruteForceAutocorrelationFormMic(voiceSample, sum);
    }

    /**
     * 解析出来的数据计算他的自相关数据
     * 
     */
    private static void bruteForceAutocorrelationFormMic(double[] input, double[] out) {
        Arrays.fill(out, 0);
        int len = input.length;
        //用每一个数据取自相关计算
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < len; j++) {
                // Adding len before the modulo keeps the index non-negative, so lag i pairs each
                // sample with the one i places earlier, wrapping around the end of the buffer.
                out[i] += input[j] * input[(len + j - i) % len];
            }
        }

        double total = 0;
        for (int i = 0; i < input.length; i++) {
            total += out[i];
        }
        // Summing every lag of a circular autocorrelation gives the square of the samples' sum, so
        // avg equals that square divided by the sample count; an empty buffer gives 0/0, which is
        // NaN and compares false below.
        double avg = total / (double) out.length;

        setManTalks(avg > threshold);
    }

    public static short[] shortsUnPackFromBytes(byte[] buffer, int count) {
        short[] result = new short[count / 2];
        ByteBuffer.wrap(buffer, 0, count).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
        return result;
    }

    public static byte[] shortsPackToBytes(short[] shortBuf, int count) {
        byte[] result = new byte[count * 2];
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortBuf, 0, count);
        return result;
    }

    private static void setManTalks(boolean isManVoice) {
        // Removal happens before the add and only above five entries, so the history settles at
        // six results: each later call trims to five and then adds one.
        if (manTalks.size() > manTalkTotal) {
            manTalks.remove(0);
        }
        if (isManVoice) {
            manTalks.add(1);
        } else {
            manTalks.add(0);
        }
    }

    public static boolean getIsManTalk() {
        int talka = 0;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so concurrent calls to setManTalks
        // cannot break this loop.
        for (int i : manTalks) {
            talka += i;
        }

        // One voiced result among the kept history is enough to report talk; an empty history
        // reports false.
        return talka > 0;
    }

}
