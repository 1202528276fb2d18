/*
 * Holds one shared on/off state and pushes its changes to registered listeners, with getInstance
 * creating a PlatformObservableState on first use.
 */
package app.cache;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

import app.platform.PlatformObservableState;

public abstract class ObservableState {
    public interface StateListener {
        void onStateChanged(boolean newState);
    }
    public final RavArrayList listeners = new RavArrayList();
    public boolean active = false;

    public static ObservableState instance = null;

    public static ObservableState getInstance() {
        if (instance == null) instance = new PlatformObservableState();
        return instance;
    }

    public void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Runs onChanged on every call, even when the listener was already registered and is not
        // added again.
        onChanged();
    }

    public abstract void onChanged();

    public void setActive(boolean newState) {
        // Listeners are called in registration order, and only when the value actually changes.
        if (active != newState) {
            active = newState;
            for (int i = 0; i < listeners.size(); i++) {
                StateListener listener = (StateListener) listeners.get(i);
                listener.onStateChanged(newState);
            }
        }
    }
}
