/*
 * Shows a pushed message as a dialog-style activity. The view tree is built in code on top of a
 * layout looked up by resource name. The message text, target URL and message ID come from the
 * launching intent's extras, and every size is scaled against a 1920x1080 reference screen. The
 * start button sends an "update" request carrying the message ID, opens either the URL or the
 * app's own launch intent, then finishes. The close button only finishes, and the settings icon
 * opens GCMSetting in a new task.
 */
package com.drarilio.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarilio.network.DateConnect;
import com.drarilio.network.IConnectRequest;

import org.json.JSONObject;

public class ShowDialog extends Activity {

	/**
	 * WRate and HRate are the width and height scale factors set in onCreate; every pixel size
	 * below is multiplied by them.
	 */
	float WRate,HRate,ReallyRate;
	DisplayMetrics myDisplayMetrics;
	private Intent intent;
	private static String titleStr;
	private static int R_id;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID("pwd_dialog_layout"));
		RelativeLayout mainlayout = (RelativeLayout)findViewById(getItemID("mainLayout"));
		// getString returns null for a missing extra, so msg, msg_url and msg_id can each be null.
		final String msg = getIntent().getExtras().getString("msg");
		final String msg_url = getIntent().getExtras().getString("msg_url");
		final String msg_id = getIntent().getExtras().getString("msg_id");
		final DateConnect connect = new DateConnect(ShowDialog.this);
		myDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
		// Scale factors relative to a 1920x1080 reference screen
		if (myDisplayMetrics.widthPixels > myDisplayMetrics.heightPixels)
		{
			WRate=((float)myDisplayMetrics.widthPixels)/1920;
			HRate = ((float)myDisplayMetrics.heightPixels)/1080;
		}
		else if (myDisplayMetrics.widthPixels < myDisplayMetrics.heightPixels)
		{
			WRate = ((float) myDisplayMetrics.widthPixels) / 1080;
			HRate = ((float) myDisplayMetrics.heightPixels) / 1920;
		}
		 // Example: on a 1280x720 landscape screen WRate is 1280/1920 ≈ 0.667, so the width is
		 // (int)(852*0.667) = 568. On a square screen neither branch runs, so both rates keep
		 // their default of 0 and every scaled size becomes 0.
		 mainlayout.getLayoutParams().width = (int)(852*WRate);
		 
		//區塊一
		    RelativeLayout gcm_top_bg = new RelativeLayout(ShowDialog.this);
		    // These IDs are set so that the BELOW and RIGHT_OF rules can refer to the views. They
		    // must stay different from one another inside this layout.
		    gcm_top_bg.setId(0x101);
		    gcm_top_bg.setBackgroundResource(getDrawableID("ujet_gcm_bg_top"));
		    RelativeLayout.LayoutParams gcm_top_bgParams = new RelativeLayout.LayoutParams(
			 LayoutParams.MATCH_PARENT, (int)(150*HRate));
		    mainlayout.addView(gcm_top_bg,gcm_top_bgParams);

		//區塊二
			TextView contentStr = new TextView(ShowDialog.this);
			contentStr.setText(msg);
			contentStr.setTextColor(Color.BLACK);
			contentStr.setId(0x102);
			contentStr.setBackgroundColor(Color.WHITE);
			contentStr.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		    RelativeLayout.LayoutParams contentStrParams = new RelativeLayout.LayoutParams(
				 LayoutParams.MATCH_PARENT, (int)(320*HRate));
		    // The three blocks stack vertically: top bar (150 units), message text (320) and
		    // bottom bar (180), each placed below the one before.
		    contentStrParams.addRule(RelativeLayout.BELOW,gcm_top_bg.getId());
		    contentStr.setPadding( (int)(40*WRate) , (int)(10*HRate) , (int)(40*WRate) , (int)(10*HRate) );
		    mainlayout.addView(contentStr,contentStrParams);
			
		//區塊三
		    RelativeLayout gcm_bottom = new RelativeLayout(ShowDialog.this);
		    gcm_bottom.setId(0x103);
		    gcm_bottom.setBackgroundResource(getDrawableID("ujet_gcm_bg_bottom"));
		    RelativeLayout.LayoutParams gcm_bottomParams = new RelativeLayout.LayoutParams(
			 LayoutParams.MATCH_PARENT, (int)(180*HRate));
		    gcm_bottomParams.addRule(RelativeLayout.BELOW,contentStr.getId());
		    mainlayout.addView(gcm_bottom,gcm_bottomParams);
		
		//區塊一
		    ImageView icon_pic = new ImageView(ShowDialog.this);
		    icon_pic.setId(0x201);
		    
		    // Uses the app's own launcher icon as the image.
		    icon_pic.setBackgroundResource(getApplicationInfo().icon);
		    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				   (int)(100*WRate), (int)(100*HRate) );
		    iconParams.setMargins((int)(32*WRate), (int)(25*HRate), 0, 0);
		    gcm_top_bg.addView(icon_pic,iconParams);

		    CustomTextView title_str = new CustomTextView(ShowDialog.this, myDisplayMetrics.density);
		    title_str.setGravity(Gravity.CENTER_VERTICAL);
		    // The title is the app's label resource, both as the text and as the string passed to
		    // setViewSizeForHeight, together with the scaled 100-unit height.
		    title_str.setText(getApplicationInfo().labelRes);
		    title_str.setTextColor(Color.WHITE);
		    
		
		    
		    title_str.setViewSizeForHeight(getResources().getString(this.getApplicationInfo().labelRes), (int)(100*HRate) );

		    
		    
		    RelativeLayout.LayoutParams title_strParams = new RelativeLayout.LayoutParams(
		    		 LayoutParams.WRAP_CONTENT, (int)(100*HRate));
		    		   title_strParams.setMargins(0, (int)(25*HRate), 0, 0);
		    			   title_strParams.addRule(RelativeLayout.RIGHT_OF,icon_pic.getId());
		    gcm_top_bg.addView(title_str,title_strParams);
		    
		    // The settings icon has no ID because no rule refers to it; it is pinned to the right
		    // edge of the top bar.
		    ImageView icon_setting = new ImageView(ShowDialog.this);
		    icon_setting.setBackgroundResource(android.R.drawable.ic_menu_preferences);
		    RelativeLayout.LayoutParams icon_settingParams = new RelativeLayout.LayoutParams(
		    		   (int)(100*WRate), (int)(100*HRate) );
		    icon_settingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
		    icon_settingParams.setMargins(0, (int)(25*HRate), (int)(32*WRate), 0);
		    gcm_top_bg.addView(icon_setting,icon_settingParams);
		    
		    
		    
		    
		//區塊三

		    		Button startButton = new Button(ShowDialog.this);		
		    		startButton.setBackgroundResource(getDrawableID("ujet_gcm_start"));
		    		RelativeLayout.LayoutParams startButtonParams = new RelativeLayout.LayoutParams(
		    				(int)(244*WRate), (int)(116*HRate));
		    		startButtonParams.setMargins((int)(32*WRate), (int)(32*HRate), 0, 0);
		    		gcm_bottom.addView(startButton,startButtonParams);
		    		
		    		
		    		Button closeButton = new Button(ShowDialog.this);		    		
		    		closeButton.setBackgroundResource(getDrawableID("ujet_gcm_close"));
		    		
		    		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
		    				(int)(244*WRate), (int)(116*HRate));
		    		// With the 852-unit dialog width, the start button covers 32 to 276 and the
		    		// close button covers 576 to 820. That leaves 32 units on the right, matching
		    		// the left margin.
		    		closeButtonParams.setMargins((int)(576*WRate), (int)(32*HRate), 0, 0);
		    		gcm_bottom.addView(closeButton,closeButtonParams);
		    		
		    		// The target is chosen once, here. With no URL, the app's launch intent is
		    		// used, which the platform returns as null if the package has no launcher
		    		// activity. Otherwise the target is a VIEW intent on the URL.
		    		if(msg_url==null || msg_url.equals("")){
		    			intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		    		}else{
		    			intent  = new Intent(Intent.ACTION_VIEW);
		    			intent.setData(Uri.parse(msg_url));
		    		}
		    		
		    		startButton.setOnClickListener(new OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			// Both callbacks are empty, so the result of the request is ignored. If
		    			// msg_id is absent, Java string concatenation puts the text "null" into
		    			// the parameter string.
		    			connect.setAll(new IConnectRequest() {

							@Override
							public void httpResult(JSONObject JBHttpResult, String code) {
								
							}

							@Override
							public void httpError(int ErrorCode, String ErrorMsg) {
								
							}

						}, "update", "&gcm_id="+msg_id+"&os=android");
		    			connect.startRun();
		    			
		    			// Starts the target in a task of its own (the app's running task when there is
		    			// one), then closes the dialog.
		    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			startActivity(intent);
		    			finish();
		    		}
		    		});
		    		
		    		closeButton.setOnClickListener(new OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			finish();
			    		}
			    	});
		    		
		    		icon_setting.setOnClickListener(new OnClickListener() {
				    		@Override
				    		public void onClick(View v) {
				    			 // FLAG_ACTIVITY_NEW_TASK is added because the activity is started
				    			 // from the base context rather than from this activity. The
				    			 // dialog stays open.
				    			 Intent i=new Intent(getBaseContext(), GCMSetting.class);
				                 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                 startActivity(i);
				    		}
				    });		    		
	}
	
	 /**
	  * The three lookups resolve resources by name in this package, and getIdentifier returns 0
	  * when no resource has that name.
	  */
	 private int getLayoutID(String id_name)
	    {
	    	return getResources().getIdentifier(id_name, "layout", getApplicationContext().getPackageName());
	    }
	    
	    private int getDrawableID(String id_name)
	    {
	    	return getResources().getIdentifier(id_name, "drawable", getApplicationContext().getPackageName());
	    }
	    
	    private int getItemID(String id_name)
	    {
	    	return getResources().getIdentifier(id_name, "id", getApplicationContext().getPackageName());
	    }
}
