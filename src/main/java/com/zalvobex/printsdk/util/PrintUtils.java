/*
 * Provides helpers shared by the transports: logging (debug output only when debug is set), byte
 * concatenation and splitting through ByteTextUtils, and framing of WiFi payloads. Each frame is a
 * head byte, a type byte, a big-endian four-byte length and the payload; buildFrame writes these
 * and getFrameLength reads the length back. Print-job JSON holds tp, taskid and data. The parsed
 * variant embeds data as structured JSON when it parses as an object or an array.
 */
package com.zalvobex.printsdk.util;

import android.util.Log;

import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bitmap.ByteTextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 打印工具类：日志、字节处理、WIFI 数据帧与 JSON
 * 数据帧：1字节帧头 + 1字节类型 + 4字节数据长度(大端) + 数据段
 */
public class PrintUtils {
    private static final String TAG = "DorvinixPrint";
    private static final byte FRAME_HEAD = (byte) 0xA5;
    private static final int TP_PRINT = 1002;

    public static boolean debug = false;

    public static void logDebug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        return ByteTextUtils.concat(first, second);
    }

    public static List<byte[]> splitBytes(byte[] data, int size) {
        return ByteTextUtils.split(data, size);
    }

    public static byte[] toUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 按类型组帧
     */
    public static byte[] buildFrame(int type, byte[] payload) {
        // Six header bytes come before the payload, and ByteBuffer writes the int big-endian by
        // default. For example, a 3-byte payload gives the head byte, the type, then 0, 0, 0, 3,
        // then the three bytes.
        return ByteBuffer.allocate(6 + payload.length).put(FRAME_HEAD).put((byte) type)
                .putInt(payload.length).put(payload).array();
    }

    /**
     * 帧头中的数据长度，不足6字节时为0
     */
    public static int getFrameLength(byte[] data) {
        if (data.length < 6) {
            return 0;
        }
        // Reads the four length bytes at offsets 2 to 5; the payload itself does not need to be
        // present yet.
        return ByteBuffer.wrap(data, 2, 4).getInt();
    }

    /** JSON 帧（类型1）：搜索请求、文本任务 */
    public static byte[] packJsonFrame(String json) {
        return buildFrame(1, toUtf8Bytes(json));
    }

    /** ESC 打印数据帧（类型2） */
    public static byte[] packEscFrame(byte[] data) {
        return buildFrame(2, data);
    }

    /** 无类型 JSON 帧（类型0）：自定义解析任务 */
    public static byte[] packParsedJsonFrame(String json) {
        return buildFrame(0, toUtf8Bytes(json));
    }

    /**
     * 打印任务 JSON：taskid 与文本数据
     */
    public static String buildPrintJson(PrintParameters param) {
        return buildJobJson(param, param.data);
    }

    /**
     * 自定义解析任务 JSON：data 为 JSON 对象或数组的文本时按 JSON 值携带，其余按原文本携带
     */
    public static String buildParsedPrintJson(PrintParameters param) {
        Object data = param.data;
        try {
            // A plain word or a number parses to a string or number, and the original data is kept
            // for those. Text such as {"a":1} becomes a JSONObject and is nested in the job rather
            // than quoted; a null data parses as the text null and is kept as null.
            Object value = new JSONTokener(String.valueOf(param.data)).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                data = value;
            }
        } catch (JSONException e) {
            logDebug("data 不是JSON: " + e.getMessage());
        }
        return buildJobJson(param, data);
    }

    private static String buildJobJson(PrintParameters param, Object data) {
        try {
            return new JSONObject().put("tp", TP_PRINT).put("taskid", param.taskid)
                    .put("data", data).toString();
        } catch (JSONException e) {
            logError("json 生成异常:" + e.getMessage());
            // When building the JSON fails, the literal text {} is sent instead of null.
            return "{}";
        }
    }
}
