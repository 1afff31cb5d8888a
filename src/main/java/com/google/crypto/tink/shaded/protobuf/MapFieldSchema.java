package com.google.crypto.tink.shaded.protobuf;

import java.util.Map;

/**
 * All arguments are plain Object; nothing in these signatures checks their type.
 */
public interface MapFieldSchema {
    Map<?, ?> d(Object obj);

    MapEntryLite.Metadata<?, ?> forMapMetadata(Object obj);

    Map<?, ?> h(Object obj);

    int getSerializedSize(int i, Object obj, Object obj2);

    boolean isImmutable(Object obj);

    Object mergeFrom(Object obj, Object obj2);

    Object b(Object obj);

    Object e(Object obj);
}
