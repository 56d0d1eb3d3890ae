// Stand-in for the APK expansion downloader library's IDownloaderClient: the client side of the
// downloader service, with the states this stand-in reports.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

    /** The expansion files are in place. ExpansionDownloader unzips on this value. */
    int STATE_COMPLETED = 5;

    /** The licence check refused the app, so nothing is downloaded. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
