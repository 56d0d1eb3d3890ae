/*
 * Checks for, downloads and unpacks the game's expansion file, and reports each step to a Lua
 * callback. init stores the Activity, the Lua handle and the target directory in static fields
 * that the other static methods read, so it must be called first. startDownload keeps one client
 * object, starts the downloader service when needed and connects a client stub. The service then
 * drives onServiceConnected, onDownloadProgress and onDownloadStateChanged. Completion, or finding
 * that no download is required, leads to unZipFileToPath, which sends a success or error message;
 * progress messages go out through callBackHandler along the way.
 */
package com.meldelia.wuhujiang.youai.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpansionDownloader implements IDownloaderClient {

    /**
     * Message texts that Lua receives in the "message" field; progress messages append further
     * fields joined by dashes.
     */
    private static String msgTypeSuccess = "success";
    private static String msgTypeError = "error";
    private static String msgTypeProgress = "progress";

    /**
     * Static state that only init sets and every static method shares. The Activity must be a
     * Cocos2dxActivity, because callBackHandler casts it.
     */
    private static Activity instance = null;

    private static int googleObbHandler = 0;

    private static String newPath = "";

    private IDownloaderService  mRemoteService;
    private IStub mDownloaderClientStub = null;

    private boolean isDone = false;

    /**
     * Describe the single expected file: a main file with this version and byte size. Helpers
     * builds its name from these values, and expansionFilesDelivered requires an exact size match.
     */
    private static boolean _isMain = true;
    private static  int _fileVersion = 84300;
    private static  long _fileSize = 25474535;
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    _isMain,
                     _fileVersion,
                     _fileSize
            )
    };


    public static void init(Activity activity, int callback, String filePath)
    {
        instance  = activity;
        googleObbHandler = callback;
        newPath = filePath;
    }

    /**
     * Created lazily by startDownload and then reused, so onStart and onActivityStop act on the
     * same stub.
     */
    private static ExpansionDownloader downloader = null;

    /**
     * Returns false at the first file that is absent or has a different size, and true only when
     * every entry in xAPKS passes. init must have set instance first.
     */
    public static boolean expansionFilesDelivered()
    {
        boolean res = false;
        Log.d("EXF", instance.getExternalFilesDir(null).getAbsolutePath());
        for (XAPKFile xf : xAPKS)
        {
            String fileName = Helpers.getExpansionAPKFileName(instance, xf.mIsMain, xf.mFileVersion);
            Log.d("EXF", "--expansionFilesDelivered" + Helpers.generateSaveFileName(instance, fileName));
            if (!Helpers.doesFileExist(instance, fileName, xf.mFileSize, false))
                return res;
        }
        res = true;
        return res;
    }


    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public IStub getDownloaderClientStub()
    {
        return mDownloaderClientStub;
    }

    public IDownloaderService getDownloaderService()
    {
        return mRemoteService;
    }

    //得到obb从原始路径
    public static String getMainFileFullPath()
    {
        // Returns the save path of the first main entry, or the empty string if no entry is main.
        // unZipFileToPath uses this path as its source.
        String path = "";

        for (XAPKFile xf : xAPKS)
        {
            if (xf.mIsMain) {
                String fileName = Helpers.getExpansionAPKFileName(instance, xf.mIsMain, xf.mFileVersion);
                path = Helpers.generateSaveFileName(instance, fileName);
                Log.d("EXF", "main--" + Helpers.generateSaveFileName(instance, fileName));
                return path;
            }
        }
        return path;
    }

    //得到补丁修复路径
    public static String getPatchFileFullPath()
    {
        // The single entry in xAPKS is main, so as declared this method returns the empty string.
        String path = "";

        for (XAPKFile xf : xAPKS)
        {
            if (!xf.mIsMain) {
                String fileName = Helpers.getExpansionAPKFileName(instance, xf.mIsMain, xf.mFileVersion);
                path = Helpers.generateSaveFileName(instance, fileName);
                Log.d("EXF", "patch--" + Helpers.generateSaveFileName(instance, fileName));
                return path;
            }
        }
        return path;
    }

    public static void startDownload()
    {  //开始下载
        // Repeated calls reuse the same client object; startDownload_private disconnects its
        // previous stub before making a new one.
        if(downloader == null ){
            downloader = new ExpansionDownloader() ;
        }

        downloader.startDownload_private();
    }

    public void startDownload_private()
    {
        try
        {
            Intent launchIntent = instance.getIntent();
            // The notification's intent reopens this same Activity class with the launch intent's
            // action and categories. NEW_TASK and CLEAR_TOP bring the existing task forward
            // instead of stacking a second copy.
            Intent intentToLaunchThisActivityFromNotification = new Intent(instance, instance.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(instance, 0,
                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            // If the file is already present, the service is not started and unpacking begins at
            // once. Otherwise a stub is connected to receive the service's callbacks.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(instance, pendingIntent,
                    ExpansionDownloaderService.class);
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
            {
                Log.e("google play", "文件已经存在");
                unZipFileToPath();
            }
            else
            {
                // Disconnects any stub from an earlier call so that only one stays connected.
                if (mDownloaderClientStub != null) mDownloaderClientStub.disconnect(instance);
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                        ExpansionDownloaderService.class);
                mDownloaderClientStub.connect(instance);
                Log.e("mDownloaderClientStub", "进入下载-----------------");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /*---------------------------------IDownloaderClient 生命周期的几个回调---------------------------------------*/

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d("EXF", "onServiceConnected-----");
        // Wraps the service messenger in a proxy and registers this client's messenger with it, so
        // progress and state updates reach the callbacks below. The stub must exist, which
        // startDownload_private ensures before connecting.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // The state is turned into a string resource only for the log. Only STATE_COMPLETED acts,
        // by unpacking; all other states are ignored.
        String info = instance.getString(Helpers.getDownloaderStringResourceIDFromState(newState));

        Log.e("onDownloadStateChanged--------:", "state change " + newState + " " + info);

        switch (newState){
            // download completed
            case STATE_COMPLETED:
                Log.d("下载成功" , "-------------------------------进入解压");
                unZipFileToPath();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        long mOverallProgress = progress.mOverallProgress;
        long mOverallTotal = progress.mOverallTotal;
        long mTimeRemaining = progress.mTimeRemaining;
        float mCurrentSpeed = progress.mCurrentSpeed;
        // Float division followed by scaling: 500 of 2000 bytes gives 25.0 and the message
        // "progress-25.0-500-2000". A zero total gives NaN or Infinity instead of throwing.
        float percent = (float)mOverallProgress/mOverallTotal * 100;
        String progressString = msgTypeProgress+"-"+percent+"-"+mOverallProgress+"-"+mOverallTotal;
        Log.e("progressString：", progressString);
        //向lua端发送消息
        callBackHandler(progressString);
    }

    /*---------------------------------收发消息---------------------------------------*/
    private void sendState( int state, String info)
    {
    }

    private static native void nativeSendState(int state, String info);

    private static native void nativeSendProgress(long overallProgress, long overallTotal,
                                                  long timeRemaining, float currentSpeed);
	/*---------------------------------游戏与下载---------------------------------------*/

    public static void onActivityStop()
    {
        // A no-op until startDownload has created a stub; it lets the Activity's stop disconnect
        // the stub.
        if (downloader != null && downloader.mDownloaderClientStub != null)
        {
            downloader.mDownloaderClientStub.disconnect(instance);
        }
    }

    public static void onStart()
    {
        // Reconnects the stub that onActivityStop disconnected, and does nothing before a download
        // has started.
        if (downloader != null && downloader.mDownloaderClientStub != null)
        {
            downloader.mDownloaderClientStub.connect(instance);
        }
    }

    /*---------------------------------解压---------------------------------------*/
    public static void unZipFileToPath()
    {
        Log.d("unZipFileToPath", "进入解压-----------");
        // Unpacks from the main file's save path into the directory given to init.
        String oldPath = getMainFileFullPath();
        try
        {
            Log.e("google play", "obb路径:" + oldPath);
            Log.e("google play", "解压路径:" + newPath);
            XZip.UnZipFolder(oldPath, newPath);
            // Success is reported only after UnZipFolder returns; an exception reports an error.
            callBackHandler(msgTypeSuccess);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            callBackHandler(msgTypeError);
        }
    }

    public static void callBackHandler(String msg)
    {
        // Lua receives a single key, message, e.g. {"message":"success"}.
        HashMap<String,String> data = new HashMap<String, String>();

        data.put("message",msg);

        System.out.println("将获取到的数据发送到lua层");

        // Sent to the handle stored by init; instance must be a Cocos2dxActivity.
        sendDataToLua((Cocos2dxActivity) instance, googleObbHandler, data);

    }

    public static void sendDataToLua(Cocos2dxActivity activity,final int luaCallBackFunction,HashMap<String, String> data){

        JSONObject jsonObject =new JSONObject();

        // An entry that JSONObject rejects is logged and left out, and the remaining entries are
        // still sent.
        for (Map.Entry<String, String> item : data.entrySet()) {

            try {
                jsonObject.put(item.getKey(),item.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String jsonData = jsonObject.toString();

        // A handle of 0 means there is no Lua callback, so nothing is sent. Otherwise the call is
        // posted to the GL thread with the JSON string built above.
        if(luaCallBackFunction != 0)
            activity.runOnGLThread(new Runnable() {

                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallBackFunction, jsonData);
                }
            });

    }

}
