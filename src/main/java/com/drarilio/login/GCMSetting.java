/*
 * Builds the settings panel in code on top of a layout found by name: a title, check boxes for
 * showing, vibration and sound, an image that toggles between two display types, and a close
 * button. Every size and margin is a pixel value from a reference design multiplied by WRate or
 * HRate, so the panel keeps its proportions on other screens. Rows are chained vertically with
 * BELOW rules through fixed IDs 257 to 261, and each control starts from the same preference value
 * it later updates.
 */
package com.drarilio.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Push notification settings screen. Every control writes straight to the "DRARILIO" preferences
 * that GCMIntentService reads when a message arrives, so nothing needs saving on close.
 */
public class GCMSetting extends Activity {
	
	/**
	 * WRate and HRate are screen pixels per reference pixel along each axis, set in onCreate
	 * before any view is sized.
	 */
	float ReallyRate, WRate, HRate;
	/**
	 * Mirrors the stored display type so the click handler can flip it without reading preferences
	 * again.
	 */
	int type = 0;
	DisplayMetrics myDisplayMetrics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID("pwd_dialog_layout"));
		
		final RelativeLayout mainlayout = (RelativeLayout) findViewById(getItemID("mainLayout"));
		mainlayout.setBackgroundResource(getDrawableID("ujet_gcm_setting_bg"));
		
		// 處理螢幕轉向參數
		myDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
		
		// Landscape is measured against a 1920x1080 reference and portrait against 1080x1920.
		// Example: a 1280x720 landscape screen gives WRate and HRate of about 0.667, so the
		// 774x826 panel becomes 516x550.
		if(myDisplayMetrics.widthPixels > myDisplayMetrics.heightPixels){
			WRate = (float) myDisplayMetrics.widthPixels / (float) 1920.0;
			HRate = (float) myDisplayMetrics.heightPixels / (float) 1080.0;	
		}else if(myDisplayMetrics.widthPixels < myDisplayMetrics.heightPixels){
			WRate = (float) myDisplayMetrics.widthPixels / (float) 1080.0;
			HRate = (float) myDisplayMetrics.heightPixels / (float) 1920.0;	
		}
		
		final SharedPreferences prefs = getSharedPreferences(CONST.PREFERENCE_NAME, MODE_PRIVATE);
		
		// The params are changed in place, which works because setContentView gave mainLayout
		// params from its parent.
		mainlayout.getLayoutParams().width = (int)((float)774*WRate);
		mainlayout.getLayoutParams().height = (int)((float)826*HRate);
		
		final CustomTextView contentStr = new CustomTextView(this, myDisplayMetrics.density);
		contentStr.setText("推播通知設定");
		contentStr.setTextColor(Color.WHITE);
		// Fixed IDs let later views place themselves with BELOW and RIGHT_OF rules relative to
		// this one.
		contentStr.setId(257);
		contentStr.setGravity(Gravity.CENTER);
		contentStr.setViewSizeForHeight("推播通知設定", (int)((float)100*HRate));
		RelativeLayout.LayoutParams contentStrParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)((float)100*HRate));
		contentStrParams.setMargins(0, (int)((float)20*HRate), 0, 0);
		mainlayout.addView(contentStr, contentStrParams);
		
		ImageView openSetting = new ImageView(this);
		openSetting.setId(258);
		openSetting.setBackgroundResource(getDrawableID("ujet_gcm_open"));
		RelativeLayout.LayoutParams openSettingParams = new RelativeLayout.LayoutParams((int)((float)266*WRate), (int)((float)48*HRate));
		openSettingParams.addRule(RelativeLayout.BELOW, contentStr.getId());
		openSettingParams.setMargins((int)((float)30*WRate), (int)((float)63*HRate), 0, 0);
		mainlayout.addView(openSetting, openSettingParams);
		
		CheckBox openCheck = new CheckBox(this);
		// Uses the same default of true as GCMIntentService, so the box shows what the service
		// will do when nothing is stored yet.
		openCheck.setChecked(prefs.getBoolean(CONST.PREFS_GCM_OPEN, true));
		RelativeLayout.LayoutParams openCheckParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Each check box sits RIGHT_OF its label image and BELOW the previous row, and its
		// 300-unit left margin pushes it toward the right of the panel.
		openCheckParams.addRule(RelativeLayout.RIGHT_OF, openSetting.getId());
		openCheckParams.addRule(RelativeLayout.BELOW, contentStr.getId());
		openCheckParams.setMargins((int)((float)300*WRate), (int)((float)10*HRate), 0, 0);
		mainlayout.addView(openCheck, openCheckParams);
		
		ImageView typeSetting = new ImageView(this);
		typeSetting.setId(259);
		typeSetting.setBackgroundResource(getDrawableID("ujet_gcm_type"));
		RelativeLayout.LayoutParams typeSettingParams = new RelativeLayout.LayoutParams((int)((float)266*WRate), (int)((float)48*HRate));
		typeSettingParams.addRule(RelativeLayout.BELOW, openSetting.getId());
		typeSettingParams.setMargins((int)((float)30*WRate), (int)((float)79*HRate), 0, 0);
		mainlayout.addView(typeSetting, typeSettingParams);
		
		// Only 0 and 1 choose an image; any other stored value leaves completeCheck without a
		// background, and taps on it then change nothing.
		type = prefs.getInt(CONST.PREFS_GCM_TYPE, 0);
		final ImageView completeCheck = new ImageView(this);
		if(type == 0){
			completeCheck.setBackgroundResource(getDrawableID("ujet_gcm_complete"));
		}else if(type == 1){
			completeCheck.setBackgroundResource(getDrawableID("ujet_gcm_easy"));
		}
		RelativeLayout.LayoutParams completeCheckParams = new RelativeLayout.LayoutParams((int)((float)246*WRate), (int)((float)54*HRate));
		completeCheckParams.addRule(RelativeLayout.RIGHT_OF, typeSetting.getId());
		completeCheckParams.addRule(RelativeLayout.BELOW, openSetting.getId());
		completeCheckParams.setMargins((int)((float)154*WRate), (int)((float)80*HRate), 0, 0);
		mainlayout.addView(completeCheck, completeCheckParams);
		
		ImageView shockSetting = new ImageView(this);
		shockSetting.setId(260);
		shockSetting.setBackgroundResource(getDrawableID("ujet_gcm_shock"));
		RelativeLayout.LayoutParams shockSettingParams = new RelativeLayout.LayoutParams((int)((float)266*WRate), (int)((float)48*HRate));
		shockSettingParams.addRule(RelativeLayout.BELOW, typeSetting.getId());
		shockSettingParams.setMargins((int)((float)30*WRate), (int)((float)79*HRate), 0, 0);
		mainlayout.addView(shockSetting, shockSettingParams);
		
		CheckBox shockCheck = new CheckBox(this);
		shockCheck.setChecked(prefs.getBoolean(CONST.PREFS_GCM_SHOCK, true));
		RelativeLayout.LayoutParams shockCheckParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		shockCheckParams.addRule(RelativeLayout.RIGHT_OF, shockSetting.getId());
		shockCheckParams.addRule(RelativeLayout.BELOW, typeSetting.getId());
		shockCheckParams.setMargins((int)((float)300*WRate), (int)((float)30*HRate), 0, 0);
		mainlayout.addView(shockCheck, shockCheckParams);
		
		ImageView soundSetting = new ImageView(this);
		soundSetting.setId(261);
		soundSetting.setBackgroundResource(getDrawableID("ujet_gcm_sound"));
		RelativeLayout.LayoutParams soundSettingParams = new RelativeLayout.LayoutParams((int)((float)266*WRate), (int)((float)48*HRate));
		soundSettingParams.addRule(RelativeLayout.BELOW, shockSetting.getId());
		soundSettingParams.setMargins((int)((float)30*WRate), (int)((float)79*HRate), 0, 0);
		mainlayout.addView(soundSetting, soundSettingParams);
		
		CheckBox soundCheck = new CheckBox(this);
		soundCheck.setChecked(prefs.getBoolean(CONST.PREFS_GCM_SOUND, true));
		RelativeLayout.LayoutParams soundCheckParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		soundCheckParams.addRule(RelativeLayout.RIGHT_OF, soundSetting.getId());
		soundCheckParams.addRule(RelativeLayout.BELOW, shockSetting.getId());
		soundCheckParams.setMargins((int)((float)300*WRate), (int)((float)30*HRate), 0, 0);
		mainlayout.addView(soundCheck, soundCheckParams);
		
		Button closeButton = new Button(this);
		closeButton.setBackgroundResource(getDrawableID("ujet_gcm_close"));
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams((int)((float)244*WRate), (int)((float)116*HRate));
		closeButtonParams.setMargins(0, (int)((float)70*HRate), 0, 0);
		closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The button is centred under the last row, so adding a row below the sound setting means
		// moving this BELOW rule to the new row.
		closeButtonParams.addRule(RelativeLayout.BELOW, soundSetting.getId());
		mainlayout.addView(closeButton, closeButtonParams);

		// Listeners are attached only after every setChecked call above, so restoring the saved
		// states does not write them back.
		openCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(CONST.PREFS_GCM_OPEN, isChecked);
				// commit writes synchronously, so the new value is stored before this handler
				// returns.
				editor.commit();
			}
		});
		
		shockCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(CONST.PREFS_GCM_SHOCK, isChecked);
				editor.commit();
			}
		});
		
		soundCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(CONST.PREFS_GCM_SOUND, isChecked);
				editor.commit();
			}
		});
		
		// Each tap flips between 0, shown with the ujet_gcm_complete image, and 1, shown with
		// ujet_gcm_easy. The stored value, the image and the type field change together, so the
		// next tap flips back.
		completeCheck.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				if(type == 0){
					editor.putInt(CONST.PREFS_GCM_TYPE, 1);
					completeCheck.setBackgroundResource(getDrawableID("ujet_gcm_easy"));
					type = 1;
				}else if(type == 1){
					editor.putInt(CONST.PREFS_GCM_TYPE, 0);
					completeCheck.setBackgroundResource(getDrawableID("ujet_gcm_complete"));
					type = 0;
				}
				editor.commit();
			}
		});
		
		closeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * These helpers look resources up by name in the app package at runtime, and return 0 when no
	 * resource of that name and type exists.
	 */
	private int getLayoutID( String id_name) {
		return getResources().getIdentifier(id_name, "layout", getApplicationContext().getPackageName());
	}
	
	private int getDrawableID( String id_name) {
		return getResources().getIdentifier(id_name, "drawable", getApplicationContext().getPackageName());
	}
	
	private int getItemID( String id_name) {
		return getResources().getIdentifier(id_name, "id", getApplicationContext().getPackageName());
	}
}
