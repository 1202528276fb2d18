/*
 * Persists the list of passes as JSON on disk, optionally encrypted, and can also read a Java
 * object-stream format. saveToDisk writes a temp file and swaps it in through a backup, so an
 * interrupted save leaves a pair that chooseFile recognises when load picks its file. load tries
 * JSON in the current encryption mode, then in the other mode, then the object-stream file, and
 * rewrites the store as JSON where needed. File names are relative to a base path taken once from
 * PassHelper.getBaseDir, and a one-permit semaphore keeps load and saveToDisk from overlapping.
 */
package app.canvas;

import app.crypto.EncryptionEngine;
import app.text.LocalFile;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import logging.Logger;
import files.BaseFile;
import features.AppFeatures;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for serializing and deserializing data to disk.
 */
public abstract class PassStore2 {

    public static String dataFileName = "serialized.dat";
    public static String tempFileName = "serialized.tmp";
    public static String backupFileName = "serialized.bak";

    public static String jsonFileName = "serialized.json";
    public static String jsonTempFileName = "serialized.json.tmp";
    public static String jsonBackupFileName = "serialized.json.bak";

    public RavArrayListSerializable passes = new RavArrayListSerializable();

    /**
     * One-permit fair semaphore that guards passes and the files. It is not reentrant, so code
     * holding it must not call saveToDisk or load.
     */
    public Semaphore lock;
    public String dataPath;
    public String tempPath;
    public String backupPath;

    public String jsonPath;
    public String jsonTempPath;
    public String jsonBackupPath;

    public int loadCount = 0;
    /**
     * Set by chooseFile: true when the main file was picked, false when the temp file was. It is
     * left unchanged when no file is found.
     */
    public boolean usedFallback = false;

    public String basePath = null;

    /**
     * Only a String prefix sets the six relative names; for example "p/" gives
     * "p/serialized.json". resolvePath later joins these names to the base path.
     */
    public PassStore2(Object pathPrefix) {
        if (pathPrefix instanceof String) {
            String prefix = (String) pathPrefix;
            dataPath = prefix + dataFileName;
            tempPath = prefix + tempFileName;
            backupPath = prefix + backupFileName;
            jsonPath = prefix + jsonFileName;
            jsonTempPath = prefix + jsonTempFileName;
            jsonBackupPath = prefix + jsonBackupFileName;
        }
        if (lock == null) {
            lock = new Semaphore(1, true);
        }
    }

    public abstract void notifyLoaded(boolean recoveryNeeded);

    public abstract void updatePass(Pass pass, int flags);

    public void acquireLock() throws InterruptedException {
        lock.acquire();
    }

    public boolean passFolderExists( Pass pass ) {
        String src = pass.getPassFolderPath();
        LocalFile srcFolder = new LocalFile(src);
        return srcFolder.exists();
    }

