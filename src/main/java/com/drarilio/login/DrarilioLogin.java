/*
 * Runs the login screen as an abstract Activity. It builds its panels in code (main login,
 * returning account, sign-up), all scaled against a 1920x1080 reference in either orientation. It
 * drives startup and login through a main-thread Handler keyed by LoginFlow ordinals. Startup
 * fetches a token and then service settings through ConnectEngine, and each
 * OnConnectCompleteListener callback posts the next step. Login buttons validate input, put
 * credentials into the DrariLioInfo singleton and post LOGIN_OR_SIGN_UP; Facebook and Google
 * sign-in first finish through their process objects and then do the same. A successful server
 * login persists account, password, session and type through Storage, shows at most one extra
 * screen (interstitial, verification page or announcement), then hands control to the subclass's
 * playGame.
 */
package com.drarilio.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gcm.GCMRegistrar;
import com.drarilio.facebook.FacebookLoginProcess;
import com.drarilio.facebook.FacebookOncompleteListener;
import com.drarilio.google.GoogleLoginProcess;
import com.drarilio.google.GoogleOncompleteListener;
import com.drarilio.invite.OnCompleteListener;
import com.drarilio.network.ConnectEngine;
import com.drarilio.network.ConnectEngine.API;
import com.drarilio.network.UpdateAPK;
import com.drarilio.tool.AppLaunch;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.MessageDialogBuilder;
import com.drarilio.tool.ProcessEngine;
import com.drarilio.tool.UncaughtException;
import com.drarilio.tool.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Subclasses supply the app name and channel, which seed DrariLioInfo and the announcement, and
 * playGame, which receives this activity once login and any extra screen are done; nothing here
 * calls finish() on the activity.
 */
public abstract class DrarilioLogin extends Activity
{
	private Activity activity;
	
	private RelativeLayout rootView;

	private RelativeLayout loadingLayout;

	private RelativeLayout clauseView;
	
	private TextView versionInfo;
	
	private RelativeLayout mainLoginView;

	private RelativeLayout subLoginView;
	
	private RelativeLayout signUpView;
		
	/**
	 * Public and static, so the progress dialog opened during GCM registration can be reached
	 * outside this instance; it is only created in registerBroadcast, when no registration id
	 * exists yet.
	 */
	public static ProgressDialog registerDialog;
	
	// ad.
	private boolean isInitAd;

	/**
	 * True when the login that just finished should continue into the game once the extra screen
	 * closes. executeLoginFinish sets it false for a first login from the main or sign-up panel,
	 * where the user must then press Enter Game. It sets it true for a login started from the
	 * returning-account panel.
	 */
	private boolean isGotoGame;

	/**
	 * Set in onCreate when the app's C2D_MESSAGE permission is not declared; it keeps the
	 * REGISTER_BROADCAST step from being posted after the settings arrive.
	 */
	private boolean isGCMFailed;

	/**
	 * Gate for the Facebook, Google, free, normal and sign-up-finish paths; Enter Game and the web
	 * pages do not check it. It starts true, is cleared by unticking the checkbox, and is set
	 * again only by the contract dialog's confirm button.
	 */
	private boolean isAgreeClause = true;
	
	/**
	 * Tracks whether a CustomWebView page is on screen, kept up to date by the web view listeners,
	 * so that onKeyUp can close the page instead of passing the back key on.
	 */
	private boolean isWebViewOpen;

	/**
	 * One wrapper serves forgot password, change profile, account manager, account verify and the
	 * post-login verify page. It is created on first use, and each use calls createWebView again
	 * with its own listener.
	 */
	private CustomWebView customWebView;

	/**
	 * Built once in onCreate from a layout resource; showContract fills its content the first time
	 * the contract is opened and reuses it afterwards.
	 */
	private Dialog clauseDialog;

	/**
	 * Kept in a field so the ad delegate can close an open announcement when an interstitial
	 * appears; each showAnnouncementView call replaces it.
	 */
	private Announcement announcement;

	// facebook login related
	private CallbackManager callbackManager;

	/**
	 * Reports through facebookOncompleteListener; its results arrive via callbackManager, which
	 * onActivityResult feeds for every request code.
	 */
	private FacebookLoginProcess facebookLoginProcess;

	// google plus login related
	private GoogleLoginProcess googleLoginProcess;
	/**
	 * Non-cancelable spinner shown while the startup token and info requests, or a Facebook or
	 * Google sign-in started from the main panel, are running; created lazily by
	 * showProgressDialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Request code for the Google sign-in activity; onActivityResult compares against it to send
	 * that result to the Google client.
	 */
	private static final int GOOGLE_LOGIN_REQUEST_CODE = 9000;
	
	// normal login related
	private EditText loginAccount;
	/**
	 * loginAccount and loginPassword exist once showMainLoginView has run, which onCreate does
	 * before any click can arrive; logOut clears only the password field.
	 */
	private EditText loginPassword;
	private EditText signUpAccount;
	private EditText signUpPassword;
	private EditText signUpPasswordConfirm;
	private ImageView checkClauseInLoginView;
	private ImageView checkClauseInSignUpView;
	private ImageView moreGame;

	private ImageView backgroundImage;

	// application information
	private DisplayMetrics myDisplayMetrics;
	/**
	 * Factors from reference pixels to screen pixels, set by setScreen. In portrait, onCreate
	 * overwrites WRate with HRate after placing the background, so every panel built later scales
	 * widths by the height ratio.
	 */
	private float WRate, HRate;
	public enum OrientationType
	{
		landscape, portrait
	};	private OrientationType currentOrientation;

	// dialog related
	private MessageDialogBuilder messageDialogBuilder;
	private MessageDialogBuilder.MessageDialog messageDialog;	
	
	// log in type
	private enum LoginType
	{
		FACEBOOK_LOGIN,
		GOOGLE_PLUS_LOGIN,
		FREE_LOGIN,
		NORMAL_LOGIN,
		SIGN_UP
	};
	/**
	 * Decides which server login executeLogin sends. Each button sets it just before
	 * LOGIN_OR_SIGN_UP is posted, and its name is what executeLoginFinish saves as
	 * KEY_OF_LOGIN_TYPE.
	 */
	private LoginType currentLoginType;

	/**
	 * Every clickable view carries one of these as its tag, and the shared onClickListener
	 * dispatches on that tag.
	 */
	public enum Action
	{
		FACEBOOK_LOGIN,
		GOOGLE_PLUS_LOGIN,
		FREE_LOGIN,
		NORMAL_LOGIN,
		CHECK_CLAUSE,
		SIGN_UP,
		FORGET_PASSWORD,
		CHANGE_PROFILE,
		SIGN_UP_FINISH,
		SIGN_UP_CANCEL,
		CLAUSE_CONFIRM,
		CLAUSE_CANCEL,
		ENTER_GAME,
		ACCOUNT_MANAGER,
		ACCOUNT_VERIFY,
		CHANGE_ACCOUNT
	};

	public enum LoginView
	{
		MAIN_VIEW,
		SUB_VIEW,
		SIGN_UP_VIEW
	};
	/**
	 * The last panel made visible; hiding a panel does not change it. executeLoginFailed reads it
	 * so that a failure on the sign-up panel does not log the user out.
	 */
	private LoginView currentLoginView;

	/**
	 * Counts server logins finished since the last logOut. Any value above 1 makes ShowExtraView
	 * skip ads and pages and go straight to the game.
	 */
	private int loginCount;

	/**
	 * Label on the returning-account panel; executeLoginFinish sets it after a first login so the
	 * panel shows the account that just signed in.
	 */
	private CustomTextView currentAccount;
	
	/**
	 * Holds the failure reported by ConnectEngine so the LOGIN_OR_SIGN_UP_FAILED step, which runs
	 * later on the handler, can show its code and message.
	 */
	private Error error;
	/**
	 * Steps of the startup and login flow, sent to flowHandler as msg.what by ordinal; a new step
	 * needs both a constant here and a case in the handler's switch.
	 */
	private enum LoginFlow
	{
		GET_DRARILIO_TOKEN, GET_DRARILIO_INFO, SET_BACKGROUND, REGISTER_BROADCAST, LOGIN_OR_SIGN_UP, LOGIN_OR_SIGN_UP_FINISH, LOGIN_OR_SIGN_UP_FAILED, SEND_BROADCAST_TOKEN
	}
	
	/**
	 * The order matters here. App name, language and screen metrics are set before any view is
	 * built, because panel sizes read WRate, HRate and currentOrientation. ConnectEngine's
	 * listener is attached before the first request is posted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(Utilities.getLayoutID(this, "ujloginlayout"));
		
		activity = this;
		
		// 異常紀錄
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtException(activity));
		// AppLaunch數據紀錄
		AppLaunch.getInstance(activity).activateApp(activity);
		
		DrariLioInfo.getInstance().setAppName(getAppName());
		DrariLioInfo.getInstance().setAppChannel(getAppChannel());		
		setLanguage();
		getKeyHash();
		
		setScreen();
		
		// get android id
		String androidID = Utilities.getAndroidID(this);
		// The Android ID stored here later serves as both account and password for free login.
		DrariLioInfo.getInstance().setAndroidID(androidID);
		
		// get chartboost information from share preference
		String adAppID = Storage.getInstance().loadStringData(activity, "KEY_OF_AD_APP_ID");
		// Ads start only when both an app ID and a signature were stored earlier. isInitAd then
		// gates every Chartboost lifecycle call, the More Games button and the interstitial.
		String adSignature = Storage.getInstance().loadStringData(activity, "KEY_OF_AD_SIGNATURE");
		if (adAppID != null && adSignature != null && !adAppID.isEmpty() && !adSignature.isEmpty())
		{
			Chartboost.startWithAppId(activity, adAppID, adSignature);
			Chartboost.setDelegate(chartBoostDelegate);
			Chartboost.onCreate(activity);
			isInitAd = true;
		}

		// 準備合約Dialog
		clauseDialog = new Dialog(this, Utilities.getStyleID(this, "MyDialog"));
		clauseDialog.setContentView(Utilities.getLayoutID(this, "pwd_dialog_layout"));

		// 準備FacebookLogin
		callbackManager = CallbackManager.Factory.create();
		// The Facebook process shares callbackManager, which onActivityResult forwards results to.
		facebookLoginProcess = new FacebookLoginProcess(activity, callbackManager, facebookOncompleteListener);
		// 準備GooglePlusLogin
		googleLoginProcess = new GoogleLoginProcess(activity).setOncompleteListener(googleOncompleteListener);
		// 註冊廣播訊息
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CONST.DISPLAY_MESSAGE_ACTION));		
		// 初始化畫面		
		// find the root view
		rootView = (RelativeLayout) this.findViewById(Utilities.getItemID(this, "mainLayout"));
		// set default background
		rootView.setBackgroundResource(Utilities.getDrawableID(this, "repeat_bg")); 

		// Placeholder for the server background; setBackground fills it once the settings have
		// arrived.
		backgroundImage = new ImageView(activity);
		
		LayoutParams backgroundImageParams;
		// Landscape example at 1920x1080: WRate is 1 and the width is 1080 / 1080 * 768 = 768. The
		// left margin is (1920 - 1080 - 768) / 2 = 36, and the height fills the parent. The 1080 *
		// WRate term is the width of the right-aligned login panel, so the image is centred in the
		// space left of it.
		float _image_width = 0;
		int _image_margin_x = 0;
		int _image_height = 0;
		if (currentOrientation == OrientationType.landscape)
		{
			_image_width = myDisplayMetrics.heightPixels / 1080f * 768;
			_image_margin_x = (myDisplayMetrics.widthPixels - (int) (WRate * 1080) - (int) (_image_width)) / 2;	
			_image_height = LayoutParams.MATCH_PARENT;
		}
		else if (currentOrientation == OrientationType.portrait)
		{
			// Portrait example at 1080x1440: WRate is 1, the width is 1080 and the height is (int)
			// (1080 / 768 * 1080) = 1518.
			_image_width = WRate * 1080;
			_image_height = (int) ((((WRate * 1080) / 768) * 1080));
		}

		backgroundImageParams = new LayoutParams(Math.round(_image_width), _image_height);
		backgroundImageParams.setMargins(_image_margin_x, 0, 0, 0);

		// set import bg height
		if (currentOrientation == OrientationType.portrait)
		{
			/*
			 * 把Bg圖片依人的螢幕做高度設定
			 */
			if(_image_height > myDisplayMetrics.heightPixels)
			{
				// When the computed height is taller than the screen (1518 against 1440 in that
				// example), the image is centred and scaled by 1080 / 768 = 1.40625 on both axes.
				backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
				backgroundImage.setScaleX((WRate * 1080) / 768);
				backgroundImage.setScaleY((WRate * 1080) / 768);
			}
  
