package com.drarilio.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.drarilio.login.CONST;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * Resources are looked up by name in the app's own package; the ID getters return 0 when the
 * resource does not exist.
 */
public class Utilities {

    private static final String TAG = "Utilities";
    private static final int TIMEOUT = 10000;

    public static int getLayoutID(Context context, String name){
        return getResourceID(context, name, "layout");
    }

    public static int getDrawableID(Context context, String name){
        return getResourceID(context, name, "drawable");
    }

    public static int getItemID(Context context, String name){
        return getResourceID(context, name, "id");
    }

    public static int getStyleID(Context context, String name){
        return getResourceID(context, name, "style");
    }

    public static int getStringID(Context context, String name){
        return getResourceID(context, name, "string");
    }

    /**
     * Returns "" when the app has no string of that name.
     */
    public static String getString(Context context, String name){
        int id = getStringID(context, name);
        if(id == 0) return "";
        return context.getString(id);
    }

    private static int getResourceID(Context context, String name, String type){
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getAndroidID(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context){
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when this app's process is not in the foreground, or is not in the running list.
     */
    public static boolean isBackground(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        boolean background = true;
        if(processes != null){
            for(ActivityManager.RunningAppProcessInfo process : processes){
                if(process.processName.equals(context.getPackageName())){
                    background = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    break;
                }
            }
        }
        if(CONST.DEBUG) Log.d(TAG, "isBackground : " + background);
        return background;
    }

    /**
     * Plain GET. CONST.CONNECT_STATUS_CODE gets the HTTP status, or -1 when no status was
     * received (no connection, timeout). Returns the UTF-8 body whatever the status ("" when there
     * is none), so a caller can read the status from CONST; null only when no response came.
     */
    public static String executeHttpRequest(String url, int retry, int type){
        // retry and type are not used; every caller passes 1, 1.
        CONST.CONNECT_STATUS_CODE = -1;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            // Quotes what a URL can't hold as it is ('|', spaces), as Android's HTTP client does.
            u = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toURL();
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            CONST.CONNECT_STATUS_CODE = status;
            InputStream in;
            if(status == HttpURLConnection.HTTP_OK){
                in = connection.getInputStream();
            }else{
                Log.e(TAG, "executeHttpRequest status " + status + " : " + url);
                in = connection.getErrorStream();
                if(in == null) return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while((len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        }catch (IOException | URISyntaxException ex){
            Log.e(TAG, "executeHttpRequest : " + ex.toString());
            return null;
        }finally {
            if(connection != null) connection.disconnect();
        }
    }
}
