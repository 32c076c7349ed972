/*
 * Stand-in for the uni-app host SDK, which no registry here serves: the host that loads
 * this plugin supplies the real class. Only the members that the plugin calls.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** What the host hands a module as mUniSDKInstance. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Turns a plain path, or a URI that already has a scheme, into a URI of that scheme. */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() != null) {
            return uri;
        }
        return "file".equals(type) ? Uri.fromFile(new File(uri.getPath())) : uri;
    }
}
