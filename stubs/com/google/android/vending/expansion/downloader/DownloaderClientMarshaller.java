// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller: starts the
// downloader service when the expansion file is missing, and gives the client a stub that binds to
// the service and hands the service's messages to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller {

    private static final String TAG = "DownloaderClient";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Service to client: arg1 is the new state. */
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** Service to client: the data bundle holds the progress numbers. */
    static final int MSG_ONDOWNLOADPROGRESS = 11;

    static final String PARAM_OVERALL_TOTAL = "overallTotal";
    static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    static final String PARAM_TIME_REMAINING = "timeRemaining";
    static final String PARAM_CURRENT_SPEED = "currentSpeed";

    /**
     * NO_DOWNLOAD_REQUIRED when the main expansion file of the installed version is already in the
     * OBB folder. Otherwise the service is started (it checks the licence first) and
     * LVL_CHECK_REQUIRED is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String fileName = Helpers.getExpansionAPKFileName(context, true, pi.versionCode);
        // Only the main file's existence is tested, whereas the library checks its download
        // records and each file's expected size, so a partial file counts as present here.
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // DOWNLOAD_REQUIRED is never returned here, whereas the library returns it when the
        // licence check is done but files are still missing.
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    private static class Stub implements IStub {

        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        Bundle data = msg.getData();
                        mClient.onDownloadProgress(new DownloadProgressInfo(
                                data.getLong(PARAM_OVERALL_TOTAL),
                                data.getLong(PARAM_OVERALL_PROGRESS),
                                data.getLong(PARAM_TIME_REMAINING),
                                data.getFloat(PARAM_CURRENT_SPEED)));
                        break;
                    default:
                        break;
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service == null) {
                    Log.e(TAG, "no binder from " + name);
                    return;
                }
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "service disconnected " + name);
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            Intent bindIntent = new Intent(c, mServiceClass);
            if (c.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                mBound = true;
            } else {
                Log.e(TAG, "cannot bind to " + mServiceClass.getName());
            }
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
