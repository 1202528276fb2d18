/*
 * Contract that a cloud storage backend fulfills for sync: its name and link state, start and end
 * hooks, and file upload, metadata, download, delete and move. The concrete methods only forward
 * to the abstract ones, so a subclass changes behaviour by overriding the abstract method or the
 * forwarder.
 */
package app.sync;

import android.content.Context;

import app.text.LocalFile;

public abstract class CloudProvider {

	public abstract String getName();

	public abstract boolean isLinked();

	public abstract void onSyncStart();

	public abstract String uploadFile(LocalFile file, String path);

	public abstract FileMetadata getMetadata(String path, int fileLimit, boolean list, String revision, boolean includeDeleted);

	public abstract boolean deleteFile(String path);

	public abstract boolean downloadFile(LocalFile destination, String path);

	public abstract boolean moveFile(String from, String to);

	public abstract void onSyncEnd();

	public abstract boolean isLocal();

	public abstract void unlink(Context context);

	public boolean isEnabled() {
		// Both isEnabled and isReady are simply the link state unless a subclass overrides them.
		return isLinked();
	}

	public boolean isReady() {
		return isLinked();
	}

	public boolean isAutoImportEnabled() {
		return false;
	}

	public void prepare() {
		onSyncStart();
	}

	public void finishSync() {
		onSyncEnd();
	}

	public void disconnect(Context context) {
		unlink(context);
	}

	public String upload(LocalFile file, String path) {
		return uploadFile(file, path);
	}

	public FileMetadata getMetadata(String path) {
		// The short form passes list true, fileLimit 0, no revision and includeDeleted false, so a
		// folder comes back with its children.
		return getMetadata(path, 0, true, null, false);
	}

	public boolean download(LocalFile destination, String path) {
		return downloadFile(destination, path);
	}

	public boolean delete(String path) {
		return deleteFile(path);
	}

	public boolean copy(String from, String to) {
		return moveFile(from, to);
	}
}
