package com.dalmemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Empties the list in place; null is ignored.
     */
    public static void resetList(List<?> list) {
        if (list != null) {
            list.clear();
        }
    }

    /**
     * A new list: the items of first, then those of second that are not in it yet (equals), each
     * once, in their order. Either list may be null.
     */
    public static <T> List<T> unionNonDuplicate(List<T> first, List<T> second) {
        List<T> union = new ArrayList<T>();
        for (List<T> list : new List[]{first, second}) {
            if (list == null)
                continue;
            for (T item : list) {
                if (!union.contains(item)) {
                    union.add(item);
                }
            }
        }
        return union;
    }
}
