/*
 * Keeps an ARGB_8888 bitmap with a white background. Callers draw images, lines and text onto it
 * through a shared Canvas, then turn the pixels into ESC * column-graphics commands or a PNG.
 * Drawing must come before output, and nothing may be called after release, because it nulls the
 * bitmap and canvas. The ESC * methods scan the bitmap from top to bottom in bands of 8 or 24 dots
 * and pack each column into bytes, with the top dot in the most significant bit. Each band is
 * written as one ESC * command followed by a carriage return and an ESC J feed. All output methods
 * share the width and height fields, getDotRows and writeStreamSingle shrink width for every later
 * call, and byteCount records the size of the last stream written.
 */
package com.zalvobex.printsdk.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 在位图上绘制内容，并转换为 ESC * 点阵图形打印指令
 */
public class PrintCanvas {

    /**
     * Canvas size in pixels for the no-argument constructor; the Bitmap constructor replaces both
     * with the source size. width is also the column count used by every ESC * header and scan
     * loop. It can be lowered later (to 420 by getDotRows, to 210 by writeStreamSingle), but only
     * the constructors set it otherwise.
     */
    private int width = 900;             //  宽度
    private int height = 720;            //  高度
    /**
     * Bytes written by the last saveToFile24, saveToFile8, writeStream8, writeStream24 or
     * writeStreamSingle call, taken from DataOutputStream.size(). It stays 0 until one of them
     * finishes; writeBands, writePng and savePng leave it unchanged.
     */
    private int byteCount = 0;

    /**
     * Static, so a change applies to every PrintCanvas in the process.
     */
    public static boolean enabled = true;
    public static boolean legacyMode = false;

    private Canvas canvas;
    private Bitmap bitmap;

    /**
     * Starts from a blank white page, so untouched pixels count as white when thresholded.
     */
    public PrintCanvas() {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    /**
     * Copies the source onto a new white ARGB_8888 bitmap of the same size. Transparent source
     * pixels therefore end up white, which matters because the converters drop alpha before
     * thresholding. The source bitmap itself is not kept.
     */
    public PrintCanvas(Bitmap mBitmap) {
        width = mBitmap.getWidth();
        height = mBitmap.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Drops the bitmap and canvas. Any later draw or output call then fails with a
     * NullPointerException, so this must be the last call on the instance.
     */
    public void release() {
        if (bitmap != null) {
        }
        bitmap = null;
        canvas = null;
    }

    @Override
    protected void finalize() throws Throwable {
        release();

        super.finalize();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Size of the last ESC * stream written; see the byteCount field for which calls update it.
     */
    public int getByteCount() {
        return byteCount;
    }

    /**
     * Decodes the image file and draws it with its top-left corner at (left, top); parts outside
     * the canvas are clipped. Any failure, including a missing file, is only printed and the
     * method still returns 1, so the return value cannot signal errors.
     */
    public int drawImage(String fileName, float left, float top) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            BitmapDrawable bdrawable = new BitmapDrawable(fis);
            Bitmap mbitmap = bdrawable.getBitmap();
            canvas.drawBitmap(mbitmap, left, top, null);
            mbitmap = null;
            fis.close();
            fis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        fis = null;
        return 1;
    }

    /**
     * Draws a black line. The typeface and text size set on this Paint do not affect lines, and
     * the stroke width stays at the Paint default.
     */
    public int drawLine(float startX, float startY, float stopX, float stopY) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawLine(startX, startY, stopX, stopY, paint);
        paint = null;
        return 1;
    }

    /**
     * Draws textValue in black at 22 px with its baseline at y = top, as Canvas.drawText places
     * text, so glyphs rise above top. The STROKE style draws glyph outlines rather than filled
     * shapes. A null textValue throws at length().
     */
    public int drawText(String textValue, float left, float top) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawText(textValue, 0, textValue.length(), left, top, paint);
        paint = null;
        textValue = null;
        return 1;
    }

    /**
     * Same as drawText, but with a typeface supplied by the caller.
     */
    public int drawTextWithFont(Typeface font, String textValue, float left, float top) {
        Paint paint = new Paint();
        paint.setTypeface(font);
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawText(textValue, 0, textValue.length(), left, top, paint);
        paint = null;
        return 1;
    }

