/*
 * Pairs a LocalFile with a success flag: file is public and final, and success is read through
 * isSuccess.
 */
package uk.co.obvetia.ravlib.platform.porting;

import app.text.LocalFile;

public class FileResult {
    public final LocalFile file;
    private final boolean success;

    public FileResult(LocalFile file, boolean success) {
        this.file = file;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
