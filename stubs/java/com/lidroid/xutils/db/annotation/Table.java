// Stand-in for xUtils' @Table (outside code, not served): table name of an entity class for DbUtils.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /** Empty: the class's full name with '.' replaced by '_'. */
    String name() default "";
}
