/*
 * Loads bitmaps either from a file path, downsampled toward a requested size, or from a URL over
 * HttpURLConnection. decodeSampleFromSD reads the image bounds first, passes them to
 * calculateInSampleSize, and then decodes the pixels with the resulting sample size. The URL
 * loader decodes the whole stream with default options. Both return null when decoding fails.
 */
package com.melmelin.mapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    public static int calculateInSampleSize(
            BitmapFactory.Options options, float reqWidth, float reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d(TAG, "outHeight=" + height);
        Log.d(TAG, "outWidth=" + width);
        // The sample size starts at 1, or at 2 when the requested width is under 640. That value
        // stands only if the image already fits; otherwise the ratio below replaces it. For
        // example, an image 1500 wide and 2000 high requested at 500×400 gives round(2000/400)=5
        // and round(1500/500)=3, so the result is 3.
        int inSampleSize = 1;

        if(reqWidth < 640){
            inSampleSize = 2;
        }

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            // A ratio rounds to 0 when that side is under half its requested size, and
            // BitmapFactory treats a sample size below 1 as 1.
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        Log.d(TAG, "inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    public static Bitmap decodeSampleFromSD(String filePath, float sdwidth, float sdheight) {
        Log.d(TAG, "decodeSampleFromSD start");
        Log.d(TAG, "path=" + filePath);
        Log.d(TAG, "sdwidth=" + sdwidth);
        Log.d(TAG, "sdheight=" + sdheight);

        Bitmap bmp = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // inNativeAlloc is set by reflection. If the field does not exist on the running
            // platform, the exception is printed and decoding carries on without it.
            Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
            field.setBoolean(options, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
        // null. calculateInSampleSize reads those values, so this call must come first.
        bmp = BitmapFactory.decodeFile(filePath, options); // 讀取一次圖檔資訊，設定

        options.inDither = false;
        options.inPurgeable = true;
        options.inTempStorage = new byte[12 * 1024];
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        options.inSampleSize = calculateInSampleSize(options, sdwidth, sdheight);
        // Clearing the flag makes the second decode return pixels. The Bitmap is null if the file
        // cannot be decoded.
        options.inJustDecodeBounds = false;

        Log.d(TAG, "options=" + options);
        bmp = BitmapFactory.decodeFile(filePath, options);
        Log.d(TAG, "bmp=" + bmp);

        return bmp;
    }

    /**
     * 將取得 BitMap
     */
    public static Bitmap getBitmapFromURL(String urlpath) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlpath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode. An IOException from the URL or
            // the connection is printed and also leads to null.
            bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
