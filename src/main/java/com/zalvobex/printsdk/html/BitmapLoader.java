/*
 * Downloads an image over HTTP and decodes it at reduced resolution, so that it holds roughly
 * 360×360 pixels or fewer. loadBitmap reads the whole response into memory, decodes only the image
 * bounds, then picks a sample size with calcInSampleSize and decodes again with it. A non-200
 * response gives null. Any exception is printed and also gives null, so callers only need to check
 * for null.
 */
package com.zalvobex.printsdk.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {

    /**
     * NO_LIMIT switches off one bound in computeSampleSize.
     */
    private static final int NO_LIMIT = -1;
    public static Bitmap loadBitmap(String path) {
        try {
            byte[] decode = downloadBytes(path);
            if(decode ==null){
              return null;
            }
            BitmapFactory.Options outOptions = new BitmapFactory.Options();
            // The bounds-only pass fills in outWidth and outHeight without allocating pixels, and
            // computeSampleSize needs those values.
            outOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decode, 0, decode.length, outOptions);

            // Only the pixel cap applies here. For a 1200×900 image, sqrt(1,080,000 / 129,600) ≈
            // 2.89, which ceil makes 3 and rounding makes 4, so the image decodes at 300×225.
            int inSampleSize = calcInSampleSize(outOptions, NO_LIMIT, 360 * 360);
            outOptions.inJustDecodeBounds = false;
            outOptions.inSampleSize = inSampleSize;
            return BitmapFactory.decodeByteArray(decode, 0, decode.length, outOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static byte[] downloadBytes(String path) throws IOException {
        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("GET");
        InputStream is = connection.getInputStream();
        // Only status 200 yields bytes. Any other status returns null, which loadBitmap passes on
        // as no image.
        if (connection.getResponseCode() == 200) {
            return readAll(is);
        }
        return null;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
        while ((len = is.read(buffer)) != -1)
            bos.write(buffer, 0, len);
        bos.close();
        is.close();
        return bos.toByteArray();
    }


    private static int calcInSampleSize(BitmapFactory.Options options,
                                        int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleSize(options, minSideLength,
                maxNumOfPixels);
        int roundedSize;
        // Sizes up to 8 round up to the next power of two, so 3 becomes 4 and 5 becomes 8. Larger
        // sizes round up to a multiple of 8, so 10 becomes 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int computeSampleSize(BitmapFactory.Options options,
                                         int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest factor that brings w×h down to maxNumOfPixels or below.
        // upperBound is the largest factor that keeps both sides at least minSideLength, and it is
        // 128 when there is no side limit.
        int lowerBound = (maxNumOfPixels == NO_LIMIT) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        int upperBound = (minSideLength == NO_LIMIT) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // When the two bounds conflict, the pixel cap wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == NO_LIMIT)
                && (minSideLength == NO_LIMIT)) {
            return 1;
        } else if (minSideLength == NO_LIMIT) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
