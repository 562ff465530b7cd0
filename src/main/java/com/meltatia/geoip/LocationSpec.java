/*
 * Accessors for country, state, city and remote IP, plus the raw result as R.
 */
package com.meltatia.geoip;

public interface LocationSpec<R> {

  boolean hasCountry();

  boolean hasCity();

  boolean hasState();

  String remoteIp();

  String country();

  String stateIso();

  String stateName();

  String city();

  R raw();
}
