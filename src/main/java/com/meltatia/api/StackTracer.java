/*
 * Returns captured stack frames for a thread as an immutable list, or drains them.
 */
package com.meltatia.api;

import com.google.common.collect.ImmutableList;

public interface StackTracer {
    ImmutableList<StackWalker.StackFrame> frames(Thread currentThread);

    void drainFrames(Thread currentThread);
}
