/*
 * Declares a runtime-retained, inherited annotation usable on types, methods and other
 * annotations, holding one config string that defaults to empty.
 */
package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Retryable {
    String config() default "";
}
