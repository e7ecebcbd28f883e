package com.welviro.sdk.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that UIUtils.connectUIOutlets fills with the view of the given id. An id of 0
 * leaves the field alone; a required outlet whose view is missing makes the binding fail.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIOutlet {
    int value() default 0;

    boolean required() default true;
}
