/*
 * Marker subtype of Topic adding no methods; NOTIFY and ReplyTopic implement it.
 */
package com.meltatia.api;

public interface ReadOnlyTopic extends Topic {
}
