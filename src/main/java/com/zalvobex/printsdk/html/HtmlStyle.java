/*
 * Holds the style state shared by every printable HTML element and turns text into printer bytes.
 * The parser fills the public fields, then formatText works in steps. It returns nothing if
 * display is none, and otherwise lays the text out with formatLine: truncate to the element width,
 * then pad for alignment and margin. It blanks the text if visibility is hidden, then wraps the
 * GB18030 bytes in ESC/POS size and bold commands. Widths are counted in character units of
 * unitWidth pixels. A CJK character counts 2 units, and size 48 doubles every count.
 */
package com.zalvobex.printsdk.html;

import android.text.TextUtils;

import com.zalvobex.printsdk.bitmap.ByteTextUtils;

/**
 * Html 样式类: 所有Html标签的父类
 *
 */
public abstract class HtmlStyle {

    /**
     * font-size:12px、12;
     */
    public int fontSize = 12;
    /**
     * font-weight:bold
     */
    public String fontWeight = "normal";


    /**
     * margin-left:12px、12;
     */
    public int marginLeft;
    /**
     * text-align:center、left、right
     */
    public String textAlign;
    /**
     * 是否打印：none、block
     */
    public String display = "block";

    /**
     * visibility:hidden、visible
     */
    public String visibility = "visible";

    /**
     * 宽度 ： width:12px、70%
     */
    public String width;
    public String height;

    /**
     * 标签打印后是否换行
     */
    public boolean newLine = false;

    /**
     * 单位宽度：一个字符所占像素，默认12像素
     */
    public double unitWidth = 12.0;

    // 打印模式；MODE_HALF 模式下48号字的填充宽度不减半
    public static int MODE_START = 0;
    /**
     * Value 1 is the printStyle that formatText checks to switch unitWidth to 13.
     */
    public static int MODE_ONE = 1;
    public static int MODE_HALF = 2;
    public static int MODE_TRIPLE = 3;

    /**
     * 生成该标签的打印数据
     */
    abstract byte[] buildPadBytes(int printStyle, int lineChars);

    /**
     * 打印此文本
     */
    public byte[] formatText(String text, int printStyle, int lineChar) {
        // printStyle 1 switches to 13 pixels per character. The field keeps 13 for any later call
        // on this object.
        if(printStyle == 1) {
            unitWidth = 13.0;
        }
        byte[] temp = new byte[0];
        // With display none, the result is an empty array, so nothing is printed, not even the
        // newline.
        if(!isDisplayed()) return temp;
        //文本处理
        String value = maskIfHidden(formatLine(text, printStyle, lineChar));
        // The newline is added after masking and before the end codes, so a hidden element still
        // advances the line.
        if(newLine)
            value = value + "\r\n";
        // Start codes, text and end codes go in that order, so size and bold apply only to this
        // text and are switched off afterwards.
        temp = ByteTextUtils.concat(temp, getStartCodes());
        temp = ByteTextUtils.concat(temp, ByteTextUtils.toGb18030Bytes(value));
        temp = ByteTextUtils.concat(temp, getEndCodes());
        return temp;
    }


    /**
     * 加粗
     */
    public boolean isBold() {
        return !TextUtils.isEmpty(fontWeight) && fontWeight.equalsIgnoreCase("bold");
    }


    /**
     * 获取起始样式指令
     * @return
     */
    public byte[] getStartCodes() {
        // Only sizes 24 and 48 emit a size command, double height and Chinese double width
        // respectively. Bold is appended after the size command.
        byte[]temp = new byte[0];
        //指令
        if(fontSize == 24) {
            temp = ByteTextUtils.concat(temp, EscPosCommands.DOUBLE_HEIGHT_ON);
        } else if(fontSize == 48) {
            temp = ByteTextUtils.concat(temp, EscPosCommands.CHINESE_DOUBLE_WIDTH_ON);
        }
        if(isBold()) {
            temp = ByteTextUtils.concat(temp, EscPosCommands.BOLD_ON);
        }
        return temp;
    }

