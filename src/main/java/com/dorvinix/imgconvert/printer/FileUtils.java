/*
 * Reports whether a path exists, answering false when the check throws, for example on a null
 * path.
 */
package com.dorvinix.imgconvert.printer;

import java.io.File;

public class FileUtils
{
    public static boolean fileExists(String filePath)
    {
        try
        {
            if (!new File(filePath).exists()) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
}
