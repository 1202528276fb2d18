/*
 * Receives the end of a BaseDownloader's download, whether it completed or failed.
 */
package oa;

import na.BaseDownloader;

public interface DownloadListener {
    void onDownloadComplete(BaseDownloader downloader);

    void onDownloadFailed(BaseDownloader downloader);
}
