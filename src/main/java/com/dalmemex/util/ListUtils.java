package com.dalmemex.util;

import java.util.List;

public class ListUtils {

    /**
     * Moves the item at index to the front, keeping the order of the others.
     */
    public static <T> void moveToTop(List<T> list, int index) {
        if (list != null && index > 0 && index < list.size()) {
            list.add(0, list.remove(index));
        }
    }
}
