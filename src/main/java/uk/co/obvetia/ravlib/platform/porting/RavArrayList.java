/*
 * Raw ArrayList with count and getCount, both returning size().
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "serial"})
public class RavArrayList extends ArrayList {
    public int count() {
        return size();
    }

    public int getCount() {
        return size();
    }
}
