/*
 * Stand-in for the uni-app host SDK, which no registry here serves: the host that loads
 * this plugin supplies the real class. Only the members that the plugin calls.
 */
package io.dcloud.feature.uniapp.bridge;

/** Hands a result back to the JavaScript side; the host supplies it with each call. */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
