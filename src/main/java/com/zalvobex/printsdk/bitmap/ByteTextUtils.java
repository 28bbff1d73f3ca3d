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

    public static byte[] concat(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        if ((paramArrayOfByte1 == null) || (paramArrayOfByte2 == null)) {
            return paramArrayOfByte1 == null ? paramArrayOfByte2 : paramArrayOfByte1;
        }
        byte[] thrid = new byte[paramArrayOfByte1.length + paramArrayOfByte2.length];
        for (int i = 0; i < thrid.length; ++i) {
            if (i < paramArrayOfByte1.length) {
                thrid[i] = paramArrayOfByte1[i];
            } else {
                thrid[i] = paramArrayOfByte2[i - paramArrayOfByte1.length];
            }
        }
        return thrid;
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
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte2, 0, byte3, 0, byte2.length);
        System.arraycopy(byte1, 0, byte3, byte2.length, byte1.length);
        return byte3;
    }

    public static byte[] appendByte(byte[] byte1, byte byte2) {
        byte[] paramArrayOfByte = null;
        if (byte1 == null) {
            return new byte[]{byte2};
        }
        paramArrayOfByte = new byte[byte1.length + 1];
        for (int i = 0; i < paramArrayOfByte.length - 1; ++i)
            paramArrayOfByte[i] = byte1[i];
        paramArrayOfByte[(paramArrayOfByte.length - 1)] = byte2;
        return paramArrayOfByte;
    }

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

    public static byte[] toGb18030Bytes(String paramString) {
        if (TextUtils.isEmpty(paramString))
            paramString = "";
        byte[] result = null;
        try {
            result = paramString.getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Rect getTextRect(String paramString, Paint paramPaint) {
        return new Rect(0, 0, (int) measureTextWidth(paramString, paramPaint), (int) getFontHeight(paramPaint));
    }

    public static float getFontHeight(Paint paramPaint) {
        Paint.FontMetrics paramPaintFontMetrics = paramPaint.getFontMetrics();
        return paramPaintFontMetrics.descent + Math.abs(paramPaintFontMetrics.ascent);
    }

    public static float measureTextWidth(String paramString, Paint paramPaint) {
        return paramPaint.measureText(paramString);
    }
}
