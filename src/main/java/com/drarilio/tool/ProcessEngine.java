/*
 * Saves, loads and downloads bitmaps for the most recent activity, using a single shared instance.
 * Every file goes into the app's files directory, named after the last "/" segment of the given
 * name. Downloads run one after another on a new background HandlerThread. A listener is called
 * once the first pictureAmount downloads are done, and the thread's looper quits after the last
 * url.
 */
package com.drarilio.tool;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.drarilio.invite.OnCompleteListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

public class ProcessEngine {

    private HandlerThread thread;
    private Handler handler;
    public static ProcessEngine instance = null;
    private Activity activity;

    /**
     * The stored activity is replaced on every call, so file paths always use the latest caller's
     * files directory.
     */
    public static ProcessEngine getInstance(Activity activity){
        if (instance == null) {
            instance = new ProcessEngine();
        }
        instance.activity = activity;
        return instance;
    }

    public boolean checkPicture(String name){
        String[] split = name.split("/");
        String pictureName = split[split.length-1];
        File path = new File(activity.getFilesDir(), pictureName);
        return path.exists();
    }

    public boolean writePicture(String name, Bitmap downloadPicture){
        boolean isSave;
        try {
            String[] split = name.split("/");
            String pictureName = split[split.length-1];

            File file = new File(activity.getFilesDir(), pictureName);
            FileOutputStream out = new FileOutputStream(file);
            // The picture is always stored as PNG, whatever the extension in the name.
            downloadPicture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            isSave = true;
        }catch (IOException ex){
            ex.printStackTrace();
            isSave = false;
            Log.e(toString(),"IOException : "+ ex.toString());
        }
        return isSave;
    }


    /**
     * A missing file raises FileNotFoundException, which is caught, so the method returns null. A
     * file that does not decode also gives null.
     */
    public Bitmap readPicture(String name){
        Bitmap picture=null;
        try {
            String[] split = name.split("/");
            String pictureName = split[split.length-1];
            File file = new File(activity.getFilesDir(), pictureName);
            InputStream in = new FileInputStream(file);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            picture = BitmapFactory.decodeStream(in, null, opts);
            in.close();
        }catch (IOException ex){
            ex.printStackTrace();
            Log.e(toString(),"IOException : "+ ex.toString());
        }
        return picture;
    }

    /**
     * Each call starts a new thread. The fields handler and thread are replaced, but a download
     * already running keeps its own looper until it finishes.
     */
    public void downloadPicture(LinkedList<String> urlList, ArrayList<Bitmap> pictureList, int pictureAmount, OnCompleteListener onCompleteListener){
        thread = new HandlerThread(this.toString());
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new downloadPictureRunnable(urlList,pictureList,pictureAmount,onCompleteListener));
    }

    public class downloadPictureRunnable implements Runnable{
        private LinkedList<String> urlList;
        private ArrayList<Bitmap> pictureList;
        private int pictureAmount;
        private OnCompleteListener onCompleteListener;
        private String urlStr;

        public downloadPictureRunnable(LinkedList<String> urlList, ArrayList<Bitmap> pictureList, int pictureAmount, OnCompleteListener onCompleteListener){
            this.urlList = urlList;
            this.pictureList = pictureList;
            this.pictureAmount = pictureAmount;
            this.onCompleteListener = onCompleteListener;

        }

        @Override
        public void run() {
            // If pictureAmount exceeds the list size it becomes the size, e.g. 5 urls with amount 9
            // gives 5, so the callback fires after the last picture.
            if (pictureAmount > urlList.size())  pictureAmount = urlList.size();
            // Downloads run strictly in list order on the background thread, so pictureList fills
            // in urlList order.
            for(int index = 0; index < urlList.size(); index++){
                urlStr = urlList.get(index);
                Bitmap bm = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {}
                finally{
                    if (urlConnection != null) urlConnection.disconnect();
                }
                pictureList.add(bm);
                // The listener runs once, on the background thread, with null. With pictureAmount
                // 0 or an empty url list, it is never called. Downloading carries on after the
                // callback, so pictureList can still grow while the listener reads it.
                if(index == pictureAmount-1) onCompleteListener.onComplete(null);
            }
            // Quitting the looper ends this download's HandlerThread once all urls are processed.
            Looper.myLooper().quit();
        }
    }
}
