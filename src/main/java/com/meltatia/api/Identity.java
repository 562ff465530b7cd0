/*
 * Empty marker interface; it declares no methods or constants.
 */
package com.meltatia.api;

public interface Identity {
}