    /**
     * Splits a 0/1 dot matrix (rows by columns, as built by toBitMatrix) into pairs of 8-dot bands
     * for writeBands. Each pair covers 16 source rows: even rows go to the first band and odd rows
     * to the second, top row in bit 7. In rows 0 to 15 of a column, row 0 sets bit 7 of band 0,
     * row 1 sets bit 7 of band 1, row 2 sets bit 6 of band 0, and row 15 sets bit 0 of band 1.
     */
    byte[][] packBands8(byte[][] rawBandsShort) {

        int blockWidth = 421;

        int blockStrip = rawBandsShort.length;
        // With blockWidth 421 the modulo leaves any column count up to 420 unchanged, so every
        // column is packed. Output rows are fixed at 420 bytes, and reading row 0 requires the
        // matrix to have at least one row.
        int blockHeightLong = rawBandsShort[0].length % blockWidth;
        int blockCount;

        // The band count is even in both branches, so writeBands can read the bands in pairs. For
        // example, 720 rows gives 720 / 8 = 90 bands, and 730 rows gives (45 + 1) * 2 = 92, with
        // the dots past row 730 left at zero.
        if (blockStrip % 16 > 0) {
            blockCount = (blockStrip / 16 + 1) * 2;
        } else {
            blockCount = (blockStrip / 8);
        }
        //--------------声明分块二维数据--------------------------
        byte[][] imgBandsShort = new byte[blockCount][420];
        for (int rw = 0; rw < blockCount; rw++) {
            for (int cl = 0; cl < 420; cl++) {
                imgBandsShort[rw][cl] = 0;
            }
        }

        // For each column, j walks down the source rows once while blockCount is reused as the
        // index of the current band pair, advancing two bands per 16 rows.
        for (int i = 0; i < blockHeightLong; i++) {
            blockCount = 0;
            int j = 0;
            do {

                //-----------奇偶行交替写入相邻两块，每块一列8个点--------------------------------
                for (int k = 0; k < 8; k++) {
                    if (rawBandsShort[j][i] == 1) {
                        imgBandsShort[blockCount][i] |= 1 << (7 - k);
                    }
                    j++;
                    // Stopping as soon as j passes the last row leaves the remaining bits of the
                    // final bands at zero, which means blank dots.
                    if (j >= blockStrip) {
                        break;
                    }
                    if (rawBandsShort[j][i] == 1) {
                        imgBandsShort[blockCount + 1][i] |= 1 << (7 - k);
                    }
                    j++;
                    if (j >= blockStrip) {
                        break;
                    }
                }

                if (j >= blockStrip) {
                    break;
                }
                // Moves to the next pair only after a full 16 rows, so band pair n always starts
                // at source row 16 * n.
                blockCount += 2;
            } while (true);
        }

        return imgBandsShort;
    }

    /**
     * Packs the same 0/1 matrix into single 8-dot bands that use only the even source rows, so the
     * result is half the source height. Band n takes rows 16n, 16n + 2, ..., 16n + 14, with the
     * top row in bit 7; 730 rows gives 46 bands.
     */
    byte[][] packBands16(byte[][] rawBandsShort) {
        int blockWidth = 421;
        int blockStrip = rawBandsShort.length;
        int blockHeightLong = rawBandsShort[0].length % blockWidth;
        int blockCount;

        if (blockStrip % 16 > 0) {
            blockCount = (blockStrip / 16) + 1;
        } else {
            blockCount = (blockStrip / 16);
        }
        //--------------声明分块二维数据--------------------------
        byte[][] imgBandsShort = new byte[blockCount][420];
        for (int rw = 0; rw < blockCount; rw++) {
            for (int cl = 0; cl < 420; cl++) {
                imgBandsShort[rw][cl] = 0;
            }
        }

        for (int i = 0; i < blockHeightLong; i++) {
            blockCount = 0;
            int j = 0;
            do {

                //-----------隔行取点，设置一列8个点--------------------------------
                for (int k = 0; k < 8; k++) {
                    if (rawBandsShort[j][i] == 1) {
                        imgBandsShort[blockCount][i] |= 1 << (7 - k);
                    }
                    // Stepping by 2 is what skips the odd rows. After 8 steps j has advanced 16
                    // rows, which lines up with blockCount += 1 below.
                    j += 2;
                    if (j >= blockStrip) {
                        break;
                    }
                }

                if (j >= blockStrip) {
                    break;
                }
                blockCount += 1;
            } while (true);
        }

        return imgBandsShort;
    }

