/*
 * Encodes a bitmap as JPEG, lowering quality until the bytes fit a limit in kilobytes, then writes
 * them to a new file in the app cache directory and returns it.
 */
package com.android.unipluginpicturewater;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressUtils {
    private static final String TAG = "CompressUtils";

    /**
     * 压缩图片并保存到缓存目录
     *
     * @param context 上下文
     * @param bitmap  需要压缩的位图
     * @param maxSize 最大大小，单位 KB
     * @return 压缩后的 JPEG 文件
     */
    public static File compressImage(Context context, Bitmap bitmap, float maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality steps 100, 90 … 0, so at most eleven encodings; 300 KB at 100 against a 200 KB
        // limit tries 90 next, and an unreachable limit stops at quality 0.
        while (baos.size() / 1024f > maxSize && quality > 0) {
            quality -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        File file = new File(context.getCacheDir(), "water_" + System.nanoTime() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            baos.writeTo(fos);
        } catch (IOException e) {
            Log.e(TAG, "compressImage: ", e);
        }
        return file;
    }
}
