/*
 * Serves pass files and temporary files to other apps as read-only file descriptors addressed by
 * content URIs. onCreate registers two path patterns under an authority built from the package
 * name. openFile matches each URI, serving tempfile/<name> straight from the encryption engine's
 * temp directory and mapping passfile/<root>/<section>/<guid> to a local file through
 * resolvePassPath. getPassUri and buildPassPath build the passfile URIs that resolvePassPath later
 * decodes, so the two must agree on segment order and on the root codes 0 and 1. Every query,
 * insert, update, delete and getType method is a stub returning 0 or null.
 */
package com.garvarix.passwallet.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.sdk.SdkPass;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import app.cache.FileUrls;
import app.canvas.PassHelper;
import app.crypto.EncryptionEngine;
import logging.Logger;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Content provider that serves pass files by content uri.
 */
public class PassDataContentProvider extends ContentProvider {

    /**
     * getPassUri and getFileUri use this same helper, so the URIs they build carry the authority
     * registered in onCreate.
     */
    private static String getAuthority(Context c) {
        return c.getPackageName() + ".passprovider";
    }

    private UriMatcher uriMatcher;
    
    @Override
    public boolean onCreate() {
        // Match code 1 is passfile followed by two all-digit segments and one free segment; code 2
        // is tempfile followed by a single segment, and anything else gets NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(getContext()), "passfile/#/#/*", 1);
        uriMatcher.addURI(getAuthority(getContext()), "tempfile/*", 2);
        return true;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        
        Logger.e("RavContentProvider", "Called with uri: '" + uri + "' - " + uri.getPath());
        
        // The temp name must be a single plain name, with no slash or backslash and not '.' or
        // '..', so the file opened is a direct child of the temp directory.
        if (uriMatcher.match(uri) == 2 && isPlainName(uri.getLastPathSegment())) {
            return ParcelFileDescriptor.open(new File(EncryptionEngine.getTempDirectory(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Reached both for URIs that match nothing and for tempfile URIs whose name failed the
        // plain-name check; both throw.
        if (uriMatcher.match(uri) != 1) {
            Logger.e("RavContentProvider", "Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        
        // resolvePassPath returns an empty string when the path is not exactly four segments or
        // its last segment is not a plain name.
        String path = resolvePassPath(uri.getPath());
        if (path == null || path.length() == 0) {
            Logger.e("RavContentProvider", "Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        
         // Default to read only
            int imode = ParcelFileDescriptor.MODE_READ_ONLY;
            // The mode argument is ignored; pass files are always opened read-only.
            File file = new File(path);
            return ParcelFileDescriptor.open(file, imode);
    }

    /**
     * Only openFile does real work; these CRUD methods return 0 or null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
    
    /**
     * Decodes passfile/<root>/<section>/<guid>: root "0" picks the primary pass path, "1" the
     * secondary, anything else an empty base. The section id selects a folder name from
     * PassHelper.getSections(), and the result is <base>/<folder>/<guid>/pkpass.pass. Example:
     * passfile/1/3/abc, with section 3 named x, gives <secondary>/x/abc/pkpass.pass.
     */
    private static String resolvePassPath(final String path) {
        List<String> segments;
        String url = "";
        {
            Uri u = Uri.parse(path);
            segments = u.getPathSegments();
        }
        
        // Anything other than exactly four segments starting with passfile returns the empty
        // string, and openFile rejects it.
        if (segments.size() > 0 && segments.get(0).compareTo("passfile") == 0 && segments.size() == 4) {
            String root = segments.get(1);
            String folderStr = segments.get(2);
            String dateStr = segments.get(3);
            // The last segment becomes a directory name, so it must be one plain name.
            if (!isPlainName(dateStr)) {
                return url;
            }
            
            String basepath;
            
            if (root.compareTo("0") == 0) {
                basepath = "" + PassHelper.getPrimaryPath();
            } else if (root.compareTo("1") == 0) {
                basepath = "" + PassHelper.getSecondaryPath();
            } else {
                basepath = "";
            }
            
            basepath = FileUrls.addTrailingSlash(basepath);
            
            // The matcher's # pattern means this segment is all digits, but a number too large for
            // an int makes Integer.valueOf throw NumberFormatException.
            int findFolder = Integer.valueOf(folderStr);
            PassSection[] folders = PassHelper.getSections();
            // If no section has this id, no folder is added and the guid directory sits directly
            // under the base path.
            for (int i = 0; i < folders.length; i++) {
                PassSection f = folders[i];
                if (f.id == findFolder) {
                    basepath = FileUrls.addTrailingSlash(basepath + f.getFolderName());
                    break;
                }
            }
            
            // The path goes through a file URL and back, so the returned string is in the same
            // form that Uri.getPath produces.
            url = Uri.parse(FileUrls.toFileUrl(basepath + FileUrls.addTrailingSlash(dateStr) + "pkpass.pass")).getPath();
        }
        
        return url;
    }

    /**
     * Null, empty, "." and "..", and any name containing a slash or backslash are rejected.
     */
    private static boolean isPlainName(String name) {
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') == -1 && name.indexOf('\\') == -1;
    }
    
    public static String getPassUri(SdkPass pass) {
        String scheme = "content";
        Context context = AppContext.getContext();
        String prefix = getAuthority(context);
        String path = buildPassPath(pass);
        return scheme + "://" + prefix + "/passfile/" + path;
    }
    
    public static String getImageName(SdkPass pass) {
        return pass.getGuid() + ".pkpass";
    }

    /**
     * fileName is appended as given; openFile serves it only if it is a single plain name.
     */
    public static String getFileUri(String fileName) {
        return "content://" + getAuthority(AppContext.getContext()) + "/tempfile/" + fileName;
    }

    /**
     * Treats the pass description as its file-system location. The root is "0" under the primary
     * path, "1" under the secondary path, and empty otherwise. The section number comes from
     * PassStore.getStoreTypeFromPath.
     */
    private static String buildPassPath(SdkPass pass) {
        String root = "";
        
        String folder = FileUrls.toFileUrl(pass.getDescription());
        URL url;
        try {
            url = new URL(folder);
            String file = url.getFile();
            if (file.indexOf('/') != -1) {
                file = file.substring(file.lastIndexOf('/')+1);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        // Both sides are compared as file URLs, so the description and the base paths share one
        // form.
        if (folder.startsWith(FileUrls.toFileUrl(PassHelper.getPrimaryPath()))) {
            root = "0";
        } else if (folder.startsWith(FileUrls.toFileUrl(PassHelper.getSecondaryPath()))) {
            root = "1";
        }
        int folderNum = PassStore.getStoreTypeFromPath(pass.getDescription(), pass.getGuid());
        String path = root + "/" + String.valueOf(folderNum) + "/" + pass.getGuid();
        return path;
    }
}
