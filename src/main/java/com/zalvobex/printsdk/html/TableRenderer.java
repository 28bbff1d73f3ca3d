/*
 * Renders a TableElement into an ARGB bitmap with a black frame, grid lines and per-cell text,
 * fitting percentage column widths into a width given by the caller rather than a fixed constant.
 * renderTable stores the table spacing in the static paddingX and paddingY before columnWidth,
 * wrapText, computeTableHeight and drawCells read them. Column widths come from the first row; the
 * border allowance is worked out first so that percentages apply only to the space left after it.
 * The height comes from computeTableHeight using the same row formula as drawCells, and then the
 * border and the cells are painted. A cell with no text can have its height set from its height
 * attribute.
 */
package com.zalvobex.printsdk.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TableRenderer {

    /**
     * Overwritten with tableElement.spacing on every renderTable call, so these initial values
     * never reach the layout.
     */
    public static int paddingX = 10;
    public static int paddingY = 10;
    /**
     * Pixel gap between wrapped lines, counted both when measuring and when drawing.
     */
    public static int lineSpacing = 5;

    /**
     * columnWidth is the total pixel width the percentage columns should fit into; px and
     * text-sized columns ignore it, so the bitmap can come out wider or narrower.
     */
    public static Bitmap renderTable(TableElement tableElement, int columnWidth) {
        List<RowElement> rows = tableElement.rows;
        // No rows means no bitmap: null is returned.
        if (rows.size() < 1) {
            return null;
        }

        paddingX = tableElement.spacing;
        TableRenderer.paddingY = tableElement.spacing;

        RowElement row = rows.get(0);
        int[] widthList = new int[row.cells.size()];
        // Computed before the column widths so that it can be taken out of the available width:
        // with columnWidth 576, scale 2 and 3 columns, 8 is reserved and a "50%" column gets 568 *
        // 50 / 100 = 284.
        int totalWidth = tableElement.scale * (row.cells.size() + 1);
        for (int i = 0; i < row.cells.size(); i++) {
            CellElement cell = row.cells.get(i);
            // Later rows reuse these widths by column index, so they must not have more cells than
            // the first row.
            widthList[i] = columnWidth(cell, columnWidth - totalWidth);
        }

        for (int width : widthList) {
            totalWidth += width;
        }

        int totalHeight = computeTableHeight(tableElement, widthList);

        Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBorder(canvas, tableElement.scale, totalWidth, totalHeight);

        drawCells(canvas, tableElement.scale, tableElement.rows, widthList, totalWidth, totalHeight);

        return bitmap;

    }

    /**
     * Full-scale outer frame, drawn before the cells so that the separators lie on top of it.
     */
    private static void drawBorder(Canvas canvas, int bw, int totalWidth, int totalHeight) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(bw);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, totalWidth - bw, totalHeight - bw, paint);
    }

    private static void drawCells(Canvas canvas, int borderWidth, List<RowElement> rows, int[] colsWidth, int totalWidth, int totalHeight) {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);

        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        // 内部线宽取边框宽度的一半, 后续布局也使用该宽度
        if (borderWidth >= 2) {
            // Inner lines use half the scale once the scale is at least 2 (4 becomes 2, 3 becomes
            // 1), and the cell offsets advance by that halved value.
            borderWidth /= 2;
        }
        linePaint.setStrokeWidth(borderWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        int top = borderWidth;
        for (int i = 0; i < rows.size(); i++) {
            RowElement row = rows.get(i);
            List<CellElement> cells = row.cells;
            int left = borderWidth;
            int rowHeight = 0;
            // The row height is the tallest cellHeight plus both vertical paddings; for a cell
            // without text this can be its height attribute or 40.
            for (int j = 0; j < cells.size(); j++) {
                CellElement cell = cells.get(j);
                int w = colsWidth[j];
                int h = cellHeight(cell, w) + 2 * paddingY;
                rowHeight = Math.max(h, rowHeight);
            }

            for (int j = 0; j < cells.size(); j++) {
                CellElement cell = cells.get(j);
                textPaint.setTextSize(cell.fontSize);
                //如果是BOLD, 使用伪粗体
                textPaint.setFakeBoldText(cell.isBold());

                String text = cell.text;
                int w = colsWidth[j];
                Rect bounds = measureText(text, cell.fontSize);
                final int textWidth = bounds.width();
                final int textHeight = bounds.height();

                // One-line drawing applies only when the text and both paddings fit. The baseline
                // at top + (rowHeight + textHeight) / 2 centres the glyph box vertically:
                // rowHeight 60 and textHeight 20 put it 40 below top.
                if (w >= textWidth + 2 * paddingX) {
                    if ("center".equalsIgnoreCase(cell.textAlign)) {
                        canvas.drawText(text, left + (w - textWidth) / 2, top + (rowHeight + textHeight) / 2, textPaint);
                    } else if ("right".equalsIgnoreCase(cell.textAlign)) {
                        canvas.drawText(text, left + (w - textWidth - paddingX), top + (rowHeight + textHeight) / 2, textPaint);
                    }
                    else {
                        canvas.drawText(text, left + paddingX, top + (rowHeight + textHeight) / 2, textPaint);
                    }
                } else {
                    // Wrapped lines are centred as a block: y starts at (rowHeight - block height)
                    // / 2 and moves by each line's height plus lineSpacing, just as
                    // measureTextHeight counts them.
                    List<String> lines = wrapText(w, cell);
                    int y = (rowHeight - measureTextHeight(lines, cell.fontSize)) / 2;
                    for (int k = 0; k < lines.size(); k++) {
                        final Rect bound = measureText(lines.get(k), cell.fontSize);
                        final int lineWidth = bound.width();
                        final int lineHeight = bound.height();
                        if ("center".equalsIgnoreCase(cell.textAlign)) {
                            canvas.drawText(lines.get(k), left + (w - lineWidth) / 2, top + y + lineHeight, textPaint);
                        } else if ("right".equalsIgnoreCase(cell.textAlign)) {
                            canvas.drawText(lines.get(k), left + (w - lineWidth - paddingX), top + y + lineHeight, textPaint);
                        }
                        else {
                            canvas.drawText(lines.get(k), left + paddingX, top + y + lineHeight, textPaint);
                        }
                        y += lineHeight + lineSpacing;
                    }
                }

                // Column separators come from the first row's layout only and span the whole
                // bitmap, so later rows share those positions.
                if (i == 0 && j < cells.size() - 1) {
                    canvas.drawLine(left + w, 0, left + w, totalHeight - borderWidth, linePaint);
                }
                left += w + borderWidth;
            }

            if (i < rows.size() - 1) {
                // A separator under every row but the last.
                canvas.drawLine(0, top + rowHeight, totalWidth - borderWidth, top + rowHeight, linePaint);
            }
            top += rowHeight + borderWidth;
        }
    }

    /**
     * Estimates line breaks in units: the capacity is (width - 2 * paddingX) / 6, and each
     * character costs 1 or 2 (CJK) times fontSize / 12, clamped to at least 1. With width 140 and
     * padding 10 the capacity is 20 units, so at fontSize 12 a line holds 20 Latin characters.
     */
    private static List<String> wrapText(int width, CellElement cell) {
        List<String> lines = new ArrayList<>();
        int ww = (width - 2 * paddingX) / 6;
        int w = 0;
        int p = 0;
        String text = cell.text;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int z = 1;
            if (HtmlStyle.isCjkChar(c)) {
                z = 2;
            }
            int fz = cell.fontSize / 12;
            if (fz <= 0) {
                fz = 1;
            }
            z *= fz;
            // A character that alone exceeds the capacity closes the current line including
            // itself; a capacity of zero or less sends every character here.
            if (z > ww) {
                //this line will break
                lines.add(text.substring(p, i + 1));
                p = i + 1;
                w = 0;
                continue;
            }
            w += z;
            // Exactly full: the line ends after this character.
            if (w == ww) {
                lines.add(text.substring(p, i + 1));
                p = i + 1;
                w = 0;
                continue;
            }

            // Overfull: the line ends before this character, and i-- retries it on an empty line.
            if (w > ww) {
                lines.add(text.substring(p, i));
                p = i;
                w = 0;
                i--;
                continue;
            }

            // The tail is added when the last character leaves pending units; an empty string
            // produces no lines.
            if (i == text.length() - 1 && w != 0) {
                lines.add(text.substring(p, i + 1));
                continue;
            }
        }
        return lines;
    }

    /**
     * measure text height
     * does NOT handle \n
     * @param lines    lines
     * @param fontSize font size
     * @return text height under given font size
     */
    private static int measureTextHeight(List<String> lines, int fontSize) {
        int height = 0;
        // For n lines this is n - 1 gaps plus each line's ink height; an empty list gives
        // -lineSpacing.
        height += (lines.size() - 1) * lineSpacing;
        for (int i = 0; i < lines.size(); i++) {
            height += measureText(lines.get(i), fontSize).height();
        }
        return height;
    }

    private static int computeTableHeight(TableElement tableElement, int[] colsWidth) {
        // The per-row sum here must stay equal to the rowHeight used in drawCells, or the drawn
        // rows overrun or underfill the bitmap.
        int totalHeight = (tableElement.scale) * (tableElement.rows.size() + 1);
        for (int i = 0; i < tableElement.rows.size(); i++) {
            RowElement row = tableElement.rows.get(i);
            int h = paddingY * 2;
            int tmp = 0;
            for (int j = 0; j < row.cells.size(); j++) {
                CellElement cell = row.cells.get(j);
                tmp = Math.max(cellHeight(cell, colsWidth[j]), tmp);
            }
            totalHeight += h + tmp;
        }
        return totalHeight;
    }

    /**
     * 列宽
     * 未指定宽度时按文本宽度自适应, px为固定值, %按可用宽度的比例计算
     *
     * @param cell           单元格
     * @param availableWidth 可用宽度
     * @return int
     */
    private static int columnWidth(CellElement cell, int availableWidth) {
        // A "px" value is fixed; a "%" value is a share of availableWidth, with the px test first.
        // Otherwise the width is the text width plus both paddings.
        if (TextUtils.isEmpty(cell.width)) {
            return measureText(cell.text, cell.fontSize).width() + 2 * paddingX;
        } else if (cell.width.contains("px")) {
            return HtmlStyle.parsePxValue(cell.width);
        } else if (cell.width.contains("%")) {
            return availableWidth * HtmlStyle.parsePercentValue(cell.width) / 100;
        }
        return measureText(cell.text, cell.fontSize).width() + 2 * paddingX;
    }

    private static int cellHeight(CellElement cell, int availableWidth) {
        // Text takes priority: the height attribute is read only when the text is empty, and 40 is
        // used when both are empty.
        if (!TextUtils.isEmpty(cell.text)) {
            List<String> lines = wrapText(availableWidth, cell);
            return measureTextHeight(lines, cell.fontSize);
        } else if (!TextUtils.isEmpty(cell.height)) {
            return HtmlStyle.parsePxValue(cell.height);
        }
        return 40;
    }

    /**
     * 测量文本矩形
     *
     * @param fontSize float
     * @return Rect
     */
    private static Rect measureText(String text, float fontSize) {
        // A new Paint on each call; getTextBounds gives the glyphs' tight box, so the height
        // depends on the characters as well as the size.
        Paint textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        Rect bound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bound);
        return bound;
    }

}
