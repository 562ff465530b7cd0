/*
 * A base for components that receive a Bootstrap. It stores the injected instance, rejects null,
 * and gives each subclass a logger named after its runtime class.
 */
package com.meltatia.boot;

import java.util.Objects;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBootstrapAware implements BootstrapAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Bootstrap bootstrap;

    @Override
    @OverridingMethodsMustInvokeSuper
    public void setBootstrap(Bootstrap bootstrap) throws Throwable {
        // requireNonNull throws NullPointerException on null before assignment, so the field keeps
        // its earlier value.
        this.bootstrap = Objects.requireNonNull(bootstrap);
    }
}