    /**
     * 获取结束样式指令
     * @return
     */
    public byte[] getEndCodes() {
        // Mirrors getStartCodes, so every mode this element switched on is switched off again.
        byte[]temp = new byte[0];
        //指令

        if(fontSize == 24) {
            temp = ByteTextUtils.concat(temp, EscPosCommands.DOUBLE_HEIGHT_OFF);
        } if(fontSize == 48) {
            temp = ByteTextUtils.concat(temp, EscPosCommands.CHINESE_DOUBLE_WIDTH_OFF);
        }

        if(!TextUtils.isEmpty(fontWeight)) {
            if(fontWeight.equalsIgnoreCase("bold")) {
                temp = ByteTextUtils.concat(temp, EscPosCommands.BOLD_OFF);
            }
        }
        return temp;
    }


    /**
     * 获取对齐方式样式指令
     * @return
     */
    public byte[] getAlignCodes() {
        //指令
        if("right".equalsIgnoreCase(textAlign)) {
            // right maps to 2 and center to 1. Anything else, including null, maps to 0.
            return EscPosCommands.setAlignment(2);
        } else if("center".equalsIgnoreCase(textAlign)) {
            return EscPosCommands.setAlignment(1);
        } else {
            return EscPosCommands.setAlignment(0);
        }
    }

    /**
     * 是否显示
     * @return
     */
    public boolean isDisplayed() {
        //显示
        if(TextUtils.isEmpty(display)) {
            // A missing display counts as shown. Only the exact lowercase value none hides the
            // element.
            return true;
        }
        return !display.equals("none");
    }

    /**
     * 隐藏则变空白文本
     * @param value
     * @return
     */
    public String maskIfHidden(String value) {
        // Each byte of the default-charset encoding becomes one space, so "ab" becomes two spaces.
        // Null or empty input gives an empty string.
        if("hidden".equalsIgnoreCase(this.visibility)) {
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            byte[] bytes = value.getBytes();
            value = "";
            for (int i = 0; i < bytes.length; i++) {
                value = value + " ";
            }
        }
        return value;
    }

    //自左向右填充空格
    private String alignLeft(String value, int byteWidth, int textAlignWidth, int printStyle) {
        String temp;
        // marginLeft 30 with unitWidth 12 gives 2 leading spaces, since the fraction is dropped.
        // At size 48 outside MODE_HALF the count is halved, rounding up, so 3 becomes 2.
        int left = (int)(marginLeft /unitWidth);
        if(printStyle != HtmlStyle.MODE_HALF) {
            if(fontSize == 48) {
                if(left % 2 == 0) {
                    left = left / 2;
                } else {
                    left = (left/2) + 1;
                }
            }
        }
        temp = value;
        int textWidth = measureWidth(value, fontSize);
        for (int i = 0; i < left; i++) temp = " " + temp;
        // When the target equals the full line width, which means no element width is set, no
        // right padding is added. Otherwise, byteWidth 20, text width 3 and margin 2 append 15
        // spaces, halved at size 48 as above.
        if(byteWidth != textAlignWidth) {
            //此处与居中不同，只填充在最右侧
            int right = byteWidth - (textWidth+left);
            if(printStyle != HtmlStyle.MODE_HALF) {
                if(fontSize == 48) {
                    if(right % 2 == 0) {
                        right = right / 2;
                    } else {
                        right = (right/2) + 1;
                    }
                }
            }
            if (right > 0) {
                for (int i = 0; i < right; i++) temp = temp + " ";
            }
        }
        return temp;
    }

