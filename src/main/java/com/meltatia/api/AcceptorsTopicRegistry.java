/*
 * Resolves topics by name from an immutable list copied once in the constructor, so later changes
 * to the source collections are not seen.
 */
package com.meltatia.api;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AcceptorsTopicRegistry implements TopicRegistry {
    private final Collection<Topic> union;

    public AcceptorsTopicRegistry(Collection<Topic> topics) {
        union = ImmutableList.copyOf(topics);
    }

    public AcceptorsTopicRegistry(Iterable<Topic> topics) {
        union = ImmutableList.copyOf(topics);
    }

    public AcceptorsTopicRegistry(Iterable<Topic> topics1, Iterable<Topic> topics2) {
        // CollectionUtils.union keeps each element as often as its larger count in either input,
        // so a topic present in both inputs appears once.
        union = ImmutableList.copyOf(CollectionUtils.union(topics1, topics2));
    }

    @Override
    public Topic forName(String name) {
        Iterator<Topic> it = union.iterator();
        while (it.hasNext()) {
            Topic next = it.next();
            String qualifier = next.name().toString();
            if (StringUtils.equals(qualifier, name))
                return next;
        }
        throw new IllegalArgumentException("unknown topic: " + name);
    }
}
