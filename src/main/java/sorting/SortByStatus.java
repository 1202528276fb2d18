/*
 * Orders passes by getDateImported, smaller value first (e.g. 100 before 200), or reversed with
 * descending. Long.compare keeps large differences from overflowing.
 */
package sorting;

import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.Comparator;

public class SortByStatus implements Comparator<Object> {

    public final boolean descending;

    public SortByStatus(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Pass a = (Pass) o1;
        Pass b = (Pass) o2;
        int result = Long.compare(a.getDateImported(), b.getDateImported());
        return descending ? -result : result;
    }
}
