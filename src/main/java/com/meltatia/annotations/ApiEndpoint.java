/*
 * Declares a runtime-retained annotation for methods and types whose attributes all default to an
 * empty string, an empty array or false, so a bare @ApiEndpoint sets none of them.
 */
package com.meltatia.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiEndpoint {
    String traceHeader() default "";

    String metricsUri() default "";

    boolean obfuscateRequestBody() default false;

    boolean doNotPrintResponseBody() default false;

    String ipWhitelistKey() default "";

    String rateBarrierKey() default "";

    String rateLimiterKey() default "";

    String siteVerifyEnforceKey() default "";

    // Nested Tag annotations, each carrying a required key and value pair.
    Tag[] metricTags() default {};

    String[] headersToMask() default {};

    String[] queryParamsToMask() default {};
}
