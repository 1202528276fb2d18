package app.listener;

import com.garvarix.passwallet.common.dataobjects.Pass;

/**
 * Contract for a pass loader: busy state, load requests, and a change hook that does nothing by
 * default.
 */
public interface PassListener {

    boolean isWorking();

    boolean requestLoad(Object queue, boolean force);

    default void notifyChanged(Pass pass, boolean force) {
    }
}
