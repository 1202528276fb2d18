/*
 * Engine for the SDK's pass store, built on PassWalletSdk2. After initialise or reinitialise it
 * joins the push engine's listeners when push is enabled. It counts passes per type and keeps the
 * last update time in a private SharedPreferences file. It also groups duplicate passes through an
 * adapter that turns SdkPass into Pass, and holds an import listener that asks for a forced
 * passbook refresh when an import ends and the device is online.
 */
package com.garvarix.passwallet.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.notification.remote.PushEngine;

import java.util.ArrayList;
import java.util.Date;

import app.autoimport.AutoImportEngine;
import app.push.PassPushManager;
import app.connectivity.ConnectivityChecker;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

import com.garvarix.passwallet.sdk.datatype.PassLocation;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class SdkPassStore extends PassWalletSdk2 {

  public Date lastUpdate = null;

  @Override
  public synchronized void reinitialise() {
    super.reinitialise();
    if (PushEngine.Companion.isEnabled()) {
      PassPushManager.getPushEngine().addListener(this);
    }
  }

  @Override
  public void requestApiKey() {

  }

  public synchronized int[] countPassesByType(int bundleIndex, boolean flag) {
    // Has six slots indexed by pass type ordinal, so the type enum must have no more than six
    // constants. For example, passes of ordinals 0, 0 and 2 give [2,0,1,0,0,0]. With the flag true
    // and the ordinal 2 pass lacking locations, the result is [2,0,0,0,0,0].
    int[] counts = new int[6];
    int len = this.getPassCount(bundleIndex);
    for (int i = 0; i < len; i++) {
      SdkPass sp = this.getPassAt(i, bundleIndex);
      int type = sp.getPassType().ordinal();
      ArrayList<PassLocation> locs = sp.getLocations();
      // Do we need to split out location passes?
      if (flag && (locs == null || locs.size() <= 0)) {
        continue;
      }
      counts[type]++;
    }
    return counts;
  }

  // Resets the stored last update time to zero.
  public void clearLastUpdate() {
    Context ctx = AppContext.get();
    SharedPreferences prefs = ctx.getSharedPreferences("sp swipey pass activity", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    this.lastUpdate = new Date();
    long lu = 0;
    // Stores 0 under the same key that touchLastUpdate writes. apply writes to disk
    // asynchronously.
    edit.putLong("sp last update", lu);
    edit.apply();
  }

  public void touchLastUpdate() {
    Context ctx = AppContext.get();
    SharedPreferences prefs = ctx.getSharedPreferences("sp swipey pass activity", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    this.lastUpdate = new Date();
    // Saved as epoch milliseconds.
    long lu = this.lastUpdate.getTime();
    edit.putLong("sp last update", lu);
    edit.apply();
  }

  public boolean refreshPassbook(boolean force) {
    return PassbookController.getInstance().isLoadingAllowed(force);
  }

  public static void loadAllPasses(RavArrayList lrl) {
    // The adapter maps SdkPass entries to Pass before PassGrouper computes group keys and checks
    // whether passes can be grouped.
    PassStore.groupDuplicatePasses(lrl, new SdkPassAdapter(), false);
  }

  public static class SdkPassAdapter extends PassStore.PassGrouper {

    @Override
    public String getGroupKey(Object p) {
      return super.getGroupKey(toPass(p));
    }

    @Override
    public boolean isGroupable(Object p) {
      return super.isGroupable(toPass(p));
    }

    public final Pass toPass(Object p) {
      if (p instanceof SdkPass) {
        return PassWalletSdk.getInstance().toPass((SdkPass) p);
      } else if (p instanceof Pass) {
        return (Pass) p;
      }
      // Any other object reaches the superclass as null.
      return null;
    }
  }

  public final AutoImportEngine.ImportListener passbookListener = new AutoImportEngine.ImportListener() {
    @Override
    public void onProgressUpdate(int numberofpassesadded, int numberofpassesupdated) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onUpdateComplete(int errorCode) {
      try {
        // Removes itself first, so each registration reacts to one completion, and the errorCode
        // is not checked. Errors, including those from the refresh, are printed and not rethrown.
        AutoImportEngine.getInstance().removeListener(this);
        if (ConnectivityChecker.isConnected()) {
          // If there is a connection then refresh passbook
          refreshPassbook(true);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onProgressDetail(String passName, Pass pass) {
    }

    @Override
    public void onUpdate() {
    }
  };

  @Override
  public void initialise(final Context context, final String appId, final int passWidth, final int passHeight,
                         final String backupServer, final String primaryServer) {
    super.initialise(context, appId, passWidth, passHeight, backupServer, primaryServer);

    if (PushEngine.Companion.isEnabled()) {
      PassPushManager.getPushEngine().addListener(this);
    }
  }

  @Override
  public boolean isPassTypeAllowed(String passType) {
    // Accepts any non-null type, including an empty string.
    return passType != null;
  }
}
