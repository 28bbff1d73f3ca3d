/*
 * Static, stateless helpers for byte arrays (joining two arrays either way round, appending a
 * byte, cutting into fixed-size chunks, encoding text as GB18030) plus helpers that measure text
 * drawn with an Android Paint for bitmap layout.
 */
package com.zalvobex.printsdk.bitmap;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * @描述 指令集合工具类
 */
public class ByteTextUtils {

    /**
     * If either array is null the other is returned as is, null when both are; otherwise a new
     * array holds first then second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if ((first == null) || (second == null)) {
            return first == null ? second : first;
        }
        byte[] result = new byte[first.length + second.length];
        for (int i = 0; i < result.length; ++i) {
            if (i < first.length) {
                result[i] = first[i];
            } else {
                result[i] = second[i - first.length];
            }
        }
        return result;
    }

    /**
     * 功能  拼接两个数组，byte2 在前，byte1 在后
     *
     * @param byte1 放在后面的数组
     * @param byte2 放在前面的数组
     * @return 拼接后的数组，任一为空时返回另一个
     */
    public static byte[] concatReversed(byte[] byte1, byte[] byte2) {
        if ((byte1 == null) || (byte2 == null)) {
            return byte1 == null ? byte2 : byte1;
        }
        // The result has the same layout as concat(byte2, byte1).
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte2, 0, byte3, 0, byte2.length);
        System.arraycopy(byte1, 0, byte3, byte2.length, byte1.length);
        return byte3;
    }

    public static byte[] appendByte(byte[] byte1, byte byte2) {
        byte[] result = null;
        // A null input yields a one-byte array instead of failing.
        if (byte1 == null) {
            return new byte[]{byte2};
        }
        result = new byte[byte1.length + 1];
        for (int i = 0; i < result.length - 1; ++i)
            result[i] = byte1[i];
        result[(result.length - 1)] = byte2;
        return result;
    }

    /**
     * Cuts into chunks of per bytes with a shorter last chunk, e.g. 10 bytes with per 4 give 4, 4
     * and 2; per must be positive, and an input shorter than per is returned as the single list
     * element itself.
     */
    public static List<byte[]> split(byte[] byte1, int per) {
        List<byte[]> byteList = new ArrayList<byte[]>();
        int partLen = byte1.length / per;
        int leftLen = byte1.length % per;
        if (byte1.length < per) {
            byteList.add(byte1);
            return byteList;
        }
        for (int i = 0; i < partLen; i++) {
            byte[] tempBuffer = new byte[per];
            for (int j = 0; j < per; j++) {
                tempBuffer[j] = (byte1[(j + i * per)]);
            }
            byteList.add(tempBuffer);
        }
        if (leftLen != 0) {
            byte[] lastBuffer = new byte[leftLen];
            for (int j = 0; j < leftLen; j++) {
                lastBuffer[j] = (byte1[(j + partLen * per)]);
            }
            byteList.add(lastBuffer);
        }
        return byteList;
    }

    public static byte[] toGb18030Bytes(String text) {
        // Null or empty text encodes to an empty array; the result is null only if the runtime
        // lacks GB18030.
        if (TextUtils.isEmpty(text))
            text = "";
        byte[] result = null;
        try {
            result = text.getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Rect getTextRect(String text, Paint paint) {
        // Both sizes are truncated to int: width from measureText, height from the font's ascent
        // to descent, which does not depend on the text.
        return new Rect(0, 0, (int) measureTextWidth(text, paint), (int) getFontHeight(paint));
    }

    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent + Math.abs(fontMetrics.ascent);
    }

    public static float measureTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }
}
