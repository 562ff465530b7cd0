/*
 * Looks up a Topic by name; AcceptorsTopicRegistry throws on unknown names.
 */
package com.meltatia.api;

public interface TopicRegistry {
    Topic forName(String name);
}