    // 居中：左右填充空格
    private String alignCenter(String value, int byteWidth, int textAlignWidth, int printStyle) {
        String temp;
        temp = value;
        //处理居中问题
        int textWidth = measureWidth(value, fontSize);
        //如果超出行宽 则不处理居中
        if(textWidth >= byteWidth) {
            // Text that is already as wide as the target is returned without padding.
            return temp;
        }
        //左右填充空格
        int c = (byteWidth - textWidth) / 2;
        // With byteWidth 32 and text width 5, c is 13, and one extra trailing space is added
        // because the gap of 27 is odd. At size 48 outside MODE_HALF, c is halved, rounding up.
        // Right-side padding is added only when an element width is set.
        if(printStyle != HtmlStyle.MODE_HALF) {
            if(fontSize == 48) {
                if(c % 2 == 0) {
                    c = c / 2;
                } else {
                    c = (c/2) + 1;
                }
            }
        }
        for (int j = 0; j < c; j++) temp = " " + temp;
        if (byteWidth != textAlignWidth)
            for (int j = 0; j < c; j++) temp = temp + " ";
        if ((byteWidth - textWidth) % 2 != 0) temp = temp + " ";
        return temp;
    }

    // 自右向左填充空格
    private String padLeft(String value, int byteWidth, int printStyle) {
        String temp;
        temp = value;
        //获取文本宽度
        int textWidth = measureWidth(value, fontSize);
        //如果超出行宽 则不处理
        if(textWidth >= byteWidth) return temp;
        // Right alignment prepends the whole gap, so 32 - 5 gives 27 spaces; at size 48 outside
        // MODE_HALF the gap is halved, rounding up.
        int right = byteWidth - textWidth;
        if(printStyle != HtmlStyle.MODE_HALF) {
            if(fontSize == 48) {
                if(right % 2 == 0) {
                    right = right / 2;
                } else {
                    right = (right/2) + 1;
                }
            }
        }
        if (right > 0) {
            for (int i = 0; i < right; i++) temp = " " + temp;
        }
        return temp;
    }

    /**
     * 按可用宽度截断文本
     */
    private String truncateToWidth(String value, int byteWidth, int textParentWidth) {
        String temp;
        temp = value;
        //截取文本
        if(byteWidth > textParentWidth) {
            // Both widths are in pixels, and the limit is capped at the full line width. It is
            // then turned into character units, so 120 px at 12 px per unit allows 10 units.
            byteWidth = textParentWidth;
        }
        //获取文本宽度
        int textWidth = measureWidth(value, fontSize);
        //如果没超出 不做处理
        int width = 0;

        int trimWidth = (int)(byteWidth / unitWidth);
        if(textWidth <= trimWidth) return temp;
        // The loop adds 1 per Latin character and 2 per CJK character, doubled at size 48. It
        // records a cut index where the running sum reaches or passes the limit, and the text is
        // then cut before that index.
        int t = 0;
        for (int i = 0; i < value.length(); i++) {
            int step;
            if(isCjkChar(value.charAt(i)))
                step = 2;
            else
                step = 1;
            if(fontSize == 48) {
                step *= 2;
            }
            width += step;
            if(width == trimWidth) {
                t = i;
                break;
            } else if(width > trimWidth) {
                t = i-1;
                break;
            }
        }
        if(t != -1) {
            temp = temp.substring(0, t);
        }
        return temp;
    }

