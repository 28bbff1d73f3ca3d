package com.zalvobex.printsdk.bitmap;

import java.io.File;

/**
 * Utils for file operation
 */
public class FileUtils {

	/**
	 * check whether the file exists
	 * @param fileName filename with path
	 * @return true if the file exists, false otherwise or on error
	 */
	public static boolean fileExists(String fileName) {
		File f = null;

		try {
			f = new File(fileName);
			if (f.exists() == false)
				return false;
		} catch (Exception ex) {
			return false;
		}
		f = null;

		return true;
	}
}
