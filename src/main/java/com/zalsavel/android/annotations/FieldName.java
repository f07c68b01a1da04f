/*
 * Runtime-retained marker that gives a field a name for reflection to read; it applies only to
 * fields.
 */
package com.zalsavel.android.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Names the annotated field.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldName {
    String name();
}
