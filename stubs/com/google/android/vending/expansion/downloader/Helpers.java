// Stand-in for the APK expansion downloader library's Helpers: expansion file names, their place
// in the app's OBB folder, the presence check and the texts for the states.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Helpers {

    private static final String TAG = "Helpers";

    /** "main.<versionCode>.<package>.obb" or "patch.<versionCode>.<package>.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The full path of the expansion file in the app's OBB folder (Android/obb/<package>). */
    public static String generateSaveFileName(Context c, String fileName) {
        File obbDir = c.getObbDir();
        if (obbDir == null) {
            // No OBB folder is reported when shared storage is missing (and under Robolectric).
            obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        }
        return obbDir.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * True when the file is in the OBB folder with exactly fileSize bytes. A file of another size
     * is deleted only when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            Log.d(TAG, file + " has " + file.length() + " bytes, expected " + fileSize);
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }
}
