/*
 * Exposes image watermarking to uni-app JavaScript. addWaterForPath and addWaterForBase64 read a
 * "photos" array and reset the per-call settings through configParams. They then pass each photo
 * and its content items to one shared WaterMaker, reading its getPath and getBase64String results
 * before the next photo overwrites them. Results are gathered in input order into a JSON array of
 * {path, base64} objects and sent to the callback once. When outputPath is false, the produced
 * file is deleted and an empty path is returned instead.
 */
package com.android.unipluginpicturewater;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureWaterModule extends UniModule {

    /***
     * 完成图片水印方法
     ***/
    WaterMaker waterMaker;
    /**
     * These four fields are rewritten by configParams at the start of every add call, so each call
     * works only with its own options and never with those of an earlier call.
     */
    private JSONObject configOption;
    private boolean rotateWater;
    private boolean outputPath;
    private float compressSize;
    private final String TAG = "PictureWaterModule";
    private final String prefixStr = "data:image/png;base64,";

    /*获取权限*/
    @UniJSMethod
    public void getPermission() {
        ((Activity) mUniSDKInstance.getContext()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
    }

    //返回授权状态
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 99:
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                break;
            default:
                break;
        }
    }

    @UniJSMethod(uiThread = false)
    public long sizeAtPath(String filePath) {
        // Asks the uni-app instance to resolve the given path as a file-scheme URI, then strips
        // the scheme so java.io.File gets a plain path; File.length gives 0 when nothing exists
        // there.
        String imagPath = mUniSDKInstance.rewriteUri(Uri.parse(filePath), "file").toString();
        imagPath = filtrationPath(imagPath);
        File file = new File(imagPath);
        return file.length();
    }

    /**
     * 照片加水印方法
     * 传一个JSONArray 进来
     *
     * @param options       配置保存示例{
     *                      "photos": [
     *                      {
     *                      "path": "d:/photo.png",
     *                      "contents": [
     *                      {
     *                      "text": "文本水印内容",
     *                      "icon": "d:/icon.png",
     *                      },
     *                      {
     *                      "text": "文本水印内容",
     *                      "icon": "d:/icon.png",
     *                      }
     *                      ]
     *                      }
     *                      ],
     *                      "configStyle":{
     *                      "textColor": "#ffffff"
     *                      "fontSize": 14
     *                      "decorate": point | icon
     *                      },
     *                      "rotateWater": true | false,
     *                      "RotateCustomText":"",
     *                      "outputPath": true | false,
     *                      "compressSize":1,
     *                      "waterType":"leftBottom",
     *                      },
     * @param jsCallback 回调方法，返回照片地址，base64 ，排序和传入一致
     */
    @UniJSMethod(uiThread = true)
    public void addWaterForPath(JSONObject options, UniJSCallback jsCallback) {
        // "photos" is indexed directly by the loop below, so the option must be present and hold
        // an array of objects.
        final JSONArray sourceArray = options.getJSONArray("photos");
        // Must run before the loop because it creates the shared WaterMaker on first use and sets
        // the flags read for every photo.
        configParams(options);
        JSONArray list = new JSONArray();
        for (int p = 0; p < sourceArray.size(); p++) {
            JSONObject photoObj = (JSONObject) sourceArray.get(p);

            Uri uri = mUniSDKInstance.rewriteUri(Uri.parse(photoObj.getString("path")), "file");

            // A photo without "contents" gets an empty list, so only the rotated pattern (if
            // enabled) is drawn on it.
            final List<JSONObject> contents = new ArrayList<>();
            if (photoObj.containsKey("contents")) {
                JSONArray contentArray = photoObj.getJSONArray("contents");

                for (int i = 0; i < contentArray.size(); i++) {
                    JSONObject jsonObject = (JSONObject) contentArray.get(i);
                    contents.add(jsonObject);
                }
            }
            String path = filtrationPath(uri.toString());

            // false tells WaterMaker that path is a file path; the position name is mapped to 0–3,
            // with leftBottom (2) as the default.
            waterMaker.waterMarkBitmap(configOption, path, false, contents, rotateWater, positionType(options.getString("waterType")), options.getString("RotateCustomText"), compressSize);
            // WaterMaker clears path and base64 to "" when the image cannot be decoded, so such a
            // photo yields an empty path and a base64 value that is only the prefix.
            String finalPath = waterMaker.getPath();
            String base64 = prefixStr + (waterMaker.getBase64String());
            JSONObject map = new JSONObject();

            if (outputPath) {
                map.put("path", finalPath);
            } else {
                // With an empty path this returns false and deletes nothing.
                clearCacheWithFilePath(finalPath);
                map.put("path", "");
            }
            map.put("base64", base64);
            list.add(map);
        }
        // Sends the complete list once, with one entry per input photo in the same order.
        jsCallback.invokeAndKeepAlive(list);
    }

    /**
     * base64图片转水印
     *
     * @param options       配置保存示例{
     *                      "photos": [
     *                      {
     *                      "path": "xxxx" //base64字符串,
     *                      "contents": [
     *                      {
     *                      "text": "文本水印内容",
     *                      "icon": "d:/icon.png",
     *                      },
     *                      {
     *                      "text": "文本水印内容",
     *                      "icon": "d:/icon.png",
     *                      }
     *                      ]
     *                      }
     *                      ],
     *                      "configStyle":{
     *                      "textColor": "#ffffff"
     *                      "fontSize": 14
     *                      "decorate": point | icon
     *                      },
     *                      "rotateWater": true | false,
     *                      "RotateCustomText":"",
     *                      "outputPath": true | false,
     *                      "compressSize":1,
     *                      "waterType":"leftBottom,
     *                      },
     * @param jsCallback
     */
    @UniJSMethod(uiThread = true)
    public void addWaterForBase64(JSONObject options, UniJSCallback jsCallback) {
        final JSONArray sourceArray = options.getJSONArray("photos");
        configParams(options);
        JSONArray list = new JSONArray();
        for (int p = 0; p < sourceArray.size(); p++) {
            JSONObject photoObj = (JSONObject) sourceArray.get(p);
            final List<JSONObject> contents = new ArrayList<>();
            if (photoObj.containsKey("contents")) {
                JSONArray contentArray = photoObj.getJSONArray("contents");
                for (int i = 0; i < contentArray.size(); i++) {
                    JSONObject jsonObject = (JSONObject) contentArray.get(i);
                    contents.add(jsonObject);
                }
            }
            // Here "path" carries the image data itself, with or without a data-URI header, and
            // true makes WaterMaker decode it as base64.
            String base64path = photoObj.getString("path");
            waterMaker.waterMarkBitmap(configOption, base64path, true, contents, rotateWater, positionType(options.getString("waterType")), options.getString("RotateCustomText"), compressSize);
            String finalPath = waterMaker.getPath();
            String base64 = prefixStr + (waterMaker.getBase64String());
            JSONObject map = new JSONObject();

            if (outputPath) {
                map.put("path", finalPath);
            } else {
                clearCacheWithFilePath(finalPath);
                map.put("path", "");
            }
            map.put("base64", base64);
            list.add(map);
        }
        jsCallback.invokeAndKeepAlive(list);
    }


    /**
     * configOption stays null when "configStyle" is absent, and WaterMaker then applies defaults.
     * The boolean flags are set only when the key exists and is true. compressSize accepts only
     * positive values, so 0 or -2 leave it at 1, while 0.5 is used as given.
     */
    private void configParams(JSONObject options) {
        configOption = null;
        if (options.containsKey("configStyle") && options.getJSONObject("configStyle") != null) {
            configOption = options.getJSONObject("configStyle");
        }
        if (waterMaker == null) {
            // Created once and reused, so WaterMaker's style fields carry over between calls
            // unless new values are given.
            waterMaker = new WaterMaker(mUniSDKInstance.getContext());
        }
        rotateWater = false;
        if (options.containsKey("rotateWater") && options.getBooleanValue("rotateWater")) {
            rotateWater = true;
        }
        outputPath = false;
        if (options.containsKey("outputPath") && options.getBooleanValue("outputPath")) {
            outputPath = true;
        }
        compressSize = 1;
        if (options.containsKey("compressSize") && options.getFloatValue("compressSize") > 0) {
            compressSize = options.getFloatValue("compressSize");
        }
    }

    /**
     * 清除缓存
     *
     * @param filePath
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean clearCacheWithFilePath(String filePath) {
        // Returns false for null or empty input and for a missing file; otherwise it returns
        // whether File.delete succeeded.
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        } else {

            return false;
        }
    }

    private String filtrationPath(String url) {
        String resultUrl = url;
        if (resultUrl.startsWith("file:///")) {
            resultUrl = resultUrl.replace("file:///", "/");
        } else if (resultUrl.startsWith("file://")) {
            resultUrl = resultUrl.replace("file://", "/");
        } else if (resultUrl.startsWith("file:/")) {
            resultUrl = resultUrl.replace("file:/", "/");
        }
        return resultUrl;
    }

    /**
     * Maps leftTop to 0, rightTop to 1, leftBottom to 2 and rightBottom to 3; null, empty or
     * unknown names give 2.
     */
    private int positionType(String positionType) {
        int type = 2;
        if (positionType == null || TextUtils.isEmpty(positionType)){
            return type;
        }
        if (positionType.equals("leftBottom")) {
            type = 2;
        } else if (positionType.equals("leftTop")) {
            type = 0;
        } else if (positionType.equals("rightTop")){
            type = 1;
        } else if (positionType.equals("rightBottom")) {
            type = 3;
        }
        return type;
    }
}
