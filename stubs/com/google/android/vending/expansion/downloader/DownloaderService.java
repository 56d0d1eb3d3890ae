// Stand-in for the APK expansion downloader library's DownloaderService: the service that checks
// the licence before it downloads. The licence server stand-in refuses every app, so the service
// only reports the failed-unlicensed state to its client and downloads nothing.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service implements IDownloaderService {

    private static final String TAG = "DownloaderService";

    /** The notification's PendingIntent, put on the start intent by the client marshaller. */
    static final String EXTRA_PENDING_INTENT = "EPI";

    private Messenger mClientMessenger;

    /** 0 until the licence check has run. */
    private int mState = 0;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                onClientUpdated(msg.replyTo);
            }
        }
    });

    /** The app's Play licence key (Base64). */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    /** Keeps the client's messenger; a client that comes after the check hears the state at once. */
    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        if (mState != 0) {
            sendState(mState);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed(getPublicKey())) {
            Log.e(TAG, "licence check refused");
            mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
            sendState(mState);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The licence server stand-in: it refuses every app, whatever the key. */
    private boolean isLicensed(String publicKey) {
        return false;
    }

    private void sendState(int state) {
        if (mClientMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0);
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
