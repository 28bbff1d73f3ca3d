/*
 * Estimates the heights of a TableManage's title, head, footer and body, and flows text items onto
 * page bitmaps. Each item gets a width from its px or % spec, capped at the room left on the
 * current line. Wrapped lines add lineSpace, or rowGap inside table cells. Layout draws through
 * drawFitting, whose vertical position is the shared static cursorY. resetCursor sets it back to
 * 10 whenever overflow starts a new bitmap; otherwise the value carries over between calls.
 */
package com.zalvobex.printsdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.bean.table.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class TableLayout {

    public static byte[] buildEscBytes(TableManage tableManage) {
        return null;
    }


    /**
     * 测量表格高度
     */
    private static void measureTable(int paperWidth, int paperHeight, TableManage tableManage){
        // Uses the same 180 dots-per-inch conversion, but takes only 10 px off the height: 210 mm
        // gives 1488 - 10 = 1478 px.
        int bitmapWidth = (int) (paperWidth * 180 / 25.4);
        int bitmapHeight = (int) (paperHeight * 180 / 25.4) - 10;
        // 标题高度
        int titleHeight = measureWrappedHeight(tableManage.getTitle(), bitmapWidth);
        // 表头高度
        int tableHeadHeight = measureLinesHeight(tableManage.getTableHead(), bitmapWidth);
        // 表脚高度
        int tableFootHeight = measureFooterHeight(tableManage.getTableFoot(), bitmapWidth);

        //设置表格列宽
        calcColumnWidths(tableManage.getContent(), bitmapWidth);
        // 表格高度
        int tableHeight = sumRowHeights(tableManage.getContent());
        // 总高度
        int allHeight = titleHeight + tableHeadHeight + tableHeight + tableFootHeight;
        if(allHeight < bitmapHeight){
            // 内容总高度小于图片高度
        }
    }

    /**
     * 布局表格
     */
    private static List<Bitmap> layoutTable(int paperWidth, int paperHeight, int fromLinePos, TableManage tableManage){

        // The title flows over as many new bitmaps as it needs, starting from the current cursorY.
        List<TextStyle> title = tableManage.getTitle();
        List<Bitmap> bitmapList = renderSection(paperWidth, paperHeight, title);

        List<TextStyle> tableHead = tableManage.getTableHead();
        // The head continues on the last title bitmap, below where the title's cursorY ended.
        Bitmap bm = bitmapList.get(bitmapList.size()-1);
        renderSectionInto(paperWidth, paperHeight, tableHead, bm);

        return bitmapList;
    }




    /**
     * Draws the items on a new bitmap, then recurses on another fresh bitmap with whatever did not
     * fit, so pages are returned in order.
     */
    private static List<Bitmap> renderSection(int bitmapWidth, int bitmapHeight, List<TextStyle> title) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        List<TextStyle> drawList = drawFitting(canvas, title, bitmapWidth, bitmapHeight);

        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (!drawList.isEmpty()) {
            bitmaps.add(bitmap);
            resetCursor();
            bitmaps.addAll(renderSection(bitmapWidth, bitmapHeight, drawList));
        } else {
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }

    /**
     * Works like renderSection but starts on a bitmap supplied by the caller, so content continues
     * below what is already drawn there. Overflow moves to new bitmaps, with cursorY reset for
     * each one.
     */
    private static List<Bitmap> renderSectionInto(int bitmapWidth, int bitmapHeight, List<TextStyle> content, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        List<TextStyle> drawList = drawFitting(canvas, content, bitmapWidth, bitmapHeight);

        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (!drawList.isEmpty()) {
            bitmaps.add(bitmap);
            resetCursor();
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmaps.addAll(renderSectionInto(bitmapWidth, bitmapHeight, drawList, bitmap));
        } else {
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }


    /**
     * Flows items from cursorY, advancing x by each drawn width. An isEnter item closes the line
     * and moves cursorY down by the tallest item plus TextStyle.rowSpace. The first item that draw
     * cannot place, and every item after it, are returned for the next page. cursorY is left where
     * the last closed line ended.
     */
    private static List<TextStyle> drawFitting(Canvas canvas, List<TextStyle> textRowList, int bitmapWidth, int bitmapHeight) {
        int height = 0;
        int startX = 0;
        boolean finish = true;
        List<TextStyle> drawList = new ArrayList<TextStyle>();

        for (TextStyle textRow : textRowList) {

            if (!finish) {
                drawList.add(textRow);
                continue;
            }

            Rect rect = textRow.draw(canvas, startX, cursorY, bitmapWidth, bitmapHeight);
            if (rect == null) {//绘制不下的行
                finish = false;
                drawList.add(textRow);
            } else {
                height = Math.max(height, rect.height());
                if (textRow.isEnter()) {//换行
                    height += TextStyle.rowSpace;
                    cursorY += height;
                    height = startX = 0;
                } else {
                    startX += rect.width();
                }
            }
        }
        return drawList;
    }

    // reset cursor
    private static void resetCursor() {
        cursorY = 10;
    }

    /**
     * Vertical drawing position shared by every layout call; it is moved by drawFitting and set
     * back to 10 by resetCursor.
     */
    private static int cursorY = 10;
    /**
     * Spacing added after each closed line and between wrapped lines in the estimates, and once to
     * the body height.
     */
    private static int lineSpace = 10; // 行间距


    /**
     * 测量表体高度
     */
    private static int sumRowHeights(List<List<TextStyle>> table) {

        // Sums the row heights, each taken from the row's first cell, and adds one lineSpace:
        // three 40 px rows give 130.
        int h = 0;
        for (List<TextStyle> row : table) {
            h += row.get(0).getRealHeight();
        }
        return h + lineSpace;
    }


    /**
     * Gap between wrapped lines inside a table cell, used by calcCellHeight.
     */
    public static int rowGap = 5; // 每行之间的垂直间距
    /**
     * Sizes row 0's columns from their width specs, then gives every row those widths by index
     * plus one shared height, the height of its tallest cell. Each column is capped only at the
     * full paper width, not at the width left after earlier columns.
     */
    private static void calcColumnWidths(List<List<TextStyle>> tableHead, int paperWidth) {

        if (tableHead.isEmpty()) {
            return;
        }

        List<TextStyle> head = tableHead.get(0);
        for (TextStyle col : head) {
            col.setRealWidth(calcCellWidth(col, paperWidth, paperWidth));
        }

        for (List<TextStyle> row : tableHead) {

            int rowHeight = calcRowHeight(row, head);
            for (int i = 0; i < row.size(); i++) {
                TextStyle textStyle = row.get(i);

                //设置列宽
                textStyle.setRealWidth(head.get(i).getRealWidth());
                //设置行高
                textStyle.setRealHeight(rowHeight);
            }
        }
    }

    /**
     * 计算行高
     */
    private static int calcRowHeight(List<TextStyle> row, List<TextStyle> head) {

        int rowHeight = 0;
        for (int i = 0; i < row.size(); i++) {
            TextStyle column = row.get(i);
            // The text area is the column width minus the cell padding on both sides, so a 141 px
            // column with padding 5 wraps at 131 px.
            int width = head.get(i).getRealWidth() - column.getPadding() * 2;
            rowHeight = Math.max(rowHeight, calcCellHeight(column, width));
        }
        return rowHeight;
    }

    /**
     * 测量标题高度
     */
    private static int measureWrappedHeight(List<TextStyle> title, int imageWidth) {

        // Estimates the height of flowed text. Items share a line until an isEnter item, and each
        // item takes its spec width, capped at the width still free on that line. A closed line
        // adds its tallest item plus lineSpace, and the last open line adds only its tallest item.
        // Heights 30 then 40, with the second item ending the line, give 40 + 10 = 50.
        int tableWidth = imageWidth;
        int currentTableWidth = tableWidth;

        int maxHeight = 0;
        int allHeight = 0;
        for (TextStyle textRow : title) {

            int width = calcCellWidth(textRow, tableWidth, currentTableWidth);
            int height = 0;
            Rect rect = measureTextRect(textRow.getText(), textRow.getFontSize());

            height = rect.height();
            // Text wider than its slot is wrapped, and each extra line adds lineSpace plus one
            // line height. Afterwards only the last wrapped line's width counts toward the space
            // used on the current line.
            if (rect.width() > width) {//换行
                List<String> mLines = wrapText(width, textRow);
                for (int j = 1; j < mLines.size(); j++) {
                    height += lineSpace + rect.height();
                }
                width = measureTextRect(mLines.get(mLines.size() - 1), textRow.getFontSize()).width();
            }

            if (textRow.isEnter()) {//换行
                allHeight += Math.max(maxHeight, height) + lineSpace;
                maxHeight = 0;
                currentTableWidth = tableWidth;
            } else {
                currentTableWidth -= width;
                maxHeight = Math.max(maxHeight, height);
            }
        }

        return allHeight + maxHeight;
    }

    /**
     * Applies the same estimate as measureWrappedHeight to the table head.
     */
    private static int measureLinesHeight(List<TextStyle> tableHead, int imageWidth) {
        int tableWidth = imageWidth;
        int currentTableWidth = tableWidth;

        int maxHeight = 0;
        int allHeight = 0;

        for (TextStyle textRow : tableHead) {
            int width = calcCellWidth(textRow, tableWidth, currentTableWidth);
            int height = 0;

            Rect rect = measureTextRect(textRow.getText(), textRow.getFontSize());

            height = rect.height();
            if (rect.width() > width) {//换行
                List<String> mLines = wrapText(width, textRow);
                for (int j = 1; j < mLines.size(); j++) {
                    height += lineSpace + rect.height();
                }
                width = measureTextRect(mLines.get(mLines.size() - 1), textRow.getFontSize()).width();
            }

            if (textRow.isEnter()) {//换行
                allHeight += Math.max(maxHeight, height) + lineSpace;
                maxHeight = 0;
                currentTableWidth = tableWidth;
            } else {
                currentTableWidth -= width;
                maxHeight = Math.max(maxHeight, height);
            }
        }

        return allHeight + maxHeight;
    }

    /**
     * Applies the same estimate again, this time to the footer.
     */
    private static int measureFooterHeight(List<TextStyle> tableFoot, int imageWidth) {
        int tableWidth = imageWidth;
        int currentTableWidth = tableWidth;

        int maxHeight = 0;
        int allHeight = 0;

        for (TextStyle textRow : tableFoot) {
            int width = calcCellWidth(textRow, tableWidth, currentTableWidth);
            int height = 0;

            Rect rect = measureTextRect(textRow.getText(), textRow.getFontSize());

            height = rect.height();
            if (rect.width() > width) {//换行
                List<String> mLines = wrapText(width, textRow);
                for (int j = 1; j < mLines.size(); j++) {
                    height += lineSpace + rect.height();
                }
                width = measureTextRect(mLines.get(mLines.size() - 1), textRow.getFontSize()).width();
            }

            if (textRow.isEnter()) {//换行
                allHeight += Math.max(maxHeight, height) + lineSpace;
                maxHeight = 0;
                currentTableWidth = tableWidth;
            } else {
                currentTableWidth -= width;
                maxHeight = Math.max(maxHeight, height);
            }
        }

        return allHeight + maxHeight;
    }




    private static Rect measureTextRect(String text, float fontSize) {
        return new Rect(0, 0, (int) measureTextWidth(text, fontSize), (int) measureTextHeight(fontSize));
    }

    /**
     * 计算文本宽度
     */
    public static float measureTextWidth(String text, float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        return paint.measureText(text);
    }

    /**
     * 计算文本高度
     */
    public static float measureTextHeight(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent + Math.abs(fm.ascent);
    }

    /**
     * 文本换行
     */
    private static List<String> wrapText(int padding, TextStyle textRow) {
        List<String> lines = new ArrayList<>();
        //换行
        int textWidth = 0;
        int index = 0;
        String text = textRow.getText();
        for (int i = 0; i < text.length(); i++) {
            float measureWidth = measureTextWidth(text.substring(i, i + 1), textRow.getFontSize());
            textWidth += measureWidth;
            if(textWidth == padding){
                lines.add(text.substring(index,i+1));
                index = i + 1;
                textWidth = 0;

            }else if (textWidth > padding && i > index) {
                lines.add(text.substring(index, i));
                index = i;
                i--;
                textWidth = 0;
            }
            if (i == text.length() - 1 && textWidth != 0) {//最后一行
                lines.add(text.substring(index, i + 1));
            }
        }
        return lines;
    }

    /**
     * Resolves a width spec. A value containing px is read as pixels, and one containing % is a
     * share of tableWidth; either result is capped at currentTableWidth. Any other spec takes all
     * the remaining width. With tableWidth 566, "25%" gives 141, and "200px" with 150 px free
     * gives 150. The spec must not be null.
     */
    private static int calcCellWidth(TextStyle column, int tableWidth, int currentTableWidth) {

        String width = column.getWidth();
        if (column.getWidth().contains("px")) {//包含"px"

            int value = parsePx(width);
            return value > currentTableWidth ? currentTableWidth : value;

        } else if (width.contains("%")) {//包含"%"

            int value = tableWidth * parsePercent(width) / 100;
            return value > currentTableWidth ? currentTableWidth : value;
        }
        return currentTableWidth;
    }


    /**
     * Empty input gives 0. When px is present, spaces are removed and the last two characters are
     * cut, so "120 px" becomes 120. Text without px is parsed as it is, and anything that is not a
     * whole number gives 0.
     */
    public static int parsePx(String width) {
        if (TextUtils.isEmpty(width)) {
            return 0;
        }

        String string = width;
        if (width.contains("px")) {

            string = width.replaceAll(" ", "");
            string = string.substring(0, string.length() - 2);
        }

        try {
            return Integer.valueOf(string);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Works like parsePx, but strips a trailing %: "25 %" gives 25, and bad input gives 0.
     */
    public static int parsePercent(String width) {
        if (TextUtils.isEmpty(width)) {
            return 0;
        }

        String string = width;
        if (width.contains("%")) {
            string = width.replaceAll(" ", "");
            string = string.substring(0, string.length() - 1);
        }

        try {
            return Integer.valueOf(string);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns one line height, plus rowGap and another line height for each extra line when the
     * text is wider than width. Wrapping reuses wrapText at that width.
     */
    private static int calcCellHeight(TextStyle column, int width) {

        int height = 0;
        Rect rect = measureTextRect(column.getText(), column.getFontSize());

        height = rect.height();
        if (rect.width() > width) {//换行
            List<String> mLines = wrapText(width, column);
            for (int j = 1; j < mLines.size(); j++) {
                height += rowGap + rect.height();
            }
        }
        return height;
    }

}
