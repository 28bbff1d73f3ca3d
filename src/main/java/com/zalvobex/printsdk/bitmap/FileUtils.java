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
		// Any exception from the path check, such as a NullPointerException for a null name, is
		// reported as false, the same as a missing file.
		try {
			if (!new File(fileName).exists())
				return false;
		} catch (Exception ex) {
			return false;
		}

		return true;
	}
}