    /**
     * Samples the bitmap into 8-dot bands of every other pixel row and returns them as
     * [band][column]. Each column is one byte with the top sampled row in bit 7. It returns the
     * bytes rather than writing commands.
     */
    public byte[][] getDotRows() {
        //-----每块8个点，隔行取样，每行最多420列---------
        int blockWidth = 420 / 1;
        // Clamps the shared width field rather than a local copy, so after this call getWidth and
        // every output method also use at most 420 columns.
        if (width > blockWidth) {
            width = blockWidth;
        }
        int blockHeight = 8;
        // Each band spans 16 pixel rows because only even rows are sampled, so this equals
        // ceil(height / 16). Height 720 gives (720 + 15) / 8 / 2 = 45 bands, and height 730 gives
        // 46.
        int blockCount = (height + (2 * blockHeight - 1)) / blockHeight / 2;
        int blockHeightLong = width * 1;

        int i = 0,// 列扫描计数器
                k = 0,// 一字节八点计数器
                w = 0,// 一字节值
                x = 0,// 一像素点RGB色
                rows = 0; // 一块行计数器

        //--------------声明分块二维数据--------------------------
        byte[][] imgBands = new byte[blockCount][blockHeightLong];
        for (rows = 0; rows <= blockCount - 1; rows++) {

            for (int cl = 0; cl <= width - 1; cl++) {

                //-----------设置一列8个点--------------------------------
                w = 0;

                for (k = 0; k <= 7; k++) {

                    // The sampled row is (rows * 8 + k) * 2. Rows past the bottom are read as
                    // white, so the last band is padded with blank dots instead of reading outside
                    // the bitmap.
                    if ((rows * blockHeight + k) * 2 >= height) {
                        x = 0x00FFFFFF;
                    } else {
                        x = bitmap.getPixel(cl, (rows * blockHeight + k) * 2);
                        x &= 0x00FFFFFF;
                    }

                    // RGB 不超过 E0E0E0 的点作为黑点
                    w = (w << 1);
                    // The comparison is on the packed 0xRRGGBB value, so red dominates: 0xDFFFFF
                    // counts as dark and 0xE0E0E1 as light. Alpha has been masked off, so only
                    // colour decides.
                    if (x <= 0x00E0E0E0) {
                        w = w + 1;
                    }
                }

                imgBands[rows][cl * 1] = (byte) w;
            }

        }

        return imgBands;

    }

