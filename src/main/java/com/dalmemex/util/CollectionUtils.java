package com.dalmemex.util;

import java.util.Collection;

/**
 * Null-safe collection checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
