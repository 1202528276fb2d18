/*
 * Each page keeps its TrackedData in the fragment arguments, so the data is saved and restored
 * together with the fragment. getTrackedDataObservable waits for the host activity's lock
 * observable to report true before reading that data. The remaining methods forward to the host
 * activity and do nothing when the host is not a BaseActivity or, for the bottom-menu actions, a
 * MainActivity.
 */
package com.garvarix.passwallet.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvarix.passwallet.data.pass.model.TrackedData;
import com.garvarix.passwallet.ui.main.MainActivity;

import io.reactivex.Observable;
import snackbar.ErrorSnackbar;

/**
 * Base class of the main screen's pages: holds the pass list (store, type, filter) the page shows.
 */
public abstract class BaseFragment extends Fragment {

    private static final String KEY_TRACKED_DATA = "trackedData";

    @Nullable
    public TrackedData getTrackedData() {
        Bundle args = getArguments();
        // Returns null when no arguments exist or nothing was stored under the key; a stored value
        // that is not a TrackedData fails the cast.
        return args == null ? null : (TrackedData) args.getSerializable(KEY_TRACKED_DATA);
    }

    public void setTrackedData(@Nullable TrackedData trackedData) {
        Bundle args = getArguments();
        // Arguments are created on first use. setArguments is rejected once the fragment's state
        // is saved, so the first call must come before that.
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        // Storing null keeps the key, but getTrackedData then returns null.
        args.putSerializable(KEY_TRACKED_DATA, trackedData);
    }

    public void onTrackedDataChanged(TrackedData trackedData) {
        // Delegates to changeTackedData, which by default only stores the value; subclasses can
        // override either step.
        changeTackedData(trackedData);
    }

    public void changeTackedData(TrackedData trackedData) {
        setTrackedData(trackedData);
    }

    /** Emits once the activity is unlocked (the app's stores are ready). */
    @Nullable
    public Observable<Boolean> observeLock() {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return null;
        }
        // filter drops false values and take(1) completes after the first true, so a subscriber
        // gets at most one value. The method returns null when no BaseActivity hosts the fragment,
        // e.g. while it is detached.
        return activity.getLockObservable().filter(ready -> ready).take(1);
    }

    /** Emits the page's tracked data once the activity is unlocked. */
    @Nullable
    public Observable<TrackedData> getTrackedDataObservable() {
        Observable<Boolean> lock = observeLock();
        if (lock == null) {
            return null;
        }
        return lock.flatMap(ready -> {
            // The data is read when the lock opens, not at subscription, so a value set in between
            // is seen; if no data is stored, the observable completes without emitting.
            TrackedData data = getTrackedData();
            return data == null ? Observable.<TrackedData>empty() : Observable.just(data);
        });
    }

    @Nullable
    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        // Null while detached or when hosted by another activity type; the callers below then skip
        // their action.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public void showNoInternetAlert() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.showNoInternetAlert();
        }
    }

    public void hideSnackbar() {
        // A static call, not tied to this fragment or its activity.
        ErrorSnackbar.dismiss();
    }

    public void askLocationPermission() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.checkLocationPermissions(null);
        }
    }

    /** Bottom menu, second button: the side menu. */
    public void openSecondDestination() {
        // The bottom-menu actions work only inside MainActivity and are silently ignored under any
        // other host.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSideMenu();
        }
    }

    /** Bottom menu, third button: scan a barcode. */
    public void openThirdDestination() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).scanCode();
        }
    }

    /** Bottom menu, fourth button: import from the device. */
    public void openFourthDestination() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showScanDeviceDialog();
        }
    }
}
