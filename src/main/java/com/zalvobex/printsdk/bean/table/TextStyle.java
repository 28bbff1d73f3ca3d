/*
 * Describes one piece of printable text and draws it onto an Android Canvas. The style covers font
 * size, bold, underline, alignment, a width rule, margins and padding. draw places the text as a
 * block on a page: it computes realWidth through calcRealWidth and wraps with calcTextLines when
 * the text is wider than the space inside the padding. drawCell draws inside a table cell and uses
 * the stored realWidth as it is, so that value must be set first, for example with
 * setRealWidth(calcCellWidth(...)). Each measuring method builds its Paint from the same style
 * fields, so measured sizes match what is drawn.
 */
package com.zalvobex.printsdk.bean.table;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TextStyle {

    /**
     * Default padding on each side; every computed width includes it twice.
     */
    private final static int PADDING = 10;// 默认内边距

    private String text;// 文本信息
    private int fontSize = 28;// 字体大小
    /**
     * An empty value fits the text. A value containing "px" is pixels via parsePx, and one
     * containing "%" is a share of the page width via parsePercent. Any other value also fits the
     * text.
     */
    private String width;// 单元格宽度（比例、像素值、默认）
    private boolean isBold;// 是否加粗，默认不加粗
    private boolean isUnderline;// 是否是下划线，默认是不需要下划线
    private Align align = Align.LEFT;// 方向，默认是居左
    /**
     * Read only by calcRealWidth and only when width is empty; the cell then takes the full page
     * width whatever the text length.
     */
    private boolean isEnter;// 未设置宽度时是否占满整行宽度
    private int marginLeft;// 左外边距
    private int marginRight;// 右外边距
    // 以下是内部计算出的
    private int realWidth;// 实际宽度
    private int realHeight;// 实际高度
    private int padding = PADDING;// 内边距
    private int height;// 自定义高度

    /**
     * Public static and mutable, so a change affects every instance. rowSpace separates wrapped
     * lines in draw; textCellSpace does the same in drawCell and calcCellHeight.
     */
    public static int rowSpace = 10;// 多行文本行之间的距离
    public static int textCellSpace = 5;// 单元格内多行文本行之间的距离
    public static int doubleSize = 45;// 倍宽倍高的字体大小

    public TextStyle(String text) {
        super();
        this.text = text;
    }

    public TextStyle(String text, int fontSize) {
        super();
        this.text = text;
        this.fontSize = fontSize;
    }

    public TextStyle(String text, int fontSize, Align align) {
        super();
        this.text = text;
        this.fontSize = fontSize;
        this.align = align;
    }

    public TextStyle(String text, int fontSize, Align align, boolean isEnter) {
        super();
        this.text = text;
        this.fontSize = fontSize;
        this.align = align;
        this.isEnter = isEnter;
    }

    public String getText() {
        return text;
    }

    public TextStyle setText(String text) {
        this.text = text;
        return this;
    }

    public int getFontSize() {
        return fontSize;
    }

    public TextStyle setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public String getWidth() {
        return width;
    }

    public TextStyle setWidth(String width) {
        this.width = width;
        return this;
    }

    public boolean isBold() {
        return isBold;
    }

    public TextStyle setBold(boolean isBold) {
        this.isBold = isBold;
        return this;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public TextStyle setUnderline(boolean isUnderline) {
        this.isUnderline = isUnderline;
        return this;
    }

    public Align getAlign() {
        return align;
    }

    public TextStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public boolean isEnter() {
        return isEnter;
    }

    public TextStyle setEnter(boolean isEnter) {
        this.isEnter = isEnter;
        return this;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public TextStyle setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public TextStyle setMarginRight(int marginRight) {
        this.marginRight = marginRight;
        return this;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public void setRealWidth(int realWidth) {
        this.realWidth = realWidth;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public void setRealHeight(int realHeight) {
        this.realHeight = realHeight;
    }

    public int getPadding() {
        return padding;
    }

    public TextStyle setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public TextStyle setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * 绘制文本，超出页面底部时返回 null
     */
    public Rect draw(Canvas canvas, int marginLeft, int posY, int pageWidth, int pageBottomY) {
        // Returns null before drawing anything if the text would pass pageBottomY, so the caller
        // can start a new page. Otherwise the Rect starts at the caller's marginLeft and posY,
        // spans this.marginLeft + realWidth + this.marginRight, and is as tall as the drawn lines
        // without padding.
        int selfHeight = 0;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(fontSize);
        mPaint.setFakeBoldText(isBold);
        mPaint.setUnderlineText(isUnderline);

        // The width is measureText of the whole string. The height comes from font metrics, so it
        // is the same for any text at this size.
        Rect textRect = getTextSize(text, mPaint);
        if (posY + textRect.height() > pageBottomY) {// 判断是否越界
            return null;
        }
        // Stored as a side effect, so getRealWidth reflects the last draw.
        realWidth = calcRealWidth(pageWidth, textRect);
        // Compares against the inner width. With realWidth 200 and padding 10 the limit is 180:
        // text measuring 170 stays on one line, and text measuring 190 wraps.
        if (textRect.width() <= realWidth - 2 * padding) { // 单行文本
            int posX = 0;
            // LEFT starts after both margins and the padding. CENTER splits the leftover inner
            // space: with realWidth 200, padding 10 and text width 120, the offset is 10 + (180 -
            // 120) / 2 = 40. RIGHT ends the text one padding before the right edge.
            if (align == Align.LEFT)
                posX = marginLeft + this.marginLeft + padding;
            else if (align == Align.CENTER)
                posX = marginLeft + this.marginLeft + padding + (realWidth - 2 * padding - textRect.width())
                        / 2;
            else
                posX = marginLeft + this.marginLeft + realWidth - textRect.width() - padding;
            // drawText takes a baseline y. Ascent is negative, so |ascent + descent| / 2 moves the
            // baseline down far enough that the glyph box is centred on the middle of the line
            // slot.
            float rectMiddleofY = Math.abs(mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(text, posX, posY + selfHeight + (textRect.height() >> 1) + rectMiddleofY,
                    mPaint);
            selfHeight += textRect.height();
        } else {// 多行文本
            List<String> lines = calcTextLines(realWidth - 2 * padding, mPaint);
            int lineHeight = 0;
            // Checks the whole block before drawing: n line heights plus n - 1 gaps. For example,
            // 3 lines of height 33 with rowSpace 10 need 99 + 20 = 119 pixels.
            if (posY + textRect.height() * lines.size() + (lines.size() - 1) * rowSpace > pageBottomY) {
                return null;
            }
            for (String txtLine : lines) {
                Rect textSize = getTextSize(txtLine, mPaint);
                int posX = 0;
                if (align == Align.LEFT)
                    posX = marginLeft + this.marginLeft + padding;
                else if (align == Align.CENTER)
                    posX = marginLeft + this.marginLeft + padding + (realWidth - 2 * padding - textSize.width())
                            / 2;
                else
                    posX = marginLeft + this.marginLeft + realWidth - textSize.width() - padding;
                float rectMiddleofY = Math.abs(mPaint.ascent() + mPaint.descent()) / 2;
                canvas.drawText(txtLine, posX, posY + selfHeight + (textSize.height() >> 1) + rectMiddleofY,
                        mPaint);
                lineHeight = textSize.height();
                // Each line advances by its height plus rowSpace. The subtraction after the loop
                // removes the gap after the last line, so gaps fall only between lines.
                selfHeight += lineHeight + rowSpace;
            }
            selfHeight -= rowSpace;
        }
        return new Rect(marginLeft, posY, marginLeft + this.marginLeft + realWidth + this.marginRight, posY
                + selfHeight);
    }
/**
 * 绘制文本，单元格形式
 */
    public Rect drawCell(Canvas canvas, int posX, int posY) {
        // Unlike draw, this method does no page-bottom check and adds the top padding itself. posX
        // is the cell's left edge. In the returned Rect, left is the x where the text was drawn
        // and bottom is an absolute y.
        int selfHeight = 0;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(fontSize);
        mPaint.setFakeBoldText(isBold);
        mPaint.setUnderlineText(isUnderline);

        Rect textRect = getTextSize(text, mPaint);
        // From here selfHeight is an absolute y cursor, not a height; it starts one padding below
        // posY.
        selfHeight = posY + padding;
        int posXDiff = 0;
        if (textRect.width() <= realWidth - 2 * padding) { // 单行文本
            if (align == Align.LEFT)
                posXDiff = posX + padding;
            else if (align == Align.CENTER)
                posXDiff = posX + padding + (realWidth - 2 * padding - textRect.width()) / 2;
            else
                posXDiff = posX + realWidth - textRect.width() - padding;
            float rectMiddleofY = Math.abs(mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(text, posXDiff, selfHeight + (textRect.height() >> 1) + rectMiddleofY, mPaint);
            selfHeight += textRect.height();
        } else {// 多行文本
            // Wraps with the same inner-width test that calcCellHeight uses, so the line count
            // matches when the width given there equals realWidth.
            List<String> lines = calcTextLines(realWidth - 2 * padding, mPaint);
            for (String txtLine : lines) {
                Rect textSize = getTextSize(txtLine, mPaint);
                if (align == Align.LEFT)
                    posXDiff = posX + padding;
                else if (align == Align.CENTER)
                    posXDiff = posX + padding + (realWidth - 2 * padding - textSize.width()) / 2;
                else
                    posXDiff = posX + realWidth - textSize.width() - padding;
                float rectMiddleofY = Math.abs(mPaint.ascent() + mPaint.descent()) / 2;
                canvas.drawText(txtLine, posXDiff, selfHeight + (textSize.height() >> 1) + rectMiddleofY,
                        mPaint);
                // Lines in a cell are separated by textCellSpace; the trailing gap is taken off
                // after the loop.
                selfHeight += textSize.height() + textCellSpace;
            }
            selfHeight -= textCellSpace;
        }
        return new Rect(posXDiff, posY, posXDiff + realWidth, selfHeight);
    }
/**
 * 计算实际的宽度值
 */
    public int calcRealWidth(int pageWidth, Rect textRect) {
        // The value is chosen in this order: empty width, then "px", then "%", then anything else.
        // The result is clamped to pageWidth. With pageWidth 384, "50%" gives 192 and "500px" is
        // clamped to 384. An unparsable value makes parsePx or parsePercent return 0, so the width
        // becomes 0.
        int real = 0;
        if (TextUtils.isEmpty(width)) {// width未设置，使用默认,按照文本长度自适应
            real = textRect.width() + 2 * padding;
            if (isEnter)
                real = pageWidth;
        } else if (width.contains("px"))// 设置像素值
            real = parsePx(width);
        else if (width.contains("%"))// 设置百分比
            real = (pageWidth * parsePercent(width)) / 100;
        else
            // 设置了其他的
            real = textRect.width() + 2 * padding;
        if (real > pageWidth)// 实际宽度大于默认宽度
            real = pageWidth;
        return real;
    }
/**
 * 计算单元格宽度值
 */
    public int calcCellWidth(int pageWidth) {
        // Follows the same rules as calcRealWidth except that isEnter is ignored. It measures the
        // text itself, with the cell's own Paint settings.
        int real = 0;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(fontSize);
        mPaint.setFakeBoldText(isBold);
        mPaint.setUnderlineText(isUnderline);
        Rect textRect = getTextSize(text, mPaint);

        if (TextUtils.isEmpty(width))// width未设置，使用默认,按照文本长度自适应
            real = textRect.width() + 2 * padding;
        else if (width.contains("px"))// 设置像素值
            real = parsePx(width);
        else if (width.contains("%"))// 设置百分比
            real = (pageWidth * parsePercent(width)) / 100;
        else
            // 设置了其他的
            real = textRect.width() + 2 * padding;
        if (real > pageWidth)// 实际宽度大于默认宽度
            real = pageWidth;
        return real;
    }

    /**
     * pageWidth is the width available to the text block, including padding. A single line of
     * height 33 with padding 10 gives 53. If the text wraps into 2 lines, the result is 33 * 2 + 5
     * + 20 = 91.
     */
    public int calcCellHeight(int pageWidth) {
        int real = 0;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(fontSize);
        mPaint.setFakeBoldText(isBold);
        mPaint.setUnderlineText(isUnderline);
        Rect textRect = getTextSize(text, mPaint);

        if (textRect.width() > pageWidth - 2 * padding) {
            List<String> lines = calcTextLines(pageWidth - 2 * padding, mPaint);
            for (String txtLine : lines) {
                Rect textSize = getTextSize(txtLine, mPaint);
                real += textSize.height();
            }
            real += textCellSpace * (lines.size() - 1);
        } else {
            real = textRect.height();
        }
        real += 2 * padding;
        return real;
    }

    /**
     * Both values are truncated to int. The height never depends on the string, so even empty text
     * gets a full line height.
     */
    private static Rect getTextSize(String text, Paint paint) {
        int w = (int) getTextWidth(text, paint);
        int h = (int) getTextHeight(paint);
        return new Rect(0, 0, w, h);
    }

    /**
     * 获得文本宽度
     */
    public static float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    /**
     * 获得文本高度
     */
    public static float getTextHeight(Paint paint) {
        // The line height is the full font extent: descent below the baseline plus the magnitude
        // of the negative ascent.
        FontMetrics fm = paint.getFontMetrics();
        return fm.descent + Math.abs(fm.ascent);
    }

    /**
     * 按最大宽度把文本拆分成多行
     */
    private List<String> calcTextLines(int maxWidth, Paint paint) {
        // Splits greedily, one character at a time, summing each character's own width, so kerning
        // between characters is not counted. If the sum reaches maxWidth exactly, the line closes
        // with that character. If it goes over, the line closes before that character and index--
        // makes the loop re-read it as the start of the next line. A character at least maxWidth
        // wide becomes a line by itself. Example: maxWidth 50, "abcd", each 20 wide: at c the sum
        // is 60, so "ab" is emitted; then c and d sum to 40 and end the text, giving "cd".
        List<String> lines = new ArrayList<String>();
        String text = this.text;
        int currentCount = 0;
        int index = 0;
        int startPos = 0;
        while (index < text.length()) {
            float width = getTextWidth(String.valueOf(text.charAt(index)), paint);
            if (width >= maxWidth) {
                lines.add(String.valueOf(text.charAt(index)));
            } else {
                // Compound assignment truncates the int sum after each addition.
                currentCount += width;
                if (currentCount == maxWidth) {
                    lines.add(text.substring(startPos, index + 1));
                    startPos = index + 1;
                    currentCount = 0;
                } else if (currentCount > maxWidth) {
                    lines.add(text.substring(startPos, index));
                    startPos = index;
                    index--;
                    currentCount = 0;
                }
                // Flushes the last partial line when the final character has been added without
                // closing a line.
                if (index == text.length() - 1 && currentCount != 0) {
                    lines.add(text.substring(startPos, index + 1));
                }
            }
            index++;
        }
        return lines;
    }

    /**
     * Removes spaces and then the last two characters, so "px" must come last: "120 px" becomes
     * "120". Text without "px" is parsed as it is. Any value that does not parse gives 0.
     */
    public static int parsePx(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        } else {
            if (str.contains("px")) {
                str = str.replaceAll(" ", "");
                str = str.substring(0, str.length() - 2);
            }

            try {
                return Integer.valueOf(str);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Removes spaces and then the last character: "50 %" becomes 50. A value that does not parse,
     * such as "abc%", gives 0.
     */
    public static int parsePercent(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        } else {
            if (str.contains("%")) {
                str = str.replaceAll(" ", "");
                str = str.substring(0, str.length() - 1);
            }
            try {
                return Integer.valueOf(str);
            } catch (Exception e) {
                return 0;
            }
        }
    }

}
