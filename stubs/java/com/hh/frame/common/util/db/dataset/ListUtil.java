/*
 * Stand-in for the maker's helper library (com.hh.frame.common), which no registry serves:
 * only the members this project calls.
 */
package com.hh.frame.common.util.db.dataset;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {

    /** The list's elements in their order, each once. */
    public static <T> Set<T> toSet(List<T> list) {
        return new LinkedHashSet<>(list);
    }

    /**
     * One column of rows whose first row is the header of labels; the header cell stays at index 0.
     */
    public static List<String> getColumn(List<List<String>> rows, String label) {
        int index = rows.get(0).indexOf(label);
        List<String> column = new ArrayList<>();
        for (List<String> row : rows) {
            column.add(row.get(index));
        }
        return column;
    }
}
