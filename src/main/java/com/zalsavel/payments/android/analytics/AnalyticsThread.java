/*
 * Source-only marker annotation for types, fields and methods; the compiler discards it, so
 * nothing checks it at run time.
 */
package com.zalsavel.payments.android.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.SOURCE)
@Target( {ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface AnalyticsThread {
}
