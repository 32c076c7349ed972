/*
 * Exercises PictureWaterModule under Robolectric: each test saves solid or noisy bitmaps as PNGs
 * in the activity cache directory, passes JSON options to a module method, then decodes the base64
 * image handed to the callback and counts pixels inside quadrant rectangles to find where text or
 * icons were drawn. setUp gives every test a fresh Activity and module with mUniSDKInstance set as
 * the host would, and the helpers at the end save, decode and count.
 */
package com.android.unipluginpicturewater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PictureWaterModuleTest {
    /**
     * Halving 400 by 300 gives 200 by 150 quadrants, small enough to scan pixel by pixel.
     */
    private static final int W = 400, H = 300;
    /**
     * Red 0 and blue 96 mean no background pixel passes the white test or the red-above-40 test,
     * so every hit comes from drawn marks.
     */
    private static final int BACKGROUND = Color.rgb(0, 0, 96);
    /**
     * Right and bottom edges are exclusive in countPixels, so LEFT_TOP spans x 0 to 199 and y 0 to
     * 149 and the four quadrants tile the image without overlap.
     */
    private static final Rect LEFT_TOP = new Rect(0, 0, W / 2, H / 2), RIGHT_TOP = new Rect(W / 2, 0, W, H / 2),
            LEFT_BOTTOM = new Rect(0, H / 2, W / 2, H), RIGHT_BOTTOM = new Rect(W / 2, H / 2, W, H);

    private Activity activity;
    private PictureWaterModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PictureWaterModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @Test
    public void addWaterForPathReturnsTheWatermarkedPhoto() throws IOException {
        String photo = save(solid(BACKGROUND), "photo.png");
        JSONObject result = addWaterForPath("{photos:[{path:'file://" + photo + "',contents:[{text:'WWWW'}]}],"
                + "configStyle:{fontSize:40},outputPath:true}");

        File file = new File(result.getString("path"));
        assertTrue(file.exists());
        Bitmap marked = decode(result.getString("base64"));
        assertEquals(W, marked.getWidth());
        assertTrue(whitePixels(marked, LEFT_BOTTOM) > 100);
        assertEquals(BitmapFactory.decodeFile(file.getPath()).getPixel(200, 20), marked.getPixel(200, 20));

        // A one-slot array lets the lambda store the result, since a captured local must be
        // effectively final.
        JSONArray[] list = new JSONArray[1];
        module.addWaterForPath(JSON.parseObject("{photos:[{path:'" + photo + "',contents:[{text:'WWWW'}]},{path:'" + photo + "'}],"
                + "configStyle:{fontSize:40},outputPath:true}"), data -> list[0] = (JSONArray) data);
        assertEquals(2, list[0].size());
        assertTrue(whitePixels(decode(list[0].getJSONObject(0).getString("base64")), LEFT_BOTTOM) > 100);
        assertEquals(0, whitePixels(decode(list[0].getJSONObject(1).getString("base64")), LEFT_BOTTOM));
        assertTrue(new File(list[0].getJSONObject(0).getString("path")).exists());
    }

    @Test
    public void addWaterForBase64ReturnsTheWatermarkedPhoto() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(BACKGROUND).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The data URI goes in the path field; the result then carries an empty path and the
        // rightTop text lands in the upper-right quadrant.
        String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        JSONObject options = JSON.parseObject("{photos:[{contents:[{text:'WWWW'}]}],configStyle:{fontSize:40},waterType:'rightTop'}");
        options.getJSONArray("photos").getJSONObject(0).put("path", data);
        JSONObject[] result = new JSONObject[1];
        module.addWaterForBase64(options, list -> result[0] = ((JSONArray) list).getJSONObject(0));

        assertEquals("", result[0].getString("path"));
        assertTrue(whitePixels(decode(result[0].getString("base64")), RIGHT_TOP) > 100);

        // Removing contents from the same options must leave the whole image free of white pixels.
        options.getJSONArray("photos").getJSONObject(0).remove("contents");
        module.addWaterForBase64(options, list -> result[0] = ((JSONArray) list).getJSONObject(0));
        assertEquals(0, whitePixels(decode(result[0].getString("base64")), new Rect(0, 0, W, H)));
    }

    @Test
    public void sizeAtPathGivesTheFileSize() throws Exception {
        String photo = save(solid(BACKGROUND), "size.png");
        assertEquals(new File(photo).length(), module.sizeAtPath(photo));
        assertEquals(new File(photo).length(), module.sizeAtPath("file://" + photo));
        // uiThread false makes the call synchronous with its return value reaching the script,
        // which is why these results come back directly rather than by callback.
        assertFalse(uiThread("sizeAtPath", String.class));
    }

    @Test
    public void clearCacheWithFilePathDeletesTheFile() throws Exception {
        String photo = save(solid(BACKGROUND), "clear.png");
        assertTrue(module.clearCacheWithFilePath(photo));
        assertFalse(new File(photo).exists());
        // A second delete of the same file, and an empty path, both report false.
        assertFalse(module.clearCacheWithFilePath(photo));
        assertFalse(module.clearCacheWithFilePath(""));
        assertFalse(uiThread("clearCacheWithFilePath", String.class));
    }

    @Test
    public void getPermissionAsksTheActivityForStorage() {
        module.getPermission();
        // Only the last request is read, so this checks code 99 and that storage read access is
        // the first permission asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void eachWaterTypePutsTheTextInItsCorner() throws IOException {
        String photo = save(solid(BACKGROUND), "corner.png");
        Rect[] corners = {LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT_BOTTOM};
        // The fifth pair maps an empty waterType to LEFT_BOTTOM, so an empty type is expected to
        // fall back to the lower-left corner.
        String[] types = {"leftTop", "rightTop", "leftBottom", "rightBottom", ""};
        for (int t = 0; t < types.length; t++) {
            Bitmap marked = decode(addWaterForPath("{photos:[{path:'" + photo + "',contents:[{text:'WWWW'}]}],"
                    + "configStyle:{fontSize:40},waterType:'" + types[t] + "'}").getString("base64"));
            for (Rect corner : corners) {
                int white = whitePixels(marked, corner);
                // == compares references, which works because each corner is one shared Rect; the
                // chosen quadrant needs over 100 white pixels and every other quadrant none.
                assertTrue(types[t] + " " + corner, corner == corners[t] ? white > 100 : white == 0);
            }
        }
    }

    @Test
    public void decorateIconDrawsTheIconBesideTheText() throws IOException {
        String photo = save(solid(BACKGROUND), "icon-photo.png");
        // A 30 by 30 solid red icon with leftTop placement is expected to cover (35,65), with the
        // text between x 60 and 199, rows 50 to 99.
        Bitmap red = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String icon = save(red, "icon.png");
        Bitmap marked = decode(addWaterForPath("{photos:[{path:'" + photo + "',contents:[{text:'WWWW',icon:'" + icon + "'}]}],"
                + "configStyle:{decorate:'icon',fontSize:40},waterType:'leftTop'}").getString("base64"));

        int pixel = marked.getPixel(35, 65);
        // Blue below 60 tells the icon apart from the background, whose blue is 96.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        assertTrue(whitePixels(marked, new Rect(60, 50, 200, 100)) > 100);

        // An icon path that does not exist must not stop the text from being drawn in the
        // upper-left quadrant.
        marked = decode(addWaterForPath("{photos:[{path:'" + photo + "',contents:[{text:'WWWW',icon:'/no/such/icon.png'}]}],"
                + "configStyle:{decorate:'icon',fontSize:40},waterType:'leftTop'}").getString("base64"));
        assertTrue(whitePixels(marked, LEFT_TOP) > 100);
    }

    @Test
    public void rotateWaterRepeatsTheTextAcrossThePhoto() throws IOException {
        String photo = save(solid(BACKGROUND), "rotate.png");
        String custom = addWaterForPath("{photos:[{path:'" + photo + "'}],rotateWater:true,"
                + "RotateCustomText:'REPEATED MARK',configStyle:{fontSize:30}}").getString("base64");
        Bitmap marked = decode(custom);
        for (Rect corner : new Rect[]{LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM}) {
            // The looser red-above-40 test counts any drawn pixel against the red-0 background;
            // over 50 per quadrant shows the text covers the whole photo.
            assertTrue(corner.toString(), countPixels(marked, corner, p -> Color.red(p) > 40) > 50);
        }
        // Leaving out RotateCustomText must change the output, so the custom string replaces the
        // default text.
        assertNotEquals(custom, addWaterForPath("{photos:[{path:'" + photo + "'}],rotateWater:true,configStyle:{fontSize:30}}").getString("base64"));
    }

    @Test
    public void compressSizeBoundsTheFileSize() throws IOException {
        // Random colours make the JPEG hard to shrink, so quality must drop before it fits; seed 1
        // keeps pixels and sizes the same on every run.
        Bitmap noise = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        String photo = save(noise, "noise.png");
        long small = new File(addWaterForPath("{photos:[{path:'" + photo + "'}],compressSize:0.05,outputPath:true}").getString("path")).length();
        long byDefault = new File(addWaterForPath("{photos:[{path:'" + photo + "'}],compressSize:0,outputPath:true}").getString("path")).length();
        // compressSize counts megabytes: 0.05 allows at most 52428.8 bytes, and 0 is expected to
        // use a 1048576-byte default, still landing above the 0.05 bound.
        assertTrue(small <= 0.05 * 1024 * 1024);
        assertTrue(byDefault <= 1024 * 1024 && byDefault > 0.05 * 1024 * 1024);
    }

    @Test
    public void outputPathFalseDeletesTheFile() throws IOException {
        String photo = save(solid(BACKGROUND), "nooutput.png");
        JSONObject result = addWaterForPath("{photos:[{path:'" + photo + "',contents:[{text:'WWWW'}]}]}");
        assertEquals("", result.getString("path"));
        // Without outputPath the path field is empty and the file at waterMaker.getPath() must
        // already be gone.
        assertFalse(new File(module.waterMaker.getPath()).exists());
    }

    @Test
    public void aPhotoWithNoContentsComesBackUnmarked() throws IOException {
        String photo = save(solid(BACKGROUND), "plain.png");
        Bitmap marked = decode(addWaterForPath("{photos:[{path:'" + photo + "'}]}").getString("base64"));
        assertEquals(0, whitePixels(marked, new Rect(0, 0, W, H)));
    }

    @Test
    public void equalCallsWithoutConfigStyleGiveEqualImagesFromTheDefaults() throws IOException {
        String photo = save(solid(BACKGROUND), "noconfig.png");
        String options = "{photos:[{path:'" + photo + "',contents:[{text:'no config'}]}],waterType:'leftTop'}";
        String first = addWaterForPath(options).getString("base64");
        // Equal calls must give identical base64; with the default style the text sits in rows 50
        // to 79, leaving the top 50 rows free of white.
        assertEquals(first, addWaterForPath(options).getString("base64"));
        Bitmap marked = decode(first);
        assertEquals(0, whitePixels(marked, new Rect(0, 0, W, 50)));
        assertTrue(whitePixels(marked, new Rect(0, 50, W, 80)) > 20);
    }

    /**
     * Returns the first object of the JSONArray the callback receives; result stays null unless
     * the module calls back before returning.
     */
    private JSONObject addWaterForPath(String options) {
        JSONObject[] result = new JSONObject[1];
        module.addWaterForPath(JSON.parseObject(options), list -> result[0] = ((JSONArray) list).getJSONObject(0));
        return result[0];
    }

    private static boolean uiThread(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Reads the uiThread flag of the public method with these parameter types.
        return PictureWaterModule.class.getMethod(name, parameterTypes).getAnnotation(UniJSMethod.class).uiThread();
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private String save(Bitmap bitmap, String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the saved file decodes back to exactly the bitmap's pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Bitmap decode(String base64) {
        // Drops everything up to the first comma, removing a data-URI prefix; with no comma
        // indexOf gives -1 and the whole string is decoded.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static int whitePixels(Bitmap bitmap, Rect area) {
        // Near-white, each channel above 200, so blended text edges still count.
        return countPixels(bitmap, area, p -> Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200);
    }

    private static int countPixels(Bitmap bitmap, Rect area, java.util.function.IntPredicate test) {
        int count = 0;
        // Scans rows top to bottom; a 200 by 150 quadrant checks 30000 pixels.
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (test.test(bitmap.getPixel(x, y))) {
                    count++;
                }
            }
        }
        return count;
    }
}
