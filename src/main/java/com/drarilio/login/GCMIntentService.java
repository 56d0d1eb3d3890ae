/*
 * Handles GCM callbacks: a registration result or error dismisses the shared registration dialog
 * kept by DrarilioLogin, unregistering shows a toast, and an incoming message becomes a status-bar
 * notification. onMessage reads the msg and msg_url extras, picks an icon, a title and a tap
 * target, then applies the show, sound and vibrate switches that GCMSetting stores. Notification
 * ID 0 is used each time, so a newer message replaces the one still showing.
 */
package com.drarilio.login;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.drarilio.tool.Utilities;

/*
 * This class is used for receiving Google C2DM Push notification. 
 * When server send GCM Push notification,
 * this receiver will receive the notification .
 * It will handle what operation wants to done when receive the notification.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	static private String Tagname = "GCMIntentService";

	@Override
	protected void onError(Context context, String errorId) 
	{
		Log.i("C2DMReceiver-onError", errorId); 
		// Dismissing here as well as in onRegistered closes the dialog whether registration
		// succeeds or fails.
		if (DrarilioLogin.registerDialog != null) DrarilioLogin.registerDialog.dismiss();
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Log.i("C2DMReceiver", "Received message");
		
		final String msg 	= intent.getStringExtra("msg");
		String msgId 		= intent.getStringExtra("msg_id");
		final String URL 	= intent.getStringExtra("msg_url");
		
		// icon
		int iconID = Utilities.getDrawableID(context, "gcm_logo");
		int icon = 0 ;
		// A returned ID of 0 is treated as no gcm_logo drawable, and the app's own icon is used
		// instead.
		if(iconID != 0 )
			icon = iconID;
		else
			icon = getApplicationInfo().icon;		
		
		// notification title from the app label
		String label = this.getResources().getString(getApplicationInfo().labelRes);				
		
		// If message not carry URL will launch app itself.
		Intent pushStart ; 
		// An empty URL counts the same as a null one; a real one is opened with ACTION_VIEW, so
		// whichever app handles that URL receives the tap.
		if( URL != null && !URL.equals("")){			
			pushStart = new Intent(Intent.ACTION_VIEW);
			pushStart.setData(Uri.parse(URL));
		}else{
			pushStart = getPackageManager().getLaunchIntentForPackage(getPackageName() ); 		
		}
		
		SharedPreferences prefs = getSharedPreferences(CONST.PREFERENCE_NAME, MODE_PRIVATE);
		int gcmType = prefs.getInt(CONST.PREFS_GCM_TYPE, 0);
		// The three switches default to true, so a user who never opened the settings screen gets
		// notifications with sound and vibration.
		boolean gcmOpen = prefs.getBoolean(CONST.PREFS_GCM_OPEN, true);
		boolean gcmShock = prefs.getBoolean(CONST.PREFS_GCM_SHOCK, true);
		boolean gcmSound = prefs.getBoolean(CONST.PREFS_GCM_SOUND, true);
		
		if(gcmOpen)
		{
			long w = System.currentTimeMillis();
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
			// top instead of stacking a new one.
			pushStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pushStart, 0);
			long vibrate[] = new long[3];
			
			Notification n = new NotificationCompat.Builder(context)
							.setContentTitle(label)
							.setContentText(msg)
						    .setContentIntent(contentIntent)
						    .setSmallIcon(icon)
						    .setVibrate(vibrate)
						    .setWhen(w)							
						    .build();						

			// AUTO_CANCEL removes the notification once the user taps it.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// Sound and vibration are added as system defaults only when the matching preference
			// is on.
			if(gcmSound)
				n.defaults |= Notification.DEFAULT_SOUND;   
			if(gcmShock)
				n.defaults |= Notification.DEFAULT_VIBRATE; 		
			
			NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);		
			// A message without a msg extra builds the notification but never posts it.
			if(msg!=null){
				nm.notify(0, n);			
			}
			
			Utilities.isBackground(context); 
		}	
	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		// The registration ID is logged only when CONST.DEBUG is set.
		if(CONST.DEBUG)
			Log.i( toString(), "onRegistrered:"+registrationId );
		if (DrarilioLogin.registerDialog != null) DrarilioLogin.registerDialog.dismiss();
	}

	@Override
	protected void onUnregistered(final Context context, String registrationId) 
	{
		Log.i("C2DMReceiver-onUnregistered", "got here!");
		// runs on the service's worker thread: the toast needs the main thread's looper
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Unregister Success", Toast.LENGTH_LONG).show();
			}
		});
	}

}
