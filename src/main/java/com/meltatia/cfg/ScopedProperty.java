package com.meltatia.cfg;

import com.netflix.archaius.api.Property;

/**
 * Property which can additionally be resolved within a scope via {@link #get(String)}.
 *
 * @param <T>
 * 	type of property
 */
public interface ScopedProperty<T> extends Property<T> {

  /**
   * Returns the property scoped to some dynamic sub-path.
   * 
   * @param scope
   * 	- dynamic sub-path.
   *
   * @return current value.
   */
  T get(String scope);
}
