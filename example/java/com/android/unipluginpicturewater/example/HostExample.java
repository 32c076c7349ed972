package com.android.unipluginpicturewater.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.unipluginpicturewater.PictureWaterModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Does the uni-app host's part for one call, under Robolectric: creates the module, hands it an
 * SDK instance holding a real Activity, calls the @UniJSMethod that -Dmethod names with -Darg
 * (an options JSON file, a path, or nothing) and prints what the JavaScript side would receive.
 * Not a test: run it with mvn -q test -Dtest=HostExample -Dmethod=... -Darg=...
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void call() throws Exception {
        String name = System.getProperty("method");
        String arg = System.getProperty("arg");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureWaterModule module = new PictureWaterModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);

        for (Method method : PictureWaterModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            if (method.getParameterCount() == 2) {
                JSONObject options = JSON.parseObject(new String(Files.readAllBytes(Paths.get(arg)), "UTF-8"));
                UniJSCallback callback = data -> System.out.println(JSON.toJSONString(data));
                method.invoke(module, options, callback);
            } else if (method.getParameterCount() == 1) {
                System.out.println(JSON.toJSONString(method.invoke(module, arg)));
            } else {
                method.invoke(module);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("requestPermissions " + Arrays.toString(request.requestedPermissions) + " " + request.requestCode);
            }
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod named " + name);
    }
}
