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

    /** Turns a plain path into a file URI; a URI that has a scheme stays as it is. */
    public Uri rewriteUri(Uri uri, String type) {
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(uri.getPath()));
    }
}
