/*
 * Renders a TableManage into page-sized bitmaps for printing, and either converts each page to
 * printer bytes or returns the first page as an image. Both entry points convert the paper size
 * from millimetres to pixels and store column widths and row heights on the body's TextStyle cells
 * through calcColumnWidths. They then call renderPages, which draws the title, head, body and
 * footer from top to bottom and opens a new bitmap when the body or footer overflows. Sizing must
 * come first, because drawing and pagination both read those stored sizes.
 */
package com.zalvobex.printsdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.bean.table.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格 ESC 图片输出
 */
public class TableEscRenderer {

    /**
     * 图片大小的单位为px，
     * paperWidth：纸张宽度，如果为80mm，则为80,58,210
     */
    public static List<byte[]> toEscBytes(TableManage tableManage, double paperWidth, double paperHeight) {

        // Millimetres become pixels at 180 dots per inch, with 25.4 mm per inch: 80 mm gives 566
        // px after truncation, and a 210 mm height gives 1488 - 20 = 1468 px.
        int bitmapWidth = (int) (paperWidth * 180 / 25.4);
        int bitmapHeight = (int) (paperHeight * 180 / 25.4) - 20;
        PrintUtils.logError("tableToEsc start: " + bitmapWidth + "   " + bitmapHeight);

        //设置表格列宽
        calcColumnWidths(tableManage.getContent(), bitmapWidth);

        List<Bitmap> bitmaps = renderPages(bitmapWidth, bitmapHeight, tableManage);

        PrintUtils.logError("bitmaps: " + bitmaps.size());

        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < bitmaps.size(); i++) {

            Bitmap bitmap = bitmaps.get(i);

            // Labels are stamped after all pages exist, so the total is known, and before
            // conversion, so the label becomes part of the printed image.
            if (tableManage.isPrintPageNumber()) {
                drawPageNumber(bitmap, i + 1, bitmaps.size());
            }

            // Each page becomes its own byte array, kept in page order.
            list.add(new TJmCmdDot24().convertImage(bitmap));
        }
        return list;
    }


    /**
     * 图片大小的单位为px，
     * paperWidth：纸张宽度，如果为80mm，则为80,58,210
     */
    public static Bitmap toBitmap(TableManage tableManage, double paperWidth, double paperHeight) {
        int bitmapWidth = (int) (paperWidth * 180 / 25.4);
        int bitmapHeight = (int) (paperHeight * 180 / 25.4) - 20;
        PrintUtils.logError("tableToEsc start: " + bitmapWidth + "   " + bitmapHeight);

        //设置表格列宽
        calcColumnWidths(tableManage.getContent(), bitmapWidth);

        List<Bitmap> bitmaps = renderPages(bitmapWidth, bitmapHeight, tableManage);

        for (int i = 0; i < bitmaps.size(); i++) {

            Bitmap bitmap = bitmaps.get(i);

            if (tableManage.isPrintPageNumber()) {
                drawPageNumber(bitmap, i + 1, bitmaps.size());
            }
        }
        // Every page was stamped above, but only the first one is returned.
        Bitmap bitmap = bitmaps.get(0);

        return bitmap;
    }



    /**
     * Pages start at tableManage.getTop(). If the whole body fits below the title and head, it is
     * drawn at once. Otherwise splitTable plans the pages, and each page after the first gets the
     * head again when isAutoPrintHead is set, followed by a copy of the body's first row. Footer
     * items that do not fit after the body go onto one further bitmap.
     */
    private static List<Bitmap> renderPages(int paperWidth, int paperHeight, TableManage tableManage) {

        List<Bitmap> bitmapList = new ArrayList<>();

        int topPadding = tableManage.getTop();
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //标题
        topPadding += drawTitle(canvas, topPadding, paperWidth, paperHeight, tableManage.getTitle());

        //表头
        int tableHeadHeight = drawTableHead(canvas, topPadding, paperWidth, paperHeight, tableManage.getTableHead());

        topPadding += tableHeadHeight;

        //表格
        int tableHeight = calcTableHeight(tableManage.getContent());

        // calcTableHeight also counts one pixel per grid line plus TextStyle.rowSpace, so this
        // test is slightly stricter than the raw row heights.
        if (topPadding + tableHeight <= paperHeight) {

            drawTable(canvas, tableManage.getContent(), topPadding, paperHeight);
            topPadding += tableHeight;

        } else { //表格分页

            // The body's first row is repeated on every continuation page, and its height is
            // reserved in splitTable's budget for those pages.
            List<TextStyle> splitRow = tableManage.getContent().get(0);

            List<List<List<TextStyle>>> splitPage = splitTable(tableManage.getContent(), tableHeadHeight, paperHeight - topPadding, paperHeight,
                    tableManage.isAutoPrintHead(), splitRow.get(0).getRealHeight(), tableManage.getTop());

            for (int i = 0; i < splitPage.size(); i++) {

                List<List<TextStyle>> tables = splitPage.get(i);

                if (tableManage.isAutoPrintHead() && i != 0) { //打印表头
                    drawTableHead(canvas, topPadding, paperWidth, paperHeight, tableManage.getTableHead());
                    topPadding += tableHeadHeight;
                }

                int height = calcTableHeight(tables);

                if (i != 0) {
                    // The repeated row is inserted into the planned page list itself. Its height
                    // is added by hand because calcTableHeight was measured before the insert.
                    tables.add(0, splitRow);
                    height += splitRow.get(0).getRealHeight();
                }

                drawTable(canvas, tables, topPadding, paperHeight);
                topPadding += height;

                //最后一页不换页
                if (i != splitPage.size() - 1) {
                    bitmapList.add(bitmap);
                    topPadding = tableManage.getTop();
                    bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                }
            }
        }

        List<TextStyle> notFinishRows = drawTableFoot(canvas, topPadding, paperWidth, paperHeight, tableManage.getTableFoot());

        bitmapList.add(bitmap);

        if (!notFinishRows.isEmpty()) {

            bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawTableFoot(canvas, tableManage.getTop(), paperWidth, paperHeight, notFinishRows);
            bitmapList.add(bitmap);
        }

        return bitmapList;
    }

    /**
     * Draws a black label in 20 px text, with its baseline at y = 50 and its left edge 250 px from
     * the right border. On a 566 px page that is x = 316, and the label is drawn over any existing
     * content.
     */
    private static void drawPageNumber(Bitmap bitmap, int page, int totalPage) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);
        canvas.drawText("第" + page + "页/共" + totalPage + "页", bitmap.getWidth() - 250, 50, paint);
    }

    /**
     * 标题
     */
    private static int drawTitle(Canvas canvas, int topPadding, int paperWidth, int paperHeight, List<TextStyle> title) {
        return drawTextRow(canvas, title, topPadding, paperWidth, paperHeight);
    }

    /**
     * 表头
     */
    private static int drawTableHead(Canvas canvas, int topPadding, int paperWidth, int paperHeight, List<TextStyle> tableHeads) {
        return drawTextRow(canvas, tableHeads, topPadding, paperWidth, paperHeight);
    }

    /**
     * Flows footer items like text: items share a line, each drawn at the running x, until an
     * isEnter item moves down by the line's tallest item plus TextStyle.rowSpace. A null Rect from
     * draw means there is no room, and that item and all later ones are returned in order for the
     * next page.
     */
    private static List<TextStyle> drawTableFoot(Canvas canvas, int topPadding, int paperWidth, int paperHeight, List<TextStyle> tableFoots) {

        int startX = 0;
        int height = 0;
        boolean finish = true;
        List<TextStyle> notFinish = new ArrayList<>();

        for (TextStyle textRow : tableFoots) {

            if (!finish) {
                notFinish.add(textRow);
                continue;
            }

            Rect rect = textRow.draw(canvas, startX, topPadding, paperWidth, paperHeight);

            if (rect == null) {

                finish = false;
                notFinish.add(textRow);

            } else {
                height = Math.max(height, rect.height());

                if (textRow.isEnter()) { //换行
                    height += TextStyle.rowSpace;
                    topPadding += height;
                    height = startX = 0;
                } else {
                    startX += rect.width();
                }
            }

        }

        return notFinish;
    }

    /**
     * 绘制一行的文本
     */
    private static int drawTextRow(Canvas canvas, List<TextStyle> textRows, int topPadding, int paperWidth, int paperHeight) {

        int height = 0;
        int allHeight = 0;
        int startX = 0;
        for (TextStyle textRow : textRows) {
            Rect rect = textRow.draw(canvas, startX, topPadding, paperWidth, paperHeight);

            if (rect == null) {
                continue;
            }
            height = Math.max(height, rect.height());

            if (textRow.isEnter()) {//换行
                height += TextStyle.rowSpace;
                allHeight += height;
                topPadding += height;
                height = startX = 0;
            } else {
                startX += rect.width();
            }
        }

        return allHeight;
    }

    /**
     * 绘制表格
     */
    private static void drawTable(Canvas canvas, List<List<TextStyle>> tables, int topPadding, int paperHeight) {

        int padding = 0;
        //表格大小
        int tableWidth = tables.get(0).size() * padding + padding;
        int tableHeight = tables.size() * padding + padding;
        for(TextStyle textStyle : tables.get(0)){
            tableWidth += textStyle.getRealWidth();
        }
        for (int i = 0; i < tables.size(); i++) {
            tableHeight += tables.get(i).get(0).getRealHeight();
        }

        PrintUtils.logDebug("table: " + tableWidth + "  " + tableHeight);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        int startX = 0;
        canvas.drawRect(startX, topPadding, tableWidth + startX - padding, tableHeight + topPadding - padding, paint);
        //绘制每一行
        for (int row = 0; row < tables.size(); row++) {

            List<TextStyle> textRowList = tables.get(row);

            topPadding += padding;
            int cellX = startX + padding;

            int rowHeight = 0;
            for (int column = 0; column < textRowList.size(); column++) {

                TextStyle textStyle = textRowList.get(column);
                int width = textStyle.getRealWidth();
                rowHeight = Math.max(rowHeight, textStyle.getRealHeight());

                //绘制单元格的文本
                textStyle.drawCell(canvas, cellX, topPadding);

                cellX += width + padding;

                //绘制表格竖线
                if (row == 0) {
                    // Vertical lines are drawn only while walking row 0, and each spans the whole
                    // table height; in the example above they fall at x = 100 and x = 300.
                    canvas.drawLine(cellX, topPadding, cellX, topPadding + tableHeight, paint);
                }
            }

            topPadding += rowHeight;

            //绘制表格横线
            canvas.drawLine(startX, topPadding, tableWidth + startX, topPadding, paint);

        }
    }

    /**
     * 表格分页
     */
    private static List<List<List<TextStyle>>> splitTable(List<List<TextStyle>> tables, int tableHeadHeight, int heightPadding, int paperHeight,
                                                          boolean autoPrintTabHead, int rowHeight, int topPadding) {

        // Greedy planner: rows are kept while their running height stays within heightPadding, and
        // the remaining rows are planned again recursively. Later pages get paperHeight minus the
        // top margin and the reserved repeated-row height, and minus the head height as well when
        // the head is repeated. For a 60 px head, 10 px margin and 40 px row, that is 1468 - 60 -
        // 10 - 40 = 1358. The result holds one row list per page, first page first.
        PrintUtils.logError("divisionTable: " + tables.size() + "  " + tableHeadHeight + "   " + heightPadding);

        List<List<List<TextStyle>>> result = new ArrayList<>();

        List<List<TextStyle>> histories = new ArrayList<>();
        int allHeight = 0;

        List<List<TextStyle>> notFits = new ArrayList<>();
        for (List<TextStyle> row : tables) {
            allHeight += row.get(0).getRealHeight();

            if (allHeight <= heightPadding) {
                histories.add(row);
            } else {
                notFits.add(row);
            }
        }

        result.add(histories);

        if (notFits.isEmpty()) {
            return result;
        } else {

            if (autoPrintTabHead) {
                heightPadding = paperHeight - tableHeadHeight - topPadding - rowHeight;
            } else {
                heightPadding = paperHeight - topPadding - rowHeight;
            }
            result.addAll(splitTable(notFits, tableHeadHeight, heightPadding, paperHeight, autoPrintTabHead, rowHeight, topPadding));
        }
        return result;
    }

    private static int calcTableHeight(List<List<TextStyle>> tables) {

        // One pixel for the top border and one per row for the line under it, plus the row heights
        // and TextStyle.rowSpace: three 40 px rows give 1 + 3 + 120 + rowSpace.
        int h = 1 + tables.size() * 1;
        for (List<TextStyle> row : tables) {
            h += row.get(0).getRealHeight();
        }
        return h + TextStyle.rowSpace;
    }

    /**
     * Row 0 sets each column's width from the paper width. Every row then copies those widths by
     * index and takes one height, the height of its tallest wrapped cell. A row with more cells
     * than row 0 fails the index lookup.
     */
    private static void calcColumnWidths(List<List<TextStyle>> tables, int paperWidth) {

        if (tables.isEmpty()) {
            return;
        }

        List<TextStyle> rowList = tables.get(0);
        for(TextStyle textStyle : rowList){
            textStyle.setRealWidth(textStyle.calcCellWidth(paperWidth));
        }

        for (List<TextStyle> row : tables) {

            int rowHeight = calcRowHeight(row, rowList);
            for (int i = 0; i < row.size(); i++) {
                TextStyle textStyle = row.get(i);

                //设置列宽
                textStyle.setRealWidth(rowList.get(i).getRealWidth());
                //设置行高
                textStyle.setRealHeight(rowHeight);
            }
        }
    }

    /**
     * 计算行高
     */
    private static int calcRowHeight(List<TextStyle> row, List<TextStyle> rowList) {

        int rowHeight = 0;
        for (int i = 0; i < row.size(); i++) {
            TextStyle textStyle = row.get(i);
            rowHeight = Math.max(rowHeight, textStyle.calcCellHeight(rowList.get(i).getRealWidth()));
        }

        return rowHeight;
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
        // Android's ascent is negative, so this sum is the full line height from ascent to
        // descent.
        return fm.descent + Math.abs(fm.ascent);
    }

    /**
     * 文本换行
     */
    private static List<String> wrapText(int padding, TextStyle textRow) {

        // Greedy character wrap: widths are summed per character, and a line ends when the sum
        // equals padding (keeping that character) or exceeds it (moving that character to the next
        // line). For padding 50 and 20 px characters, "abcd" gives "ab" and "cd". Empty text gives
        // no lines.
        List<String> lines = new ArrayList<>();

        //换行
        int textWidth = 0;
        int index = 0;
        String text = textRow.getText();
        for (int i = 0; i < text.length(); i++) {

            float measureWidth = measureTextWidth(text.substring(i, i + 1), textRow.getFontSize());

            textWidth += measureWidth;

            if (textWidth == padding) {
                lines.add(text.substring(index, i + 1));
                index = i + 1;
                textWidth = 0;
            } else if (textWidth > padding && i > index) {
                lines.add(text.substring(index, i));
                index = i;
                i--;
                textWidth = 0;
            }

            // Adds the leftover text as the last line, unless the exact-fit branch has just closed
            // it.
            if (i == text.length() - 1 && textWidth != 0) {
                lines.add(text.substring(index, i + 1));
            }
        }

        return lines;
    }
}