    /**
     * Writes the bitmap to fileName (truncating it) as ESC * mode 39 commands, one per 24-dot
     * band, with each column sent as 3 bytes from top to bottom. Returns 0 only if the file cannot
     * be opened. Write errors for a band are printed, the next band is still tried, and the result
     * is 1.
     */
    public int saveToFile24(String fileName) {
        int blockWidth = 1;    // 每列1个像素宽
        int blockHeight = 24;   // 行块每块高24点
        int blockHeightLong = width * 1;     // 每行的列数

        // blockCount is ceil(height / 24): 720 gives 30 bands, and 730 gives 31, with the last
        // band padded by white rows.
        int i = 0,// 列扫描计数器
                k = 0,// 一字节八点计数器
                w = 0,// 一字节值
                x = 0,// 一像素点RGB色
                rows = 0, // 一块行计数器
                blockCount = (height + (blockHeight - 1)) / blockHeight;   // 打印图片块总行数

        int isBlockEmpty = 1; // 块空
        int bitNonEmpty = 0;  // 行末连续空列数
        int nonEmptyColumnCount = 0;

        int p = 0; // 指向字节数组的位置

        // Sized for the 5-byte header, 3 bytes per column and the 4-byte trailer, with room to
        // spare. Width 900 needs 2709 bytes and gets 923 * 24 / 8 + 1024 = 3793.
        byte[] by = new byte[(width + 23) * 24 / 8 + 1024];

        int addPos = 0; //  position of the width bytes in the header
        OutputStream out = null;
        DataOutputStream stream = null;

        try {
            out = new FileOutputStream(fileName, false);
            stream = new DataOutputStream(out);
        } catch (Exception e1) {
            e1.printStackTrace();
            return 0;
        }

        // The buffer is reused for every band: p restarts at 0 and the header is rebuilt, so the
        // width patched for one band does not carry over to the next.
        for (rows = 0; rows <= blockCount - 1; rows++) {

            p = 0; // 字节数组指针清零
            isBlockEmpty = 1; // 初始为空块
            bitNonEmpty = 0;  // 后面空列数归零
            nonEmptyColumnCount = blockWidth;

            //--------------设置行头数据------------------------------
            by[p++] = 27;  //ESC
            by[p++] = 42;  //*
            by[p++] = 39;  //'
            // Remembers where nL and nH sit, so the width can be patched after trailing empty
            // columns are trimmed. For width 900 the header carries nL = 900 & 0xff = 132 and nH =
            // 3.
            addPos = p;
            by[p++] = (byte) (width & 0xff);
            by[p++] = (byte) (width >> 8);

            // ------------------------------------------
            for (int cl = 0; cl <= (width / blockWidth) - 1; cl++) {
                nonEmptyColumnCount = nonEmptyColumnCount + 1;

                boolean emptyLine = true;
                for (int rw = 0; rw <= 2; rw++) {

                    //-----------设置一列24个点--------------------------
                    w = 0;

                    for (k = 0; k <= 7; k++) {
                        // Pixel row for bit k of byte rw in this band. Byte 0 holds rows 0 to 7 of
                        // the band and byte 2 holds rows 16 to 23; rows below the image read as
                        // white.
                        if (((rows * blockHeight + rw * 8) + k) >= height) {
                            x = 0x00FFFFFF;
                        } else {
                            x = bitmap.getPixel(cl * blockWidth, (rows * blockHeight + rw * 8) + k);
                            x &= 0x00FFFFFF;
                        }

                        // RGB 不超过 E0E0E0 的点作为黑点
                        w = (w << 1);
                        if (x <= 0x00E0E0E0) {
                            w = w + 1;
                            isBlockEmpty = 0;
                            // A dark dot resets the trailing-empty count here as well as through
                            // emptyLine below. After the scan, bitNonEmpty is the number of empty
                            // columns after the last dark one.
                            bitNonEmpty = 0;
                        }
                    }

                    by[p++] = (byte) w;

                    if (w != 0) {
                        emptyLine = false;
                    }
                }

                //-----------设置一列24个点END--------------------------
                if (emptyLine) {
                    bitNonEmpty++;
                } else {
                    bitNonEmpty = 0;
                }
            }

            // ----------去掉行末相连的空列--------------------
            if (isBlockEmpty == 0 && bitNonEmpty > 0) {
                // Drops 3 bytes for each trailing empty column and rewrites nL and nH; the
                // subtraction binds before & 0xff. Example: width 900 with the last dark column at
                // 799 leaves bitNonEmpty = 100, so 300 bytes are cut and the header says 800 (nL
                // 32, nH 3).
                p = p - bitNonEmpty * 3;
                by[addPos++] = (byte) (width - bitNonEmpty & 0xff);
                by[addPos++] = (byte) ((width - bitNonEmpty) >> 8);
            }

            by[p++] = 13; // 行尾，回车

            by[p++] = 27; // 行尾，换行
            by[p++] = 74; // 行尾，换行
            by[p++] = 24;

            try
            {
                if (stream != null) {
                    // A band with no dark dots sends only ESC J 24 and skips the graphics command.
                    // Otherwise the buffer up to p is written, including the CR and ESC J 24
                    // trailer just added.
                    if (isBlockEmpty != 0) {
                        // 整行为空行，直接走纸
                        stream.writeByte(27); // ESC
                        stream.writeByte(74);
                        stream.writeByte(24);
                    } else {
                        // 写入本行块数据
                        stream.write(by, 0, p);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        try
        {
            if (stream != null) {
                // size() is read before closing. Closing the DataOutputStream also closes the
                // underlying file.
                byteCount = stream.size();
                stream.flush();
                stream.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        by = null;
        out = null;
        stream = null;

        return 1;
    }

    /**
     * Same scan as saveToFile24 with 8-dot bands: ESC * mode 1, one byte per column, and an ESC J
     * 8 feed per band. Trimming removes one byte per trailing empty column. Height 730 gives (730
     * + 7) / 8 = 92 bands.
     */
    public int saveToFile8(String fileName) {
        int blockWidth = 1;    // 每列1个像素宽
        int blockHeight = 8;   // 行块每块高8点
        int blockHeightLong = width * 1;     // 每行的列数

        int i = 0,// 列扫描计数器
                k = 0,// 一字节八点计数器
                w = 0,// 一字节值
                x = 0,// 一像素点RGB色
                rows = 0, // 一块行计数器
                blockCount = (height + (blockHeight - 1)) / blockHeight;   // 打印图片块总行数

        int isBlockEmpty = 1; // 块空
        int bitNonEmpty = 0;  // 行末连续空列数
        int nonEmptyColumnCount = 0;

        int p = 0; // 指向字节数组的位置

        // Sized like the 24-dot buffer, which is larger than the 5 + width + 4 bytes an 8-dot band
        // needs.
        byte[] by = new byte[(width + 23) * 24 / 8 + 1024];
        int addPos = 0; //  position of the width bytes in the header
        OutputStream out = null;
        DataOutputStream stream = null;

        try {
            out = new FileOutputStream(fileName, false);
            stream = new DataOutputStream(out);
        } catch (Exception e1) {
            e1.printStackTrace();
            return 0;
        }

        for (rows = 0; rows <= blockCount - 1; rows++) {

            p = 0; // 字节数组指针清零
            isBlockEmpty = 1; // 初始为空块
            bitNonEmpty = 0;  // 后面空列数归零
            nonEmptyColumnCount = blockWidth;

            //--------------设置行头数据------------------------------
            by[p++] = 27;  //ESC
            by[p++] = 42;  //*
            by[p++] = 1;   //8点图形模式
            addPos = p;
            by[p++] = (byte) (width & 0xff);
            by[p++] = (byte) (width >> 8);

            // ------------------------------------------
            for (int cl = 0; cl <= (width / blockWidth) - 1; cl++) {
                nonEmptyColumnCount = nonEmptyColumnCount + 1;

                boolean emptyLine = true;
                for (int rw = 0; rw <= 0; rw++) {

                    //-----------设置一列8个点----------------------------
                    w = 0;

                    for (k = 0; k <= 7; k++) {
                        if (((rows * blockHeight + rw * 8) + k) >= height) {
                            x = 0x00FFFFFF;
                        } else {
                            x = bitmap.getPixel(cl * blockWidth, (rows * blockHeight + rw * 8) + k);
                            x &= 0x00FFFFFF;
                        }

                        // RGB 不超过 E0E0E0 的点作为黑点
                        w = (w << 1);
                        if (x <= 0x00E0E0E0) {
                            w = w + 1;
                            isBlockEmpty = 0;
                            bitNonEmpty = 0;
                        }
                    }

                    by[p++] = (byte) w;

                    if (w != 0) {
                        emptyLine = false;
                    }
                }

                //-----------设置一列8个点END----------------------
                if (emptyLine) {
                    bitNonEmpty++;
                } else {
                    bitNonEmpty = 0;
                }
            }

            // ----------去掉行末相连的空列--------------------
            if (isBlockEmpty == 0 && bitNonEmpty > 0) {
                // One byte per column here, so width 900 with 100 trailing empty columns cuts 100
                // bytes and patches the header to 800.
                p = p - bitNonEmpty;
                by[addPos++] = (byte) (width - bitNonEmpty & 0xff);
                by[addPos++] = (byte) ((width - bitNonEmpty) >> 8);
            }

            by[p++] = 13; // 行尾，回车

            by[p++] = 27; // 行尾，换行
            by[p++] = 74; // 行尾，换行
            by[p++] = 8;

            try
            {
                if (stream != null) {
                    // An all-white band still advances the paper with ESC J 8, so later bands keep
                    // their vertical position.
                    if (isBlockEmpty != 0) {
                        // 整行为空行，直接走纸
                        stream.writeByte(27); // ESC
                        stream.writeByte(74);
                        stream.writeByte(8);
                    } else {
                        // 写入本行块数据
                        stream.write(by, 0, p);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        try
        {
            if (stream != null)
            {
                byteCount = stream.size();
                stream.flush();
                stream.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        by = null;
        out = null;
        stream = null;

        return 1;
    }

    /**
     * Writes 8-dot bands to out with ESC * mode 0, without trimming columns or skipping blank
     * bands. It uses a stricter threshold of 0x808080, so only darker pixels print. Each band ends
     * with CR and ESC J 16, a feed of 16 rather than the 8 that writeStream8 uses.
     */
    public int writeStreamSingle(OutputStream out) {

        int blockWidth = 1;                  //  8dots
        int blockHeight = 8;                 //  8 dots
        int blockHeightLong = 210 * 1;       //  max columns

        // Lowers the shared width field to 210, which also limits every later output call on this
        // object.
        if (width > 210) width = 210;

        int i = 0,                             //  col scan tag
                j = 0,                             // row scan of blocks
                k = 0,                             //  1d8 col builder
                w = 0,                             //  a full byte
                x = 0,                             //  a full (3d) dot
                blockStart = 0,
                blockStartLong = 0,
                blockCount = height / blockHeight;

        // Rounds the band count up: height 730 gives 91 full bands plus one partial band padded
        // with white.
        if ((height % blockHeight) != 0)
            blockCount = blockCount + 1;

        int isBlockEmpty = 1,
                bitNonEmpty = 0,
                nonEmptyColumnCount = 0;

        int p = 0;  // 字节位置 增量

        // Holds the 5-byte header, one byte per column and the 4-byte trailer. At width 210 that
        // uses 219 of the 429 bytes.
        byte[] buf0 = new byte[width * 2 + 9];

        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(out);
            //---------------------------------------------------------------------
            // 块循环
            //---------------------------------------------------------------------
            for (j = 0; j < blockCount; j++) {
                // The header is rebuilt for each band and always states the full width, because
                // this method never trims.
                p = 0;
                //--------------设置行头数据--------------------------------------------
                buf0[p++] = 27;  //ESC
                buf0[p++] = 42;  //*
                buf0[p++] = 0;
                buf0[p++] = (byte) (width & 0xff);
                buf0[p++] = (byte) (width >> 8);
                for (i = 0; i < width; i++) {

                    //---------------------------------------------------------------------
                    //  grabs 8 rows for a single col
                    //---------------------------------------------------------------------
                    w = 0;

                    for (k = 0; k < 8; k++) {

                        // --- 截高
                        if ((j * blockHeight + k) >= height) {
                            x = 0x00FFFFFF;
                        } else {
                            x = bitmap.getPixel(i, j * blockHeight + k);
                            x = x & 0x00FFFFFF;
                        }

                        // transfer to bitmap
                        w = (w << 1);
                        // The threshold is 0x808080 on the packed RGB value: 0x7FFFFF prints and
                        // 0x808081 does not.
                        if (x <= 0x00808080) w = w + 1;

                    }
                    buf0[p++] = (byte) w;
                    //-----------设置一字节8个点END----------------------------------------

                }

                buf0[p++] = 13;       //  回车
                buf0[p++] = 27;       //  ESC
                buf0[p++] = 74;
                buf0[p++] = 16;

                // 写入本行块数据
                try {
                    if (stream != null) {
                        stream.write(buf0, 0, p);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //---------------------------------------------------------------------
            // End of all rows
            //---------------------------------------------------------------------

            try {
                if (stream != null) {
                    byteCount = stream.size();
                    stream.flush();
                    // Closing the DataOutputStream closes the caller's out as well, so out cannot
                    // be reused after this returns; a failure here is only printed.
                    stream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            buf0 = null;
        }
        finally {
            stream = null;
        }

        return 1;

    }

    /**
     * Stream version of saveToFile8: ESC * mode 1 bands of 8 dots, trailing empty columns trimmed,
     * and all-white bands replaced by ESC J 8 alone. Only out is written, and it is closed at the
     * end.
     */
    public int writeStream8(OutputStream out) {

        int blockWidth = 1;    // 每列1个像素宽
        int blockHeight = 8;   // 行块每块高8点
        int blockHeightLong = 420 * 1;

        int i = 0,                             //  col scan tag
                j = 0,                             // row scan of blocks
                k = 0,                             //  1d8 col builder
                w = 0,                             //  a full byte
                x = 0,                             //  a full (3d) dot
                blockStart = 0,
                blockStartLong = 0,
                blockCount = (height + (blockHeight - 1)) / blockHeight;

        int isBlockEmpty = 1,                // block empty yet
                bitNonEmpty = 0,               // trailing empty columns
                nonEmptyColumnCount = 0;

        int p = 0; // 指向字节数组的位置

        byte[] buf0 = new byte[(width + 23) * 24 / 8 + 1024];

        int addPos = 0; //  position of the width bytes in the header
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(out);

            for (j = 0; j <= blockCount - 1; j++) {

                p = 0; // 字节数组指针清零
                isBlockEmpty = 1; // 初始为空块
                bitNonEmpty = 0;  // 后面空列数归零
                nonEmptyColumnCount = blockWidth;

                //--------------设置行头数据------------------------------
                buf0[p++] = 27;  //ESC
                buf0[p++] = 42;  //*
                buf0[p++] = 1;   //8点图形模式
                // Header offset of nL and nH, rewritten below if trailing columns are trimmed.
                addPos = p;
                buf0[p++] = (byte) (width & 0xff);
                buf0[p++] = (byte) (width >> 8);

                // ------------------------------------------
                for (i = 0; i <= (width / blockWidth) - 1; i++) {

                    nonEmptyColumnCount = nonEmptyColumnCount + 1;

                    w = 0;

                    boolean emptyLine = true;
                    for (k = 0; k <= 7; k++) {
                        if ((j * blockHeight + k) >= height) {
                            x = 0x00FFFFFF;
                        } else {
                            x = bitmap.getPixel(i, j * blockHeight + k);
                            x = x & 0x00FFFFFF;
                        }

                        // RGB 不超过 E0E0E0 的点作为黑点
                        w = (w << 1);
                        if (x <= 0x00E0E0E0) {
                            w = w + 1;
                            isBlockEmpty = 0;
                            bitNonEmpty = 0;
                        }
                    }
                    buf0[p++] = (byte) w;

                    if (w != 0) {
                        emptyLine = false;
                    }

                    //-----------设置一字节8个点END----------------------------------------
                    if (emptyLine) {
                        bitNonEmpty++;
                    } else {
                        bitNonEmpty = 0;
                    }
                }

                // ----------去掉行末相连的空列--------------------
                if (isBlockEmpty == 0 && bitNonEmpty > 0) {
                    // Trims one byte per trailing empty column. The header is patched only when
                    // the band has a dark dot, since an empty band is sent as a bare feed anyway.
                    p = p - bitNonEmpty;
                    buf0[addPos++] = (byte) (width - bitNonEmpty & 0xff);
                    buf0[addPos++] = (byte) ((width - bitNonEmpty) >> 8);
                }

                buf0[p++] = 13; // 行尾，回车

                buf0[p++] = 27; // 行尾，换行
                buf0[p++] = 74; // 行尾，换行
                buf0[p++] = 8;

                try {
                    if (stream != null) {
                        if (isBlockEmpty != 0) {
                            stream.writeByte(27); // ESC
                            stream.writeByte(74);
                            stream.writeByte(8);
                        } else {
                            stream.write(buf0, 0, p);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //---------------------------------------------------------------------
            // End of all rows
            //---------------------------------------------------------------------

            try {
                if (stream != null) {
                    byteCount = stream.size();
                    stream.flush();
                    stream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            buf0 = null;
        }
        finally {
            stream = null;
        }

        return 1;

    }

    /**
     * Writes the bands from toBitMatrix in pairs: the even-row band, then CR and ESC J 1, then the
     * odd-row band, then CR and ESC J 16. The small feed between the halves prints the odd rows
     * one feed step below the even rows. Exceptions are only printed.
     */
    public int writeBands(ByteArrayOutputStream outStream) {

        byte[][] bands = toBitMatrix();

        // The header width comes from the band length, which packBands8 fixes at 420, so nL = 164
        // and nH = 1 whatever the image width.
        byte[] buf2561 = { (byte) 27, (byte) 42, (byte) 1, (byte) (bands[0].length
                & 0xff), (byte) (bands[0].length >> 8) };
        byte[] buf2562 = { (byte) 13, (byte) 27, (byte) 74, (byte) 1 };
        byte[] buf2163 = { (byte) 13, (byte) 27, (byte) 74, (byte) 16 };

        try {
            // Stepping by 2 and reading bands[r + 1] relies on packBands8 always returning an even
            // number of bands.
            for (int r = 0; r < bands.length; r = r + 2) {
                outStream.write(buf2561);
                outStream.write(bands[r]);
                outStream.write(buf2562);

                outStream.write(buf2561);
                outStream.write(bands[r + 1]);
                outStream.write(buf2163);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * Builds a [row][column] matrix with 1 for dark and 0 for light pixels, using the bitmap's own
     * size capped at 420 columns rather than the width field. It then packs the matrix with
     * packBands8. The bitmap must have at least one row, because packBands8 reads the length of
     * the first row.
     */
    public byte[][] toBitMatrix() {

        long b = 0;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w > 420)
            w = 420;

        byte[][] matrix = new byte[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b = bitmap.getPixel(x, y);
                // getPixel returns a signed int that widens to a negative long when alpha is set.
                // Masking keeps only RGB, so the value lies between 0 and 0xFFFFFF before the
                // comparison.
                b = b & 0x00FFFFFF;

                if (b <= 0x00E0E0E0) {
                    matrix[y][x] = 1;
                } else
                    matrix[y][x] = 0;
            }
        }

        return packBands8(matrix);
    }

    /**
     * Stream version of saveToFile24: ESC * mode 39, three bytes per column, trailing empty
     * columns trimmed by 3 bytes each, and all-white bands sent as ESC J 24 alone. out is closed
     * at the end.
     */
    public int writeStream24(OutputStream out) {

        int blockWidth = 1;    // 每列1个像素宽
        int blockHeight = 24;   // 行块每块高24点
        int blockHeightLong = width * 1;     // 每行的列数

        int i = 0,                             //  col scan tag
                j = 0,                             // row scan of blocks
                k = 0,                             //  1d8 col builder
                w = 0,                             //  a full byte
                x = 0,                             //  a full (3d) dot
                blockStart = 0,
                blockStartLong = 0,
                blockCount = (height + (blockHeight - 1)) / blockHeight;

        int isBlockEmpty = 1,                // block empty yet
                bitNonEmpty = 0,               // trailing empty columns
                nonEmptyColumnCount = 0;

        int p = 0; // 指向字节数组的位置

        byte[] command = new byte[(width + 23) * 24 / 8 + 1024];

        int addPos = 0; //  position of the width bytes in the header
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(out);

            for (j = 0; j <= blockCount - 1; j++) {

                p = 0; // 字节数组指针清零
                isBlockEmpty = 1; // 初始为空块
                bitNonEmpty = 0;  // 后面空列数归零
                nonEmptyColumnCount = blockWidth;

                //--------------设置行头数据------------------------------
                command[p++] = 27;  //ESC
                command[p++] = 42;  //*
                command[p++] = 39;  //'
                addPos = p;
                command[p++] = (byte) (width & 0xff);
                command[p++] = (byte) (width >> 8);

                // ------------------------------------------
                for (i = 0; i <= (width / blockWidth) - 1; i++) {

                    nonEmptyColumnCount = nonEmptyColumnCount + 1;

                    boolean emptyLine = true;
                    for (int rw = 0; rw <= 2; rw++) {

                        //-----------设置一列24个点----------------------------------------
                        w = 0;

                        for (k = 0; k <= 7; k++) {
                            if (((j * blockHeight + rw * 8) + k) >= height) {
                                x = 0x00FFFFFF;
                            } else {
                                x = bitmap.getPixel(i * blockWidth, (j * blockHeight + rw * 8) + k);
                                x = x & 0x00FFFFFF;
                            }

                            // RGB 不超过 E0E0E0 的点作为黑点
                            w = (w << 1);
                            if (x <= 0x00E0E0E0) {
                                w = w + 1;
                                isBlockEmpty = 0;
                                bitNonEmpty = 0;
                            }
                        }

                        command[p++] = (byte) w;

                        if (w != 0) {
                            emptyLine = false;
                        }
                    }

                    //-----------设置一列24个点END----------------------------------------
                    if (emptyLine) {
                        bitNonEmpty++;
                    } else {
                        bitNonEmpty = 0;
                    }
                }

                // ----------去掉行末相连的空列--------------------
                if (isBlockEmpty == 0 && bitNonEmpty > 0) {
                    // Example: width 600 with 40 trailing empty columns removes 120 bytes and
                    // patches nL and nH to 560 (48, 2).
                    p = p - bitNonEmpty * 3;
                    command[addPos++] = (byte) (width - bitNonEmpty & 0xff);
                    command[addPos++] = (byte) ((width - bitNonEmpty) >> 8);
                }

                command[p++] = 13; // 行尾，回车

                command[p++] = 27; // 行尾，换行
                command[p++] = 74; // 行尾，换行
                command[p++] = 24;


                // 写入本行块数据
                try {
                    if (stream != null) {
                        if (isBlockEmpty != 0) {
                            // 整行为空行，直接走纸
                            stream.writeByte(27); // ESC
                            stream.writeByte(74);
                            stream.writeByte(24);

                        } else {
                            stream.write(command, 0, p);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            //---------------------------------------------------------------------
            // End of all rows
            //---------------------------------------------------------------------

            try {
                if (stream != null) {
                    byteCount = stream.size();
                    stream.flush();
                    stream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            command = null;
        }
        finally {
            stream = null;
        }

        return 1;
    }

    /**
     * Compresses the bitmap as PNG into out through a buffer, then closes the buffer, which also
     * closes out. Always returns 1, and failures are only printed. PNG is lossless, so the quality
     * argument of 90 does not reduce detail.
     */
    public int writePng(OutputStream out) {

        FileOutputStream fos = null;
        BufferedOutputStream bos = new BufferedOutputStream(out);// 用缓冲流包装后再输出
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bos = null;
        fos = null;

        return 1;
    }

    /**
     * Writes the PNG to fileName, truncating it. Returns 0 if opening or compressing throws, and 1
     * otherwise. When the buffered stream was created, the finally block closes it on both paths,
     * which closes the file too.
     */
    public int savePng(String fileName) {

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(fileName, false);
            bos = new BufferedOutputStream(fos);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fos = null;
        bos = null;

        return 1;
    }
}
