/*
 * Renders QR codes and one-dimensional barcodes as black-and-white ARGB bitmaps with ZXing
 * encoders. createQrCode clamps the requested size and copies the encoded bit matrix pixel by
 * pixel. createBarcode maps a type string to a format and encodes through encodeBarcode, which
 * trims blank borders with cropToContent. It can then pass the bars to addTextBelow, which draws
 * the data string centered underneath with its characters spread out by justifyText. Encoding
 * failures reported as WriterException come back as null bitmaps.
 */
package com.zalvobex.printsdk.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 
 * @描述 打印信息位图
 */
public class BarcodeBitmaps {
	/**
	 * Clamp limits for the QR side length in pixels.
	 */
	private static final int MIN_BOUNDS = 128;
	private static final int MAX_BOUNDS = 500;
	
	/**
	 * 生成二维码bitmap
	 * 
	 * @param data 二维码数据
	 * @param bounds 二维码大小，128-500
	 * @return
	 */
	public static Bitmap createQrCode(String data, int bounds) {
		// Out-of-range sizes are clamped rather than rejected, e.g. 50 becomes 128 and 800 becomes
		// 500.
		if(bounds < MIN_BOUNDS){
			bounds = MIN_BOUNDS;
		}
		if(bounds > MAX_BOUNDS){
			bounds = MAX_BOUNDS;
		}
		int qrWidth = bounds;
		int qrHeight = bounds;
		
		try {
			if (TextUtils.isEmpty(data)) {
				return null;
			}
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// A zero margin hint asks the encoder to add no quiet zone around the symbol.
			hst.put(EncodeHintType.MARGIN, 0);
			BitMatrix byteMatrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hst);
			// Pixels are row-major at index y * width + x, matching the stride given to setPixels;
			// set bits become opaque black and clear bits opaque white.
			int[] pixels = new int[qrWidth * qrHeight];
			for (int y = 0; y < qrHeight; y++) {
				for (int x = 0; x < qrWidth; x++) {
					if (byteMatrix.get(x, y)) {
						pixels[y * qrWidth + x] = 0xff000000;
					} else {
						pixels[y * qrWidth + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 生成条形码
	 * 
	 * @param data 条码数据
	 * @param type 类型：CODE_128，UPC-A，UPC-E，EAN13，EAN8，CODE39，ITF，CODABAR
	 * @param showText 是否显示条码下面的文本
	 * @param width 条码宽度
	 * @param height 条码高度
	 * @return
	 */
	public static Bitmap createBarcode(String data, String type, boolean showText, int width, int height){
		// CODE_128 is kept for a null type or any string matching none of the names below, which
		// are compared ignoring case and spelled with a hyphen for UPC-A and UPC-E but none for
		// EAN13 and EAN8.
		BarcodeFormat format = BarcodeFormat.CODE_128;
		if("UPC-A".equalsIgnoreCase(type)){
			format = BarcodeFormat.UPC_A;
		}else if("UPC-E".equalsIgnoreCase(type)){
			format = BarcodeFormat.UPC_E;
		}else if("EAN13".equalsIgnoreCase(type)){
			format = BarcodeFormat.EAN_13;
		}else if("EAN8".equalsIgnoreCase(type)){
			format = BarcodeFormat.EAN_8;
		}else if("CODE39".equalsIgnoreCase(type)){
			format = BarcodeFormat.CODE_39;
		}else if("ITF".equalsIgnoreCase(type)){
			format = BarcodeFormat.ITF;
		}else if("CODABAR".equalsIgnoreCase(type)){
			format = BarcodeFormat.CODABAR;
		}
		Bitmap bitmap = encodeBarcode(data, format, width, height);
		// The label is added only when encoding succeeded, and the bar bitmap is then replaced by
		// the new, taller one.
		if(showText && bitmap != null){
			bitmap = addTextBelow(data, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Because the result is cropped to its dark content, the bitmap can be smaller than barWidth
	 * by barHeight.
	 */
	static protected Bitmap encodeBarcode(String data, BarcodeFormat format,
			int barWidth, int barHeight) {
		MultiFormatWriter barcodeWriter = new MultiFormatWriter();
		int[] pixels;
		int black = 0xff000000;
		int white = 0xFFFFFFFF;
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 0);

			BitMatrix matrix = barcodeWriter.encode(data, format,
					barWidth, barHeight, hints);

			matrix = cropToContent(matrix);
			int width = matrix.getWidth();
			int height = matrix.getHeight();

			pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = matrix.get(x, y) ? black
							: white;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException iae) {
			iae.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws the bitmap on a new white canvas with the text below at size 16, then recycles the
	 * input, so callers may use only the returned bitmap afterwards.
	 */
	static protected Bitmap addTextBelow(String text, Bitmap bitmap) {
		// Get text dimensions         
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16);
		Rect bounds = ByteTextUtils.getTextRect(text, textPaint);
		int textHeight = bounds.height();
		int textWidth = bounds.width();
		// Ascent is negative and descent positive, so this is half the gap between their
		// magnitudes, used to center the glyphs vertically in the text band.
		float textSpace = Math.abs(textPaint.ascent() + textPaint.descent()) / 2;
		// Create bitmap and prepare to draw         
		int interspace = 3;
		int width = Math.max(bitmap.getWidth(), textWidth);
		int height = bitmap.getHeight() + textHeight + interspace;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Draw background         
		canvas.drawColor(0xFFFFFFFF);
		// Draw the original barcode         
		float zoom = (width * 1.0f/bitmap.getWidth() <= (height-interspace-textHeight) * 1.0f/bitmap.getHeight()) 
				? width * 1.0f/bitmap.getWidth() : (height-interspace-textHeight) * 1.0f/bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.setScale(zoom, zoom);
		//居中
		matrix.postTranslate((width-bitmap.getWidth()*zoom)/2, 0);
		canvas.drawBitmap(bitmap, matrix, textPaint);
		// Draw the text
		text = justifyText(width, textWidth, text, textPaint);
		// Justifying inserts spaces, so the text is measured again before centering.
		textWidth = ByteTextUtils.getTextRect(text, textPaint).width();
		canvas.drawText(text, (width - textWidth) / 2, height
				- (textHeight >> 1) + textSpace, textPaint);
		bitmap.recycle();
		return result;
	}

	/**
	 * This takes an IMAGE-BASED barcode (a 2D matrix coded to a bitmap,
	 * typically) and chops off the excess whitespace, leaving the actual code
	 * pattern at the edge.
	 * 
	 */
	private static BitMatrix cropToContent(BitMatrix input) {
		// Enclosing rectangle of the code: left, top, width, height
		int[] dimension = input.getEnclosingRectangle();
		int cl = dimension[2];
		int cw = dimension[3];
		// Build the cropped matrix
		BitMatrix output = new BitMatrix(cl, cw);
		output.clear();
		// For each pixel, should see if it is target color
		for (int i = 0; i < cl; i++) {
			for (int j = 0; j < cw; j++) {
				if (input.get(i + dimension[0], j + dimension[1])) {
					output.set(i, j);
				}
			}
		}
		return output;
	}
	
	/**
	 * 功能  均匀设置字符之间的间距使得满足一行文字
	 * 
	 * @param width 一行文字所能容纳的像素
	 * @param textWidth 该文字未自动排版时所占像素
	 * @param text 文字
	 * @param textPaint Paint对象
	 * @return
	 */
	 public static String justifyText(int width, int textWidth, String text, Paint textPaint){
	    	// The number of space widths that fit in the leftover width is shared evenly over the
	    	// gaps between characters, remainders dropped: width 200, text 100 and space 4 give 25
	    	// spaces, and five characters have 4 gaps, so each gets 6.
	    	int wordWidth = ByteTextUtils.getTextRect(" ", textPaint).width();//每个空格占用像素
	    	int wordNumber = (width - textWidth)/wordWidth;//除去这些词组后剩下的空格数
	    	int space = text.length() - 1;
	        int space2 = 0;
	        // Empty or one-character text has no gaps and is returned unchanged.
	        if(space > 0){
	        	space2 = wordNumber/space;
	        }else{
	        	return text;
	        }
	    	String left = String.valueOf(text.charAt(0));
	    	for(int i=1;i<text.length();i++){
	    		// When the text is wider than the line the gap count is negative or zero,
	    		// createSpaces returns an empty string, and the characters stay adjacent.
	    		left += createSpaces(space2) + String.valueOf(text.charAt(i));
	    	}
	    	return left;
	    }
	 
	 private static String createSpaces(int number){
		 String spaces = "";
		 for(int i=0;i<number;i++){
			 spaces += " ";
		 }
		 return spaces;
	 }
}
