/*
 * Renders content onto a white ARGB bitmap and turns it into monochrome printer bytes, PNG images
 * or packed dot arrays. Callers build the image with a constructor and the draw methods, then call
 * an output method; all of them read the shared bitmap, and the ESC writers and getDotRows also
 * read the width and height fields. A pixel counts as a dot when its alpha-masked RGB value is at
 * most 0xE0E0E0. The ESC writers cut the image into 8- or 24-row bands and store the byte count in
 * outputSize.
 */
package com.dorvinix.imgconvert.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RasterPrinter
{
    /**
     * Drawing target for the draw methods and the only pixel source for the outputs; after recycle
     * sets it to null, those calls throw NullPointerException.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Columns scanned by the ESC writers and getDotRows: 900 by default, the source width in the
     * copying constructor, and lowered to 420 by getDotRows when larger.
     */
    private int width = 900;
    private int height = 720;
    /**
     * Byte count of the most recent ESC save or write, read from the DataOutputStream before it is
     * closed; 0 until one runs.
     */
    private int outputSize = 0;

    public static boolean verbose = true;
    public static boolean dithering = false;

    /**
     * drawColor(-1) fills with 0xFFFFFFFF, opaque white, so undrawn areas produce no dots.
     */
    public RasterPrinter() {
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.canvas.drawColor(-1);
    }

    /**
     * Draws the source over a white copy of the same size, so transparent pixels turn white.
     * Without this, a fully transparent black pixel would mask to RGB 0 and count as a dot.
     */
    public RasterPrinter(Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.canvas.drawColor(-1);
        this.canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
    }

    public void recycle() {
        if (this.bitmap != null)
            ;
        this.bitmap = null;
        this.canvas = null;
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();
        super.finalize();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getOutputSize() {
        return this.outputSize;
    }

    /**
     * Draws the decoded file unscaled with its top-left corner at (x, y), clipped at the canvas
     * edge. Returns 1 whether or not the file could be read or decoded; failures only print a
     * stack trace.
     */
    public int drawImage(String fileName, float x, float y) {
        FileInputStream fs = null;
        Bitmap image = null;
        try {
            fs = new FileInputStream(fileName);
            BitmapDrawable bitmapDraw = new BitmapDrawable(fs);
            image = bitmapDraw.getBitmap();
            canvas.drawBitmap(image, x, y, null);
            fs.close();
            fs = null;
            image = null;
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Draws a black line at the paint's default stroke width; the typeface and text size set here
     * do not change a line.
     */
    public int drawLine(float x0, float y0, float x1, float y1)
    {
        Typeface tf = Typeface.create("宋体", Typeface.NORMAL);
        Paint p = new Paint();
        p.setTypeface(tf);
        p.setTextSize(22);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        this.canvas.drawLine(x0, y0, x1, y1, p);
        p = null;
        tf = null;
        return 1;
    }

    /**
     * Draws the whole string in black at text size 22, with its baseline at y. The STROKE style
     * outlines the glyphs rather than filling them. A null text throws at text.length().
     */
    public int drawText(String text, float x, float y) {
        Typeface tf = Typeface.create("宋体", Typeface.NORMAL);
        Paint p = new Paint();
        p.setTypeface(tf);
        p.setTextSize(22);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        this.canvas.drawText(text, 0, text.length(), x, y, p);
        tf = null;
        p = null;
        return 1;
    }

    public int drawTextWithTypeface(Typeface typeface, String text, float x, float y) {
        Typeface tf = typeface;
        Paint p = new Paint();
        p.setTypeface(tf);
        p.setTextSize(22);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        this.canvas.drawText(text, 0, text.length(), x, y, p);
        p = null;
        return 1;
    }

    /**
     * Packs a 0/1 grid indexed [row][column] so that each byte holds 8 rows of one column, bit 7
     * first, taking input rows in groups of 16. Even rows of a group fill output row newY and odd
     * rows fill newY + 1. Example: rows 0, 2, ..., 14 become bits 7 to 0 of output row 0, and rows
     * 1, 3, ..., 15 become output row 1.
     */
    byte[][] packRasterBits8(byte[][] rasterBits)
    {
        // Here w is the input row count and h the column count. Columns are taken modulo 421, so
        // 420 pass unchanged, but 421 would give 0.
        int w = rasterBits.length;
        int h = rasterBits[0].length % 421;//最大支持420位

        // Two output rows for each started group of 16 input rows. Example: 100 rows gives 100 %
        // 16 = 4, so (6 + 1) * 2 = 14; 32 rows gives 32 / 8 = 4.
        int rows = w % 16 > 0 ? (w / 16 + 1) * 2 : w / 8;
        byte[][] binBytes = new byte[rows][420];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < 420; x++) {
                binBytes[y][x] = 0;
            }
        }

        for (int x = 0; x < h; x++) {
            int newY = 0;
            for (int y = 0; y < w; ) {
                for (int i = 0; i < 8; i++) {
                    if (rasterBits[y][x] == 1) {
                        binBytes[newY][x] = (byte)(binBytes[newY][x] | 1 << 7 - i);
                    }
                    y++;
                    // A row count that ends inside a group stops here and leaves the lower bits of
                    // both bytes at 0. With 100 rows, rows 96 to 99 set only bits 7 and 6 of
                    // output rows 12 and 13.
                    if (y >= w) {
                        break;
                    }
                    if (rasterBits[y][x] == 1) {
                        binBytes[(newY + 1)][x] = (byte)(binBytes[(newY + 1)][x] | 1 << 7 - i);
                    }
                    y++;
                    if (y >= w) {
                        break;
                    }
                }
                if (y >= w) {
                    break;
                }
                newY += 2;
            }

        }

        return binBytes;
    }

    /**
     * Reads only the even input rows and packs 8 of them into each byte, bit 7 first, so one
     * output byte spans 16 input rows of a column.
     */
    byte[][] packRasterBits16(byte[][] rasterBits)
    {
        int w = rasterBits.length;
        int h = rasterBits[0].length % 421;//最大支持420位

        // One output row per started group of 16 rows. Example: 100 rows gives 6 + 1 = 7, and rows
        // 96 and 98 land in bits 7 and 6 of the last row.
        int rows = w % 16 > 0 ? w / 16 + 1 : w / 16;
        byte[][] binBytes = new byte[rows][420];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < 420; x++) {
                binBytes[y][x] = 0;
            }
        }

        for (int x = 0; x < h; x++) {
            int newY = 0;
            for (int y = 0; y < w; ) {
                for (int i = 0; i < 8; i++) {
                    if (rasterBits[y][x] == 1) {
                        binBytes[newY][x] = (byte)(binBytes[newY][x] | 1 << 7 - i);
                    }
                    y+=2;
                    if (y >= w) {
                        break;
                    }
                }
                if (y >= w) {
                    break;
                }
                newY++;
            }

        }

        return binBytes;
    }

    /**
     * Returns one array per 16-row band with one byte per column. Bit 7 of each byte holds the
     * band's first row and bit 0 holds row band * 16 + 14.
     */
    public byte[][] getDotRows()
    {
        int PrintDPI = 1;
        // With PrintDPI at 1 the limit is 210 * 2 / 1 = 420. This assigns this.width itself, so
        // every ESC output made afterwards is also cut to 420 columns.
        if (this.width > 210 * (420 / 210) / PrintDPI) {
            this.width = 210 * (420 / 210) / PrintDPI;
        }

        // every second pixel row is sampled, 8 of them per output byte
        int totalRow = (this.height + 15) / 8 / 2;
        // totalRow rounds the height up to whole 16-row bands: a height of 720 gives (720 + 15) /
        // 8 / 2 = 91 / 2 = 45.
        int w = this.width; int z = 0; int zx = 0;
        byte[][] scanPack = new byte[totalRow][];
        for (int i = 0; i <= totalRow - 1; i++) {
            scanPack[i] = new byte[w * PrintDPI];
            for (int j = 0; j <= w - 1; j++) {
                int k = 0;
                for (int l = 0; l <= 7; l++) {
                    zx = (i * 8 + l) * 2;
                    if (zx >= this.height) {
                        z = 0xFFFFFF;
                    } else {
                        // Alpha is masked off and the 24-bit value is compared as one integer, so
                        // red carries the most weight. 0xDFFFFF is below 0xE0E0E0 and prints a
                        // dot; pure red 0xFF0000 is above it and stays blank.
                        z = this.bitmap.getPixel(j, zx) & 0xFFFFFF;
                    }
                    k <<= 1;
                    // colours at or below 0xE0E0E0 print as dots
                    if (z <= 0xE0E0E0) {
                        k++;
                    }
                }
                scanPack[i][(j * PrintDPI)] = (byte)k;
            }
        }
        return scanPack;
    }

    /**
     * Writes the image to a file as 24-row bands, each made of a 5-byte header, 3 bytes per column
     * and a 4-byte trailer. Returns 0 only when the file cannot be opened. Write errors are
     * printed, the remaining bands are still written, and 1 is returned.
     */
    public int saveEscFile24(String fileName)
    {
        int cW = this.width;
        // Three bytes per column, 69 spare bytes from the added 23 columns, plus 1024 more: room
        // for the 3 * width + 9 bytes of a full band.
        int k = (this.width + 23) * 24 / 8;

        byte[] mLineBuf = new byte[k + 1024];

        int x = 0; int z = 0; int z3 = 0; int zx = 0;

        FileOutputStream fs = null;
        DataOutputStream dos = null;
        try {
            fs = new FileOutputStream(fileName, false);
            dos = new DataOutputStream(fs);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        for (int i = 0; i <= (this.height + 23) / 24 - 1; i++) {
            boolean isBlankLine = true;
            int blankPixelLen = 0;
            boolean isBlankPixel = true;
            int lineLen = 0;
            x = 0;

            // Band header bytes 27, 42, 39 come first, then the column count as two little-endian
            // bytes. Their position is kept so the count can be rewritten after trimming.
            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 42;
            mLineBuf[(x++)] = 39;

            int widthFieldPosition = x;
            mLineBuf[(x++)] = (byte)(cW & 0xFF);
            mLineBuf[(x++)] = (byte)(cW >> 8);

            for (int j = 0; j <= this.width - 1; j++) {
                isBlankPixel = true;
                // The three bytes of a column cover rows i*24 to i*24 + 23, top byte first. Rows
                // past the height read as white.
                for (z3 = 0; z3 <= 2; z3++) {
                    lineLen = 0;
                    for (int l = 0; l <= 7; l++) {
                        zx = i * 24 + z3 * 8 + l;
                        if (zx >= this.height) {
                            z = 0xFFFFFF;
                        } else {
                            z = this.bitmap.getPixel(j, zx) & 0xFFFFFF;
                        }
                        lineLen <<= 1;
                        if (z <= 0xE0E0E0) {
                            lineLen++;
                            isBlankPixel = false;
                            isBlankLine = false;
                        }
                    }
                    mLineBuf[(x++)] = (byte)lineLen;
                }
                // Any dark column resets blankPixelLen to 0, so after the loop it counts only the
                // trailing blank columns.
                if (isBlankPixel) {
                    blankPixelLen++;
                } else {
                    blankPixelLen = 0;
                }
            }
            // Trims trailing blank columns from a band that has dots. Example: width 384 with the
            // last dark column at 299 leaves 84 blanks, so x drops by 252 bytes and the count
            // becomes 300, written as 0x2C, 0x01.
            if ((!isBlankLine) && (blankPixelLen > 0)) {
                x -= 3 * blankPixelLen;
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) & 0xFF);
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) >> 8);
            }
            // Trailer 13, 27, 74, 24; its last byte equals the 24-row band height, where the 8-row
            // writers use 8.
            mLineBuf[(x++)] = 13;
            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 74;
            mLineBuf[(x++)] = 24;
            try
            {
                // A band with no dots is written as the three bytes 27, 74, 24 alone, with no
                // header or column data.
                if (dos != null)
                    if (isBlankLine)
                    {
                        dos.writeByte(27);
                        dos.writeByte(74);
                        dos.writeByte(24);
                    }
                    else {
                        dos.write(mLineBuf, 0, x);//写入流
                    }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try
        {
            if (dos != null) {
                this.outputSize = dos.size();
                dos.flush();
                dos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // dos.close() has already closed fs through the wrapper, and closing a
            // FileOutputStream a second time has no further effect.
            fs.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Same layout as saveEscFile24 but with 8-row bands: header 27, 42, 1, one byte per column,
     * and trailer 13, 27, 74, 8. Example: height 20 gives (20 + 7) / 8 = 3 bands, and rows 20 to
     * 23 of the last band are padded white.
     */
    public int saveEscFile8(String fileName)
    {
        int cW = this.width;
        int k = (this.width + 23) * 24 / 8;

        byte[] mLineBuf = new byte[k + 1024];

        int x = 0; int z = 0; int z3 = 0; int zx = 0;

        FileOutputStream fs = null;
        DataOutputStream dos = null;
        try {
            fs = new FileOutputStream(fileName, false);
            dos = new DataOutputStream(fs);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        for (int i = 0; i <= (this.height + 7) / 8 - 1; i++) {
            boolean isBlankLine = true;
            int blankPixelLen = 0;
            boolean isBlankPixel = true;
            int lineLen = 0;
            x = 0;

            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 42;
            mLineBuf[(x++)] = 1;

            int widthFieldPosition = x;
            mLineBuf[(x++)] = (byte)(cW & 0xFF);
            mLineBuf[(x++)] = (byte)(cW >> 8);

            for (int j = 0; j <= this.width - 1; j++) {
                isBlankPixel = true;
                // This loop runs once, so zx is just i * 8 + l.
                for (z3 = 0; z3 <= 0; z3++) {
                    lineLen = 0;
                    for (int l = 0; l <= 7; l++) {
                        zx = i * 8 + z3 * 8 + l;
                        if (zx >= this.height) {
                            z = 0xFFFFFF;
                        } else {
                            z = this.bitmap.getPixel(j, zx) & 0xFFFFFF;
                        }
                        lineLen <<= 1;
                        if (z <= 0xE0E0E0) {
                            lineLen++;
                            isBlankPixel = false;
                            isBlankLine = false;
                        }
                    }
                    mLineBuf[(x++)] = (byte)lineLen;
                }
                if (isBlankPixel) {
                    blankPixelLen++;
                } else {
                    blankPixelLen = 0;
                }
            }
            if ((!isBlankLine) && (blankPixelLen > 0)) {
                // Each column takes one byte here, so the trim drops exactly blankPixelLen bytes.
                x -= blankPixelLen;
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) & 0xFF);
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) >> 8);
            }
            mLineBuf[(x++)] = 13;
            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 74;
            mLineBuf[(x++)] = 8;
            try
            {
                if (dos != null)
                    if (isBlankLine)
                    {
                        dos.writeByte(27);
                        dos.writeByte(74);
                        dos.writeByte(8);
                    }
                    else {
                        dos.write(mLineBuf, 0, x);
                    }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try
        {
            if (dos != null) {
                this.outputSize = dos.size();
                dos.flush();
                dos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fs.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Sends the saveEscFile8 bytes to a caller's stream. Closing the DataOutputStream at the end
     * also closes that stream. Always returns 1.
     */
    public int writeEscStream8(OutputStream out)
    {
        int cW = this.width;
        int k = (this.width + 23) * 24 / 8;

        byte[] mLineBuf = new byte[k + 1024];

        int x = 0; int z = 0; int z3 = 0; int zx = 0;

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i <= (this.height + 7) / 8 - 1; i++) {
            boolean isBlankLine = true;
            int blankPixelLen = 0;
            boolean isBlankPixel = true;
            int lineLen = 0;
            x = 0;

            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 42;
            mLineBuf[(x++)] = 1;

            int widthFieldPosition = x;
            mLineBuf[(x++)] = (byte)(cW & 0xFF);
            mLineBuf[(x++)] = (byte)(cW >> 8);

            for (int j = 0; j <= this.width - 1; j++) {
                isBlankPixel = true;
                for (z3 = 0; z3 <= 0; z3++) {
                    lineLen = 0;
                    for (int l = 0; l <= 7; l++) {
                        zx = i * 8 + z3 * 8 + l;
                        if (zx >= this.height) {
                            z = 0xFFFFFF;
                        } else {
                            z = this.bitmap.getPixel(j, zx) & 0xFFFFFF;
                        }
                        lineLen <<= 1;
                        if (z <= 0xE0E0E0) {
                            lineLen++;
                            isBlankPixel = false;
                            isBlankLine = false;
                        }
                    }
                    mLineBuf[(x++)] = (byte)lineLen;
                }
                if (isBlankPixel) {
                    blankPixelLen++;
                } else {
                    blankPixelLen = 0;
                }
            }
            if ((!isBlankLine) && (blankPixelLen > 0)) {
                x -= blankPixelLen;
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) & 0xFF);
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) >> 8);
            }
            mLineBuf[(x++)] = 13;
            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 74;
            mLineBuf[(x++)] = 8;
            try
            {
                if (dos != null)
                    if (isBlankLine)
                    {
                        dos.writeByte(27);
                        dos.writeByte(74);
                        dos.writeByte(8);
                    }
                    else {
                        dos.write(mLineBuf, 0, x);
                    }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try
        {
            if (dos != null) {
                // The DataOutputStream is new on each call, so size() counts only this call's
                // bytes.
                this.outputSize = dos.size();
                dos.flush();
                dos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Reads the bitmap's own size rather than the width field and caps it at 210 columns. It marks
     * each pixel 1 or 0 with the same threshold and passes the [row][column] grid to
     * packRasterBits8. Example: a 210 by 100 bitmap gives 14 rows of 420 bytes, with columns 210
     * to 419 left 0.
     */
    public byte[][] toPackedBits()
    {
        int w = this.bitmap.getWidth();
        int h = this.bitmap.getHeight();
        // Unlike getDotRows, this cap leaves this.width unchanged.
        if (w > 210) w = 210;

        byte[][] scanPack = new byte[h][w];

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                if ((this.bitmap.getPixel(j, i) & 0xFFFFFF) <= 0xE0E0E0L) {
                    scanPack[i][j] = 1;
                } else
                    scanPack[i][j] = 0;
            }
        }
        return packRasterBits8(scanPack);
    }
    /**
     * Sends the saveEscFile24 layout to a caller's stream and closes it when done. A failed band
     * write is printed, and the next band is still tried.
     */
    public int writeEscStream24(OutputStream out)
    {
        int cW = this.width;
        int k = (this.width + 23) * 24 / 8;

        byte[] mLineBuf = new byte[k + 1024];

        int x = 0; int z = 0; int z3 = 0; int zx = 0;

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i <= (this.height + 23) / 24 - 1; i++) {
            boolean isBlankLine = true;
            int blankPixelLen = 0;
            boolean isBlankPixel = true;
            int lineLen = 0;
            x = 0;

            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 42;
            mLineBuf[(x++)] = 39;

            int widthFieldPosition = x;
            mLineBuf[(x++)] = (byte)(cW & 0xFF);
            mLineBuf[(x++)] = (byte)(cW >> 8);

            for (int j = 0; j <= this.width - 1; j++) {
                isBlankPixel = true;
                for (z3 = 0; z3 <= 2; z3++) {
                    lineLen = 0;
                    for (int l = 0; l <= 7; l++) {
                        zx = i * 24 + z3 * 8 + l;
                        if (zx >= this.height) {
                            z = 0xFFFFFF;
                        } else {
                            z = this.bitmap.getPixel(j, zx) & 0xFFFFFF;
                        }
                        lineLen <<= 1;
                        if (z <= 0xE0E0E0) {
                            lineLen++;
                            isBlankPixel = false;
                            isBlankLine = false;
                        }
                    }
                    mLineBuf[(x++)] = (byte)lineLen;
                }
                if (isBlankPixel) {
                    blankPixelLen++;
                } else {
                    blankPixelLen = 0;
                }
            }
            if ((!isBlankLine) && (blankPixelLen > 0)) {
                // Each trimmed column had three bytes, hence the factor of 3.
                x -= 3 * blankPixelLen;
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) & 0xFF);
                mLineBuf[(widthFieldPosition++)] = (byte)((this.width - blankPixelLen) >> 8);
            }
            mLineBuf[(x++)] = 13;
            mLineBuf[(x++)] = 27;
            mLineBuf[(x++)] = 74;
            mLineBuf[(x++)] = 24;
            try
            {
                if (dos != null)
                    if (isBlankLine)
                    {
                        dos.writeByte(27);
                        dos.writeByte(74);
                        dos.writeByte(24);
                    }
                    else {
                        dos.write(mLineBuf, 0, x);
                    }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try
        {
            if (dos != null) {
                this.outputSize = dos.size();
                dos.flush();
                dos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Compresses the whole bitmap as PNG, which is lossless, so the quality value 90 does not
     * change the output. Closing the buffered wrapper in finally flushes it and closes the
     * caller's stream. Returns 1 even if compression throws.
     */
    public int writePng(OutputStream out)
    {
        OutputStream os = new BufferedOutputStream(out);
        try
        {
            this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                os.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Returns 0 when the file cannot be opened or compression throws, and 1 otherwise. The finally
     * block closes the stream on both paths, so buffered bytes reach the file.
     */
    public int savePng(String fileName) {
        OutputStream os = null;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(fileName, false));
            this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        finally
        {
            try
            {
                if (os != null) os.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
}
