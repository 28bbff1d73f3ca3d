/*
 * Converts images into printer byte streams. encodeFile and encodeBitmap pass a bitmap to
 * PrintCanvas, using writeStreamSingle for mode 0 and writeStream24 for modes 1 to 3. They return
 * the buffered bytes only on success; otherwise they set a PrintStatus code and return null.
 * toRasterBytes builds its own stream: it cuts the image into 24-row bands, packs each column of a
 * band into three bytes, and sends each band as an ESC * command followed by a carriage return and
 * an ESC J feed of 24 dots.
 */
package com.zalvobex.printsdk.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class BitmapEncoder {
	public static byte[] encodeFile(String fileName, int densityMode) {
		byte[] out = null;
		if (!FileUtils.fileExists(fileName)) {
			PrintStatus.setStatus(PrintStatus.STATUS_300);
			return null;
		}
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(fileName);
		}
		catch (Exception e) {
			PrintStatus.setStatus(PrintStatus.STATUS_301);
			return null;
		}
		
		PrintCanvas canvas = new PrintCanvas(b);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int result = 0;
		try {
			// Any densityMode outside 0 to 3 matches no case, so result stays 0 and the method
			// ends with STATUS_302 and null.
			switch (densityMode) {
			case 0:
				result = canvas.writeStreamSingle(baos);
				break;
			case 1:
				result = canvas.writeStream24(baos);
				break;
			case 2:
				result = canvas.writeStream24(baos);
				break;
			case 3:
				result = canvas.writeStream24(baos);
				break;
			}
		}
		catch (Exception e) {
			PrintStatus.setStatus(PrintStatus.STATUS_302);
			return null;
		}
		// Only a return value of 1 from the canvas writer counts as success.
		if (result == 1) {
			out = baos.toByteArray();
		}
		else
			PrintStatus.setStatus(PrintStatus.STATUS_302);
		
		return out;
	}

	public static byte[] encodeBitmap(Bitmap b, int densityMode) {
		byte[] out = null;
		PrintCanvas canvas = new PrintCanvas(b);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int result = 0;
		try {
			switch (densityMode) {
			case 0:
				result = canvas.writeStreamSingle(baos);
				break;
			case 1:
				result = canvas.writeStream24(baos);
				break;
			case 2:
				result = canvas.writeStream24(baos);
				break;
			case 3:
				result = canvas.writeStream24(baos);
				break;
			}
		}
		catch (Exception e) {
			PrintStatus.setStatus(PrintStatus.STATUS_302);
			return null;
		}
		if (result == 1) {
			out = baos.toByteArray();
		}
		else
			PrintStatus.setStatus(PrintStatus.STATUS_302);
		return out;
	}

	public static byte[] toRasterBytes(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int i = 0, j = 0, k = 0;
		int offset;
		int pixel=0, cnt1;
		int bit1;
		 // Holds three bytes per column plus 1024 spare bytes for the 5-byte header and 4-byte
		 // trailer; for width 384 that is 407*3+1024 = 2245 bytes.
		 byte[] command=new byte[(width+23)*24/8+1024];
		DataOutputStream dataStream=null;
		try {
			dataStream=new DataOutputStream(baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// one band of 24 pixel rows per iteration
		for( i = 0; i <= (height+23)/24-1; i++ ){
			cnt1=0;
			boolean allOfOne=true;
			offset = 0;
			command[offset++] = 0x1b;
			command[offset++] = 0x2a;
			command[offset++] = 0x27;
			
			// Remembers where the width is stored so that it can be rewritten after trailing blank
			// columns are dropped.
			int posOfLength=offset;
			command[offset++] = (byte)(width&0xff);
			command[offset++] = (byte)(width>>8);
			for( j = 0; j <= width-1; j++ ){
				boolean oneOfAll=true;
				for(k=0;k<=2;k++){
					bit1=0;
					for(int m=0; m<=7; m++){
						// Rows below the image are treated as white, so the padding prints no
						// dots.
						if (i * 24 + k * 8 + m >= height)
							pixel = 0xffffff;
						else
							pixel = bitmap.getPixel(j, i * 24 + k * 8 + m)&0x00ffffff;	
						bit1=bit1<<1;
						// dark enough pixels are printed
						if(pixel<=0xe0e0e0){
							bit1=bit1+1;
							allOfOne=false;
							cnt1=0;
						}
			
					}
					command[offset++]=(byte)bit1;
					if(bit1!=0)oneOfAll=false;
				}
				// cnt1 counts the run of blank columns at the current end of the band.
				if(oneOfAll){
					cnt1=cnt1+1;
				}
				else
					cnt1=0;
			}
			// drop trailing blank columns and shorten the declared width
			if(!allOfOne){
				if(cnt1>0){
					// For example, if width is 384 and the last 40 columns are blank, this drops
					// 120 bytes and rewrites the width as 344.
					offset-=cnt1*3;
					command[posOfLength++]=(byte)((width-cnt1)&0xff);
					command[posOfLength++]=(byte)((width-cnt1)>>8);
				}
			}
			command[offset++] = 0x0D;
			command[offset++] = 0x1b;
			command[offset++] = 0x4a;
			command[offset++] = 0x18;
			try {
				if(dataStream!=null){
				// a blank band only feeds the paper
				if(allOfOne){
					dataStream.writeByte(0x1b);
					dataStream.writeByte(0x4a);
					dataStream.writeByte(0x18);
				}
				else
					dataStream.write(command,0,offset);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		try {
			if(dataStream!=null){
				dataStream.flush();
				dataStream.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return baos.toByteArray() ;
	}
}
