/*
 * Runtime-retained marker that names a parameter for reflection; the State, Verify and Login
 * constructors in AuthUri label their parameters with it.
 */
package com.zalsavel.android.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Names the annotated parameter.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParameterName {
    String name();
}
