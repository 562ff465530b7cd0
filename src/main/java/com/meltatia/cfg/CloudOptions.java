package com.meltatia.cfg;

/**
 * Cloud connection options; its field names are no application properties.
 */
public class CloudOptions {
}
