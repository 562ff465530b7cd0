package com.meltatia.executor;

import java.util.concurrent.ExecutorService;

/**
 * The platform executor contract; adds nothing to ExecutorService.
 */
public interface PlatformExecutorService extends ExecutorService {
}