    /**
     * 格式化文本
     * @param value
     * @param printStyle
     * @param textParentWidth
     * @return
     */
    public String formatLine(String value, int printStyle, int textParentWidth){
        if(fontSize % 12 != 0) {
            // This writes the field itself, so 18 prints as 12 now and on every later call.
            fontSize = 12; //非12倍数的字号：按照12进行处理
        }
        // 48 characters at 12 px give a 576 px line.
        int textAlignWidth = (int)(textParentWidth * unitWidth); //行宽像素 = 字符数 * 单位宽度
        if(TextUtils.isEmpty(width)) {
            // With no width set, the full line is the target, which also tells alignLeft and
            // alignCenter not to pad on the right.
            value = alignByMode(value, textParentWidth, textParentWidth, printStyle);
        } else {
            // On a 576 px line of 48 characters, width 288px cuts the text to 24 units and then
            // aligns it within 288 * 48 / 576 = 24 characters. A width with neither px nor %
            // leaves the text untouched and unaligned.
            if(width.contains("px")) {
                //字节宽度
                int byteWidth = parsePxValue(width);
                //文本处理: 如果超出长度则被截断
                value = truncateToWidth(value, byteWidth, textAlignWidth);
                //对齐处理
                value = alignByMode(value, byteWidth * textParentWidth / textAlignWidth, textParentWidth, printStyle);
            } else if(width.contains("%")) {
                //字节宽度
                int byteWidth = textAlignWidth * parsePercentValue(width) / 100;
                // 50% gives 576 * 50 / 100 = 288 px, after which the same steps as for a px width
                // follow.
                value = truncateToWidth(value, byteWidth, textAlignWidth);
                value = alignByMode(value, byteWidth * textParentWidth / textAlignWidth, textParentWidth, printStyle);
            }
        }
        return value;
    }

    /**
     * 根据文本对齐方式，针对文本进行处理
     * @param value
     * @param byteWidth
     * @param textParentWidth
     * @param printStyle
     * @return
     */
    private String alignByMode(String value,int byteWidth, int textParentWidth, int printStyle) {
        if("center".equalsIgnoreCase(textAlign)) {
            return alignCenter(value, byteWidth, textParentWidth, printStyle);
        } else if("right".equalsIgnoreCase(textAlign)) {
            return padLeft(value, byteWidth, printStyle);
        } else {
            return alignLeft(value, byteWidth, textParentWidth, printStyle);
        }
    }

    /**
     * 获取像素
     * @param value
     * @return
     */
    public static int parsePxValue(String value) {
        // "288px" and "288 px" both give 288; empty or unparsable text gives 0.
        if(TextUtils.isEmpty(value)) return 0;
        if(value.contains("px")) {
            value = value.replaceAll(" ", "");
            value = value.substring(0, value.length() - 2);
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取像素
     * @return
     */
    public int getWidthPx() {
       // A null, empty or percentage width gives 0.
       return parsePxValue(width);
    }

    public static int parsePercentValue(String value) {
        // "70%" and "70 %" both give 70; empty or unparsable text gives 0.
        if(TextUtils.isEmpty(value)) return 0;
        if(value.contains("%")) {
            value = value.replaceAll(" ", "");
            value = value.substring(0, value.length() - 1);
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 中文点阵
     */
    public static boolean isCjkChar(char c) {
        // Only U+4E00 to U+9FA5 count, the same range measureWidth uses. Characters outside it
        // count as one unit.
        if ((c >= '\u4e00') && (c <= '\u9fa5')) {// 大部分汉字
            return true;
        }
        return false;
    }

    /**
     * 测量文本宽度：英文为1个单位，中文为2个单位；48号字时翻倍
     *
     * @return
     */
    public static int measureWidth(String value, int fontSize) {
        if (TextUtils.isEmpty(value))
            return 0;
        // Each CJK character is replaced by two letters, so the growth in length equals the CJK
        // count. "ab中" gives c = 1 and e = 2, for a width of 4, or 8 at size 48.
        int c = value.replaceAll("[\\u4e00-\\u9fa5]", "aa").length() - value.length();
        int e = value.length() - c;
        if(fontSize == 48) {
            return ((c * 2) + e)*2;
        } else {
            return (c * 2) + e;
        }
    }


    @Override
        public String toString() {
            return "HtmlStyle{" +
                    "width='" + width + '\'' +
                    ", fontSize=" + fontSize +
                    ", fontWeight='" + fontWeight + '\'' +
                    ", marginLeft=" + marginLeft +
                    ", textAlign='" + textAlign + '\'' +
                    ", display='" + display + '\'' +
                    ", visibility='" + visibility + '\'' +
                    '}';
        }
}
