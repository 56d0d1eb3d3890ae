/*
 * Holds process-wide static settings for the SDK: endpoint addresses for the login, billing,
 * invite and push services, a preference store name and its key strings, and mutable flags that
 * other classes read and write at run time. Nothing here synchronizes access, so every non-final
 * static acts as shared global state whose value is whatever was assigned last.
 */
package com.drarilio.login;

public class CONST {
	/**
	 * A final String constant is inlined by the compiler into each class that reads it.
	 */
	public static final String VERSION = "1.1.6.8";
	/**
	 * Not final, so it can be changed at run time.
	 */
	public static boolean DEBUG = true;

	/**
	 * Not set here, so it starts at 0 until assigned elsewhere.
	 */
	public static int CONNECT_STATUS_CODE;
	public static final String GET_DRARILIO_TOKEN = "http://api.example/sdkapi/api/init/getOAuth";

	public static final String GET_DRARILIO_INFO = "http://api.example/sdkapi/api/function/get/application-getInit";

	public static final String NORMAL_LOGIN = "http://api.example/sdkapi/api/function/get/user-login";

	public static final String SIGN_UP = "http://api.example/sdkapi/api/function/get/user-register";

	/**
	 * These four addresses start empty and are non-final, so any usable value is assigned at run
	 * time.
	 */
	public static String CHANGE_DATA = "";
	public static String FOGET_PASSWORD = "";
	public static String ACCOUNT_MANAGER = "";
	public static String DATA_VERIFY = "";

	public static final String GAMEPAY_PAY_WAY_URL = "http://pay.example/igb/third_party_item";

	public static final String GET_PAYMENT_INFO = "http://api.example/sdkapi/api/function/get/billing-getGoogleBillingItem";
	
	public static final String GET_PAYMENT_ORDER_ID = "http://api.example/sdkapi/api/function/get/billing-order";
	
	public static final String VERIFY_TRANSACTION = "http://api.example/sdkapi/api/function/get/billing-googleBillingDone";

	public static final String GOOGLE_PLUS_LOGIN = "http://api.example/sdkapi/api/function/get/user-google_login";

	public static final String FACEBOOK_LOGIN = "http://api.example/sdkapi/api/function/get/user-fb_login";

	public static final String GET_INVITATION_SETTING = "http://api.example/sdkapi/api/function/get/fbinvite-getSetting";

	public static final String SEND_INVITATION_RECORD = "http://api.example/sdkapi/api/function/get/fbinvite-setInvite";

	public static final String SEND_FACEBOOK_LIKE = "http://api.example/sdkapi/api/function/get/fbinvite-setLike";

	public static final String SEND_REWARD_RECORD = "http://api.example/sdkapi/api/function/get/fbinvite-setReceiveResult";

	public static final String SEND_BROADCAST_TOKEN = "http://push.example/pushmessage/send";

	/**
	 * Preference store name and the key strings used to save login, ad, push and billing state.
	 */
	public static final String PREFERENCE_NAME = "DRARILIO";
	public static final String KEY_OF_AGREEMENT = "KEY_OF_AGREEMENT";
	public static final String KEY_OF_AD_APP_ID = "KEY_OF_AD_APP_ID";
	public static final String KEY_OF_AD_SIGNATURE = "KEY_OF_AD_SIGNATURE";
	public static final String KEY_OF_ACCOUNT = "KEY_OF_ACCOUNT";
	public static final String KEY_OF_PASSWORD = "KEY_OF_PASSWORD";
	public static final String KEY_OF_SESSION = "KEY_OF_SESSION";
	public static final String KEY_OF_BACKGROUND_IMAGE = "KEY_OF_REGISTER_ID";
	public static final String KEY_OF_REGISTER_ID = "KEY_OF_REGISTER_ID";
	public static final String KEY_OF_ROLE_ID = "KEY_OF_ROLE_ID";
	public static final String KEY_OF_SERVER_ID = "KEY_OF_SERVER_ID";
	public static final String KEY_OF_LOGIN_TYPE = "KEY_OF_LOGIN_TYPE";
	public static final String KEY_OF_VERIFY_STATE = "KEY_OF_VERIFY_STATE";
	public static final String KEY_OF_ORDER_ID = "KEY_OF_ORDER_ID";
	public static final String KEY_OF_GET_VERIFY_STATE_TIME = "KEY_OF_GET_VERIFY_STATE_TIME";

	/**
	 * Broadcast action for a display message; EXTRA_MESSAGE is package-private, so only this
	 * package can name that extra key.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.ujet.login.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";

	public static String C2DM_APPLICATION_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String PREFS_REGISTER_ID_C2DM = "registerID";
	public static String PREFS_REGISTER_C2DM = "register";
	public static String PREFS_PUSH_C2DM = "push";

	public static String PREFS_ASK_PUSH = "ask_push";
	public static String PREFS_GCM_OPEN = "gcm_open";

	public static String PREFS_GCM_TYPE = "gcm_type";
	public static String PREFS_GCM_SHOCK = "gcm_shock";
	public static String PREFS_GCM_SOUND = "gcm_sound";

	/**
	 * Starts at -1.
	 */
	public static int tie_type_code = -1;

	/**
	 * Runtime session flags that start false and are changed by other classes.
	 */
	public static boolean isLogin = false;

	public static boolean isFloatingMenuOpen = false;

	public static boolean IS_PRESS_LIKE_USE_LIKEVIEW = false;

	public static boolean IS_USE_NEW_BILLING_PROCESS = true;

	/**
	 * A boxed Boolean that starts as null, so unboxing it before assignment throws
	 * NullPointerException.
	 */
	public static Boolean APP_RUN;

	/**
	 * Language code, with en as the default until it is reassigned.
	 */
	public static String APP_LANGUAGE = "en";
}
