/*
 * Orders passes by getFirstTitle, ignoring case, so "apple" comes before "Banana"; descending
 * reverses the sign of the result. Objects that are not a Pass throw ClassCastException.
 */
package sorting;

import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.Comparator;

public class SortByName implements Comparator<Object> {

    public final boolean descending;

    public SortByName(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Pass a = (Pass) o1;
        Pass b = (Pass) o2;
        int result = a.getFirstTitle().compareToIgnoreCase(b.getFirstTitle());
        return descending ? -result : result;
    }
}
