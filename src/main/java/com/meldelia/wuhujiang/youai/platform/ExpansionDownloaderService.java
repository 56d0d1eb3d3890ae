package com.meldelia.wuhujiang.youai.platform;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The downloader service for the expansion file. Started by
 * DownloaderClientMarshaller.startDownloadServiceIfRequired and bound by the client stub.
 */
public class ExpansionDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey()
    {
        // The game's Play licence key is not part of this project.
        return "";
    }
}
