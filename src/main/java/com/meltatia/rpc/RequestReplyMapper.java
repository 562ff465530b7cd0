/*
 * A contract that matches replies to pending requests by correlation id, via futures completed
 * normally, exceptionally or cleared.
 */
package com.meltatia.rpc;

import com.google.common.util.concurrent.SettableFuture;

import java.time.Duration;

public interface RequestReplyMapper<K, V> {
	
	SettableFuture<V> acquire (K correlationId, Duration timeout);
	
	void complete (K correlationId, V response);
	
	boolean contains (K correlationId);
	
	void completeExceptionally (K correlationId, Throwable exception);
	
	void clear ();
	
	int pendingCount ();
}
