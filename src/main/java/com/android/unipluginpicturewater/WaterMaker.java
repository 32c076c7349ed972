/*
 * Draws watermarks onto one image per call of waterMarkBitmap. It decodes the source from a file
 * path or base64 text and copies it onto a new ARGB bitmap. It can then tile a rotated,
 * translucent text pattern over it. Next it draws each content item as wrapped text, with an
 * optional bullet or icon, stacked from the top or bottom of one of four corners. The result goes
 * to CompressUtils.compressImage, and the returned file's path, size and base64 text are kept in
 * fields that the getters read. Style and result fields persist between calls, so callers read the
 * getters right after each call.
 */
package com.android.unipluginpicturewater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WaterMaker {
    private String path;
    private int text_color;
    /**
     * Top of the next item for top positions; reset by configSetting and advanced by each drawn
     * item's layout height.
     */
    private int topY;
    /**
     * Margin above the bottom edge where bottom-position stacking starts.
     */
    private int bottomy;
    private int text_font;
    private File file;
    private int fileSize;
    /**
     * rotateStr is the text tiled in the rotated pattern; iconType selects "point" (bullet prefix)
     * or "icon" (image before the text).
     */
    private String rotateStr, iconType;
    private String base64String;
    private Context mContext;
    /**
     * Horizontal margin in pixels kept on both left and right sides when placing and wrapping
     * text.
     */
    private int x = 20;
    /**
     * Gap in pixels between an icon and its text.
     */
    private final int iconSpec = 10;
    private final String TAG = "WaterMaker";

    /**
     * 照片加水印实现类
     *
     * @param mContext
     */
    public WaterMaker(Context mContext) {
        // Defaults are white text at 14 sp, bullet decoration and the current time as rotated
        // text.
        this.mContext = mContext;
        text_color = Color.parseColor("#ffffff");
        text_font = 14;
        rotateStr = getStringTime(System.currentTimeMillis());
        iconType = "point";
    }

    /**
     * textColor, fontSize and decorate keep their previous values when absent, while topY and
     * bottomY fall back to 50 and 20 on every call unless a positive value is given.
     * Color.parseColor throws IllegalArgumentException on text it cannot parse.
     */
    private void configSetting(JSONObject jsonObject) {
        if (jsonObject.containsKey("textColor") && jsonObject.getString("textColor") != null) {
            text_color = Color.parseColor(jsonObject.getString("textColor"));
        }
        if (jsonObject.containsKey("fontSize") && jsonObject.getString("fontSize") != null) {
            text_font = jsonObject.getInteger("fontSize");
        }
        if (jsonObject.containsKey("decorate") && jsonObject.getString("decorate") != null) {
            iconType = jsonObject.getString("decorate");
        }

        if (jsonObject.containsKey("topY") && jsonObject.getIntValue("topY") > 0) {
            topY = jsonObject.getIntValue("topY");
        } else {
            topY = 50;
        }

        if (jsonObject.containsKey("bottomY") && jsonObject.getIntValue("bottomY") > 0) {
            bottomy = jsonObject.getIntValue("bottomY");
        } else {
            bottomy = 20;
        }
    }

    /**
     * Formats milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
     */
    private String getStringTime(Long cc_time) {
        Date date = new Date(cc_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * @param configStyle     配置项
     * @param mPath           图片路径或者base64
     * @param mIsBase64       是否是base64图片
     * @param content         文本内容
     * @param mRotateWater    是否需要旋转水印
     * @param positionType    0左上 1右上 2左下 3右下
     * @param rotateTextValue 需要旋转的文字
     * @param compressSize    最后压缩的大小
     */
    public void waterMarkBitmap(JSONObject configStyle, String mPath, boolean mIsBase64, List<JSONObject> content, boolean mRotateWater, int positionType, String rotateTextValue, float compressSize) {
        // Cleared first so an early return on a decode failure leaves empty results, not the
        // previous image's.
        path = "";
        base64String = "";
        configSetting(configStyle != null ? configStyle : new JSONObject());
        // A non-empty custom text replaces the timestamp; otherwise the current time is used again
        // on each call.
        if (rotateTextValue != null && !TextUtils.isEmpty(rotateTextValue)) {
            this.rotateStr = rotateTextValue;
        } else {
            this.rotateStr = getStringTime(System.currentTimeMillis());
        }

        Bitmap bitmap;
        if (mIsBase64) {
            bitmap = base64ToBitMap(mPath);
            Log.d(TAG, "waterMarkBitmap: "+bitmap);
        } else {
            bitmap = BitmapUtil.pathToBitmap(mPath);
        }
        // Returns with path and base64String left as "" when the source cannot be decoded.
        if (bitmap == null) {
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // create the new blank bitmap
        Bitmap newb = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        // draw src into
        cv.drawBitmap(bitmap, 0, 0, null);// 在 0，0坐标开始画入源图像
        cv.save();

        if (mRotateWater) {
            // Draws the tiled pattern directly on newb and returns that same bitmap, or null if
            // drawing ran out of memory.
            newb = getMarkTextBitmap(mContext, bitmapWidth, bitmapHeight, true, newb);
            cv.save();
        }

        /***********由图片决定的距离设置参数*****************/


        int flag_height = bitmapHeight - bottomy;
        /*****************************************/
        TextPaint textPaint = new TextPaint();
        Typeface typeFace = Typeface.create("宋体", Typeface.NORMAL);
        textPaint.setColor(text_color);
        textPaint.setTypeface(typeFace);
        // Text size is the configured sp value converted to pixels for the screen density.
        textPaint.setTextSize(sp2px(text_font));

        for (int i = 0; i < content.size(); i++) {
            JSONObject item = content.get(i);
            Bitmap iconBitmap = null;
            // The bullet is written back into the caller's item map, so the stored "text" value
            // itself changes.
            if (iconType.equals("point")) {
                item.put("text", "• " + item.getString("text"));
            } else if (iconType.equals("icon")) {
                // The icon is drawn only when it loads; otherwise the item is laid out as plain
                // text.
                iconBitmap = BitmapUtil.pathToBitmap(item.getString("icon"));
                if (iconBitmap != null) {
                    iconBitmap.getWidth();
                }
            }
            // Single-line width, used to decide whether right-aligned text fits on one line.
            float fontWidth = getFontWidth(item.getString("text"), textPaint);
            // Wrapped at the image width minus both margins; its height is how far the stacking
            // position moves for this item.
            StaticLayout staticLayout = new StaticLayout(item.getString("text"), textPaint, bitmapWidth - x * 2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            // Top left: the icon sits at (x, topY) and the text starts after it. Two lines of 40
            // px move topY from 50 to 130.
            if (positionType == 0) {
                if (iconBitmap != null) {
                    cv.drawBitmap(iconBitmap, x, topY, null);
                    newb = textWrap(newb, textPaint, item.getString("text"), x + iconBitmap.getWidth() + iconSpec, topY, iconBitmap.getWidth() + iconSpec);
                } else {
                    newb = textWrap(newb, textPaint, item.getString("text"), x, topY, 0);
                }
                topY += staticLayout.getHeight();

            } else if (positionType == 1) {
                // The layout width is always bitmapWidth - 2x, so this starts as x. When the line
                // fits, it moves to the right edge: width 1000, fontWidth 300 gives 680.
                int textX = bitmapWidth - x - staticLayout.getWidth();
                if (iconBitmap != null) {
                    // Rebuilt narrower so the height matches the text wrapped beside the icon.
                    staticLayout = new StaticLayout(item.getString("text"), textPaint, bitmapWidth - x * 2 - iconSpec - iconBitmap.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    int maxTextWidth = bitmapWidth - iconBitmap.getWidth() - iconSpec - x * 2;
                    int iconX;
                    // For a 50 px icon, width 1000 and fontWidth 300, iconX = 1000 - 20 - 300 - 50
                    // - 10 = 620 and the text starts at 680. Text too wide to fit puts the icon at
                    // the left margin instead.
                    if (fontWidth < maxTextWidth) {
                        iconX = (int) (bitmapWidth - x - fontWidth - iconBitmap.getWidth() - iconSpec);
                    } else {
                        iconX = x;
                    }
                    cv.drawBitmap(iconBitmap, iconX, topY, null);
                    newb = textWrap(newb, textPaint, item.getString("text"), iconX + iconSpec + iconBitmap.getWidth(), topY, iconBitmap.getWidth() + iconSpec);
                } else {
                    if (fontWidth < (bitmapWidth - x * 2)) {
                        textX = (int) (bitmapWidth - x - fontWidth);
                    }
                    newb = textWrap(newb, textPaint, item.getString("text"), textX, topY, 0);
                }

                topY += staticLayout.getHeight();
            } else if (positionType == 2) {
                if (iconBitmap != null) {
                    cv.drawBitmap(iconBitmap, x, flag_height - staticLayout.getHeight() + 3, null);
                    newb = textWrap(newb, textPaint, item.getString("text"), x + iconBitmap.getWidth() + iconSpec, flag_height - staticLayout.getHeight(), iconBitmap.getWidth() + iconSpec);
                } else {
                    newb = textWrap(newb, textPaint, item.getString("text"), x, flag_height - staticLayout.getHeight(), 0);
                }
                flag_height = flag_height - staticLayout.getHeight();
            } else if (positionType == 3) {
                int textX = bitmapWidth - x - staticLayout.getWidth();
                int iconX = x;
                if (iconBitmap != null) {
                    staticLayout = new StaticLayout(item.getString("text"), textPaint, bitmapWidth - x * 2 - iconSpec - iconBitmap.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    int maxTextWidth = bitmapWidth - iconBitmap.getWidth() - iconSpec - x * 2;
                    if (fontWidth < maxTextWidth) {
                        iconX = (int) (bitmapWidth - x - fontWidth - iconBitmap.getWidth() - iconSpec);
                    } else {
                        iconX = x;
                    }
                    cv.drawBitmap(iconBitmap, iconX, flag_height - staticLayout.getHeight() + 3, null);
                    newb = textWrap(newb, textPaint, item.getString("text"), iconX + iconSpec + iconBitmap.getWidth(), flag_height - staticLayout.getHeight(), iconBitmap.getWidth() + iconSpec);
                } else {
                    if (fontWidth < (bitmapWidth - x * 2)) {
                        textX = (int) (bitmapWidth - x - fontWidth);
                    }
                    newb = textWrap(newb, textPaint, item.getString("text"), textX, flag_height - staticLayout.getHeight(), 0);
                }
                //在最底端右边位置
                flag_height = flag_height - staticLayout.getHeight();
            }
            // textWrap returns a new bitmap, so the canvas is recreated on it so that the next
            // icon lands on the current image.
            cv = new Canvas(newb);
            cv.save();
        }
        cv.restore();
        // The limit passed is 1024 scaled by compressSize, for example 512 for 0.5.
        file = CompressUtils.compressImage(mContext, newb, 1024 * compressSize);
        // Size in whole kilobytes after integer division, for example 1500 bytes gives 1.
        fileSize = (int) file.length() / 1024;
        path = file.getPath();
        // Encoded from the written file, so the base64 text matches the compressed output, not the
        // in-memory bitmap.
        base64String = file2Base64(file.getPath());
        // Both bitmaps are released only after the output file is written and read back.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (newb != null) {
            newb.recycle();
        }
        System.gc();
    }

    /**
     * base转位图
     *
     * @param base64Data
     * @return
     */
    private Bitmap base64ToBitMap(String base64Data) {
        // With a data-URI header, only the part after the first comma is decoded. A decode error
        // is caught and gives null, as does data that BitmapFactory cannot read as an image.
        String picData = base64Data;
        if (base64Data.contains(",")) {
            String[] strArr = base64Data.split(",");
            picData = strArr[1];
        }
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(picData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 文件转base64
     *
     * @param filePath
     * @return
     */
    private String file2Base64(String filePath) {
        // Returns "" for an empty path and null when the file cannot be opened or read.
        // Base64.DEFAULT inserts line breaks into the encoded text.
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(filePath);
            data = new byte[in.available()];
            in.read(data);
            //base64 encode
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Results of the latest waterMarkBitmap call. path and base64String are reset to "" at its
     * start, but file and fileSize keep their old values when it returns early.
     */
    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public String getBase64String() {
        return base64String;
    }

    public int getFileSize() {
        return fileSize;
    }

    private int dp2px(float dipValue) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, dm);
    }

    /**
     * Converts sp to pixels with the display's scaled density, truncating the fraction.
     */
    private int sp2px(final int spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, mContext.getResources().getDisplayMetrics());
    }

    /**
     * 根据文字内容和画笔返回宽度
     *
     * @param str
     * @param paint
     * @return
     */
    private float getFontWidth(String str, TextPaint paint) {
        // Bounding-box width of the whole string on one line, without wrapping, so it can exceed
        // the layout width.
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        return bounds.width();
    }

    /**
     * 添加图片水印的水印方法
     *
     * @param context          上下文
     * @param bitmapWidth      图片宽度
     * @param bitmapHeight     图片高度
     * @param isFullScreenMark 是否是全屏大图布局
     * @param bitmap           需要被添加水印的原图
     * @return
     */
    private Bitmap getMarkTextBitmap(Context context, int bitmapWidth, int bitmapHeight, boolean isFullScreenMark, Bitmap bitmap) {


        // Both branches use 75 dp line spacing; the flag only chooses between the configured font
        // size and 54 sp.
        float textSize = 0;
        float lineSpace = 0;
        if (isFullScreenMark) {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text_font, context.getResources().getDisplayMetrics());
            lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());
        } else {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18 * 3, context.getResources().getDisplayMetrics());
            lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());
        }


        //根据宽高确定画笔开始位置
        int gradientLine = (int) ((bitmapWidth) > (bitmapHeight) ? Math.sqrt((bitmapWidth) * (bitmapWidth) * 2) : Math.sqrt((bitmapHeight) * (bitmapHeight) * 2));
//获取水印文字的宽高
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect textBounds = new Rect();
        paint.setTextSize(textSize);
        paint.getTextBounds(rotateStr, 0, rotateStr.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();
        try {
            Canvas canvas = new Canvas(bitmap);
            //画布透明
            canvas.drawColor(Color.TRANSPARENT);

            //画笔颜色和透明度
            paint.setColor(text_color);
            // Alpha 76 of 255 makes the pattern about 30 percent opaque.
            paint.setAlpha(76);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            //根据图片长宽绘制起始位置
            if ((bitmapWidth) > (bitmapHeight)) {
                // Shifts the origin so the grid, once rotated 45°, spans the image. With width
                // 1000, 150 px line spacing and diagonal 1414, the shift is (564, -564).
                canvas.translate(gradientLine + lineSpace - (bitmapWidth), (bitmapWidth) - lineSpace - gradientLine);
            } else {
                canvas.translate(gradientLine + lineSpace - (bitmapHeight), (bitmapHeight) - lineSpace - gradientLine);
            }
            canvas.rotate(45);
            int x = 0, y = 0;
            int i = 0;
            // Fills columns across the diagonal; within a column, every second row is shifted by
            // half the text width to stagger it. The row counter resets per column, so every
            // column repeats the same pattern.
            while (x <= gradientLine) {
                while (y <= gradientLine) {
                    //交错显示文字位置
                    if (i % 2 == 0) {
                        canvas.drawText(rotateStr, x, y, paint);
                    } else {
                        canvas.drawText(rotateStr, x + textWidth / 2, y, paint);
                    }
                    y += lineSpace + textHeight;
                    i++;
                }
                y = 0;
                i = 0;
                x += lineSpace + textWidth;
            }

            canvas.save();
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the bitmap is recycled and null is returned instead of the drawn
            // image.
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * Copies backBitMap onto a new full-size bitmap and draws the wrapped text with its top-left
     * at (pointX, pointY). The input bitmap is left unchanged. The wrap width is reduced by
     * marginLeft only in "icon" mode.
     */
    private Bitmap textWrap(Bitmap backBitMap, TextPaint textPaint, String string, int pointX, int pointY, int marginLeft) {
        final int backBitMapWidth = backBitMap.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(backBitMapWidth, backBitMap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(backBitMap, 0, 0, null);
        //创建个文本构造器将要绘制的文本传入，把TextPaint也传入
        StaticLayout staticLayout;
        if (iconType.equals("icon")) {
            staticLayout = new StaticLayout(string, textPaint, backBitMapWidth - x * 2 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        } else {
            staticLayout = new StaticLayout(string, textPaint, backBitMapWidth - x * 2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        }

        canvas.translate(pointX, pointY);
        staticLayout.draw(canvas);
        canvas.save();
        return bitmap;
    }

}