			// The same overflow also becomes a top margin: 1518 - 1440 = 78 pixels in the example.
			if(_image_height > myDisplayMetrics.heightPixels)
			{
				backgroundImageParams.setMargins(0, _image_height - myDisplayMetrics.heightPixels, 0, 0);
			}

			// From here on, portrait layouts use HRate for widths too, for example 1440 / 1920 =
			// 0.75. Panels therefore keep their reference proportions instead of stretching to the
			// full width.
			WRate = HRate;
		}
		rootView.addView(backgroundImage, backgroundImageParams);

		// show version information on left bottom
		versionInfo = new TextView(activity);

		String version_name = CONST.VERSION;
		versionInfo.setText(version_name);
		versionInfo.setTextColor(0xff91c7ff);
		versionInfo.setTextSize(12f);

		LayoutParams version_strParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		version_strParams.addRule(RelativeLayout.ALIGN_LEFT);
		version_strParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		rootView.addView(versionInfo, version_strParams);
		
		// 登入或次要View是否顯示
		Boolean hasAccount;
		// The stored account picks the first panel: an empty value shows the main login panel,
		// anything else shows the returning-account panel with Enter Game. Both panels are built
		// here either way, so later code uses their fields without null checks.
		String account = Storage.getInstance().loadStringData(activity, "KEY_OF_ACCOUNT");
		if (account.equals(""))
		{
			hasAccount = false;
		}
		else
		{
			hasAccount = true;
		}
		
		showMainLoginView(!hasAccount);
		showSubLoginView(hasAccount);
		
		// create for more apps
		moreGame = new ImageView(activity);
		// Stays hidden until setDataSetting finds ads initialised and the server's ad switch set
		// to "1".
		moreGame.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_more_game"));
		LayoutParams moreGameParams = new LayoutParams((int) (115 * WRate), (int) (84 * HRate));
		moreGameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		moreGameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		moreGame.setVisibility(View.GONE);
		rootView.addView(moreGame, moreGameParams);
		moreGame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Chartboost.showMoreApps(CBLocation.LOCATION_GAME_SCREEN);
			}
		});
		
		// check broadcast setting
		try
		{
			// Only the presence of the permission matters. If it is missing, GCM is marked failed
			// and a settings error is shown; startup continues without push registration.
			getPackageManager().getPermissionInfo(getPackageName() + ".permission.C2D_MESSAGE", PackageManager.GET_PERMISSIONS);
		}
		catch (NameNotFoundException e)
		{
			isGCMFailed = true;
			showErrorDialog("", Utilities.getString(activity, "login_Broadcast_setting_error"));
		}
		
		// 設定ConnectEngine並連接獲取TOKEN
		ConnectEngine.getInstance(activity).setOnCompleteListener(onCompleteListener);
		// The spinner stays up through both the token and info requests; onSuccess for
		// GET_DRARILIO_INFO, or onError, dismisses it.
		showProgressDialog();
		// First step of the chain; its result comes back through onCompleteListener, which was
		// attached two lines above.
		flowHandler.sendEmptyMessage(LoginFlow.GET_DRARILIO_TOKEN.ordinal());
	}

	/**
	 * Shared handler for every tagged view in the panels and the contract dialog; the tag is cast
	 * to Action without a check. Each login action runs the same three checks in order. First the
	 * server switch for that type, where "0" shows the server's message. Then a required update,
	 * where checkVersion plus the update state starts UpdateAPK. Finally the contract agreement.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Action action = (Action) v.getTag();
			if (action.equals(Action.FACEBOOK_LOGIN))
			{
				if(DrariLioInfo.getInstance().getFacebookLoginSwitch().equals("0"))
				{
					showErrorDialog("", DrariLioInfo.getInstance().getFacebookLoginMessage());
				}
				else if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());
				}				
				else if (isAgreeClause)
				{
					currentLoginType = LoginType.FACEBOOK_LOGIN;
					// The Facebook app ID from the server must match the app's Facebook_App_ID
					// string resource, ignoring case, before Facebook login starts.
					if (!DrariLioInfo.getInstance().getFacebookAppID().equalsIgnoreCase(Utilities.getString(activity, "Facebook_App_ID")))
					{
						showErrorDialog("", "Illegal facebook's app identifier");
					}
					else
					{
						showProgressDialog();
						// On success facebookOncompleteListener posts LOGIN_OR_SIGN_UP, which
						// sends the Facebook login on to the server.
						facebookLoginProcess.executeLogin();
					}
				}
				else
				{
					showErrorDialog("", Utilities.getString(activity, "login_not_agree_contract_yet"));
				}
			}
			else if (action.equals(Action.GOOGLE_PLUS_LOGIN))
			{
				if(DrariLioInfo.getInstance().getGooglePlusLoginSwitch().equals("0"))
				{
					showErrorDialog("", DrariLioInfo.getInstance().getGooglePlusLoginMessage());
				}
				else if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());
				}				
				else if (isAgreeClause)
				{
					currentLoginType = LoginType.GOOGLE_PLUS_LOGIN;
					showProgressDialog();
					// The result comes back through onActivityResult with
					// GOOGLE_LOGIN_REQUEST_CODE; googleOncompleteListener.onSuccess then posts
					// LOGIN_OR_SIGN_UP.
					googleLoginProcess.executeLogin(GOOGLE_LOGIN_REQUEST_CODE);
				}
				else
				{
					showErrorDialog("", Utilities.getString(activity, "login_not_agree_contract_yet"));
				}
			}
			else if (action.equals(Action.FREE_LOGIN))
			{				
				if(DrariLioInfo.getInstance().getFreeLoginSwitch().equals("0"))
				{
					showErrorDialog("", DrariLioInfo.getInstance().getFreeLoginMessage());
				}
				else if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());
				}
				else if (isAgreeClause)
				{
					// Free login needs no input: the device's Android ID is used as both account
					// and password.
					DrariLioInfo.getInstance().setAccount(DrariLioInfo.getInstance().getAndroidID());
					DrariLioInfo.getInstance().setPassword(DrariLioInfo.getInstance().getAndroidID());
					currentLoginType = LoginType.FREE_LOGIN;
					flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
				}
				else
				{
					showErrorDialog("", Utilities.getString(activity, "login_not_agree_contract_yet"));
				}
			}
			else if (action.equals(Action.NORMAL_LOGIN))
			{				
				if(DrariLioInfo.getInstance().getNormalLoginSwitch().equals("0"))
				{
					showErrorDialog("", DrariLioInfo.getInstance().getNormalLoginMessage());
				}				
				else if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());
				}				
				else if (isAgreeClause)
				{
					String account = loginAccount.getText().toString();
					String password = loginPassword.getText().toString();

					// Both fields only have to be non-empty; their format is not checked here.
					if (account.isEmpty() || password.isEmpty())
					{
						showErrorDialog("", Utilities.getString(activity, "login_account_and_password_empty"));
					}
					else
					{
						DrariLioInfo.getInstance().setAccount(account);
						DrariLioInfo.getInstance().setPassword(password);
						currentLoginType = LoginType.NORMAL_LOGIN;
						flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
					}
				}
				else
				{
					showErrorDialog("", Utilities.getString(activity, "login_not_agree_contract_yet"));
				}
			}
			else if (action.equals(Action.CHECK_CLAUSE))
			{
				// Ticking only opens the contract dialog, and agreement is recorded by its confirm
				// button. Unticking takes effect at once on both checkboxes, either of which may
				// not have been built yet, and the new value is saved under KEY_OF_AGREEMENT.
				if (!isAgreeClause)
				{
					showContract();
				}
				else
				{					
					isAgreeClause = false;

					if(checkClauseInLoginView != null)
					{
						checkClauseInLoginView.setBackgroundResource(Utilities.getDrawableID(activity,"drarilio_checkbox_no"));
					}
					
					if(checkClauseInSignUpView != null)
					{
						checkClauseInSignUpView.setBackgroundResource(Utilities.getDrawableID(activity,"drarilio_checkbox_no"));
					}
					
					Storage.getInstance().saveData(activity, "KEY_OF_AGREEMENT", isAgreeClause);
				}
			}
			else if (action.equals(Action.SIGN_UP))
			{				
				if(DrariLioInfo.getInstance().getSignUpLoginSwitch().equals("0"))
				{
					showErrorDialog("", DrariLioInfo.getInstance().getSignUpLoginMessage());
				}				
				else if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{					
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());	
				}
				else
				{
					// Opening sign-up checks neither agreement nor input; those checks run on the
					// Finish button.
					showMainLoginView(false);
					showSignUpView(true);
				}
			}
			else if (action.equals(Action.FORGET_PASSWORD))
			{
				// The web page actions share one pattern. They post the app name, plus the account
				// for the account pages, to a CONST base URL followed by the URL-encoded stored
				// session and the current language. For example, a session "a b+c" is appended as
				// "a+b%2Bc".
				String postData = "appName=" + DrariLioInfo.getInstance().getAppName();
				if (customWebView == null)
				{
					customWebView = new CustomWebView(activity, rootView);
				}
				// createWebView runs on every open and gets the shared listener that keeps
				// isWebViewOpen in step for onKeyUp.
				customWebView.createWebView().setOnWebViewListener(onWebViewListener);
				customWebView.addView();

				// Uses the session saved by executeLoginFinish, which logOut clears. UTF-8 is a
				// charset every Java platform must support, so the empty catch is not reached in
				// practice.
				String storedSession = Storage.getInstance().loadStringData(activity, "KEY_OF_SESSION");
				String session = "";
				try
				{
					session = URLEncoder.encode(storedSession, "utf-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

				String url = String.format("%1$s%2$s&lang=%3$s", CONST.FOGET_PASSWORD, session, CONST.APP_LANGUAGE);
				customWebView.postUrl(url, postData);
			}
			else if (action.equals(Action.CHANGE_PROFILE))
			{
				// Same steps as forgot password, but posting to CONST.CHANGE_DATA.
				String postData = "appName=" + DrariLioInfo.getInstance().getAppName();
				if (customWebView == null)
				{
					customWebView = new CustomWebView(activity, rootView);
				}
				customWebView.createWebView().setOnWebViewListener(onWebViewListener);
				customWebView.addView();

				String storedSession = Storage.getInstance().loadStringData(activity, "KEY_OF_SESSION");
				String session = "";
				try
				{
					session = URLEncoder.encode(storedSession, "utf-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

				String url = String.format("%1$s%2$s&lang=%3$s", CONST.CHANGE_DATA, session, CONST.APP_LANGUAGE);
				customWebView.postUrl(url, postData);

			}
			else if (action.equals(Action.SIGN_UP_FINISH))
			{
				if (isAgreeClause)
				{
					// Both fields must be filled, and the password must equal its confirmation
					// exactly; for example, "abc" against "abc " is rejected.
					if (signUpAccount.getText().toString().isEmpty() || signUpPassword.getText().toString().isEmpty())
					{
						showErrorDialog("", Utilities.getString(activity, "login_account_and_password_empty"));
					}
					else if (!signUpPassword.getText().toString().equals(signUpPasswordConfirm.getText().toString()))
					{
						showErrorDialog("", Utilities.getString(activity, "login_different_password"));
					}
					else
					{
						DrariLioInfo.getInstance().setAccount(signUpAccount.getText().toString());
						DrariLioInfo.getInstance().setPassword(signUpPassword.getText().toString());
						currentLoginType = LoginType.SIGN_UP;
						// Sent as a sign-up. Success is handled like any other login, and the
						// SIGN_UP type is persisted and later replayed by Enter Game as a normal
						// login.
						flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
					}
				}
				else
				{
					showErrorDialog("", Utilities.getString(activity, "login_not_agree_contract_yet"));
				}
			}
			else if (action.equals(Action.SIGN_UP_CANCEL))
			{
				// Cancel only hides the sign-up panel, so its fields keep what was typed.
				showSignUpView(false);
				showMainLoginView(true);
			}
			else if (action.equals(Action.CLAUSE_CONFIRM))
			{
				// Agreement confirmed: each checkbox that exists shows ticked, the dialog closes
				// and the choice is saved.
				isAgreeClause = true;
				
				if(checkClauseInLoginView != null)
				{
					checkClauseInLoginView.setBackgroundResource(Utilities.getDrawableID(activity,"drarilio_checkbox_yes"));
				}
				
				if(checkClauseInSignUpView != null)
				{
					checkClauseInSignUpView.setBackgroundResource(Utilities.getDrawableID(activity,"drarilio_checkbox_yes"));
				}							
				clauseDialog.dismiss();
				Storage.getInstance().saveData(activity, "KEY_OF_AGREEMENT", isAgreeClause);
			}
			else if (action.equals(Action.CLAUSE_CANCEL))
			{
				// Cancel closes the dialog and leaves the agreement as it was.
				clauseDialog.dismiss();
			}
			else if (action.equals(Action.ENTER_GAME))
			{
				// Enter Game replays the saved login with no contract check and no field
				// validation; it runs only the update check and the server switch for that type.
				if(checkVersion() && DrariLioInfo.getInstance().getUpdateState())
				{					
					new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());	
				}
				else
				{
					// These values were saved by executeLoginFinish. A saved type name that
					// matches no LoginType constant makes valueOf throw.
					String actionName = Storage.getInstance().loadStringData(activity, "KEY_OF_LOGIN_TYPE");
					String account = Storage.getInstance().loadStringData(activity, "KEY_OF_ACCOUNT");
					String password = Storage.getInstance().loadStringData(activity, "KEY_OF_PASSWORD");
					DrariLioInfo.getInstance().setAccount(account);
					DrariLioInfo.getInstance().setPassword(password);
	
					currentLoginType = LoginType.valueOf(LoginType.class, actionName);
					if (currentLoginType == LoginType.FACEBOOK_LOGIN)
					{
						if(DrariLioInfo.getInstance().getFacebookLoginSwitch().equals("0"))
						{
							showErrorDialog("", DrariLioInfo.getInstance().getFacebookLoginMessage());
						}
						else if (!DrariLioInfo.getInstance().getFacebookAppID().equalsIgnoreCase(Utilities.getString(activity, "Facebook_App_ID")))
						{
							showErrorDialog("", "Illegal facebook's app identifier");
						}
						else
						{
							// Unlike the main-panel button, no progress dialog is shown here;
							// dismissProgressDialog checks isShowing, so the listener's dismiss
							// does nothing.
							facebookLoginProcess.executeLogin();
						}
					}
					else if (currentLoginType == LoginType.GOOGLE_PLUS_LOGIN)
					{
						if(DrariLioInfo.getInstance().getGooglePlusLoginSwitch().equals("0"))
						{
							showErrorDialog("", DrariLioInfo.getInstance().getGooglePlusLoginMessage());
						}
						else
						{
							googleLoginProcess.executeLogin(GOOGLE_LOGIN_REQUEST_CODE);
						}
					}
					else if (currentLoginType == LoginType.FREE_LOGIN)
					{
						if(DrariLioInfo.getInstance().getFreeLoginSwitch().equals("0"))
						{
							showErrorDialog("", DrariLioInfo.getInstance().getFreeLoginMessage());
						}
						else
						{
							flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
						}
					}
					else if (currentLoginType == LoginType.NORMAL_LOGIN)
					{
						if(DrariLioInfo.getInstance().getNormalLoginSwitch().equals("0"))
						{
							showErrorDialog("", DrariLioInfo.getInstance().getNormalLoginMessage());
						}
						else
						{
							flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
						}
					}
					else if (currentLoginType == LoginType.SIGN_UP)
					{
						// A stored SIGN_UP type is switched to NORMAL_LOGIN before the check. The
						// server therefore receives a normal login with the saved credentials, yet
						// the sign-up switch decides whether it is allowed.
						currentLoginType = LoginType.NORMAL_LOGIN;
						
						if(DrariLioInfo.getInstance().getSignUpLoginSwitch().equals("0"))
						{
							showErrorDialog("", DrariLioInfo.getInstance().getSignUpLoginMessage());
						}
						else
						{
							flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
						}
					}
				}
			}
			else if (action.equals(Action.CHANGE_ACCOUNT))
			{
				// Change Account clears the saved login and the social sign-ins and returns to the
				// main panel.
				logOut();
			}
			else if (action.equals(Action.ACCOUNT_MANAGER))
			{
				// The account pages also post DrariLioInfo's current account, which is set by a
				// login or by Enter Game.
				String postData = "appName=" + DrariLioInfo.getInstance().getAppName() + "&account=" + DrariLioInfo.getInstance().getAccount();
				
				if (customWebView == null)
				{
					customWebView = new CustomWebView(activity, rootView);
				}
				customWebView.createWebView().setOnWebViewListener(onWebViewListener);
				customWebView.addView();

				String storedSession = Storage.getInstance().loadStringData(activity, "KEY_OF_SESSION");
				String session = "";
				try
				{
					session = URLEncoder.encode(storedSession, "utf-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

				String url = String.format("%1$s%2$s&lang=%3$s", CONST.ACCOUNT_MANAGER, session, CONST.APP_LANGUAGE);
				customWebView.postUrl(url, postData);
			}
			else if (action.equals(Action.ACCOUNT_VERIFY))
			{
				String postData = "appName=" + DrariLioInfo.getInstance().getAppName() + "&account=" + DrariLioInfo.getInstance().getAccount();
				if (customWebView == null)
				{
					customWebView = new CustomWebView(activity, rootView);
				}
				customWebView.createWebView().setOnWebViewListener(onWebViewListener);
				customWebView.addView();

				String storedSession = Storage.getInstance().loadStringData(activity, "KEY_OF_SESSION");
				String session = "";
				try
				{
					session = URLEncoder.encode(storedSession, "utf-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

				String url = String.format("%1$s%2$s&lang=%3$s", CONST.DATA_VERIFY, session, CONST.APP_LANGUAGE);
				customWebView.postUrl(url, postData);
			}
		}
	};

	/**
	 * Listener for the pages the user opens; it only tracks visibility, unlike the verify-page
	 * listener in showVerifyView, which can continue to the game when the page closes.
	 */
	private CustomWebView.OnWebViewListener onWebViewListener = new CustomWebView.OnWebViewListener()
	{
		@Override
		public void onOpen()
		{
			isWebViewOpen = true;
		}	

		@Override
		public void onClose()
		{
			isWebViewOpen = false;
		}
	};

	/**
	 * Receives every ConnectEngine result. Any error, including one from the startup requests,
	 * goes through LOGIN_OR_SIGN_UP_FAILED, so it shows the error dialog and may log the user out.
	 */
	private OnConnectCompleteListener onCompleteListener = new OnConnectCompleteListener()
	{
		@Override
		public void onError(Error error)
		{
			dismissProgressDialog();
			
			DrarilioLogin.this.error = error;
			flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FAILED.ordinal());
		}

		@Override
		public void onSuccess(API api, JSONObject data)
		{
			if (api == API.GET_DRARILIO_TOKEN)
			{
				// The token response triggers the settings request directly rather than posting a
				// handler step.
				ConnectEngine.getInstance(activity).getDrarilioInfo();
			}
			else if (api == API.GET_DRARILIO_INFO)
			{
				dismissProgressDialog();
				
				if (CONST.DEBUG)
				{
					setDegugMode();
				}
				
				// Settings are now in DrariLioInfo, so the update check, ad switch and background
				// URL can be read. The background and push registration then run as separate
				// handler steps.
				setDataSetting();
				
				flowHandler.sendEmptyMessage(LoginFlow.SET_BACKGROUND.ordinal());				
				
				// Push registration is skipped when the C2D_MESSAGE permission check in onCreate
				// failed.
				if(!isGCMFailed)
				{
					flowHandler.sendEmptyMessage(LoginFlow.REGISTER_BROADCAST.ordinal());
				}
			}
			else if (api == API.FACEBOOK_LOGIN)
			{
				// Every login API leads to the same finish step; only the ConnectEngine call that
				// started it differs.
				flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FINISH.ordinal());
			}
			else if (api == API.GOOGLE_PLUS_LOGIN)
			{
				flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FINISH.ordinal());
			}
			else if (api == API.FREE_LOGIN)
			{
				flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FINISH.ordinal());
			}
			else if (api == API.NORMAL_LOGIN)
			{
				flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FINISH.ordinal());
			}
			else if (api == API.SIGN_UP)
			{
				flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP_FINISH.ordinal());
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so each step runs on the UI
	 * thread in the order it was posted. msg.what must be a LoginFlow ordinal; values()[what]
	 * throws for a value outside the enum's range.
	 */
	private Handler flowHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (LoginFlow.values()[msg.what])
			{
				case GET_DRARILIO_TOKEN:
					ConnectEngine.getInstance(activity).getDrarilioToken();
					break;
				case GET_DRARILIO_INFO:
					ConnectEngine.getInstance(activity).getDrarilioInfo();
					break;
				case SET_BACKGROUND:
					setBackground();
					break;
				case REGISTER_BROADCAST:
					registerBroadcast();
					break;
				case LOGIN_OR_SIGN_UP:
					executeLogin();
					break;
				case LOGIN_OR_SIGN_UP_FINISH:
					executeLoginFinish();
					break;
				case LOGIN_OR_SIGN_UP_FAILED:
					executeLoginFailed();
					break;
				case SEND_BROADCAST_TOKEN:
					sendBroadcastToken();
					break;
				default:
					break;
			}
		};
	};

	private void executeLogin()
	{
		// The overlay covers the panels while the server login runs; executeLoginFinish or
		// executeLoginFailed hides it again.
		loadingView("登入中", true);
		// The ConnectEngine calls take no arguments; the only per-login data set here is what the
		// button put into DrariLioInfo just before.
		switch (currentLoginType)
		{
			case FACEBOOK_LOGIN:
				ConnectEngine.getInstance(activity).facebookLogin();
				break;
			case GOOGLE_PLUS_LOGIN:
				ConnectEngine.getInstance(activity).googlePlusLogin();
				break;
			case FREE_LOGIN:
				ConnectEngine.getInstance(activity).freeLogin();
				break;
			case NORMAL_LOGIN:
				ConnectEngine.getInstance(activity).normalLogin();
				break;
			case SIGN_UP:
			    ConnectEngine.getInstance(activity).signUp();
			    break;
			default:
				break;
		}
	}
	
	/**
	 * When CONST.DEBUG is set, the version label turns red as a visible marker; the work is posted
	 * with runOnUiThread.
	 */
	private void setDegugMode()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				if (versionInfo != null)
				{
					versionInfo.setTextColor(0xffff0000);
				}
			}
		});		
	}

	/**
	 * Returns true only when the server reports a non-zero version above the installed
	 * versionCode. For example, server 12 against installed 10 gives true, while 10 against 10, or
	 * a server value of 0, gives false. If package info cannot be found, its message is shown and
	 * the result is false.
	 */
	private boolean checkVersion()
	{
		boolean result = false;
		
		if(DrariLioInfo.getInstance().getVersion() != 0)
		{
			PackageInfo pi = null;
			try 
			{
				pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				
				if (DrariLioInfo.getInstance().getVersion() > pi.versionCode)
				{
					result = true;
				}
				
			} 
			catch (NameNotFoundException e) 
			{
				showErrorDialog(null, e.getMessage());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Runs once the settings have loaded. An outdated install starts UpdateAPK here whatever the
	 * server's update state, while the buttons also require that state. More Games appears only
	 * when ads are initialised and the ad switch is "1".
	 */
	private void setDataSetting()
	{
		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(checkVersion())
					{
						new UpdateAPK(activity, DrariLioInfo.getInstance().getUpdateUrl());
					}
							
					if (isInitAd && DrariLioInfo.getInstance().getAdSwitch().equals("1"))
					{
						moreGame.setVisibility(View.VISIBLE);
					}				
				}
			});		
	}

	private void executeLoginFinish()
	{
		loadingView("", false);
		
		// DrariLioInfo decides what counts as a first login; the tracking call happens before
		// loginCount changes.
		if (DrariLioInfo.getInstance().isFirstLogin())
		{
			AppLaunch.getInstance(activity).trackFristLogin(activity);
		}

		// ShowExtraView reads this count: any value above 1 is a repeat login in this session.
		loginCount++;

		// no account stored yet: save it and switch to the sub login view
		if (Storage.getInstance().loadStringData(activity, "KEY_OF_ACCOUNT").isEmpty())
		{
			// An empty stored account means this login came from the main or sign-up panel. The
			// credentials, session and type are saved, and the screen switches to the
			// returning-account panel showing the new account. isGotoGame stays false, so the user
			// still has to press Enter Game.
			currentAccount.setText(DrariLioInfo.getInstance().getAccount());
			Storage.getInstance().saveData(activity, "KEY_OF_ACCOUNT", DrariLioInfo.getInstance().getAccount());
			Storage.getInstance().saveData(activity, "KEY_OF_PASSWORD", DrariLioInfo.getInstance().getPassword());
			Storage.getInstance().saveData(activity, "KEY_OF_SESSION", DrariLioInfo.getInstance().getSession());			
			// The saved name is the type actually used, SIGN_UP included; it becomes NORMAL_LOGIN
			// only afterwards, in memory.
			Storage.getInstance().saveData(activity, "KEY_OF_LOGIN_TYPE", currentLoginType.name());

			if (currentLoginType == LoginType.SIGN_UP)
			{
				currentLoginType = LoginType.NORMAL_LOGIN;
			}

			showMainLoginView(false);
			showSignUpView(false);
			showSubLoginView(true);

			isGotoGame = false;
			ShowExtraView();
		}
		else
		{
			// A stored account means this login came from Enter Game. The saved values are
			// refreshed with what the server accepted, including the new session, and the flow
			// continues into the game after any extra screen.
			Storage.getInstance().saveData(activity, "KEY_OF_ACCOUNT", DrariLioInfo.getInstance().getAccount());
			Storage.getInstance().saveData(activity, "KEY_OF_PASSWORD", DrariLioInfo.getInstance().getPassword());
			Storage.getInstance().saveData(activity, "KEY_OF_SESSION", DrariLioInfo.getInstance().getSession());			
			Storage.getInstance().saveData(activity, "KEY_OF_LOGIN_TYPE", currentLoginType.name());
			isGotoGame = true;
			ShowExtraView();
		}		
	}

	private void executeLoginFailed()
	{
		// Uses the error kept by onCompleteListener.onError. On any panel except sign-up, the
		// saved login is cleared and the main panel shown.
		loadingView("", false);
		showErrorDialog(error.getErrorCode(), error.getErrorMessage());
		
		if (currentLoginView != LoginView.SIGN_UP_VIEW)
		{
			logOut();
		}
	}

	/**
	 * Push token sending is queued first. Then at most one extra is shown, in this priority:
	 * interstitial, verification page, announcement. Each extra's close callback calls leaveToGame
	 * when isGotoGame is true. For example, a returning user with loginCount 1, ads off, no
	 * verification and post switch "1" sees the announcement and enters the game when it is
	 * closed.
	 */
	private void ShowExtraView()
	{
		flowHandler.sendEmptyMessage(LoginFlow.SEND_BROADCAST_TOKEN.ordinal());
		
		// A repeat login goes straight to the game with no extras. For example, a first login from
		// the main panel followed by Enter Game brings loginCount to 2.
		if (loginCount > 1)
		{
			leaveToGame();
		}
		else if (isInitAd && DrariLioInfo.getInstance().getAdSwitch().equals("1"))
		{
			Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
		}
		else if (DrariLioInfo.getInstance().getVerifyState())
		{
			showVerifyView();
		}
		else if (DrariLioInfo.getInstance().getPostSwitch().equals("1"))
		{
			showAnnouncementView();
		}
		else if (isGotoGame)
		{
			// With no extra to show, only a login from Enter Game leaves here; a first login stays
			// on the returning-account panel.
			leaveToGame();
		}
	}

	/**
	 * Opens the verification page after a login when the server requires it, using the same post
	 * data and URL pattern as the Account Verify button.
	 */
	private void showVerifyView()
	{
		String postData = "appName=" + DrariLioInfo.getInstance().getAppName() + "&account=" + DrariLioInfo.getInstance().getAccount();
		
		if (customWebView == null)
		{
			customWebView = new CustomWebView(activity, rootView);
		}
		// This listener replaces the shared one for this page: besides tracking visibility,
		// closing the page continues into the game when the login came from Enter Game.
		customWebView.createWebView().setOnWebViewListener(new CustomWebView.OnWebViewListener()
		{
			@Override
			public void onOpen()
			{
				isWebViewOpen = true;
			}

			@Override
			public void onClose()
			{
				isWebViewOpen = false;
				if (isGotoGame)
				{
					leaveToGame();
				}
			}
		});
		customWebView.addView();
		String storedSession = Storage.getInstance().loadStringData(activity, "KEY_OF_SESSION");
		String session = "";
		try
		{
			session = URLEncoder.encode(storedSession, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		String url = String.format("%1$s%2$s&lang=%3$s", CONST.DATA_VERIFY, session, CONST.APP_LANGUAGE);
		customWebView.postUrl(url, postData);
	}

	/**
	 * Builds the main panel on the first call and only toggles it afterwards. The numeric ids 1 to
	 * 17 let RelativeLayout rules place children relative to one another. Every size is given in
	 * reference pixels and multiplied by WRate or HRate.
	 */
	private void showMainLoginView(boolean isVisible)
	{
		if (mainLoginView == null)
		{
			mainLoginView = new RelativeLayout(activity);

			LayoutParams mainLoginViewParams = new LayoutParams((int) (1080 * WRate), (int) (1200 * HRate));
			mainLoginView.setLayoutParams(mainLoginViewParams);

			if (currentOrientation == OrientationType.landscape)
			{
				mainLoginView.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_bg_l"));
				mainLoginViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// In landscape the panel is right aligned and raised 60 reference pixels, leaving
				// the left side to the background image.
				mainLoginViewParams.setMargins(0, (int) (-60 * HRate), 0, 0);
			}
			else if (currentOrientation == OrientationType.portrait)
			{
				mainLoginView.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_bg"));
				mainLoginViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// In portrait the panel is centred horizontally: on a screen 1080 wide with WRate
				// 0.75 it is 810 wide and sits (1080 - 810) / 2 = 135 pixels from the left.
				mainLoginViewParams.setMargins((int) ((myDisplayMetrics.widthPixels - (WRate * 1080)) / 2), 0, 0, 0);
			}
			rootView.addView(mainLoginView);

			// setup first view drarilio_title_str
			ImageView titleImage = new ImageView(activity);
			titleImage.setId(1);
			titleImage.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_title_str"));
			LayoutParams titleImageParams = new LayoutParams((int) (290 * WRate), (int) (44 * HRate));
			titleImageParams.setMargins((int) (120 * WRate), (int) (120 * HRate), 0, 0);
			mainLoginView.addView(titleImage, titleImageParams);

			// setup facebook login image
			RelativeLayout facebookLogin = new RelativeLayout(activity);
			facebookLogin.setId(2);
			facebookLogin.setTag(Action.FACEBOOK_LOGIN);
			facebookLogin.setOnClickListener(onClickListener);

			facebookLogin.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_fb_login"));
			LayoutParams facebookLoginParams = new LayoutParams((int) (280 * WRate), (int) (200 * HRate));
			facebookLoginParams.setMargins((int) (120 * WRate), (int) (40 * HRate), 0, 0);
			// The Facebook, Google and free login tiles form one row: Google is RIGHT_OF and
			// top-aligned to Facebook, and free login likewise to Google.
			facebookLoginParams.addRule(RelativeLayout.BELOW, titleImage.getId());
			mainLoginView.addView(facebookLogin, facebookLoginParams);

			// setup google plus login image
			RelativeLayout googleLogin = new RelativeLayout(activity);
			googleLogin.setId(3);
			googleLogin.setTag(Action.GOOGLE_PLUS_LOGIN);
			googleLogin.setOnClickListener(onClickListener);
			googleLogin.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_gplus_login"));
			LayoutParams googleLoginParams = new LayoutParams((int) (280 * WRate), (int) (200 * HRate));

			googleLoginParams.addRule(RelativeLayout.RIGHT_OF, facebookLogin.getId());
			googleLoginParams.addRule(RelativeLayout.ALIGN_TOP, facebookLogin.getId());
			mainLoginView.addView(googleLogin, googleLoginParams);

			// setup free login image
			RelativeLayout freeLogin = new RelativeLayout(activity);
			freeLogin.setId(4);
			freeLogin.setTag(Action.FREE_LOGIN);
			freeLogin.setOnClickListener(onClickListener);
			freeLogin.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_fast_login"));
			LayoutParams freeLoginParams = new LayoutParams((int) (280 * WRate), (int) (200 * HRate));

			freeLoginParams.addRule(RelativeLayout.RIGHT_OF, googleLogin.getId());
			freeLoginParams.addRule(RelativeLayout.ALIGN_TOP, googleLogin.getId());
			mainLoginView.addView(freeLogin, freeLoginParams);

			// setup login_info
			ImageView loginInfo = new ImageView(activity);
			loginInfo.setId(5);
			loginInfo.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_logininfo_str"));
			LayoutParams loginInfoParams = new LayoutParams((int) (300 * WRate), (int) (40 * HRate));

			loginInfoParams.setMargins((int) (120 * WRate), (int) (40 * HRate), 0, 0);
			loginInfoParams.addRule(RelativeLayout.BELOW, facebookLogin.getId());
			mainLoginView.addView(loginInfo, loginInfoParams);

			// setup login_account
			loginAccount = new EditText(activity);
			loginAccount.setId(6);
			loginAccount.setText("");
			loginAccount.setTextSize(12);
			loginAccount.setInputType(InputType.TYPE_CLASS_TEXT);
			loginAccount.setGravity(Gravity.CENTER_VERTICAL);
			loginAccount.setTextColor(0xff000000);
			loginAccount.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_account_edit_bg"));
			loginAccount.setSingleLine();
			loginAccount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			loginAccount.setHint(Utilities.getString(activity, "login_enter_account_hint"));
			// A left padding of 150 reference pixels keeps typed text clear of the left part of
			// the field's background image.
			loginAccount.setPadding((int) (150 * WRate), 0, (int) (20 * WRate), 0);

			LayoutParams loginAccountParams = new LayoutParams((int) (840 * WRate), (int) (130 * HRate));
			loginAccountParams.addRule(RelativeLayout.BELOW, loginInfo.getId());
			loginAccountParams.setMargins((int) (120 * WRate), (int) (40 * HRate), 0, 0);
			mainLoginView.addView(loginAccount, loginAccountParams);

			// setup login_password
			loginPassword = new EditText(activity);
			loginPassword.setId(7);
			loginPassword.setSingleLine();
			loginPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			// The password is masked both by its input type and by the transformation method set
			// below.
			loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			loginPassword.setText("");
			loginPassword.setTextSize(12);

			loginPassword.setTransformationMethod(new PasswordTransformationMethod());
			loginPassword.setGravity(Gravity.CENTER_VERTICAL);
			loginPassword.setTextColor(0xff000000);

			loginPassword.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_password_edit_bg"));
			loginPassword.setHint(Utilities.getString(activity, "login_enter_password_hint"));
			loginPassword.setPadding((int) (150 * WRate), 0, (int) (20 * WRate), 0);

			LayoutParams loginPasswordParams = new LayoutParams((int) (840 * WRate), (int) (130 * HRate));
			loginPasswordParams.addRule(RelativeLayout.BELOW, loginAccount.getId());
			loginPasswordParams.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);
			mainLoginView.addView(loginPassword, loginPasswordParams);

			// setup ageingClause
			RelativeLayout clauseLayout = new RelativeLayout(activity);
			clauseLayout.setId(8);
			clauseLayout.setTag(Action.CHECK_CLAUSE);
			clauseLayout.setOnClickListener(onClickListener);

			LayoutParams clauseLayoutParams = new LayoutParams((int) (702 * WRate), (int) (60 * HRate));
			clauseLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			clauseLayoutParams.addRule(RelativeLayout.BELOW, loginPassword.getId());
			clauseLayoutParams.setMargins(0, (int) (20 * HRate), 0, 0);

			mainLoginView.addView(clauseLayout, clauseLayoutParams);

			checkClauseInLoginView = new ImageView(activity);
			checkClauseInLoginView.setId(9);
			// The checkbox image reflects isAgreeClause when the panel is built; later changes are
			// applied by the click handler.
			if (isAgreeClause)
			{
				checkClauseInLoginView.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_checkbox_yes"));
			}
			else
			{
				checkClauseInLoginView.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_checkbox_no"));
			}

			LayoutParams checkClauseParams = new LayoutParams((int) (60 * WRate), (int) (60 * HRate));
			clauseLayout.addView(checkClauseInLoginView, checkClauseParams);

			ImageView clauseInfo = new ImageView(activity);
			clauseInfo.setId(10);
			clauseInfo.setImageResource(Utilities.getDrawableID(activity, "drarilio_clause_str"));
			LayoutParams clauseInfoParams = new LayoutParams((int) (652 * WRate), (int) (40 * HRate));
			clauseInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
			clauseInfoParams.addRule(RelativeLayout.RIGHT_OF, checkClauseInLoginView.getId());
			clauseInfoParams.setMargins((int) (10 * WRate), 0, 0, 0);

			clauseLayout.addView(clauseInfo, clauseInfoParams);

			// normal login
			RelativeLayout normalLogin = new RelativeLayout(activity);
			normalLogin.setId(11);
			normalLogin.setTag(Action.NORMAL_LOGIN);
			normalLogin.setOnClickListener(onClickListener);
			normalLogin.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_normal_login"));
			
			LayoutParams normalLoginParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			normalLoginParams.addRule(RelativeLayout.BELOW, clauseLayout.getId());
			normalLoginParams.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);

			mainLoginView.addView(normalLogin, normalLoginParams);

			// expansion
			RelativeLayout expansion = new RelativeLayout(activity);
			expansion.setId(12);
			LayoutParams goWebLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (100 * HRate));
			goWebLayoutParams.addRule(RelativeLayout.BELOW, normalLogin.getId());
			goWebLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			goWebLayoutParams.setMargins(0, (int) (20 * HRate), 0, 0);
			mainLoginView.addView(expansion, goWebLayoutParams);

			// sign up
			ImageView signUp = new ImageView(activity);
			signUp.setId(13);
			signUp.setTag(Action.SIGN_UP);
			signUp.setOnClickListener(onClickListener);
			signUp.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_signup_button"));
			LayoutParams signUpParams = new LayoutParams((int) (200 * WRate), (int) (100 * HRate));
			expansion.addView(signUp, signUpParams);

			// /
			ImageView leftSlash = new ImageView(activity);
			leftSlash.setId(14);
			leftSlash.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_img_slash"));

			LayoutParams leftSlashParams = new LayoutParams((int) (50 * WRate), (int) (100 * HRate));
			leftSlashParams.addRule(RelativeLayout.RIGHT_OF, signUp.getId());
			leftSlashParams.addRule(RelativeLayout.ALIGN_TOP, signUp.getId());
			expansion.addView(leftSlash, leftSlashParams);

			// forgot password
			ImageView forgotPassword = new ImageView(activity);
			forgotPassword.setId(15);
			forgotPassword.setTag(Action.FORGET_PASSWORD);
			forgotPassword.setOnClickListener(onClickListener);
			forgotPassword.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_fgpwd_button"));
			LayoutParams forgotPasswordParams = new LayoutParams((int) (200 * WRate), (int) (100 * HRate));
			forgotPasswordParams.addRule(RelativeLayout.RIGHT_OF, leftSlash.getId());
			forgotPasswordParams.addRule(RelativeLayout.ALIGN_TOP, signUp.getId());
			expansion.addView(forgotPassword, forgotPasswordParams);

			// /
			ImageView rightSlash = new ImageView(activity);
			rightSlash.setId(16);
			rightSlash.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_img_slash"));
			LayoutParams rightSlashParams = new LayoutParams((int) (50 * WRate), (int) (100 * HRate));
			rightSlashParams.addRule(RelativeLayout.RIGHT_OF, forgotPassword.getId());
			rightSlashParams.addRule(RelativeLayout.ALIGN_TOP, signUp.getId());
			expansion.addView(rightSlash, rightSlashParams);

			// change profile
			ImageView changeProfile = new ImageView(activity);
			changeProfile.setId(17);
			changeProfile.setTag(Action.CHANGE_PROFILE);
			changeProfile.setOnClickListener(onClickListener);
			changeProfile.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_changedata_button"));
			LayoutParams changeProfileParams = new LayoutParams((int) (200 * WRate), (int) (100 * HRate));
			changeProfileParams.addRule(RelativeLayout.RIGHT_OF, rightSlash.getId());
			changeProfileParams.addRule(RelativeLayout.ALIGN_TOP, signUp.getId());
			expansion.addView(changeProfile, changeProfileParams);
		}

		if (isVisible)
		{
			mainLoginView.setVisibility(View.VISIBLE);
			// currentLoginView changes only when a panel is shown, never when one is hidden.
			currentLoginView = LoginView.MAIN_VIEW;
		}
		else
		{
			mainLoginView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same build-once-then-toggle pattern for the returning-account panel. Below the logo come the
	 * "now account" label with the stored account, then a column of Enter Game, Change Account,
	 * Account Manager and Account Verify buttons, each placed BELOW the one before.
	 */
	private void showSubLoginView(boolean isVisible)
	{
		if (subLoginView == null)
		{
			subLoginView = new RelativeLayout(this);
			subLoginView.setId(0x00011001);

			LayoutParams subLoginViewParams = new LayoutParams((int) (1080 * WRate), (int) (1200 * HRate));
			subLoginView.setLayoutParams(subLoginViewParams);

			if (currentOrientation == OrientationType.landscape)
			{
				subLoginView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_login_bg_l"));
				subLoginViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				subLoginViewParams.setMargins(0, (int) (-60 * HRate), 0, 0);
			}
			else if (currentOrientation == OrientationType.portrait)
			{
				subLoginView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_login_bg"));
				subLoginViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				subLoginViewParams.setMargins((int) ((myDisplayMetrics.widthPixels - (WRate * 1080)) / 2), 0, 0, 0);
			}
			rootView.addView(subLoginView);

			// setup first view drarilio_top_logo
			ImageView logo = new ImageView(activity);
			logo.setId(0x00011001);
			logo.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_top_logo"));

			LayoutParams logoParams = new LayoutParams((int) (840 * WRate), (int) (260 * HRate));

			logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			logoParams.setMargins(0, (int) (120 * HRate), 0, 0);
			subLoginView.addView(logo, logoParams);

			// now account
			ImageView accountInfo = new ImageView(activity);
			accountInfo.setId(0x00011002);
			accountInfo.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_now_account"));
			LayoutParams nowAccountParams = new LayoutParams((int) (164 * WRate), (int) (34 * HRate));
			nowAccountParams.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);
			nowAccountParams.addRule(RelativeLayout.BELOW, logo.getId());
			subLoginView.addView(accountInfo, nowAccountParams);

			// account data
			currentAccount = new CustomTextView(activity, myDisplayMetrics.density);
			currentAccount.setId(0x00011003);
			// Shows the account stored when the panel is built; after a first login,
			// executeLoginFinish sets the new one.
			String account = Storage.getInstance().loadStringData(activity, "KEY_OF_ACCOUNT");
			currentAccount.setText(account);
			currentAccount.setTextColor(0xff00a0e9);
			// The text is sized for a height of 46 reference pixels, for example (int) (46 * 0.75)
			// = 34 pixels at HRate 0.75.
			currentAccount.setViewSizeForHeight(account, (int) (46 * HRate));
			LayoutParams accountInfoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (46 * HRate));
			accountInfoParams.setMargins((int) (10 * WRate), (int) (10 * HRate), 0, 0);
			accountInfoParams.addRule(RelativeLayout.RIGHT_OF, accountInfo.getId());
			accountInfoParams.addRule(RelativeLayout.BELOW, logo.getId());
			subLoginView.addView(currentAccount, accountInfoParams);

			// goto game button
			ImageView enterGame = new ImageView(activity);
			enterGame.setId(0x00011004);
			enterGame.setTag(Action.ENTER_GAME);
			enterGame.setOnClickListener(onClickListener);
			enterGame.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_enter_game"));
			LayoutParams gotoGameParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			gotoGameParams.setMargins(0, (int) (20 * HRate), 0, 0);
			gotoGameParams.addRule(RelativeLayout.BELOW, accountInfo.getId());
			gotoGameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			subLoginView.addView(enterGame, gotoGameParams);

			// change account button
			ImageView changeAccount = new ImageView(activity);
			changeAccount.setId(0x00011007);
			changeAccount.setTag(Action.CHANGE_ACCOUNT);
			changeAccount.setOnClickListener(onClickListener);
			changeAccount.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_change_account"));
			
			LayoutParams changeAccountParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));

			// Change Account sits below Enter Game, and Account Manager below Change Account, so
			// this chain of ids sets the column order.
			changeAccountParams.addRule(RelativeLayout.BELOW, enterGame.getId());
			changeAccountParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			changeAccountParams.setMargins(0, (int) (30 * HRate), 0, 0);
			changeAccount.setLayoutParams(changeAccountParams);
			subLoginView.addView(changeAccount);

			// account manager button
			ImageView accountManager = new ImageView(activity);
			accountManager.setId(0x00011005);
			accountManager.setTag(Action.ACCOUNT_MANAGER);
			accountManager.setOnClickListener(onClickListener);
			accountManager.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_account_manager"));
			LayoutParams accountManagerParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			accountManagerParams.setMargins(0, (int) (20 * HRate), 0, 0);
			accountManagerParams.addRule(RelativeLayout.BELOW, changeAccount.getId());
			accountManagerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			subLoginView.addView(accountManager, accountManagerParams);

			// account verify button
			ImageView accountVerify = new ImageView(activity);
			accountVerify.setId(0x00011006);
			accountVerify.setTag(Action.ACCOUNT_VERIFY);
			accountVerify.setOnClickListener(onClickListener);
			accountVerify.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_account_verify"));
			
			LayoutParams accountVerifyParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			accountVerifyParams.setMargins(0, (int) (20 * HRate), 0, 0);
			accountVerifyParams.addRule(RelativeLayout.BELOW, accountManager.getId());
			accountVerifyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			subLoginView.addView(accountVerify, accountVerifyParams);
		}

		// Showing this panel marks SUB_VIEW as current, so a later failure logs out instead of
		// staying put.
		if (isVisible)
		{
			subLoginView.setVisibility(View.VISIBLE);
			currentLoginView = LoginView.SUB_VIEW;
		}
		else
		{
			subLoginView.setVisibility(View.GONE);
		}
	}

	/**
	 * Built on the first Sign Up click rather than in onCreate, so the sign-up fields and checkbox
	 * stay null until then; the clause handlers check the checkbox for null.
	 */
	private void showSignUpView(boolean isVisible)
	{

		if (signUpView == null)
		{
			signUpView = new RelativeLayout(activity);

			signUpView.setId(0x00041001);

			LayoutParams signUpViewParams = new LayoutParams((int) (1080 * WRate), (int) (1200 * HRate));

			signUpView.setLayoutParams(signUpViewParams);

			if (currentOrientation == OrientationType.landscape)
			{
				signUpView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_login_bg_l"));
				signUpViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				signUpViewParams.setMargins(0, (int) (-60 * HRate), 0, 0);
			}
			else if (currentOrientation == OrientationType.portrait)
			{
				signUpView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_login_bg"));
				signUpViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				signUpViewParams.setMargins((int) ((myDisplayMetrics.widthPixels - (WRate * 1080)) / 2), 0, 0, 0);
			}
			rootView.addView(signUpView);

			// drarilio_signup_title
			ImageView signUpTitle = new ImageView(activity);
			signUpTitle.setId(0x00100001);
			signUpTitle.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_signup_title"));

			LayoutParams signUpTitleParams = new LayoutParams((int) (840 * WRate), (int) (80 * HRate));
			signUpTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			signUpTitleParams.setMargins(0, (int) (120 * HRate), 0, 0);
			signUpView.addView(signUpTitle, signUpTitleParams);

			// Account
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			// The account field is prefilled with the first device account whose name matches
			// Android's email address pattern; if none matches, it stays empty and the hint shows.
			AccountManager accountManager = AccountManager.get(activity);
			Account[] accounts = accountManager.getAccounts();
			String useMail = "";
			for (int i = 0; i < accounts.length; i++)
			{
				if (emailPattern.matcher(accounts[i].name).matches())
				{
					useMail = accounts[i].name;
					break;
				}
			}

			signUpAccount = new EditText(activity);
			signUpAccount.setId(0x00100002);

			signUpAccount.setInputType(InputType.TYPE_CLASS_TEXT);
			signUpAccount.setGravity(Gravity.CENTER_VERTICAL);
			signUpAccount.setTextColor(0xff000000);
			signUpAccount.setText(useMail);
			signUpAccount.setTextSize(12);
			signUpAccount.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_account_edit_bg"));
			signUpAccount.setSingleLine();
			signUpAccount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			signUpAccount.setHint(Utilities.getString(activity, "login_enter_sign_up_account_hint"));
			signUpAccount.setPadding((int) (150 * WRate), 0, (int) (20 * WRate), 0);

			LayoutParams signUpAccount_Params = new LayoutParams((int) (840 * WRate), (int) (130 * HRate));
			signUpAccount_Params.addRule(RelativeLayout.BELOW, signUpTitle.getId());
			signUpAccount_Params.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);
			signUpAccount.setLayoutParams(signUpAccount_Params);
			signUpView.addView(signUpAccount);

			// setup signup_password
			signUpPassword = new EditText(activity);
			signUpPassword.setId(0x00100003);

			signUpPassword.setSingleLine();
			signUpPassword.setTextSize(12);
			signUpPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			signUpPassword.setHint(Utilities.getString(activity, "login_enter_password_hint"));

			signUpPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			signUpPassword.setTransformationMethod(new PasswordTransformationMethod());
			signUpPassword.setGravity(Gravity.CENTER_VERTICAL);
			signUpPassword.setTextColor(0xff000000);

			signUpPassword.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_password_edit_bg"));
			signUpPassword.setPadding((int) (150 * WRate), 0, (int) (20 * WRate), 0);

			LayoutParams signUpPasswordParams = new LayoutParams((int) (840 * WRate), (int) (130 * HRate));
			signUpPasswordParams.addRule(RelativeLayout.BELOW, signUpAccount.getId());
			signUpPasswordParams.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);
			signUpView.addView(signUpPassword, signUpPasswordParams);

			// setup signup_password_confirm
			signUpPasswordConfirm = new EditText(activity);
			signUpPasswordConfirm.setId(0x00100004);

			signUpPasswordConfirm.setSingleLine();
			signUpPasswordConfirm.setTextSize(12);
			signUpPasswordConfirm.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			signUpPasswordConfirm.setHint(Utilities.getString(activity, "login_enter_password_again_hint"));
			signUpPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			signUpPasswordConfirm.setTransformationMethod(new PasswordTransformationMethod());
			signUpPasswordConfirm.setGravity(Gravity.CENTER_VERTICAL);
			signUpPasswordConfirm.setTextColor(0xff000000);

			signUpPasswordConfirm.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_check_pwd"));
			signUpPasswordConfirm.setPadding((int) (150 * WRate), 0, (int) (20 * WRate), 0);

			LayoutParams signUpPasswordConfirmParams = new LayoutParams((int) (840 * WRate), (int) (130 * HRate));
			signUpPasswordConfirmParams.addRule(RelativeLayout.BELOW, signUpPassword.getId());
			signUpPasswordConfirmParams.setMargins((int) (120 * WRate), (int) (20 * HRate), 0, 0);
			signUpView.addView(signUpPasswordConfirm, signUpPasswordConfirmParams);

			// setup ageingClause
			RelativeLayout clauseLayout = new RelativeLayout(this);
			clauseLayout.setId(0x00100005);
			clauseLayout.setTag(Action.CHECK_CLAUSE);
			clauseLayout.setOnClickListener(onClickListener);

			LayoutParams clauseLayoutParams = new LayoutParams((int) (702 * WRate), (int) (60 * HRate));
			clauseLayoutParams.addRule(RelativeLayout.BELOW, signUpPasswordConfirm.getId());
			clauseLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			clauseLayoutParams.setMargins(0, (int) (50 * HRate), 0, 0);
			signUpView.addView(clauseLayout, clauseLayoutParams);

			checkClauseInSignUpView = new ImageView(activity);
			checkClauseInSignUpView.setId(0x00100006);
			// The checkbox copies the current agreement state, so a panel built after unticking
			// shows unticked.
			if (isAgreeClause)
			{
				checkClauseInSignUpView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_checkbox_yes"));
			}
			else
			{
				checkClauseInSignUpView.setBackgroundResource(Utilities.getDrawableID(this, "drarilio_checkbox_no"));
			}
			LayoutParams checkClauseParams = new LayoutParams((int) (60 * WRate), (int) (60 * HRate));
			clauseLayout.addView(checkClauseInSignUpView, checkClauseParams);

			ImageView clauseInfo = new ImageView(activity);
			clauseLayout.setId(0x00100007);
			clauseInfo.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_clause_str"));
			LayoutParams clauseInfoParams = new LayoutParams((int) (652 * WRate), (int) (40 * HRate));
			clauseInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
			clauseInfoParams.setMargins((int) (10 * WRate), 0, 0, 0);
			clauseInfoParams.addRule(RelativeLayout.RIGHT_OF, checkClauseInSignUpView.getId());
			clauseLayout.addView(clauseInfo, clauseInfoParams);

			// Finish
			ImageView signUpFinish = new ImageView(activity);
			signUpFinish.setId(0x00100008);
			signUpFinish.setTag(Action.SIGN_UP_FINISH);
			signUpFinish.setOnClickListener(onClickListener);
			signUpFinish.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_finish_button"));
			LayoutParams signUpFinishParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			// Finish sits below the clause row, and Cancel below Finish.
			signUpFinishParams.addRule(RelativeLayout.BELOW, clauseLayout.getId());
			signUpFinishParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			signUpFinishParams.setMargins(0, (int) (40 * HRate), 0, 0);
			signUpView.addView(signUpFinish, signUpFinishParams);

			// cancel
			ImageView signUpCancel = new ImageView(activity);
			signUpCancel.setId(0x00100009);
			signUpCancel.setTag(Action.SIGN_UP_CANCEL);
			signUpCancel.setOnClickListener(onClickListener);
			signUpCancel.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_login_page_cancel_button"));
			LayoutParams cancel_strParams = new LayoutParams((int) (840 * WRate), (int) (100 * HRate));
			cancel_strParams.addRule(RelativeLayout.BELOW, signUpFinish.getId());
			cancel_strParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancel_strParams.setMargins(0, (int) (20 * HRate), 0, 0);
			signUpView.addView(signUpCancel, cancel_strParams);
		}

		if (isVisible)
		{
			signUpView.setVisibility(View.VISIBLE);
			// Showing sign-up marks it current, so executeLoginFailed keeps the user and the typed
			// values on this panel after a failed sign-up.
			currentLoginView = LoginView.SIGN_UP_VIEW;

		}
		else
		{
			signUpView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the pre-built contract dialog once and shows it on every call. The confirm and cancel
	 * buttons are tagged, so the shared click handler either records agreement or just dismisses
	 * the dialog.
	 */
	private void showContract()
	{
		if (clauseView == null)
		{
			// The content root is looked up inside the dialog under the same item name as the
			// activity's root layout, and emptied before the contract views are added.
			clauseView = (RelativeLayout) clauseDialog.findViewById(Utilities.getItemID(this, "mainLayout"));
			clauseView.setBackgroundResource(Utilities.getDrawableID(this, "ujet_dialog_bg"));
			clauseView.removeAllViews();

			int contract_width = 0;
			int contract_height = 0;
			// The size depends on orientation. In landscape the dialog is 1280x960 reference
			// pixels with a 1200x670 text area; in portrait it is 960x1280 with 880x1000.
			if (currentOrientation == OrientationType.landscape)
			{
				clauseView.getLayoutParams().width = (int) (1280 * WRate);
				clauseView.getLayoutParams().height = (int) (960 * HRate);

				contract_width = (int) (1200 * WRate);
				contract_height = (int) (670 * HRate);
			}
			else if (currentOrientation == OrientationType.portrait)
			{
				clauseView.getLayoutParams().width = (int) (960 * WRate);
				clauseView.getLayoutParams().height = (int) (1280 * HRate);

				contract_width = (int) (880 * WRate);
				contract_height = (int) (1000 * HRate);
			}
			clauseView.setBackgroundColor(Color.WHITE);
			// Touching outside does not close the dialog; it ends through confirm, cancel or the
			// back key.
			clauseDialog.setCanceledOnTouchOutside(false);

			// drarilio_contract_str
			ImageView clauseTitle = new ImageView(activity);
			clauseTitle.setId(0x0201);
			clauseTitle.setImageResource(Utilities.getDrawableID(this, "drarilio_contract_str"));
			LayoutParams clauseTitleParams = new LayoutParams((int) (594 * WRate), (int) (64 * HRate));
			clauseTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			clauseTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			clauseTitleParams.setMargins(0, (int) (40 * HRate), 0, 0);
			clauseView.addView(clauseTitle, clauseTitleParams);

			// contract layout
			RelativeLayout shadowLayout = new RelativeLayout(activity);
			shadowLayout.setId(0x0203);
			shadowLayout.setBackgroundColor(0x9A9A9A9A);
			LayoutParams shadowLayoutParams = new LayoutParams(contract_width, contract_height);
			shadowLayoutParams.addRule(RelativeLayout.BELOW, clauseTitle.getId());
			shadowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			shadowLayoutParams.setMargins(0, (int) (20 * HRate), 0, 0);
			clauseView.addView(shadowLayout, shadowLayoutParams);

			ScrollView contractScroll = new ScrollView(activity);
			contractScroll.setBackgroundColor(Color.WHITE);
			LayoutParams contractScrollParams = new LayoutParams(contract_width, contract_height);
			contractScrollParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			contractScrollParams.setMargins((int) (5 * HRate), (int) (5 * HRate), (int) (5 * HRate), (int) (5 * HRate));
			shadowLayout.addView(contractScroll, contractScrollParams);

			TextView contractText = new TextView(activity);
			contractText.setSingleLine(false);
			contractText.setTextColor(Color.BLACK);
			contractText.setShadowLayer(2, 2, 2, 0x9A9A9A9A);
			contractText.setText(Utilities.getStringID(activity, "ujet_contractText"));

			LayoutParams contractTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contractScroll.addView(contractText, contractTextParams);

			// drarilio_enter_str
			RelativeLayout clauseConfirm = new RelativeLayout(activity);
			clauseConfirm.setId(0x0205);
			clauseConfirm.setTag(Action.CLAUSE_CONFIRM);
			clauseConfirm.setOnClickListener(onClickListener);
			clauseConfirm.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_enter_str"));

			LayoutParams clauseConfirmParams = new LayoutParams((int) (256 * WRate), (int) (96 * HRate));
			clauseConfirmParams.addRule(RelativeLayout.BELOW, shadowLayout.getId());
			clauseConfirmParams.setMargins((int) (120 * WRate), (int) (30 * HRate), 0, (int) (20 * HRate));
			clauseView.addView(clauseConfirm, clauseConfirmParams);

			// cancel_str
			RelativeLayout clauseCancel = new RelativeLayout(activity);
			clauseCancel.setId(0x0206);
			clauseCancel.setTag(Action.CLAUSE_CANCEL);
			clauseCancel.setOnClickListener(onClickListener);
			clauseCancel.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_cancel_str"));

			LayoutParams cancelLayoutParams = new LayoutParams((int) (256 * WRate), (int) (96 * HRate));
			cancelLayoutParams.addRule(RelativeLayout.BELOW, shadowLayout.getId());
			cancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cancelLayoutParams.setMargins(0, (int) (30 * HRate), (int) (120 * WRate), (int) (20 * HRate));
			clauseView.addView(clauseCancel, cancelLayoutParams);
		}
		// show() runs on every call, including when the content already exists.
		clauseDialog.show();
	}

	/**
	 * Every way an interstitial ends (closed, clicked or failed to load) continues into the game
	 * when isGotoGame is set, so a failed ad load still leads to the game. When an interstitial is
	 * displayed, any announcement still open is closed.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
		@Override
		public void didDisplayInterstitial(String location)
		{
			super.didDisplayInterstitial(location);
			if (announcement != null)
			{
				announcement.close();
			}
		}

		@Override
		public void didClickInterstitial(String location)
		{
			super.didClickInterstitial(location);
			if (isGotoGame)
			{
				leaveToGame();
			}
		}

		@Override
		public void didCloseInterstitial(String location)
		{
			super.didCloseInterstitial(location);
			if (isGotoGame)
			{
				leaveToGame();
			}
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			super.didFailToLoadInterstitial(location, error);
			if (isGotoGame)
			{
				leaveToGame();
			}
		}
	};

	/**
	 * Each call creates a new Announcement for the app name. Its close button closes it and
	 * continues into the game when isGotoGame is set.
	 */
	public void showAnnouncementView()
	{
		announcement = new Announcement(this, getAppName(), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				announcement.close();
				if (isGotoGame)
				{
					leaveToGame();
				}
			}
		});

		announcement.show();
	}

	/**
	 * Can be called from any thread because the work is posted with runOnUiThread. A code that is
	 * non-null and not "" is appended: ("401", "Login failed") shows "Login failed(Code:401)",
	 * while ("", msg) shows msg alone.
	 */
	private void showErrorDialog(final String errorCode, final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String msg = errorMessage;

				if(errorCode != null && errorCode != "")
				{
					msg = String.format("%1$s(Code:%2$s)", errorMessage, errorCode);	
				}
				
				if (messageDialogBuilder == null)
				{
					messageDialogBuilder = new MessageDialogBuilder(activity);
				}
				// One builder is reused for every message; a built dialog that reports it is
				// already showing is not shown again.
				messageDialog = messageDialogBuilder.setMessage(msg).build();
				if (messageDialog != null && !messageDialog.isShowing())
				{
					messageDialog.show();
				}
			}
		});
	}

	/**
	 * Adds a full-screen translucent overlay on first use, holding a background strip, a centred
	 * message and a spinner to its left. Later calls only change the text and the visibility.
	 */
	private void loadingView(String message, boolean show)
	{
		if (loadingLayout == null)
		{
			loadingLayout = new RelativeLayout(activity);
			loadingLayout.setBackgroundColor(0xE6FFFFFF);
			LayoutParams loadingLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootView.addView(loadingLayout, loadingLayoutParams);

			ImageView loading_bg = new ImageView(activity);
			loading_bg.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_load_bg"));
			LayoutParams loading_bgParams = new LayoutParams((int) (1080 * WRate), (int) (132 * HRate));
			loading_bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingLayout.addView(loading_bg, loading_bgParams);

			TextView loadingMessage = new TextView(activity);
			loadingMessage.setId(0x0501);
			loadingMessage.setText(message);
			loadingMessage.setTextColor(Color.WHITE);
			loadingMessage.setTextSize(10);
			loadingMessage.setGravity(Gravity.CENTER);
			LayoutParams loadingMessageParams = new LayoutParams((int) (139 * HRate), (int) (50 * HRate));
			loadingMessageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingLayout.addView(loadingMessage, loadingMessageParams);

			ProgressBar mSpinner = new ProgressBar(this);
			LayoutParams mSpinnerParams = new LayoutParams((int) (45 * HRate), (int) (50 * HRate));
			mSpinnerParams.addRule(RelativeLayout.LEFT_OF, loadingMessage.getId());
			mSpinnerParams.addRule(RelativeLayout.ALIGN_TOP, loadingMessage.getId());
			mSpinnerParams.setMargins(0, 0, (int) (10 * WRate), 0);
			mSpinner.setIndeterminate(true);
			loadingLayout.addView(mSpinner, mSpinnerParams);
		}
		// getChildAt(1) is the message TextView because it was the second child added, after the
		// background image; adding another child ahead of it would break this cast.
		TextView tv = (TextView) (loadingLayout.getChildAt(1));
		tv.setText(message);
		if (show)
		{
			loadingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only on Android 2.2 (FROYO) or later with a network connection, after checkDevice and
	 * checkManifest have validated GCM support. If a registration id is already stored, nothing
	 * more happens here. Otherwise a cancelable dialog is shown and registration starts with the
	 * app's sender id.
	 */
	private void registerBroadcast()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Utilities.isOnline(this))
		{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);
			Log.d(this.toString(), "registered = " + regId);
			if (regId.equals(""))
			{
				// Automatically registers application on startup.
				registerDialog = new CustomProgressDialog(activity, Utilities.getStyleID(activity, "CommProgressDialog"));
				registerDialog.setMessage(Utilities.getString(activity, "login_Broadcast_register"));
				registerDialog.setCancelable(true);
				registerDialog.show();

				GCMRegistrar.register(this, CONST.C2DM_APPLICATION_SENDER_ID);
			}
		}
	}

	/**
	 * Sends the push id along with the account, the platform "android" and the SDK level as a
	 * string, such as "21". It is skipped when no id has been registered yet. ShowExtraView queues
	 * it after the finish step has stored the account.
	 */
	private void sendBroadcastToken()
	{
		String registerId = GCMRegistrar.getRegistrationId(this);
		if (registerId != null && registerId != "")
		{
			ConnectEngine.getInstance(activity).sendBroadcastToken(DrariLioInfo.getInstance().getAccount(), "android", String.valueOf(Build.VERSION.SDK_INT),
					registerId);
		}
	}

	/**
	 * All ad SDK lifecycle calls are gated on isInitAd, because Chartboost was started in onCreate
	 * only when stored ad credentials existed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (isInitAd)
		{
			Chartboost.onResume(activity);
		}
	}

	// handle google plus and facebook login results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The Google branch handles only its own request code; afterwards the Facebook callback
		// manager receives every result, whatever the code.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GOOGLE_LOGIN_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				// RESULT_OK from the sign-in activity leads to another connect() on the Plus
				// client; cancel and other codes go straight to the listener's onCancel or onFail.
				googleLoginProcess.getPlusClient().connect();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				googleOncompleteListener.onCancel();
			}
			else
			{
				googleOncompleteListener.onFail();
			}
		}

		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (isInitAd)
		{
			Chartboost.onPause(activity);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (isInitAd)
		{
			Chartboost.onDestroy(activity);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (isInitAd)
		{
			Chartboost.onStart(activity);
			// Every start caches an interstitial and More Apps content, so they are ready when
			// ShowExtraView or the button asks for them.
			Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
			Chartboost.cacheMoreApps(CBLocation.LOCATION_DEFAULT);
		}
	}

	@Override
	protected void onStop()
	{
		// Unregisters the receiver registered in onCreate and nulls the field, so a later onStop
		// does not unregister it a second time.
		if (mHandleMessageReceiver != null)
		{
			unregisterReceiver(mHandleMessageReceiver);
			mHandleMessageReceiver = null;
		}

		super.onStop();

		if (isInitAd)
		{
			Chartboost.onStop(this);
		}
	}

	/**
	 * Back presses are also seen by onKeyUp, which closes an open web page or clears the in-memory
	 * session.
	 */
	@Override
	public void onBackPressed()
	{
		// If an interstitial is on screen, close it.
		if (!Chartboost.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Receives CONST.DISPLAY_MESSAGE_ACTION broadcasts; registered in onCreate and released in
	 * onStop.
	 */
	private BroadcastReceiver mHandleMessageReceiver = new UjetBroadcastReceiver();
	
	/**
	 * Picks the orientation by comparing width to height and sets the scale factors against a
	 * 1920x1080 reference. For example, 1280x720 gives landscape with WRate 1280 / 1920 and HRate
	 * 720 / 1080, both about 0.667; 720x1280 gives portrait with 720 / 1080 and 1280 / 1920. A
	 * square screen counts as portrait.
	 */
	private void setScreen()
	{
		myDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);

		if (myDisplayMetrics.widthPixels > myDisplayMetrics.heightPixels)
		{
			WRate = (float) myDisplayMetrics.widthPixels / 1920;
			HRate = (float) myDisplayMetrics.heightPixels / 1080;
			currentOrientation = OrientationType.landscape;
		}

		else
		{
			WRate = (float) myDisplayMetrics.widthPixels / 1080;
			HRate = (float) myDisplayMetrics.heightPixels / 1920;
			currentOrientation = OrientationType.portrait;
		}
	}

	private void getKeyHash()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				// A new digest per signature; "SHA" is the standard algorithm name for SHA-1.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Logs, under tag "KeyHash:", the Base64 of each signing certificate's digest;
				// lookup failures are swallowed below, and nothing reads the result.
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (NameNotFoundException | NoSuchAlgorithmException e)
		{

		}
	}

	/**
	 * Joins the language and country codes, for example "zh_TW". zh_TW and zh_CN keep their code,
	 * and every other locale, zh_HK included, becomes "en". The value is global in CONST and
	 * becomes the lang parameter of every web page URL.
	 */
	private void setLanguage()
	{
		Resources resources = getResources();
		Configuration conf = resources.getConfiguration();
		String language = conf.locale.getLanguage() + "_" + conf.locale.getCountry();
		Log.d(this.toString(), "language : " + language);
		
		if (language.equalsIgnoreCase("zh_TW"))
		{
			CONST.APP_LANGUAGE = "zh_TW";
		}
		else if(language.equalsIgnoreCase("zh_CN"))
		{
			CONST.APP_LANGUAGE = "zh_CN";
		}
		else
		{
			CONST.APP_LANGUAGE = "en";
		}
	}

	// set background size and image
	private void setBackground()
	{		
		// Uses the cached image for the server's URL when ProcessEngine has one. Otherwise it
		// downloads the image into a one-element list, writes it to the cache and reads it back,
		// so the bitmap shown comes from the cache in both cases.
		final String url = DrariLioInfo.getInstance().getBackgroundImageUrl();
		if (ProcessEngine.getInstance(activity).checkPicture(url))
		{
			Bitmap picture = ProcessEngine.getInstance(activity).readPicture(url);
			if (picture != null)
			{
				backgroundImage.setImageBitmap(picture);
			}
		}
		else
		{
			LinkedList<String> picUrl = new LinkedList<String>();
			picUrl.add(DrariLioInfo.getInstance().getBackgroundImageUrl());

			final ArrayList<Bitmap> pictureList = new ArrayList<Bitmap>();
			// The count 1 matches the single URL in picUrl; on success pictureList.get(0) is that
			// image.
			ProcessEngine.getInstance(activity).downloadPicture(picUrl, pictureList, 1, new OnCompleteListener()
			{
				@Override
				public void onComplete(Error error)
				{
					if (error == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The write and the read happen on the UI thread; if the write
								// fails, the default repeating background stays.
								if (ProcessEngine.getInstance(activity).writePicture(url, pictureList.get(0)))
								{
									Bitmap picture = ProcessEngine.getInstance(activity).readPicture(url);
									if (picture != null)
									{
										backgroundImage.setImageBitmap(picture);
									}
								}
							}
						});
					}
					else
					{
						// A failed download only shows a short toast and leaves the default
						// background.
						Toast.makeText(activity, "Download background image failed", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onClose()
				{
				}
			});
		}		
	}

	/**
	 * The name set into DrariLioInfo, posted as appName to the web pages and given to the
	 * announcement.
	 */
	public abstract String getAppName();
	
	public abstract String getAppChannel();

	/**
	 * Called by leaveToGame once login and any extra screen are finished, with this activity as
	 * the argument.
	 */
	public abstract void playGame(Activity activity);

	/**
	 * Resets the session counter and removes the four stored login keys. It then signs out of
	 * Facebook, initialising its SDK first if needed, and out of Google. Finally it clears the
	 * password field and returns to the main panel; the sign-up panel's visibility is not touched.
	 */
	public void logOut()
	{
		loginCount = 0;

		// clear userdata
		Storage.getInstance().clear(activity, "KEY_OF_ACCOUNT");
		Storage.getInstance().clear(activity, "KEY_OF_PASSWORD");
		Storage.getInstance().clear(activity, "KEY_OF_LOGIN_TYPE");
		Storage.getInstance().clear(activity, "KEY_OF_SESSION");

		if (!FacebookSdk.isInitialized()) 
		{
			FacebookSdk.sdkInitialize(activity);
		}
		if (LoginManager.getInstance() != null)
		{
			LoginManager.getInstance().logOut();
		}

		if (googleLoginProcess != null)
		{
			googleLoginProcess.executeLogout();
		}

		// loginAccount keeps its text, so a user who logs out finds the account field still
		// filled.
		loginPassword.setText("");

		showSubLoginView(false);
		showMainLoginView(true);
	}
	
	/**
	 * Built once and not cancelable; show() is skipped while the dialog is already visible, so
	 * repeated calls leave a single spinner.
	 */
	private void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new CustomProgressDialog(activity, Utilities.getStyleID(activity, "CommProgressDialog"));
			progressDialog.setCancelable(false);
			progressDialog.setMessage(Utilities.getString(activity, "Loading_message"));
		}
		
		if (!progressDialog.isShowing())
		{
		    progressDialog.show();
		}
	}

	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Facebook results: success posts LOGIN_OR_SIGN_UP, so the server login runs as
	 * FACEBOOK_LOGIN, the type set by the button or by Enter Game. Failures only show a message,
	 * and cancel just hides the spinner.
	 */
	private FacebookOncompleteListener facebookOncompleteListener = new FacebookOncompleteListener()
	{

		@Override
		public void onSuccess(Bundle bundle)
		{
			dismissProgressDialog();
			flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
		}

		@Override
		public void onFail()
		{
			dismissProgressDialog();
			String errorMessage = Utilities.getString(activity, "Login_Facebook_Failed");
			showErrorDialog("", errorMessage);
		}

		@Override
		public void onException(FacebookException error)
		{
			dismissProgressDialog();
			showErrorDialog("", error.getMessage());
		}

		@Override
		public void onCancel()
		{
			dismissProgressDialog();
		}
	};

	/**
	 * Mirrors the Facebook listener. onActivityResult also calls onCancel and onFail directly for
	 * non-OK results from the Google sign-in activity.
	 */
	private GoogleOncompleteListener googleOncompleteListener = new GoogleOncompleteListener()
	{
		@Override
		public void onSuccess()
		{
			dismissProgressDialog();
			flowHandler.sendEmptyMessage(LoginFlow.LOGIN_OR_SIGN_UP.ordinal());
		}

		@Override
		public void onFail()
		{
			dismissProgressDialog();
			// No error code is passed, so only the fixed message is shown.
			showErrorDialog("", "Login failed");
		}

		@Override
		public void onException(String errorCode, String errorMessage)
		{
			dismissProgressDialog();
			showErrorDialog(errorCode, errorMessage);
		}

		@Override
		public void onCancel()
		{
			dismissProgressDialog();
		}
	};

	/**
	 * The in-memory password is wiped before handing over; the copy saved in Storage remains for
	 * Enter Game.
	 */
	private void leaveToGame()
	{		
		DrariLioInfo.getInstance().setPassword("");
		playGame(activity);
	}

	/**
	 * The back key closes an open web page and is consumed. Otherwise the in-memory session is
	 * cleared and the key goes to the superclass. Other keys pass straight through.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isWebViewOpen)
			{
				if (customWebView != null)
				{
					customWebView.close();
				}
				
				result = true;
			}
			else
			{				
				DrariLioInfo.getInstance().setSession("");
				result = super.onKeyUp(keyCode, event);
			}
		}
		else
		{
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
}
