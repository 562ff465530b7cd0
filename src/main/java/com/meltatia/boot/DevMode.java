/*
 * Dev and prod flags, where isProdMode is always the negation of isDevMode.
 */
package com.meltatia.boot;

import org.apache.commons.lang3.BooleanUtils;

public interface DevMode {
    boolean isDevMode();

    default boolean isProdMode() {
        return BooleanUtils.isFalse(isDevMode());
    }
}
