package app.listener;

import com.garvarix.passwallet.common.dataobjects.Pass;

/**
 * Callbacks for push settings: whether push is on, switching it, and a pass whose update URL
 * changed.
 */
public interface PushSettingListener {

    boolean isEnabled();

    void setPushEnabled(boolean enabled, boolean forced);

    void passUpdateUrlChanged(Pass oldPass, Pass newPass);
}
