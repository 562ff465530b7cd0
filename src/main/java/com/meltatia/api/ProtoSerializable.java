/*
 * Marker type for CloudEvent payload data; it adds no methods.
 */
package com.meltatia.api;

import io.cloudevents.CloudEventData;

public interface ProtoSerializable extends CloudEventData {
}
