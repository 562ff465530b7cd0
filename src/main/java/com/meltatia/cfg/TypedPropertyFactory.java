/*
 * Base for configuration holders whose public instance fields are Archaius Property objects, built
 * on a DynamicPropertyFactory. Reflection collects those fields into a map keyed by property key.
 * analyze compares that map with a properties file, and readFieldAsMap turns it into current
 * values. The put helpers copy raw config strings into an ImmutableMap builder.
 */
package com.meltatia.cfg;

import com.google.common.collect.ImmutableMap;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.config.CompositeConfig;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

import lombok.SneakyThrows;
import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public interface TypedPropertyFactory {

  public static final int PRIMARY_PORT = 8089, SECONDARY_PORT = 8091, TERTIARY_PORT = 8093;
  public static final String APPLICATION_PROPERTIES = "application.properties";

  DynamicPropertyFactory factory();

  String externalIp();

  Retry retry(Scheduler scheduler);

  default CompositeConfig cfg() {
    return factory().getConfig();
  }

  /**
   * Prints to stderr as unknown any file key that no field declares, and to stdout as toRemove any
   * key whose file value equals the property's current value as text, e.g. file "retries=3" with
   * current value 3.
   */
  @SuppressWarnings("rawtypes")
  default void analyze(URL url) throws Exception {
    Map<String, Property<?>> map = readFieldAsPropMap();
    Properties table = new Properties();
    try (InputStream io = url.openStream()) {
      table.load(io);
    }
    for (Map.Entry<Object, Object> it : table.entrySet()) {
      String key = it.getKey().toString(), value = it.getValue().toString();
      if (BooleanUtils.isFalse(map.containsKey(key))) {
        System.err.printf("unknown: %s%n", key);
        continue;
      }
      Property property = map.get(key);
      String current = Objects.toString(property.get());
      if (Objects.equals(current, value)) {
        System.out.printf("toRemove: %s%n", key);
      }
    }
  }

  default Map<String, Object> readFieldAsMap() {
    return readFieldAsPropMap().entrySet().stream().collect(HashMap::new, (m, it) -> m.put(it.getKey(), it.getValue().get()), HashMap::putAll);
  }

  /**
   * Every public non-static field, inherited ones included, must hold a Property because
   * readProperty casts it, and toMap throws IllegalStateException when two fields share a key.
   * Names of CloudOptions fields are then removed from the key map.
   */
  default Map<String, Property<?>> readFieldAsPropMap() {
    // @formatter:off
    Map<String, Property<?>> map = Arrays
        .stream(FieldUtils.getAllFields(getClass()))
        .filter(f -> Modifier.isPublic(f.getModifiers()))
        .filter(f -> !Modifier.isStatic(f.getModifiers()))
        .map(this::readProperty)
        .collect(Collectors.toMap(Property::getKey, Function.identity()));
    // exceptions
    Arrays.stream(FieldUtils.getAllFields(CloudOptions.class)).map(f -> f.getName()).forEach(map::remove);
    // @formatter:on
    return map;
  }

  @SneakyThrows
  private Property<?> readProperty(Field f) {
    return (Property<?>) FieldUtils.readField(f, this);
  }

  default void putValueIfPresent(String key, ImmutableMap.Builder<String, String> map) {
    if (factory().getConfig().containsKey(key)) {
      // requireNonNull throws if the key exists but getString yields null.
      String raw = Objects.requireNonNull(factory().getConfig().getString(key));
      map.put(key, raw);
    }
  }

  /**
   * Unlike putValueIfPresent, an absent key still gets an entry, using the non-null default.
   */
  default void putValue(String key, ImmutableMap.Builder<String, String> map, String defaultValue) {
    if (factory().getConfig().containsKey(key)) {
      String raw = Objects.requireNonNull(factory().getConfig().getString(key));
      map.put(key, raw);
    }
    else {
      map.put(key, Objects.requireNonNull(defaultValue));
    }
  }
}
