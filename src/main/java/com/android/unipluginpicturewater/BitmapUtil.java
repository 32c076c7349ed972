package com.android.unipluginpicturewater;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * 读取图片文件
     *
     * @param path 图片路径
     * @return 位图，文件不存在或无法解码时为 null
     */
    public static Bitmap pathToBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
