package com.elranex.eap.util.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers, mostly for the Iterable results of the repositories.
 *
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @param iterable  elements, may be null.
     * @return  a new list of the elements in iteration order, empty for null.
     */
    public static <T> List<T> toList(Iterable<T> iterable) {
        // Always a new list, so callers may change it without touching the source.
        List<T> list = new ArrayList<T>();
        if (iterable != null) {
            for (T t : iterable) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * joins elements with "," in iteration order, e.g. the permissions of a role.
     *
     * @param items elements, may be null.
     * @return  the joined text, "" for null or no elements.
     */
    public static String convertSetToString(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // The separator goes before every element but the first.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // A null element appears as "null".
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
