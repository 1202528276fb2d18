package app.listener;

import com.garvarix.passwallet.common.dataobjects.Pass;

/**
 * Callbacks for a pass update run: current of total, the pass being handled, and a final result
 * code.
 */
public interface PassUpdateProgressListener {

    void onProgressUpdate(int current, int total);

    void onProgressDetail(String name, Pass pass);

    void onUpdateComplete(int result);
}
