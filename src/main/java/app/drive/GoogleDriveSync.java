/*
 * Connects the app's sync engine to Google Drive by restoring or obtaining a signed-in account,
 * building a Drive service, and keeping two path/id maps that every file operation resolves paths
 * through. The constructor or sign-in callback reaches setCredential, via runAsync on a background
 * thread, which builds the service and then fires the listener. Each onSyncStart rebuilds the maps
 * with setupPathIds2, which lists remote files, creates any missing folders of the expected tree,
 * and maps folders to "/name" and files to "/folder/name". Each network operation retries once by
 * calling itself with its retry flag false, and returns null or false if the second try also
 * fails.
 */
package app.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.canvas.BackgroundTask;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import logging.Logger;
import app.sync.CloudProvider;
import app.sync.FileMetadata;
import app.sync.SyncEngine;
import app.text.LocalFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleDriveSync extends CloudProvider {

	public static final String TAG = "e";

	public Drive drive;
    public SyncListener listener;

	/**
	 * Created on the first call to getInstance and returned by every later call.
	 */
	public static GoogleDriveSync instance;
	/**
	 * Shared by every Drive service that buildDriveService creates.
	 */
	public static HttpTransport transport = AndroidHttp.newCompatibleTransport();
	/**
	 * An empty string marks the provider as unlinked, and isLinked treats null the same way.
	 * setCredential writes this value to preferences under "sp key".
	 */
	public String token;

    public static String APPS_FOLDER_NAME="Apps";
    public static String ROOT_FOLDER_NAME="com.garvarix.passwallet";
	/**
	 * idsByPath maps a path to an id and pathsById maps it back. putPathId writes both together,
	 * setupPathIds2 clears and refills both, and moveFileWithRetry re-points one entry in each.
	 */
	public final ConcurrentHashMap<String, String> idsByPath = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<String, String> pathsById = new ConcurrentHashMap<>();

	/**
	 * A non-empty saved token restores the link. The account is taken from the saved account name
	 * if there is one, otherwise from the last account signed in to the device. A missing token or
	 * account ends in clearToken, which signs out and unregisters this source.
	 */
	public GoogleDriveSync(Context context) {
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences("passgoogledrive sharedpreferences", Context.MODE_PRIVATE);
		token = prefs.getString("sp key", "");
		if (!token.equals("")) {
			String accountName = prefs.getString("sp account name", "");
			if(!accountName.equals("")) {
				Account account = findAccountByName(accountName);
				if(account != null) {
					setAccount(context, account);
				} else {
					clearToken(context);
				}
			} else {
				GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
				if(account != null) {
					setAccount(context, account.getAccount());
				} else {
					clearToken(context);
				}
			}
		} else {
			clearToken(context);
		}
	}

	/**
	 * The context is used only when the instance is first created and is ignored on later calls.
	 */
	public static GoogleDriveSync getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleDriveSync(context);
		}
		return instance;
	}

	public static void log(String message) {
		Logger.debug(TAG, "[GOOGLE DRIVE] " + message);
	}

	@Override
	public String getName() {
		return "Google Drive";
	}

	@Override
	public boolean isLinked() {
		// Reads the field once into a local, so the null check and the empty check test the same
		// value.
		String token = this.token;
		boolean linked = token != null && !token.equals("");
		log("isLinked: " + linked);
		return linked;
	}

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	/**
	 * If no service exists yet, one is built here on the calling thread from the last signed-in
	 * account. After that the path maps are rebuilt on every sync start. With no signed-in
	 * account, drive stays null and the rebuild fails inside setupPathIds2's catch.
	 */
	@Override
	public void onSyncStart() {
		if (drive == null) {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppContext.getContext());
			if (account != null) {
				Log.d(TAG, "Signed in as " + account.getEmail());
				GoogleAccountCredential credential =
						GoogleAccountCredential.usingOAuth2(
								AppContext.getContext(),
								Collections.singleton(DriveScopes.DRIVE_FILE));
				credential.setSelectedAccount(account.getAccount());
				setCredential(credential);
			}
		}
		setupPathIds2(true);
	}

	/**
	 * The client is built with the same options as startSignInActivity before signing out.
	 * Removing the token and account name from preferences means the next constructor run also
	 * starts unlinked.
	 */
	public final void clearToken(Context context) {
		log("clearToken");

		GoogleSignInOptions signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
				.build();
		GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);
		client.signOut();

		token = "";
		SharedPreferences.Editor editor = AppContext.getContext()
				.getSharedPreferences("passgoogledrive sharedpreferences", Context.MODE_PRIVATE)
				.edit();
		editor.remove("sp key");
		editor.remove("sp account name");
		editor.apply();

		SyncEngine.getInstance().removeSource(this);
	}

	public void startSignIn(Activity activity) {
		startSignInActivity(activity);
	}

	/**
	 * The sign-in screen returns to the activity with request code 7246, and handleSignInResult
	 * takes the Intent from that result.
	 */
	public void startSignInActivity(Activity context) {
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
						.build();
		GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);
		context.startActivityForResult(client.getSignInIntent(), 7246);
	}

	/**
	 * A success goes to onSignedIn. A failure is only logged and leaves the link state as it was.
	 */
	public void handleSignInResult(Activity context, Intent data) {
		GoogleSignIn
				.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(googleAccount -> onSignedIn(context, googleAccount))
				.addOnFailureListener(GoogleDriveSync::onSignInError);
	}

	/**
	 * The listener is set before runAsync starts, so the requestLoad call happens once
	 * setCredential has built the service on the background thread.
	 */
	private void onSignedIn(Activity context, GoogleSignInAccount googleAccount) {
		Log.d(TAG, "Signed in as " + googleAccount.getEmail());
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
						context, Collections.singleton(DriveScopes.DRIVE_FILE));
		credential.setSelectedAccount(googleAccount.getAccount());
		// the chosen source syncs as soon as its drive service is built
		SyncEngine.getInstance().addSource(this);
		setListener(() -> SyncEngine.getInstance().requestLoad(null, false));
		runAsync(credential);
	}

	public static void onSignInError(Exception exception) {
		Log.e(TAG, "Unable to sign in.", exception);
	}

	/**
	 * With an account, a credential is built that fetches tokens for it. With a null account, the
	 * saved token is wrapped as a fixed access token instead. Both paths build the service off the
	 * calling thread through runAsync.
	 */
	public final void setAccount(Context context, Account account) {
		HttpRequestInitializer credential;
		if(account != null)
		{
			GoogleAccountCredential googleAccountCredential =
					GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
			googleAccountCredential.setSelectedAccount(account);
			credential = googleAccountCredential;
		}
		else
		{
			credential = new GoogleCredential().setAccessToken(token);
		}
		runAsync(credential);
	}

	/**
	 * getToken makes a blocking request for an access token for the selected account. The listener
	 * fires only if both that request and the service build finish without an exception. After an
	 * IOException the token is null, and putString with null removes the key, so the next
	 * constructor run reads the default empty string and unlinks.
	 */
	public final void setCredential(HttpRequestInitializer credential) {
		try {
			if(credential instanceof GoogleAccountCredential) {
				GoogleAccountCredential gCredential = (GoogleAccountCredential) credential;
				token = gCredential.getToken();
			}
			buildDriveService(credential);
			if(listener != null) {
                listener.onComplete();
            }
		} catch (IOException e) {
			e.printStackTrace();
			token = null;
		} catch (GoogleAuthException | GeneralSecurityException e) {
			e.printStackTrace();
		}

		// Save the token
		final SharedPreferences.Editor editor = AppContext.getContext()
				.getSharedPreferences("passgoogledrive sharedpreferences", Context.MODE_PRIVATE)
				.edit();
		editor.putString("sp key", token);
		editor.apply();
	}

	public final void runAsync(HttpRequestInitializer credential) {
		// doInBackground runs setCredential on the AsyncTask background thread. The single null
		// argument passed to execute is never read.
		new AsyncTask<Object, Object, Object>() {
			@Override
			public Object doInBackground(Object... params) {
				setCredentials(GoogleDriveSync.this, credential);
				return null;
			}
		}.execute((Object) null);
	}

	/**
	 * Static bridge that the AsyncTask body calls. It forwards to the instance method.
	 */
	public static void setCredentials(GoogleDriveSync googleDrive, HttpRequestInitializer credential) {
		googleDrive.setCredential(credential);
	}

    /**
     * Replaces drive with a new service built on the shared transport and a fresh Gson factory.
     * Every later files() call uses this service.
     */
    public final void buildDriveService(HttpRequestInitializer credential) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        HttpTransport httpTransport = transport;
        GsonFactory jsonFactory = new GsonFactory();
        drive = new Drive.Builder(
                httpTransport,
                jsonFactory,
                credential)
                .build();
    }

    @Override
	public String uploadFile(LocalFile file, String path) {
		return uploadWithRetry(file, path, true);
	}

	public static void onAuthFailure() {
	}

	/**
	 * The existing-file lookup decides between create and update. If the lookup throws and retry
	 * is true, the whole upload starts over once. If retry is false, the upload continues as a new
	 * file.
	 */
	public final String uploadWithRetry(final LocalFile file, String path, boolean retry) {
		log("uploadFile(" + file + ", " + path + ", " + retry + ")");

		FileMetadata existing = null;
		boolean alreadyExists = false;
		try {
			existing = getMetadata(path, 0, false, null, false);
			alreadyExists = existing != null;
		} catch (Exception e) {
			e.printStackTrace();
			if(retry) {
				return uploadWithRetry(file, path, false);
			}
		}


		File fileMetadata = new File();
		// For "/Live/a.pkpass", end is 5 and filename is "a.pkpass". For a path with no slash, end
		// is -1 and the whole path becomes the name.
		int end = path.lastIndexOf("/");
		String filename = path.substring(end +1);
        fileMetadata.setName(filename);
		fileMetadata.setDescription("");

		// The MIME type follows the suffix: ".png" and ".qtpass" have their own types, and every
		// other name gets the pkpass type.
		if (filename.endsWith(".png")) {
			fileMetadata.setMimeType("image/png");
		} else if (filename.endsWith(".qtpass")) {
            fileMetadata.setMimeType("application/com.passwallet.qtpass");
        }
		else {
			fileMetadata.setMimeType("application/vnd.apple.pkpass");
		}

		end = path.lastIndexOf("/");
		// For "/Live/a.pkpass" the parent path is "/Live". That matches the top-level "/name"
		// mapping that setupPathIds2 and createFolder give folders, so the lookup returns the
		// folder's id or an empty list.
		String parentOfPath = end != -1 ? path.substring(0, end) : path;
		List<String> parents = getIdListForPath(parentOfPath);
		fileMetadata.setParents(parents);

		File fileResult;
		// The same suffix rules are applied again here, for the upload content rather than the
		// metadata body.
		String mime = "application/vnd.apple.pkpass";
        if (filename.endsWith(".png")) {
			mime = "image/png";
		} else if (filename.endsWith(".qtpass")) {
            mime = "application/com.passwallet.qtpass";
        }
		FileContent mediaContent = new FileContent(mime, file.getFile());
		try {
			// An empty parent list throws here and lands in the generic catch. That catch rebuilds
			// the path maps before the single retry, so a folder created since the last sync can
			// be found.
			if(fileMetadata.getParents().size() == 0) {
				throw new Exception("No parents set on body");
			}
			if(!alreadyExists) {
				fileResult = drive.files().create(fileMetadata, mediaContent).execute();
			} else {
				// For a file already on Drive, the body copies the remote name, type, description
				// and parents. Only the content comes from the local file.
				File remoteFileData = drive.files().get(existing.getId()).execute();
				File body = new File();
				body.setName(remoteFileData.getName());
				body.setMimeType(remoteFileData.getMimeType());
				body.setDescription(remoteFileData.getDescription());
				body.setParents(remoteFileData.getParents());
				fileResult = drive.files().update(existing.getId(), body, mediaContent).execute();
            }

			String fileId = fileResult.getId();
			Logger.info(TAG, "Added uploaded file to Path Ids : " + path + " = "
                    + fileResult.getId());
			// putPathId leaves an already mapped path alone, so after an update the existing
			// path-to-id pair stays as it was.
			putPathId(fileResult.getId(), path);
			return fileId;

		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			// A 404 means a cached id no longer matches the remote state, so the maps are rebuilt
			// before the retry.
			if(e.getDetails().getCode() == 404) {
				setupPathIds2(true);
			}
			e.getDetails().getCode();
			if(retry) {
				return uploadWithRetry(file, path, false);
			}

		} catch (IOException e) {
			e.printStackTrace();
			if(retry) {
				return uploadWithRetry(file, path, false);
			}
		}  catch (Exception e) {
			e.printStackTrace();
			if(retry) {
				setupPathIds2(true);
				return uploadWithRetry(file, path, false);
			}
		}

		return null;
	}

	@Override
	public FileMetadata getMetadata(String path, int mediaInfo, boolean includeMediaInfo, String locale, boolean deleted) {
		log("metadata");
		String fileId = getIdForPath(path);
		if (fileId != null) {
			return buildMetaData(fileId, true);
		}
		return null;
	}

	@Override
	public boolean deleteFile(String path) {
		return deleteWithRetry(path, true);
	}

	@Override
	public boolean downloadFile(LocalFile destination, String path) {
		return downloadWithRetry(destination, path, true);
	}

	@Override
	public boolean moveFile(String from, String to) {
		String fromPath = from;
		String toPath = to;
		return moveFileWithRetry(fromPath, toPath, true);
	}

	@Override
	public void onSyncEnd() {
		log("onSyncEnd");
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void unlink(Context context) {
		clearToken(context);
	}

	/**
	 * Returns a new mutable list, which uploadWithRetry hands to the Drive file body as its
	 * parents.
	 */
	public final List<String> getIdListForPath(String path) {
		String[] ids = getIdsForPath2(path);
		return new ArrayList<String>(Arrays.asList(ids));
	}

	/**
	 * Scans every id and compares paths without regard to case. Entries such as "/Live" and
	 * "/live" can therefore both match one query.
	 */
	public final String[] getIdsForPath2(final String path) {
		log("getIdsForPath(" + path + ")");

		List<String> ids = new ArrayList<>();
		synchronized(pathsById) {
			for (String id : pathsById.keySet()) {
				if (path.equalsIgnoreCase(pathsById.get(id))) {
					ids.add(id);
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * When several ids match, the first one in ConcurrentHashMap iteration order is taken. That
	 * order is not defined.
	 */
	public final String getIdForPath(String path) {
		String id = null;
		String[] ids = getIdsForPath2(path);
		if (ids.length > 0) {
			id = ids[0];
		}
		return id;
	}
	
	public final String getRemoteMd5(String childId) {
		return getRevisionMd5(childId, true);
	}

	/**
	 * Asks Drive for the file and returns its MD5 field. Any IOException leads to one more
	 * attempt, then null.
	 */
	public final String getRevisionMd5(String childId, boolean canRetry) {
		log("getChildRevision(" + childId + ", " + canRetry + ")");
		File remoteFileMeta = null;
		try {
			remoteFileMeta = drive.files()
					.get(childId).execute();
			return remoteFileMeta.getMd5Checksum();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(canRetry) {
			return getRevisionMd5(childId, false);
		} else {
			return null;
		}
	}

    /**
     * An unmapped path returns false without a request. A failed delete is retried once with
     * canRetry false, and that result is returned.
     */
    public boolean deleteWithRetry(String path, boolean canRetry) {
        log("deleteFile(" + path + ")");
        String id = getIdForPath(path);
        boolean success = false;
        if (id != null) {
            try {
                drive.files().delete(id).execute();
                success = true;
            }catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                e.getDetails().getCode();
                if(canRetry) {
                    success = deleteWithRetry(path, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (canRetry) {
                    success = deleteWithRetry(path, false);
                }
            }
        }
        return success;
    }
	
	/**
	 * Any exception, including an unmapped id or a failure while writing, triggers one retry. The
	 * retry opens a new FileOutputStream, which truncates the destination before downloading
	 * again.
	 */
	public boolean downloadWithRetry(LocalFile destination, String path, boolean canRetry) {
		log("downloadFile: " +
				"To: " + destination + ", From: " + path + ", Retry: " + canRetry);
		boolean success = false;
		try {
			String id = getIdForPath(path);
			log("downloadFile: id: " + id);
			if (id != null) {
				FileOutputStream outputStream = new FileOutputStream(destination.getFile());
				drive.files().get(id)
						.executeMediaAndDownloadTo(outputStream);
				outputStream.close();
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (canRetry) {
				success = downloadWithRetry(destination, path, false);
			}
		}
		return success;
	}

    public final boolean moveFileWithRetry(String fromPath, String toPath, boolean canRetry) {
        log("moveFile " + fromPath + " -> " + toPath);

        // An empty id map means no sync has run yet, so the maps are built first, letting the
        // fromPath lookup succeed.
        if (pathsById.isEmpty()) {
            // Path ids have not been loaded yet
            setupPathIds2(true);
        }

        boolean success = false;
        Drive.Files.Update update = null;
        String fromId = getIdForPath(fromPath);
        if (fromId != null) {
            try {
                // Retrieve the existing parents to remove
                File remoteFile = drive.files().get(fromId)
                        .setFields("id, name, parents, md5Checksum, originalFilename").execute();

                // For "/Live/a.pkpass" moving to "/Archive/a.pkpass", the new parent path is
                // "/Archive".
                int end = toPath.lastIndexOf("/");
                String parentPathTo = toPath.substring(0, end);

                // success is set before the request runs. If the update throws, the catch blocks
                // overwrite it with the retry result or false.
                if(remoteFile.getParents().size() != 0) {
                    success = true;
                    List<String> parentsFileTo = remoteFile.getParents();
                    String parentFrom = parentsFileTo.get(0);
                    // Only the first current parent is removed, and the first id mapped to the
                    // destination folder is added. Any other parents of the file stay as they
                    // were.
                    update = drive.files().update(remoteFile.getId(), new File());
                    update.setRemoveParents(parentFrom);
                } else {
                    throw new Exception("No parents set on body");
                }

                List<String> parents = getIdListForPath(parentPathTo);
                String parentId = parents.get(0);

                update.setAddParents(parentId);

                update.execute();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                e.getDetails().getCode();
                if (canRetry) {
                    success = moveFileWithRetry(fromPath, toPath, false);
                } else {
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (canRetry) {
                    success = moveFileWithRetry(fromPath, toPath, false);
                } else {
                    success = false;
                }
            }
            // After a move, the old path is dropped and both maps point the file's id at toPath,
            // so later lookups of toPath find it without a rebuild.
            if (success) {
                idsByPath.remove(fromPath);
                String id = fromId;
                idsByPath.put(toPath, id);
                pathsById.remove(id);
                pathsById.put(id, toPath);
            }
        }
        return success;
    }

	/**
	 * Reads the item's own id, name and MD5, then pages through every item whose parents include
	 * it. A child is added only if pathsById already knows its id, and its name is the last
	 * segment of the mapped path. Each ".json" child costs one more request to fetch its MD5
	 * through getRemoteMd5.
	 */
	public final FileMetadata buildMetaData(String fileId, boolean canRetry) {
		log("buildMetaDataFor(" + fileId + ", " + canRetry + ")");
		final RavArrayListSerializable contents = new RavArrayListSerializable();

		FileMetadata parentMeta = null;
		try {
			File remoteFileMeta = drive.files()
					.get(fileId).setFields("id,name,parents,md5Checksum,originalFilename").execute();
			parentMeta = new FileMetadata();
			parentMeta.setId(remoteFileMeta.getId());
			parentMeta.setName(remoteFileMeta.getName());
			parentMeta.setRevision(remoteFileMeta.getMd5Checksum());
			Drive.Files.List request = drive.files().list().setQ("'" + fileId + "' in parents");
			log("buildMetaDataFor request: " + request);
			// Paging stops once the next-page token is null or empty.
			do {
				FileList children = request.execute();
				List<File> childrenFiles = children.getFiles();
				log("buildMetaDataFor: " + childrenFiles.size());
				for (File child : childrenFiles) {
					String name = null;
					name = pathsById.get(child.getId());
					if (name != null) {
						FileMetadata childMeta = new FileMetadata();
						int end = name.lastIndexOf("/");
						if (end != -1) {
							name = name.substring(end+1);
						}
						childMeta.setName(name);
						childMeta.setId(child.getId());
						if (childMeta.getName().endsWith(".json")) {
                            childMeta.setRevision(getRemoteMd5(child.getId()));
                        }
						contents.add(childMeta);
					}
				}
				request.setPageToken(children.getNextPageToken());
			} while (request.getPageToken() != null &&
					request.getPageToken().length() > 0);

			// If the retry also fails after the item's own fields were read, the returned object
			// has no contents set. A failure before that returns null.
			parentMeta.setContents(contents);

		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			e.getDetails().getCode();
			if(canRetry) {
				parentMeta = buildMetaData(fileId, false);
			}

		} catch (IOException e) {
			e.printStackTrace();
			if(canRetry) {
				parentMeta = buildMetaData(fileId, false);
			}
		}

		return parentMeta;
	}

	// Avoid overwriting if file already exists
	public static void putIfAbsent(Map<String, File> map, File file) {
		// Entries are keyed by Drive id, so the first File seen for each id is the one kept.
		String key = file.getId();
		if(!map.containsKey(key)) {
			map.put(key, file);
		}
	}

	public static void putAllIfAbsent(Map<String, File> map, Collection<File> files) {
		for(File file: files) {
			putIfAbsent(map, file);
		}
	}

	public static void mergeIfAbsent(Map<String, File> map, Map<String, File> other) {
		putAllIfAbsent(map, other.values());
	}

	/**
	 * Array order follows the collection's iteration order. The result becomes the parent id list
	 * that createFolder gives a new folder.
	 */
	public static String[] toIdArray(Collection<File> files) {
		String[] ids = new String[files.size()];
		int i=0;
		for(File file: files) {
			ids[i++] = file.getId();
		}
		return ids;
	}

	/**
	 * A null name accepts every child. Because isChildOf counts a folder as its own child, the
	 * parent itself also appears in the result when its name matches or name is null.
	 */
	public static Map<String, File> findMatchingChildren(Collection<File> allFiles,
														 File parent,
														 String name) {
		Map<String, File> results = new HashMap<>();
		for(File file: allFiles) {
			if(isChildOf(parent, file)) {
				if(name == null || name.equalsIgnoreCase(file.getName())) {
					results.put(file.getId(), file);
				}
			}
		}
		return results;
	}

	// Adding possible children from all parents
	public static Map<String, File> findChildrenOfAll(Collection<File> allFiles, Collection<File> parents) {
		return findChildrenByName(allFiles, parents, null);
	}

	/**
	 * Merges the matches from each parent into one map. An id found under several parents is kept
	 * once.
	 */
	public static Map<String, File> findChildrenByName(Collection<File> allFiles, Collection<File> parents,
													   String name) {
		HashMap<String, File> result = new HashMap<>();
		for(File parent: parents) {
			mergeIfAbsent(result, findMatchingChildren(allFiles, parent, name));
		}
		return result;
	}

	/**
	 * Requests only non-trashed items, asking for the fields that path building and checksums
	 * read. Pages are followed until Drive returns no next-page token.
	 */
	public static Collection<File> listAllRemoteFiles(Drive drive) throws IOException {
		List<File> allFiles = new ArrayList<>();
		Drive.Files.List request = drive.files()
				.list()
				.setQ("trashed=false")
				.setFields("nextPageToken, files(id, name, mimeType, parents, md5Checksum, originalFilename)");
		do {
			FileList filesList = request.execute();
			if(filesList != null) {
				log("filesList.size=" + filesList.size());
				List<File> files = filesList.getFiles();
				allFiles.addAll(files);
			} else {
				log("filesList=null");
			}
			request.setPageToken(filesList.getNextPageToken());
		} while(request.getPageToken() != null &&
				request.getPageToken().length() > 0);

		return allFiles;
	}

	/**
	 * The expected tree is Apps, then ROOT_FOLDER_NAME, then the live, archive and tags folders,
	 * then one level of files inside each of those. Apps is narrowed to one folder, while every
	 * matching folder at the lower levels is kept.
	 */
	public final Collection<File> fetchRemoteFiles(Drive drive) throws IOException {
		Collection<File> allRemoteFiles = listAllRemoteFiles(drive);
		log("allRemoteFiles.size=" + allRemoteFiles.size());

		Map<String, File> foldersApps;
		Map<String, File> foldersPassWallet;
		Map<String, File> foldersLive;
		Map<String, File> foldersArchive;
		Map<String, File> filesLive;
		Map<String, File> filesArchive;
		Map<String, File> foldersTags;
		Map<String, File> filesTags;
		foldersApps = findAppsFolder(allRemoteFiles);
		foldersPassWallet = findChildrenByName(allRemoteFiles, foldersApps.values(),
		                                       ROOT_FOLDER_NAME);
		log("foldersPassWallet.size=" + foldersPassWallet.size());

		// Find the folders
		foldersLive = findChildrenByName(allRemoteFiles, foldersPassWallet.values(),
		                                 SyncEngine.liveFolder);
		log("foldersLive.size=" + foldersLive.size());
		foldersArchive = findChildrenByName(allRemoteFiles, foldersPassWallet.values(),
		                                    SyncEngine.archiveFolder);
		log("foldersArchive.size=" + foldersArchive.size());

		filesLive = findChildrenOfAll(allRemoteFiles, foldersLive.values());
		log("filesLive.size=" + filesLive.size());
		filesArchive = findChildrenOfAll(allRemoteFiles, foldersArchive.values());
		log("filesArchive.size=" + filesArchive.size());
		foldersTags = findChildrenByName(allRemoteFiles, foldersPassWallet.values(),
		                                 SyncEngine.tagsFolder);
		log("foldersTags.size=" + foldersTags.size());
		filesTags = findChildrenOfAll(allRemoteFiles, foldersTags.values());
		log("filesTags.size=" + filesTags.size());


		// Missing folders are created from the top down, because each new folder takes its parent
		// ids from the level above. "root" is the Drive alias for the top of the user's storage.
		if(foldersApps.isEmpty()) {
			putIfAbsent(foldersApps, createFolder(APPS_FOLDER_NAME,
												  new String[]{"root"}, true));
		}
		if(foldersPassWallet.isEmpty()) {
			putIfAbsent(foldersPassWallet, createFolder(ROOT_FOLDER_NAME,
														toIdArray(foldersApps.values()), true));
		}
		if(foldersLive.isEmpty()) {
			putIfAbsent(foldersLive, createFolder(SyncEngine.liveFolder,
												  toIdArray(foldersPassWallet.values()), true));
		}
		if(foldersArchive.isEmpty()) {
			putIfAbsent(foldersArchive, createFolder(SyncEngine.archiveFolder,
													 toIdArray(foldersPassWallet.values()),
													 true));
		}
		if(foldersTags.isEmpty()) {
			putIfAbsent(foldersTags, createFolder(SyncEngine.tagsFolder,
												  toIdArray(foldersPassWallet.values()), true));
		}

		// Folders and files go into one list, and setupPathIds2 later classifies them by name
		// suffix.
		Collection<File> remoteFiles = new ArrayList<>();
		remoteFiles.addAll(foldersApps.values());
		remoteFiles.addAll(foldersPassWallet.values());
		remoteFiles.addAll(foldersLive.values());
		remoteFiles.addAll(foldersArchive.values());
		remoteFiles.addAll(filesLive.values());
		remoteFiles.addAll(filesArchive.values());
		remoteFiles.addAll(foldersTags.values());
		remoteFiles.addAll(filesTags.values());
		log("remoteFiles.size=" + remoteFiles.size());

		return remoteFiles;
	}

	public final int countDescendants(Collection<File> allFiles,
								 File folder) {
		return listDescendants(allFiles, folder).size();
	}

	public final Collection<File> listDescendants(Collection<File> allFiles,
											 File folder) {
		ArrayList<File> allDescendants = new ArrayList<>();
		collectDescendants(allFiles, folder, allDescendants);
		return allDescendants;
	}

	/**
	 * The child != parentFolder test is needed because isChildOf returns true for the same object.
	 * Without it, a folder would find itself and recurse without end. Only items with the Drive
	 * folder MIME type are descended into.
	 */
	public final void collectDescendants(Collection<File> allFiles,
									File parentFolder,
									Collection<File> result) {
		for(File child: allFiles) {
			if(child != parentFolder && isChildOf(parentFolder, child)) {
				result.add(child);
				if(child.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
					collectDescendants(allFiles, child, result);
				}
			}
		}
	}

	/**
	 * Identity is checked before parents, so an item counts as its own child. Parent ids are
	 * compared without regard to case. An item with no parent list is never a child.
	 */
	public static boolean isChildOf(File parentFolder, File child) {
		List<String> childParents = child.getParents();
		if (child == parentFolder) {
			return true;
		}
		if(childParents == null) {
			return false;
		}
		for(String parentId: childParents) {
			if(parentId.equalsIgnoreCase(parentFolder.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With several "Apps" folders, the one with the most descendants is kept. For counts of 3 and
	 * 10, the folder with 10 wins. Starting maxCount at Integer.MIN_VALUE makes the first folder
	 * always replace null, and on a tie the first one in HashMap iteration order stays.
	 */
	public final Map<String, File> findAppsFolder(Collection<File> allFiles) {
		Map<String, File> appsFolders = filterFoldersByName(allFiles, APPS_FOLDER_NAME);
		log("foldersAppsAll.size=" + appsFolders.size());

		if(appsFolders.size() > 1) {
			int maxCount = Integer.MIN_VALUE;
			File largestFolder = null;
			for(File folder: appsFolders.values()) {
				int count = countDescendants(allFiles, folder);
				if(count > maxCount) {
					largestFolder = folder;
					maxCount = count;
				}
			}
			appsFolders = new HashMap<>();
			appsFolders.put(largestFolder.getId(), largestFolder);
		}
		log("foldersApps.size=" + appsFolders.size());
		return appsFolders;
	}

	/**
	 * Matches on name alone, ignoring case and MIME type. An item whose explicitly-trashed flag is
	 * absent is treated as not trashed.
	 */
	public static Map<String, File> filterFoldersByName(Collection<File> allRemoteFiles, String name) {
		Map<String, File> apps = new HashMap<String, File>();
		for(File parent: allRemoteFiles) {
			if(parent.getExplicitlyTrashed() == null || !parent.getExplicitlyTrashed()) {
				if(name == null || name.equalsIgnoreCase(parent.getName())) {
					apps.put(parent.getId(), parent);
				}
			}
		}
		return apps;
	}

	public void setupPathIds2(boolean canRetry) {
		log("setupPathIds(" + canRetry + ")");
		// The remote listing happens before the maps are cleared, so a failed listing leaves the
		// previous maps in place. The lock is reentrant, which lets the retry call and putPathId
		// take it again on the same thread.
		synchronized(idsByPath) {
			try {
				log("Setting up paths");
				Collection<File> remoteFiles = fetchRemoteFiles(drive);

				idsByPath.clear();
				pathsById.clear();

				// Folder names by id, used to build the paths of the files inside them
				HashMap<String, String> idToNameMap = new HashMap<String, String>();
				HashMap<String, String> nameToIdMap = new HashMap<String, String>();
				// Names that do not end in png, pkpass, qtpass, json or txt are treated as
				// folders. The checks have no leading dot, so any name ending in those letters
				// counts as a file.
				for (File file : remoteFiles) {
					String filename = file.getName();
					if (!filename.endsWith("png") && !filename.endsWith("pkpass") &&
							!filename.endsWith("qtpass") && !filename.endsWith("json") && !filename.endsWith("txt")) {
						log("creating local reversable map : " + file.getName() + " <--> " + file.getId());
						idToNameMap.put(file.getId(), file.getName());
						nameToIdMap.put(file.getName(), file.getId());
					}
				}

				// Files are mapped below their parent folders, folders at the top level
				for (File file : remoteFiles) {
					String filename = file.getName();
					if (filename.endsWith("png") || filename.endsWith("pkpass") || filename.endsWith("qtpass")
							|| filename.endsWith("json") || filename.endsWith("txt")) {
						for (String parentId : file.getParents()) {
							putPathId(file.getId(), "/" + idToNameMap.get(parentId) + "/" + file.getName());
						}
					} else {
						putPathId(file.getId(), "/" + file.getName());
					}
				}

			} catch (GoogleJsonResponseException e) {
				e.printStackTrace();
				GoogleJsonError details = e.getDetails();
				// A 401 posts onAuthFailure to the background handler. Every failure also gets one
				// retry of the whole rebuild.
				if(details != null && details.getCode() == 401) {
					BackgroundTask.postToHandler(GoogleDriveSync::onAuthFailure);
				}
				if(canRetry) {
					setupPathIds2(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
				if(canRetry) {
					setupPathIds2(false);
				}
			}
		}
	}

	// Adds the path/id pair unless the path is already mapped
	public final void putPathId(String id, String name) {
		// Shares its lock with setupPathIds2, so an addition cannot land in the middle of a
		// clear-and-refill.
		synchronized(idsByPath) {
			if (!idsByPath.containsKey(name)) {
				log("creating reversable map : " + name + " <--> " + id);
				idsByPath.put(name, id);
				pathsById.put(id, name);
			}
		}
	}

	/**
	 * Creates the folder with the given name and parent ids. It is mapped at "/" plus its name
	 * whatever its depth, matching how setupPathIds2 maps folders. Two failed requests return
	 * null.
	 */
	public final File createFolder(String name, String[] parents, boolean canRetry) {
		log("makeFolder");
		File metadata = null;
		File body = new File();
		body.setName(name);
		body.setDescription("");
		body.setMimeType("application/vnd.google-apps.folder");
		body.setParents(new ArrayList<String>(Arrays.asList(parents)));
		try {
			File file = drive.files().create(body).execute();
			metadata = file;
			putPathId(metadata.getId(), '/'+name);
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			e.getDetails().getCode();
			if (canRetry) {
				metadata = createFolder(name, parents, false);
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (canRetry) {
				metadata = createFolder(name, parents, false);
			}
		}
		return metadata;
	}

	/**
	 * Looks only at accounts of type "com.google" on the device. The name must match exactly, and
	 * the loop stops at the first match. No match returns null.
	 */
	public final Account findAccountByName(String accountName) {
		Account res = null;
		AccountManager accountManager = AccountManager.get(AppContext.getContext());
		Account[] accounts = accountManager.getAccountsByType("com.google");

		for(int i=0; res == null && i<accounts.length; i++) {
			if(accounts[i].name.equals(accountName)) {
				res = accounts[i];
			}
		}

		return res;
	}

    /**
     * onSignedIn sets this to ask the sync engine for a load, and setCredential calls it after
     * each successful service build.
     */
    public interface SyncListener {
        void onComplete();
    }
}
