/*
 * Merges PlatformExecutorService with ScheduledExecutorService, adding no methods of its own.
 */
package com.meltatia.boot;

import com.meltatia.executor.PlatformExecutorService;

import java.util.concurrent.ScheduledExecutorService;

public interface PlatformScheduledExecutorService extends PlatformExecutorService, ScheduledExecutorService {
}
