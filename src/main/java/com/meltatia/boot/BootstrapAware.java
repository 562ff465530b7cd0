/*
 * A Spring Aware callback that hands a Bootstrap instance to a component.
 */
package com.meltatia.boot;

import org.springframework.beans.factory.Aware;

public interface BootstrapAware extends Aware {

    void setBootstrap(Bootstrap bootstrap) throws Throwable;
}
