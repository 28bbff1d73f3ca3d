/*
 * Byte sequences and small builders for printer control commands, which the HTML elements
 * concatenate into their output. Fixed commands are shared static arrays. The methods build a new
 * array on every call.
 */
package com.zalvobex.printsdk.html;

public class EscPosCommands {
    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] DOUBLE_WIDTH_ON = {0x1B, 0x57, 0x01}; // 启用字符宽倍
    public static final byte[] DOUBLE_WIDTH_OFF = {0x1B, 0x57, 0x00}; // 禁用字符宽倍
    public static final byte[] DOUBLE_HEIGHT_ON = {0x1C, 0x21, 0x08};     // 启用字符高倍
    public static final byte[] DOUBLE_HEIGHT_OFF = {0x1C, 0x21, 0x00};    // 禁用字符高倍
    public static final byte[] CHINESE_DOUBLE_WIDTH_ON = {0x1C, 0x57, 0x01}; // 启用中文字符宽倍
    public static final byte[] CHINESE_DOUBLE_WIDTH_OFF = {0x1C, 0x57, 0x00}; // 禁用中文字符宽倍
    public static final byte[] BOLD_ON = {0x1B, 0x45};          // 字体加粗
    public static final byte[] BOLD_OFF = {0x1B, 0x46};
    public static final byte[] LINE_FEED = {0x0D, 0x0A};

    public static final byte[] PRINT_FEED = {0x1b, 0x6a, 0x00};
    public static final byte[] BARCODE_WIDTH = {0x1D, 0x77, 0x02};//条码宽度
    public static final byte[] BARCODE_HEIGHT = {0x1D, 0x68, 72};//条码高度
    public static final byte[] BARCODE_TYPE = {0x1D, 0x6B, 6};//条码类型


    public static byte[] setAlignment(int alignment) {
        // The third byte is the alignment value. The image elements pass 0 after printing to
        // return to the starting alignment.
        return new byte[]{0x1B, 0x61, (byte) alignment};
    }

    public static byte[] feedPaper() {
        // The feed amount is fixed at 100 on every call.
        return new byte[]{0x1B, 0x6A,100};
    }

    public static byte[] newLines() {
        // Returns a run of CR LF pairs for blank feed lines.
        return "\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n".getBytes();
    }

    public static byte[] setPageLength(float heightMm) {
        // nL counts whole 18 mm units, truncated by the cast. For 50 mm, nL is 2 and the remainder
        // is 14 mm.
        byte nL = (byte) (heightMm / 18);

        float remainder = heightMm - nL * 18;
        double inch = remainder / 25.4;

        // The remainder becomes 1/360-inch units. 14 mm is 14 / 25.4 ≈ 0.551 in, and × 360 gives
        // 198, which is sent as byte 0xC6. kL goes before nL in the command.
        byte kL = (byte) Math.round(inch * 360);
        return new byte[]{0x1B, 0x40, 0x1B, 0x28, 0x55, 0x01, 0x00, 0x0A,
                0x1B, 0x28, 0x43, 0x01, 0x00, kL, nL};
    }

    public static byte[] formFeed() {
        return new byte[]{0x0C};
    }

    //8个0x00
    public static byte[] zeroPadding8() {
        return new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    }

    //10个0x00
    public static byte[] zeroPadding10() {
        return new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,};
    }

}
