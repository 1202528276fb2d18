// Stand-in for the Dropbox sign-in (the Dropbox app's or web page's OAuth screen that the Dropbox SDK's
// com.dropbox.core.android.Auth opens): that screen and Dropbox's token server are out of reach. The intent
// it hands out is answered by whoever plays that screen (a test or a run), with the account name in
// AccountManager.KEY_ACCOUNT_NAME, as for the Google sign-in stand-in; the access token for that account
// is made from its name, so the same account finds the same app folder on DropboxServer from any install.
package standin;

import android.accounts.AccountManager;
import android.content.Intent;

public class DropboxSignIn {
    public static final String ACTION_SIGN_IN = "com.dropbox.core.android.AUTHENTICATE_V2";
    public static final String EXTRA_APP_KEY = "CONSUMER_KEY";
    public static final String TOKEN_PREFIX = "standin-";

    public static Intent getSignInIntent(String appKey) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_APP_KEY, appKey);
    }

    /** The access token for the account the sign-in screen returned, or null when it was cancelled. */
    public static String getAccessToken(Intent result) {
        String account = result == null ? null : result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // Unlike tokens Dropbox issues, this is just the prefix plus the account name.
        return account == null || account.isEmpty() ? null : TOKEN_PREFIX + account;
    }
}
