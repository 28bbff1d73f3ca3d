/*
 * Robolectric tests for turning pictures, HTML and tables into printer bytes. Each test builds a
 * small bitmap or document, runs a converter, and compares the output with byte sequences written
 * out by hand. The checks mostly cover leading command bytes, band sizes and feed commands, plus
 * dark pixels in PNG renderings. The helpers draw half-black or all-black bitmaps, save them as
 * temporary PNG files, repeat byte patterns, and encode text as GB18030 for the HTML checks. The
 * table test renders a small TableManage on 58 by 80 mm paper and checks the paging and where ink
 * falls.
 */
package com.zalvobex.printsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorvinix.imgconvert.TErrCode;
import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.dorvinix.imgconvert.cmd.TJmCmdThermal;
import com.dorvinix.imgconvert.printer.RasterPrinter;
import com.sun.net.httpserver.HttpServer;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.bean.table.TextStyle;
import com.zalvobex.printsdk.bitmap.BarcodeBitmaps;
import com.zalvobex.printsdk.bitmap.BitmapEncoder;
import com.zalvobex.printsdk.bitmap.PrintCanvas;
import com.zalvobex.printsdk.bitmap.PrintStatus;
import com.zalvobex.printsdk.html.EscPosCommands;
import com.zalvobex.printsdk.html.HtmlPrinter;
import com.zalvobex.printsdk.util.TableEscRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A white bitmap with its left half black. */
    static Bitmap halfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The black rectangle covers columns 0 up to width / 2; for a width of 16 that is columns
        // 0 to 7, which the image checks rely on.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, paint);
        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG at quality 100 in the temporary folder and returns its path, for
     * converters that read from files.
     */
    String png(Bitmap bitmap) throws Exception {
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Returns the first n bytes, padded with zeros if the data is shorter; used to compare command
     * headers.
     */
    static byte[] head(byte[] data, int n) {
        return Arrays.copyOf(data, n);
    }

    static byte[] gb(String text) {
        // Expected HTML text is compared as GB18030 bytes, so the literals are encoded the same
        // way.
        return text.getBytes(Charset.forName("GB18030"));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Builds a run of n spaces; the rule checks also turn it into runs of dashes, stars or equals
     * signs.
     */
    static String spaces(int n) {
        return new String(new char[n]).replace('\0', ' ');
    }

    @Test
    public void imageCommandsDropBlankColumnsAndFeedBlankBands() throws Exception {
        Bitmap bitmap = halfBlack(16, 16);
        byte[] dot9 = new TJmCmdDot9().convertImage(bitmap);
        // two 8-dot bands, each 8 columns wide once the blank right half is dropped
        byte[] band8 = concat(new byte[]{27, 42, 1, 8, 0}, filled(8), new byte[]{13, 27, 74, 8});
        assertArrayEquals(concat(band8, band8), dot9);
        // The 24-dot form sends three bytes per column. The top 16 rows are black and rows 16 to
        // 23 are beyond the picture, so each column is -1, -1, 0, repeated for 8 columns.
        byte[] band24 = concat(new byte[]{27, 42, 39, 8, 0}, pattern(8, new byte[]{-1, -1, 0}), new byte[]{13, 27, 74, 24});
        assertArrayEquals(band24, new TJmCmdDot24().convertImage(bitmap));
        // The thermal converter must produce the same bytes as the 24-dot one for this picture.
        assertArrayEquals(band24, new TJmCmdThermal().convertImage(bitmap));
        // Loading the picture from a PNG path must give the same bytes as converting the bitmap in
        // memory.
        assertArrayEquals(dot9, new TJmCmdDot9().convertImage(png(bitmap)));

        Bitmap blank = Bitmap.createBitmap(8, 30, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An all-white 30-row picture gives only feeds: 30 rows need two 24-row bands, and each
        // blank band becomes 27 74 24.
        assertArrayEquals(new byte[]{27, 74, 24, 27, 74, 24}, new TJmCmdDot24().convertImage(blank));

        // A missing file returns null and leaves an error code that can be read back.
        assertNull(new TJmCmdDot24().convertImage(folder.getRoot() + "/missing.png"));
        assertEquals(16386, TErrCode.jmGetLastErrorCode());
    }

    static byte[] filled(int n) {
        return pattern(n, new byte[]{-1});
    }

    /**
     * Repeats unit until the array is full; for example, pattern(2, {-1, 0}) gives -1, 0, -1, 0.
     */
    static byte[] pattern(int times, byte[] unit) {
        byte[] out = new byte[times * unit.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = unit[i % unit.length];
        }
        return out;
    }

    @Test
    public void rasterPrinterDrawsAndWrites() throws Exception {
        RasterPrinter printer = new RasterPrinter();
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        printer.writeEscStream24(blank);
        // A canvas with nothing drawn writes thirty blank 24-dot feeds and no image bands.
        assertArrayEquals(pattern(30, new byte[]{27, 74, 24}), blank.toByteArray());

        printer.drawLine(0, 5, 300, 5);
        printer.drawText("Hi", 10, 60);
        // The picture is placed at x 400, y 100, so its black half covers x 400 to 407 and its
        // white half covers x 408 to 415. The pixel checks below sample both halves.
        printer.drawImage(png(halfBlack(16, 16)), 400, 100);
        ByteArrayOutputStream out24 = new ByteArrayOutputStream();
        printer.writeEscStream24(out24);
        assertArrayEquals(new byte[]{27, 42, 39}, head(out24.toByteArray(), 3));
        // getOutputSize must equal the number of bytes the 24-dot stream actually wrote.
        assertEquals(printer.getOutputSize(), out24.size());
        ByteArrayOutputStream out8 = new ByteArrayOutputStream();
        printer.writeEscStream8(out8);
        assertArrayEquals(new byte[]{27, 42, 1}, head(out8.toByteArray(), 3));

        String file24 = folder.getRoot() + "/r24.bin";
        String file8 = folder.getRoot() + "/r8.bin";
        // Each save returns 1 on success; savingIntoAMissingFolderFails checks for 0 on failure.
        assertEquals(1, printer.saveEscFile24(file24));
        assertEquals(1, printer.saveEscFile8(file8));
        assertArrayEquals(new byte[]{27, 42, 39}, head(Files.readAllBytes(new File(file24).toPath()), 3));
        assertArrayEquals(new byte[]{27, 42}, head(Files.readAllBytes(new File(file8).toPath()), 2));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        printer.writePng(png);
        Bitmap drawn = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The line at y 5 and the picture's black half must be dark in the PNG, while x 412 in the
        // white half stays pure white.
        assertTrue(dark(drawn.getPixel(150, 5)));
        assertTrue(dark(drawn.getPixel(402, 108)));
        assertEquals(Color.WHITE, drawn.getPixel(412, 108));
    }

    @Test
    public void bitmapEncoderModesAndMissingFile() throws Exception {
        Bitmap bitmap = halfBlack(16, 16);
        byte[] single = BitmapEncoder.encodeBitmap(bitmap, 0);
        // Mode 0 writes the full 16-column width as 16, 0, whereas the 9-dot converter above
        // trimmed the picture to 8 columns.
        assertArrayEquals(new byte[]{27, 42, 0, 16, 0}, head(single, 5));
        for (int mode = 1; mode <= 3; mode++) {
            assertArrayEquals(new byte[]{27, 42, 39}, head(BitmapEncoder.encodeBitmap(bitmap, mode), 3));
        }
        // Encoding the same picture from a PNG file must give identical bytes.
        assertArrayEquals(single, BitmapEncoder.encodeFile(png(bitmap), 0));

        assertNull(BitmapEncoder.encodeFile(folder.getRoot() + "/missing.png", 1));
        // A missing file returns null and sets status 300, with a message saying that the local
        // picture does not exist.
        assertEquals(300, PrintStatus.getStatus());
        assertEquals("本地图片不存在", PrintStatus.getStatusMessage());

        byte[] raster = BitmapEncoder.toRasterBytes(bitmap);
        assertArrayEquals(new byte[]{0x1b, 0x2a, 0x27, 8, 0}, head(raster, 5));
        // Expected length 5 + 8 * 3 + 4 = 33: five header bytes, eight trimmed columns of three
        // bytes each, and four trailing bytes.
        assertEquals(5 + 8 * 3 + 4, raster.length);
    }

    @Test
    public void printCanvasDrawsAndWrites() throws Exception {
        PrintCanvas canvas = new PrintCanvas();
        // The same drawing as in the RasterPrinter test must give the same headers and the same
        // dark pixels.
        canvas.drawLine(0, 5, 300, 5);
        canvas.drawText("Hi", 10, 60);
        canvas.drawImage(png(halfBlack(16, 16)), 400, 100);
        ByteArrayOutputStream out24 = new ByteArrayOutputStream();
        canvas.writeStream24(out24);
        assertArrayEquals(new byte[]{27, 42, 39}, head(out24.toByteArray(), 3));
        ByteArrayOutputStream out8 = new ByteArrayOutputStream();
        canvas.writeStream8(out8);
        assertArrayEquals(new byte[]{27, 42, 1}, head(out8.toByteArray(), 3));
        String file = folder.getRoot() + "/c24.bin";
        canvas.saveToFile24(file);
        assertArrayEquals(new byte[]{27, 42, 39}, head(Files.readAllBytes(new File(file).toPath()), 3));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        canvas.writePng(png);
        Bitmap drawn = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertTrue(dark(drawn.getPixel(150, 5)));
        assertTrue(dark(drawn.getPixel(402, 108)));
    }

    static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void bandsKeepEveryRowOfAnyHeight() {
        // 24 rows: the last 8 fill half of a second pair of interleaved blocks
        Bitmap secondRow = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
        secondRow.eraseColor(Color.WHITE);
        for (int x = 0; x < 16; x++) {
            secondRow.setPixel(x, 1, Color.BLACK);
        }
        ByteArrayOutputStream bands = new ByteArrayOutputStream();
        new PrintCanvas(secondRow).writeBands(bands);
        // The 12 even rows and 12 odd rows each need two 8-dot bands, which gives 4 bands. Each
        // band is 5 header bytes, 420 columns and 4 trailing bytes, so 429 bytes.
        int band = 5 + 420 + 4;
        assertEquals(4 * band, bands.size());
        // The width of 420 appears in the header as 164, 1, since 164 + 256 = 420.
        assertArrayEquals(new byte[]{27, 42, 1, (byte) 164, 1}, head(bands.toByteArray(), 5));
        // the odd rows' block follows the even rows' one
        assertEquals((byte) 0x80, bands.toByteArray()[band + 5]);

        byte[][] packed = new RasterPrinter(black(16, 20)).toPackedBits();
        assertEquals(4, packed.length);
        // Twenty black rows give four packed rows, and the last one has only its top two bits set,
        // 0xC0.
        assertEquals((byte) 0xC0, packed[3][0]);
        // every second row is sampled: 24 rows make two rows of bytes
        byte[][] sampled = new RasterPrinter(black(16, 24)).getDotRows();
        assertEquals(2, sampled.length);
        // The 12 sampled rows fill one byte row of 8 bits and a second row of 4, which gives 0xF0.
        assertEquals((byte) 0xF0, sampled[1][0]);
        assertArrayEquals(sampled, new PrintCanvas(black(16, 24)).getDotRows());

        // a blank 8-dot band feeds 8 dots
        Bitmap lowerHalf = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        lowerHalf.eraseColor(Color.WHITE);
        new Canvas(lowerHalf).drawBitmap(black(16, 8), 0, 8, null);
        ByteArrayOutputStream out8 = new ByteArrayOutputStream();
        new PrintCanvas(lowerHalf).writeStream8(out8);
        // The blank top half becomes an 8-dot feed, and the first image band header follows it.
        assertArrayEquals(new byte[]{27, 74, 8, 27, 42, 1}, head(out8.toByteArray(), 6));
    }

    @Test
    public void savingIntoAMissingFolderFails() {
        // A path under a folder that does not exist must make all six saves below return 0.
        String nowhere = folder.getRoot() + "/missing/out";
        PrintCanvas canvas = new PrintCanvas();
        assertEquals(0, canvas.saveToFile24(nowhere));
        assertEquals(0, canvas.saveToFile8(nowhere));
        assertEquals(0, canvas.savePng(nowhere));
        RasterPrinter printer = new RasterPrinter();
        assertEquals(0, printer.saveEscFile24(nowhere));
        assertEquals(0, printer.saveEscFile8(nowhere));
        assertEquals(0, printer.savePng(nowhere));
    }

    @Test
    public void barcodesHoldTheirBoundsAndTypes() {
        // The QR code size is not always the size requested: a request of 50 comes out 128 wide,
        // and a request of 900 comes out 500 tall. Empty text gives null.
        assertEquals(128, BarcodeBitmaps.createQrCode("hello", 50).getWidth());
        assertEquals(500, BarcodeBitmaps.createQrCode("hello", 900).getHeight());
        assertNull(BarcodeBitmaps.createQrCode("", 200));

        Bitmap ean = BarcodeBitmaps.createBarcode("1234567", "EAN8", false, 300, 60);
        assertEquals(60, ean.getHeight());
        // The EAN8 bar keeps the requested 60-dot height and starts with a black bar at x 0.
        // Asking for text underneath makes the bitmap taller than 60.
        assertEquals(Color.BLACK, ean.getPixel(0, 30));
        Bitmap withText = BarcodeBitmaps.createBarcode("1234567", "EAN8", true, 300, 60);
        assertTrue(withText.getHeight() > 60);
        // an unknown type name falls back to CODE_128, which takes any text
        assertNotNull(BarcodeBitmaps.createBarcode("ABC-1", "unknown", false, 300, 60));
    }

    static byte[] render(String body, int mode) {
        // Wraps the body in a document and renders it for the fixed model string; the text checks
        // assume that model's 48-character line.
        return HtmlPrinter.render("<html><body>" + body + "</body></html>", mode, "MCP-330");
    }

    @Test
    public void htmlTextRules() {
        // MCP-330 prints 48 characters a line
        assertArrayEquals(gb(spaces(23) + "AB\r\n"), render("<p style='text-align:center'>AB</p>", 0));
        // a lone inline child is the paragraph's text
        assertArrayEquals(gb(spaces(23) + "AB\r\n"), render("<p style='text-align:center'><b>AB</b></p>", 0));
        // Right alignment pads 48 - 2 = 46 spaces, and centring pads (48 - 2) / 2 = 23.
        assertArrayEquals(gb(spaces(46) + "AB\r\n"), render("<p style='text-align:right'>AB</p>", 0));
        // A 24-pixel left margin becomes two spaces.
        assertArrayEquals(gb("  AB\r\n"), render("<p style='margin-left:24px'>AB</p>", 0));
        // A width of 50% gives a 24-character field: AB followed by 22 spaces.
        assertArrayEquals(gb("AB" + spaces(22) + "\r\n"), render("<p style='width:50%'>AB</p>", 0));
        // Hidden text keeps its space as blanks, while display:none produces no bytes at all.
        assertArrayEquals(gb("  \r\n"), render("<p style='visibility:hidden'>AB</p>", 0));
        assertArrayEquals(new byte[0], render("<p style='display:none'>AB</p>", 0));
        assertArrayEquals(concat(EscPosCommands.BOLD_ON, gb("AB\r\n"), EscPosCommands.BOLD_OFF),
                render("<p style='font-weight:bold'>AB</p>", 0));
        // A 24px span switches double height on and off around the text without adding a line
        // break.
        assertArrayEquals(concat(EscPosCommands.DOUBLE_HEIGHT_ON, gb("AB"), EscPosCommands.DOUBLE_HEIGHT_OFF),
                render("<span style='font-size:24px'>AB</span>", 0));
        // h1 is 48-size bold: its padding is halved, except in MODE_HALF
        byte[] on = concat(EscPosCommands.CHINESE_DOUBLE_WIDTH_ON, EscPosCommands.BOLD_ON);
        byte[] off = concat(EscPosCommands.CHINESE_DOUBLE_WIDTH_OFF, EscPosCommands.BOLD_OFF);
        assertArrayEquals(concat(on, gb(spaces(11) + "AB\r\n"), off), render("<h1 style='text-align:center'>AB</h1>", 0));
        assertArrayEquals(concat(on, gb(spaces(22) + "AB\r\n"), off), render("<h1 style='text-align:center'>AB</h1>", 2));

        assertArrayEquals(gb(spaces(48).replace(' ', '-') + "\r\n"), render("<hr>", 0));
        assertArrayEquals(gb(spaces(48).replace(' ', '*') + "\r\n"), render("<hr style='print-char:*'>", 0));
        // With print-text, END is centred in the rule. Since (48 - 3) / 2 rounds down to 22, there
        // are 22 equals signs on each side and the line has 47 characters.
        assertArrayEquals(gb(spaces(22).replace(' ', '=') + "END" + spaces(22).replace(' ', '=') + "\r\n"),
                render("<hr style='print-char:=;print-text:END'>", 0));
        assertArrayEquals(EscPosCommands.LINE_FEED, render("<br>", 0));
        // the line width comes from the printer model; unknown models print 53
        assertEquals(109 + 2, HtmlPrinter.render("<hr>", 0, "CFP-535W").length);
        assertEquals(53 + 2, HtmlPrinter.render("<hr>", 0, "other").length);
    }

    @Test
    public void htmlPicturesTablesAndCodes() throws Exception {
        byte[] table = render("<table border='1'><tr><td>A</td><td>B</td></tr></table>", 0);
        // A bordered table is drawn as a picture, so its bytes begin with an image header.
        assertArrayEquals(new byte[]{27, 42, 0}, head(table, 3));
        byte[] qr = render("<p qrcode='1' style='text-align:center'>hello</p>", 1);
        // A qrcode paragraph first sends its alignment command and then an image. The image header
        // is 27 42 39 in render mode 1 and 27 42 0 for the barcode rendered in mode 0.
        assertArrayEquals(concat(EscPosCommands.setAlignment(1), new byte[]{27, 42, 39}), head(qr, 6));
        byte[] barcode = render("<p barcode='CODE39'>ABC</p>", 0);
        assertArrayEquals(concat(EscPosCommands.setAlignment(0), new byte[]{27, 42, 0}), head(barcode, 6));
        // A 30px bar height makes the barcode shorter than the default height, so its output has
        // fewer bytes.
        assertTrue(render("<p barcode='CODE39' style='barheight:30px'>ABC</p>", 0).length < barcode.length);
        // a container holding a table is parsed into it
        assertArrayEquals(head(table, 3), head(render("<div><table border='1'><tr><td>A</td><td>B</td></tr></table></div>", 0), 3));

        byte[] picture = Files.readAllBytes(new File(png(halfBlack(20, 10))).toPath());
        // A loopback HTTP server on a free port serves the PNG, so the img tag is fetched over a
        // real connection.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        try {
            byte[] img = render("<img src='http://127.0.0.1:" + server.getAddress().getPort() + "/p.png'>", 0);
            // The fetched 20 by 10 picture is printed left-aligned, with its full width of 20 in
            // the header.
            assertArrayEquals(concat(EscPosCommands.setAlignment(0), new byte[]{27, 42, 0, 20, 0}), head(img, 8));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a table with a title, a head, rows of two cells and a foot, with top set to 100. The
     * bitmap checks expect rows 0 to 59 to stay blank unless page numbers are printed.
     */
    static TableManage table(int rows, boolean pageNumber) {
        TableManage table = new TableManage();
        table.setTop(100);
        table.setPrintPageNumber(pageNumber);
        table.setTitle(Collections.singletonList(new TextStyle("Bill").setEnter(true)));
        table.setTableHead(Collections.singletonList(new TextStyle("Head").setEnter(true)));
        List<List<TextStyle>> content = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            content.add(Arrays.asList(new TextStyle("Item " + i), new TextStyle(String.valueOf(i))));
        }
        table.setContent(content);
        table.setTableFoot(Collections.singletonList(new TextStyle("Foot").setEnter(true)));
        return table;
    }

    /** Dark enough to print as a dot. */
    static boolean dark(int pixel) {
        // Compares the packed 24-bit colour as a single number and ignores alpha, so red weighs
        // most: for example, 0xE0FFFF counts as light.
        return (pixel & 0xFFFFFF) <= 0xE0E0E0;
    }

    /** Drawn and dark: the table pages are transparent where nothing is drawn. */
    static boolean darkIn(Bitmap bitmap, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) != 0 && dark(pixel)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tablesSplitOverPagesWhenThePaperIsShort() {
        // Two rows fit on 58 by 80 mm paper, giving a single page whose bytes start with the feed
        // 27 74 24.
        List<byte[]> onePage = TableEscRenderer.toEscBytes(table(2, false), 58, 80);
        assertEquals(1, onePage.size());
        assertArrayEquals(new byte[]{27, 74, 24}, head(onePage.get(0), 3));

        TableManage longTable = table(20, false);
        int pages = TableEscRenderer.toEscBytes(longTable, 58, 80).size();
        assertTrue(pages > 1);
        longTable.setAutoPrintHead(true);
        // Repeating the head on each page can only add height, so the page count never drops.
        assertTrue(TableEscRenderer.toEscBytes(longTable, 58, 80).size() >= pages);

        // a cell's height doesn't depend on where it is drawn
        TextStyle cell = new TextStyle("Tea");
        cell.setRealWidth(200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        assertEquals(cell.drawCell(canvas, 0, 0).height(), cell.drawCell(canvas, 0, 200).height());

        Bitmap plain = TableEscRenderer.toBitmap(table(2, false), 58, 80);
        // The width is 58 mm at 180 dots per inch: 58 * 180 / 25.4 = 411 dots after truncation.
        assertEquals((int) (58 * 180 / 25.4), plain.getWidth());
        // Ink must appear below row 100 and not in rows 0 to 59, unless page numbers are printed;
        // with page numbers, rows 0 to 59 hold ink.
        assertTrue(darkIn(plain, 100, plain.getHeight()));
        assertTrue(!darkIn(plain, 0, 60));
        assertTrue(darkIn(TableEscRenderer.toBitmap(table(2, true), 58, 80), 0, 60));
    }
}
