/*
 * An immutable value holding a section's id, folder name and prefix. getStoreType returns the same
 * id as getId, and getIcon returns the prefix.
 */
package com.garvarix.passwallet.common;

public class PassSection {

    public final int id;
    public final String folderName;
    public final String prefix;

    public PassSection(int id, String folderName, String prefix) {
        this.id = id;
        this.folderName = folderName;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public int getStoreType() {
        return id;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getIcon() {
        return prefix;
    }
}
