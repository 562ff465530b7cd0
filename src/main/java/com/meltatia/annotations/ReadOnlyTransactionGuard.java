package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or method, indicating, that crud repository methods must not be invoked within the context of
 * read-write transaction.
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ReadOnlyTransactionGuard {

    // Implicitly public static final; each thread starts at FALSE, and a value set stays on that
    // thread until reset or removed.
    ThreadLocal<Boolean> READ_ONLY_MARKER = ThreadLocal.withInitial(() -> Boolean.FALSE);
}
