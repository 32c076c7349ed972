/*
 * Stand-in for the uni-app host SDK, which no registry here serves: the host that loads
 * this plugin supplies the real class. Only the members that the plugin calls.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base class of a plugin module; the host creates the module and sets mUniSDKInstance. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
