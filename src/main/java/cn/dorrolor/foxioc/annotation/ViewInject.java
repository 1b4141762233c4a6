/*
 * Runtime field annotation that FoxIocActivity.injectViews reads by reflection; Animation-typed
 * fields are loaded as animations instead.
 */
package cn.dorrolor.foxioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field filled with the view of the given R.id once the layout is set or inflated, or with the
 * Animation of the given R.anim.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int id();
}
