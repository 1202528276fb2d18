/*
 * Carries the outcome of one pass load request, matched to its caller by requestId. The outcome is
 * either a pass with its load type or a DownloadResult error. The error constructors leave pass
 * null and loadType Undefined, and toString treats a null error as success.
 */
package com.garvarix.passwallet.common;

import app.canvas.TextResolver;
import app.download.DownloadResult;
import com.garvarix.passwallet.common.dataobjects.Pass;

public class LoadResult {
    public Pass pass = null;
    public DownloadResult error = null;
    public PassbookController.LoadType loadType = PassbookController.LoadType.Undefined;
    public int requestId = -1;

    public LoadResult(int requestId, Pass pass, int loadType) {
        this.pass = pass;
        this.loadType = PassbookController.LoadType.fromValue(loadType);
        this.requestId = requestId;
    }

    public LoadResult(int requestId, int errorCode) {
        // Builds the message from the code through TextResolver, so a caller with only a numeric
        // code still gets text.
        error = new DownloadResult(errorCode, TextResolver.resolve(errorCode));
        this.requestId = requestId;
    }

    public LoadResult(int requestId, DownloadResult result) {
        error = result;
        this.requestId = requestId;
    }



    public Pass getPass() {
        return pass;
    }

    public DownloadResult getError() {
        return error;
    }

    public int getRequestId() {
        return requestId;
    }

    public PassbookController.LoadType getLoadType() {
        return loadType;
    }

    public String toString() {
        // The empty path keeps the log line usable when no pass is attached, which is the case for
        // every error result.
        String path = pass != null ? pass.getPassFolderPath() : "";

        return error == null ?
                pass == null ? "Process Result OK for NULL pass loadType " + loadType.name() + " reqId " + requestId + "(" + path + ")"
                        : "Process Result OK for pass " + pass.getFirstTitle() + " loadType " + loadType.name() + " reqId " + requestId + "(" + path + ")"
                : "Process Result FAIL " + error.getCode() + ", " + error.getMessage() + " " + error.getDetail() + " (" + path + ")" + " reqId " + requestId;
    }

}
