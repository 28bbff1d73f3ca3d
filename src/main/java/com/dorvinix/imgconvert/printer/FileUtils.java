package com.dorvinix.imgconvert.printer;

import java.io.File;

public class FileUtils
{
    public static boolean fileExists(String filePath)
    {
        try
        {
            File file = new File(filePath);
            if (!file.exists()) {
                file = null;
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        File file = null;
        return true;
    }
}
