/*
 * Sorts a raw list in place with a comparator, unchecked, keeping equal elements in their order.
 */
package com.garvarix.passwallet.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List list, Comparator comparator) {
        Collections.sort(list, comparator);
    }
}
