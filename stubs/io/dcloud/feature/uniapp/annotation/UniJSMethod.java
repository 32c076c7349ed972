/*
 * Stand-in for the uni-app host SDK, which no registry here serves: the host that loads
 * this plugin supplies the real class. Only the members that the plugin calls.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that the JavaScript side may call by name. With uiThread = false the call is
 * synchronous and its return value reaches the script; otherwise it runs later on the UI thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
