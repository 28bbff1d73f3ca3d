/*
 * Converts an image, given either as a file path or as a decoded Bitmap, into printer data using
 * RasterPrinter.writeEscStream8 and collects the output in memory. Both methods clear BmpDataBuf
 * first. The field therefore holds either the bytes of the latest successful call or null. On any
 * failure the method records a code through TErrCode and returns null, and callers read that code
 * to learn why.
 */
package com.dorvinix.imgconvert.cmd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.imgconvert.TErrCode;
import com.dorvinix.imgconvert.printer.FileUtils;
import com.dorvinix.imgconvert.printer.RasterPrinter;

import java.io.ByteArrayOutputStream;

/**
 * 图片解析模块相关_9位针打打印
 *
 *
 */
public class TJmCmdDot9{

	// BMP图片数据
	public byte[] BmpDataBuf = null;

	/**
	 * 转换图片_根据绝对路径
	 *
	 * @param imagePath 图片路径
	 *
	 * @return 返回打印数据
	 *
	 */
	public byte[] convertImage(String imagePath) {
		Bitmap bitmap = null;
		// 重置BMP数据
		BmpDataBuf = null;
		// The file is checked before decoding, so a missing path is reported as ER_PIC_NOT_EXISTS
		// and not as a format error.
		if(!FileUtils.fileExists(imagePath)) {
			// 环境错误:无效的图片路径
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_NOT_EXISTS);
			return null;
		}
		try{
			// 获取图片对象bitmap
			bitmap = BitmapFactory.decodeFile(imagePath);
		}catch(Exception e){
			// 环境错误:不支持的图片格式
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_FORMAT);
			return null;
		}
		RasterPrinter printer = new RasterPrinter(bitmap);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int printRet = 0;
		try {
			// 获取图片解析后的打印数据
			printRet = printer.writeEscStream8(bos);
		} catch (Exception e) {
			// 转换错误:图片解析错误
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
			return null;
		}
		// writeEscStream8 reports success by returning 1. Any other value leaves BmpDataBuf null,
		// so null is returned with ER_PIC_MAKE_FAIL recorded.
		if (printRet == 1) {
			BmpDataBuf = bos.toByteArray();
		}else {
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
		}
		return BmpDataBuf;
	}

	/**
	 * 转换图片_根据图片对象
	 *
	 * @param image 图片对象
	 *
	 * @return 返回打印数据
	 */
	public byte[] convertImage(Bitmap image) {
		// This overload has no existence check and no decode step, so ER_PIC_MAKE_FAIL is the only
		// code it can record.
		BmpDataBuf = null;
		RasterPrinter printer = new RasterPrinter(image);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int printRet = 0;
		try {
			// 获取图片解析后的打印数据
			printRet = printer.writeEscStream8(bos);
		} catch (Exception e) {
			// 转换错误:图片解析错误
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
			return null;
		}
		if (printRet == 1) {
			BmpDataBuf = bos.toByteArray();
		}else {
			TErrCode.setLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
		}
		return BmpDataBuf;
	}

}
