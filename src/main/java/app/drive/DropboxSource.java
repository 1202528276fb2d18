/*
 * Connects the sync engine to a Dropbox account through the Dropbox v2 client. After startSignIn,
 * handleSignInResult stores the returned access token in the private dropbox preferences and
 * registers this source with SyncEngine. From then on, isLinked means that such a token is stored.
 * The client is built lazily from the token and dropped on sign-in, onSyncStart and unlink, so
 * each sync reads the token again. The file operations log a failure and return null or false
 * instead of throwing.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.sync.CloudProvider;
import app.sync.FileMetadata;
import app.sync.SyncEngine;
import app.text.LocalFile;
import logging.Logger;
import standin.DropboxSignIn;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class DropboxSource extends CloudProvider {

	/**
	 * Shared by every client that client() builds, so rebuilding the client does not create a new
	 * requestor.
	 */
	public static HttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);

	/**
	 * Created on the first getInstance call.
	 */
	public static DropboxSource instance;
	public DbxClientV2 client;

	public static DropboxSource getInstance() {
		if (instance == null) {
			instance = new DropboxSource();
		}
		return instance;
	}

	public final SharedPreferences prefs() {
		return AppContext.getContext().getSharedPreferences("dropbox", Context.MODE_PRIVATE);
	}

	public final DbxClientV2 client() {
		if (client == null) {
			DbxRequestConfig config = DbxRequestConfig.newBuilder("PassWallet").withHttpRequestor(requestor).build();
			// The token is read only here, while client is null, so a new token takes effect only
			// after client has been reset.
			client = new DbxClientV2(config, prefs().getString("access-token", ""));
		}
		return client;
	}

	@Override
	public String getName() {
		return "Dropbox";
	}

	public void startSignIn(Activity activity) {
		// The result comes back to the activity's onActivityResult under request code 7245, and
		// its Intent is what handleSignInResult expects.
		activity.startActivityForResult(DropboxSignIn.getSignInIntent("PassWallet"), 7245);
	}

	// the signed-in account's token is kept, and the source syncs from now on
	public void handleSignInResult(Intent data) {
		String token = DropboxSignIn.getAccessToken(data);
		// A null token means no account came back; the backup setting becomes None and nothing is
		// registered.
		if (token == null) {
			Logger.warn("DropboxSource", "sign-in cancelled");
			Settings.getInstance().setBackup("None");
			return;
		}
		// commit writes to disk before returning, so the token is saved before the source is
		// registered and the first load is requested.
		prefs().edit().putString("access-token", token).commit();
		// Drops any client built from an earlier token.
		client = null;
		SyncEngine.getInstance().addSource(this);
		SyncEngine.getInstance().requestLoad(null, false);
	}

	@Override
	public boolean isLinked() {
		return prefs().getString("access-token", null) != null;
	}

	@Override
	public void onSyncStart() {
		client = null;
	}

	@Override
	public String uploadFile(LocalFile file, String path) {
		try (InputStream in = file.openInputStream()) {
			// OVERWRITE replaces any file already at path; the new revision string is returned, or
			// null on any failure.
			return client().files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(in).getRev();
		} catch (Exception e) {
			Logger.warn("DropboxSource", "upload " + path + " failed: " + e);
			return null;
		}
	}

	@Override
	public FileMetadata getMetadata(String path, int fileLimit, boolean list, String revision, boolean includeDeleted) {
		try {
			Metadata remote = client().files().getMetadata(path);
			FileMetadata meta = toFileMetadata(remote);
			// Children are fetched only when list is true and the path is a folder; fileLimit,
			// revision and includeDeleted are not used here.
			if (list && remote instanceof FolderMetadata) {
				RavArrayListSerializable contents = new RavArrayListSerializable();
				ListFolderResult result = client().files().listFolder(path);
				// The listing comes in pages, and the loop follows the cursor until hasMore is
				// false, so contents holds every entry the listing returns.
				while (true) {
					for (Metadata entry : result.getEntries()) {
						contents.add(toFileMetadata(entry));
					}
					if (!result.getHasMore()) {
						break;
					}
					result = client().files().listFolderContinue(result.getCursor());
				}
				meta.setContents(contents);
			}
			return meta;
		} catch (DbxException e) {
			Logger.debug("DropboxSource", "metadata " + path + ": " + e);
			// Any DbxException, including a path that does not exist, gives null.
			return null;
		}
	}

	public final FileMetadata toFileMetadata(Metadata remote) {
		FileMetadata meta = new FileMetadata();
		meta.setName(remote.getName());
		// Fully qualified because FileMetadata here means the app's own class. Files get an id,
		// revision and time, folders only an id, and other metadata types only a name.
		if (remote instanceof com.dropbox.core.v2.files.FileMetadata) {
			com.dropbox.core.v2.files.FileMetadata file = (com.dropbox.core.v2.files.FileMetadata) remote;
			meta.setId(file.getId());
			meta.setRevision(file.getRev());
			// The server-side modification time, in milliseconds since the epoch.
			meta.setModifiedTime(file.getServerModified().getTime());
		} else if (remote instanceof FolderMetadata) {
			meta.setId(((FolderMetadata) remote).getId());
		}
		return meta;
	}

	@Override
	public boolean deleteFile(String path) {
		try {
			client().files().deleteV2(path);
			return true;
		} catch (DbxException e) {
			Logger.warn("DropboxSource", "delete " + path + " failed: " + e);
			return false;
		}
	}

	@Override
	public boolean downloadFile(LocalFile destination, String path) {
		// Opening the stream creates or truncates the destination before any byte is downloaded.
		try (OutputStream out = new FileOutputStream(destination.getFile())) {
			client().files().download(path).download(out);
			return true;
		} catch (Exception e) {
			Logger.warn("DropboxSource", "download " + path + " failed: " + e);
			return false;
		}
	}

	@Override
	public boolean moveFile(String from, String to) {
		try {
			client().files().moveV2(from, to);
			return true;
		} catch (DbxException e) {
			Logger.warn("DropboxSource", "move " + from + " failed: " + e);
			return false;
		}
	}

	@Override
	public void onSyncEnd() {
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void unlink(Context context) {
		// With the token removed, isLinked turns false; the client is dropped and the engine stops
		// using this source.
		prefs().edit().remove("access-token").apply();
		client = null;
		SyncEngine.getInstance().removeSource(this);
	}
}
