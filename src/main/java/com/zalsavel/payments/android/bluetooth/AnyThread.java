/*
 * Marker annotation for types, fields and methods, kept in source only and dropped from class
 * files.
 */
package com.zalsavel.payments.android.bluetooth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface AnyThread {
}
