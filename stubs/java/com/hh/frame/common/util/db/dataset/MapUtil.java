/*
 * Stand-in for the maker's helper library (com.hh.frame.common), which no registry serves:
 * only the members this project calls.
 */
package com.hh.frame.common.util.db.dataset;

import java.util.Map;
import java.util.Objects;

public class MapUtil {

    /** Removes from map each entry whose value equals the value defaults holds for its key. */
    public static void removeSameValue(Map<String, String> map, Map<String, String> defaults) {
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            if (map.containsKey(e.getKey()) && Objects.equals(map.get(e.getKey()), e.getValue())) {
                map.remove(e.getKey());
            }
        }
    }
}
