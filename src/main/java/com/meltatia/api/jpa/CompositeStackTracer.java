/*
 * Iterable over several StackTracer instances, declaring no methods of its own.
 */
package com.meltatia.api.jpa;

import com.meltatia.api.StackTracer;

public interface CompositeStackTracer extends Iterable<StackTracer> {
}
