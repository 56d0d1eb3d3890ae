// Stand-in for the APK expansion downloader library's IDownloaderService: what a client can ask
// of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    /** Hands the service the messenger it sends state and progress to. */
    void onClientUpdated(Messenger clientMessenger);
}
