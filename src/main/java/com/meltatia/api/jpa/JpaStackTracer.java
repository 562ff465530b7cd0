/*
 * StackTracer subtype that adds no methods of its own.
 */
package com.meltatia.api.jpa;

import com.meltatia.api.StackTracer;

public interface JpaStackTracer extends StackTracer {
}
