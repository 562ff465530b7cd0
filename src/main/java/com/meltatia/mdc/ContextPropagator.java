/*
 * Single callback that injects a context object of type T.
 */
package com.meltatia.mdc;

public interface ContextPropagator<T> {

  void injectContext(T context);
}
