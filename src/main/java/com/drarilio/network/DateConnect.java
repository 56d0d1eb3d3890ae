/*
 * Runs queued HTTP requests one by one on a single background thread and hands each parsed JSON
 * reply, or an error, to the IConnectRequest set for its key. setAll queues a key with its url and
 * listener, then startRun drains the queue in insertion order, clearing each key from all three
 * collections as it is taken.
 */
package com.drarilio.network;

import android.app.Activity;
import android.util.Log;

import com.drarilio.login.CONST;
import com.drarilio.tool.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DateConnect {
	private Activity activity;
	/**
	 * A repeated key is added to keyArray twice, but both maps keep only the url and listener from
	 * the last setAll for it.
	 */
	private HashMap<String, String> urlHash;
	private HashMap<String, IConnectRequest> requestHash;
	private ArrayList<String> keyArray;
	private InitRunnable initRunnable;
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private Thread tread;
	private static int treadSleepTime = 1000;

	public DateConnect(Activity activity){
		this.activity = activity;
		keyArray = new ArrayList<String>();
		urlHash = new HashMap<String, String>();
		requestHash = new HashMap<String, IConnectRequest>();
		initRunnable = new InitRunnable();
	}
	public void setAll(IConnectRequest connectRequest,String key,String url){
		setSchedule(key,url); setRequestListeren(key, connectRequest);
	}
	public void startRun(){
		scheduler.schedule(initRunnable, 0, TimeUnit.MICROSECONDS);
	}
	public static void setTreadSleep(int time){
		treadSleepTime = time;
	}
	private void setSchedule(String key,String url){
		keyArray.add(key);
		urlHash.put(key, url);
	}

	private void setRequestListeren(String key,
			IConnectRequest connectRequest) {
		requestHash.put(key, connectRequest);
	}
	public class InitRunnable implements Runnable{

		@Override
		public void run() {
			if (CONST.DEBUG) {
				Log.d("InitRunnable run", "!keyArray.isEmpty()="+!keyArray.isEmpty());
			}
			// index is never changed, so each pass takes the head of keyArray: with keys A then B
			// queued, A is fetched first, then B.
			int index = 0;
			if (CONST.DEBUG) {
				Log.d("InitRunnable run", "keyArray.size()="+keyArray.size());
			}
			// Takes each queued request off the queue and executes it
			while(!keyArray.isEmpty()){
				if (CONST.DEBUG) {Log.d("InitRunnable run", "star run index="+index);}
				String url = urlHash.get(keyArray.get(index));
				IConnectRequest request = requestHash.get(keyArray.get(index));
				String key = keyArray.get(index);
				if (CONST.DEBUG) {Log.d("InitRunnable run", "url="+url);}
				if (CONST.DEBUG) {Log.d("InitRunnable run", "key="+key);}
				// The url and listener are read before the removals, since removing from keyArray
				// shifts the next key into index 0.
				urlHash.remove(keyArray.get(index));
				requestHash.remove(keyArray.get(index));
				keyArray.remove(index);
				getContentList(url, request, key);
			}
		}
		private int getContentList(String requesturl,
				final IConnectRequest requestInfo,
				String key) {
			try {
				String httpResult = Utilities.executeHttpRequest(requesturl,1,1);
				if (CONST.DEBUG) {Log.d("DateConnect getContentList", "url="+requesturl);}
				if (CONST.DEBUG) {Log.d("DateConnect getContentList", "HttpResult="+httpResult);}
				JSONObject responseJson = new JSONObject(httpResult);
				requestInfo.httpResult(responseJson, key);
				return 0;
			} catch (JSONException e) {
				// A reply that is not valid JSON is reported with the shared
				// CONST.CONNECT_STATUS_CODE; a 408 or 503 swaps the Connect_fail text for
				// System_maintain.
				String msg = Utilities.getString(activity, "Connect_fail");
				if(CONST.CONNECT_STATUS_CODE==408) msg = Utilities.getString(activity, "System_maintain");
				else if(CONST.CONNECT_STATUS_CODE==503)  msg = Utilities.getString(activity, "System_maintain");
				requestInfo.httpError(CONST.CONNECT_STATUS_CODE,msg );
				return -1;
			}catch (NullPointerException e) {
				// A NullPointerException raised in the fetch, the parse or the httpResult callback
				// itself is reported as code -1.
				requestInfo.httpError(-1,"Data is abnormal" );
				return -1;
			}
		}
	}

}