    public static <T> List<T> toList(Iterator<T> iterator) {
        List<T> list = new ArrayList<T>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * The keys are copied into a list first, so the Enumeration is a snapshot that later changes
     * to the JSONObject do not affect.
     */
    public static Enumeration keysEnumeration(final JSONObject jsonObject) {
        return (Enumeration) Collections.enumeration(toList(jsonObject.keys()));
    }

    /**
     * Removes the object-stream temp and backup files, not the JSON ones.
     */
    public final void deleteStaleFiles(){
        BaseFile.delete( resolvePath( tempPath ) );
        BaseFile.delete( resolvePath( backupPath ) );
    }
    public void saveToDisk() {

        try {
            acquireLock();

            if( passes == null ) passes = new RavArrayListSerializable();

            String extension = "";

            deleteStaleFiles();
            if( Settings.getInstance().isEncryptData() ) extension = EncryptionEngine.getEncryptedSuffix();

            // writeJson appends the encrypted suffix itself when encryption is on, which is why
            // the renames below add the same extension. If it fails, nothing is renamed and the
            // existing main file stays intact.
            boolean jsonOK = writeJson( passes, jsonTempPath);
            if (jsonOK) {
                LocalFile main = new LocalFile( resolvePath(jsonPath)+extension);
                if( main.exists() ){
                    // Main becomes backup before temp becomes main. A stop between the two renames
                    // leaves temp and backup with no main, and the backup is deleted only after
                    // the second rename succeeds.
                    renameFile(jsonPath+extension, jsonBackupPath+extension);
                }
                boolean ok = renameFile(jsonTempPath+extension, jsonPath+extension);
                if( ok ) BaseFile.delete(resolvePath(jsonBackupPath+extension));
            }

            extension = "";
            // Switches to the other mode's suffix, so the deletes below remove plain JSON when
            // encrypting and suffixed files when not.
            if( !Settings.getInstance().isEncryptData() ) extension = EncryptionEngine.getEncryptedSuffix();
            // delete old format
            BaseFile.delete(resolvePath(jsonPath + extension));
            BaseFile.delete(resolvePath(jsonBackupPath + extension));
            BaseFile.delete(resolvePath(jsonTempPath + extension));

            releaseLock();
        }  catch( InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final boolean loadFromFile( String fileName ){
        boolean loaded = false;
        if( fileName == null )return false;
        try {
            FileInputStream fileIn  = new FileInputStream(resolvePath(fileName));
            BufferedInputStream bufferIn = new BufferedInputStream(fileIn);
            ObjectInputStream in = new ObjectInputStream(bufferIn);
            // The stream starts with an Integer version. Version 1 holds the whole list as one
            // object, and version 2 holds a count followed by that many Pass objects. Any other
            // number reads nothing further yet still returns true. Each reader closes the stream
            // itself.
            int version = (Integer)in.readObject();
            if( version == 1 ){
                readPassList(in);
            }
            if( version == 2 ){
                readPassesFromStream(in);
            }
            loaded = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }
    public final boolean loadFromJson( String fileName, Boolean isEncrypted ){
        boolean loaded = false;
        if( fileName == null ) return false;
        try {
            String content = "";
            // A null isEncrypted follows the current setting. A non-null value forces plain or
            // encrypted reading regardless of the setting, as load does on its second attempt.
            if( isEncrypted == null ? !Settings.getInstance().isEncryptData() : !isEncrypted ) {
                // read the file
                content = TextFiles.readAll(fileName);
            }else{
                // decrypt file to temp
                LocalFile tempFile = EncryptionEngine.getInstance().decryptToTempFile(fileName, jsonTempFileName);
                // read temp
                content = TextFiles.readAll(tempFile.getAbsolutePath2());
                // del temp
                tempFile.deleteFile();
            }

            Logger.debug("PlatformPassStore", "read " + content.length() + " characters");

            JSONObject object = new JSONObject(content);
            String aKey = "PassArray";
            JSONArray list = object.getJSONArray(aKey);
            for( int i = 0; i < list.length(); i++){
                JSONObject passObject = (JSONObject)list.getJSONObject(i);
                Pass pass = Pass.fromJson(passObject);
                // Passes are appended to the existing list. Any whose folder is missing are
                // skipped without a log, unlike in readPassesFromStream.
                LocalFile folder = new LocalFile(pass.getPassFolderPath());
                if( folder.exists() ) passes.add(pass);
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }


    public final void readPassList(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Version 1 keeps every pass, even one with a missing folder. A failure in updatePass for
        // one pass is logged and the rest still load.
        passes = (RavArrayListSerializable)in.readObject();
        in.close();
        for (int i = 0; i < passes.size(); i++) {
            Pass pass = (Pass)passes.get(i);
            try {
                updatePass(pass, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void readPassesFromStream( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Reads exactly size objects. Passes whose folder is gone are logged and dropped, and the
        // others go through updatePass with flags 3.
        int size =  in.readInt();
        for(int i = 0; i < size; i++) {
            Pass pass = (Pass)in.readObject();
            if( passFolderExists(pass) ) {
                passes.add(pass);
                try {
                    updatePass(pass, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.error("PlatformPassStore", "pass " + pass.getFirstTitle() + " refers to missing folder " + pass.getPassFolderPath() + " so is being DROPPED");
            }
        }
        try {
            in.close();
        }  catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void load() {
        boolean ok = false;
        boolean hasSections = false;
        try {
            acquireLock();

            passes = new RavArrayListSerializable();

            // try to load the json file
            // if it is not encrypted, and if we are not in encryption mode, ok
            // if it is encrypted, and if we are in encryption mode, ok
            String extension = "";
            if (Settings.getInstance().isEncryptData()) extension = EncryptionEngine.getEncryptedSuffix();

            String jsonName = chooseFile(jsonPath, jsonTempPath, jsonBackupPath, extension);
            ok = loadFromJson( jsonName, null);


            // The second try uses the other mode's suffix and forces matching decryption; on
            // success the setting switches to that mode. Example: encryption is off but only the
            // suffixed JSON exists, so the first chooseFile returns null, and this try decrypts
            // the file and turns encryption on.
            if( !ok ){
                boolean isEncryptionOverride = false;
                extension = "";
                if( !Settings.getInstance().isEncryptData() ){
                    extension = EncryptionEngine.getEncryptedSuffix();
                    isEncryptionOverride = true;
                }
                jsonName = chooseFile(jsonPath, jsonTempPath, jsonBackupPath, extension);
                ok = loadFromJson( jsonName, isEncryptionOverride);
                if( ok ){
                    Settings.getInstance().setEncryptData(isEncryptionOverride);
                }
            }




            if( !ok ) {
                // Drops any passes that a partly failed JSON attempt added before trying the
                // object-stream file.
                passes.clear();
                String fileName = chooseFile(dataPath, tempPath, backupPath,"");
                ok = loadFromFile( fileName );
                // hasSections marks a successful object-stream load, which is then rewritten as
                // JSON below.
                if( ok ) hasSections = true;
            }
            else{
                // After a successful JSON load, the object-stream files are no longer needed, so
                // all three are removed.
                BaseFile.delete( resolvePath( tempPath ) );
                BaseFile.delete( resolvePath( backupPath ) );
                BaseFile.delete( resolvePath( dataPath ) );
            }

            // Released before saveToDisk, which acquires the same non-reentrant semaphore and
            // would otherwise block forever.
            releaseLock();
            if( hasSections && ok){
                saveToDisk();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs when the temp file of an interrupted save was read or nothing loaded. For example,
        // a first start with no files leaves ok false, writes an empty store and reports recovery.
        // A normal load of the main file skips this.
        if( !usedFallback || !ok ) {
            saveToDisk();
            notifyLoaded(true);
        }
    }

    public final boolean fileExists( String name ){
        java.io.File f = new java.io.File(name);
        return f.exists();
    }
    /**
     * Returns an absolute path with the extension appended, or null. Temp alone or backup alone is
     * ignored, and with all three present the temp file wins over main.
     */
    public final String chooseFile(String file1, String file2, String file3, String extension) {
        String path1 = resolvePath(file1)+extension;
        String path2 = resolvePath(file2)+extension;
        String path3 = resolvePath(file3)+extension;
        boolean ok1 = fileExists(path1);
        boolean ok2 = fileExists(path2);
        boolean ok3 = fileExists(path3);
        // temp and backup both present: a save stopped before the temp file replaced the main one
        if( ok2 && ok3 ) {
            usedFallback = false;
            return path2;
        }
        if( ok1 ) {
            usedFallback = true;
            return path1;
        }
        return null;
    }

    public String getBasePath() {
        if( basePath == null) {
            basePath = PassHelper.getBaseDir();
        }
        return basePath;
    }

    /**
     * Plain concatenation, so the base dir must end with a separator; for example base "/d/" and
     * "serialized.json" give "/d/serialized.json".
     */
    public final String resolvePath( String path ) {
        String abs = getBasePath()+path;
        return abs;
    }

    public RavArrayListSerializable getPasses() { return passes; }

    public final boolean renameFile( String from, String to) {
        boolean ok = false;
        String from2 = resolvePath(from);
        String to2 = resolvePath(to);
        File fromFile = new File( from2 );
        File toFile = new File( to2 );
        ok = fromFile.renameTo(toFile);
        return ok;
    }


    public void releaseLock() {
        lock.release();
    }

    /**
     * Writes an object with Version 3, Count n and PassArray. When encrypting, the text goes to
     * fileName plus the encrypted suffix instead of fileName. Other exceptions return false, while
     * OutOfMemoryError is logged and rethrown.
     */
    public final boolean writeJson( RavArrayListSerializable data, String fileName  ) {
        boolean ok = false;
        try {
            JSONObject object = new JSONObject();
            object.put("Version", 3);
            object.put("Count",data.size());
            JSONArray array = new JSONArray();
            for( int i = 0; i < data.size(); i++){
                Pass pass = (Pass)data.get(i);
                JSONObject json = pass.toJson();
                array.put(json);
            }
            object.put("PassArray",array);

            String text = null;
            if( AppFeatures.prettyPrintJson ) {
                text = object.toString(4);
            }else{
                text = object.toString();
            }

            if( Settings.getInstance().isEncryptData() ) {
                LocalFile file = new LocalFile( resolvePath(fileName)+EncryptionEngine.getEncryptedSuffix() );
                EncryptionEngine.getInstance().encryptText(file, text);
            }
            else {
                LocalFile file = new LocalFile(resolvePath(fileName));
                file.writeBytes(text.getBytes());
            }
            ok = true;
        } catch(Exception e) {
            e.printStackTrace();
        } catch(OutOfMemoryError e){
            e.printStackTrace();
            throw e;
        }
        return ok;
    }

}
