/*
 * Sends every SDK backend request and turns the replies into stored state and listener callbacks.
 * Each public request method records the running API in currentAPI, refills the shared
 * keyList/valueList with its parameters and calls executeConnect. executeConnect adds the app
 * name, channel and language, then encodes the JSON. The token request is only Base64-encoded;
 * every other request is DES-encrypted with a key taken from the stored token and then wrapped.
 * DateConnect answers through httpResult or httpError, and httpResult picks a resolve method by
 * the plain source URL. That method saves fields into DrariLioInfo, InviteBundle, Storage or CONST
 * and then notifies the listener, which must be set before any request.
 */
package com.drarilio.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.drarilio.invite.InviteBundle;
import com.drarilio.login.CONST;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.login.Storage;
import com.drarilio.tool.EncodeProcessor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 連線引擎 **/
public class ConnectEngine implements IConnectRequest {
    
    /**
     * Single shared engine created lazily by getInstance; every request method uses its one
     * currentAPI and one pair of parameter lists.
     */
    public static ConnectEngine instance;
    /**
     * Only getInstance assigns this field, never the constructor; resolveDrarilioInfo passes it to
     * Storage when saving ad settings.
     */
    private Activity activity;
    private String TRACE_TAG = "ConnectEngine";
    /**
     * Reused for every request: executeConnect calls setAll with the new URLs and then startRun.
     */
    private DateConnect data;
    
    /**
     * Called without a null check on every success and failure path, so it must be set before the
     * first request.
     */
    private OnConnectCompleteListener onConnectCompleteListener;
    /**
     * One Error object is reused for every failure; its code and message are overwritten just
     * before each onError call.
     */
    private com.drarilio.login.Error error;
    
    /**
     * Parallel lists: the key at index i is paired with the value at index i when executeConnect
     * builds the JSON, so each request method adds them in step after clearing both.
     */
    private ArrayList<String> keyList;
    private ArrayList<String> valueList;
    
    /** 所有連接API */
    public enum API {
        GET_DRARILIO_TOKEN,
        GET_DRARILIO_INFO,
        FACEBOOK_LOGIN,
        GOOGLE_PLUS_LOGIN,
        FREE_LOGIN,
        NORMAL_LOGIN,
        SIGN_UP,
        SEND_BROADCAST_TOKEN,
        GET_PAYMENT_INFO,
        GET_PAYMENT_ORDER_ID,
        VERIFY_TRANSACTION,
        GET_INVITATION_SETTING,
        SEND_INVITATION_RECORD,
        SEND_REWARD_RECORD,
        SEND_PRESS_LIKE
    }
    /** 目前執行中的API */
    private API currentAPI;
    
    /**
     * Returns the same engine on every call but rebinds it to the latest activity; only the
     * activity from the first call reaches the DateConnect built in the constructor.
     */
    public static ConnectEngine getInstance(Activity activity) {
        if (instance == null)
            instance = new ConnectEngine(activity);
        instance.activity = activity;
        return instance;
    }
    
    /**
     * The DateConnect built here keeps the activity given to this constructor for the life of the
     * engine.
     */
    public ConnectEngine(Activity activity) {
        data = new DateConnect(activity);
        error = new com.drarilio.login.Error();
        keyList = new ArrayList<String>();
        valueList = new ArrayList<String>();
    }
    
    /**
     * Replaces any earlier listener; later replies, including those of requests already sent, go
     * to the new one.
     */
    public void setOnCompleteListener(OnConnectCompleteListener onConnectCompleteListener) {
        this.onConnectCompleteListener = onConnectCompleteListener;
    }

    /** 取得token */
    public void getDrarilioToken() {
        // The token request carries only the three shared entries that executeConnect adds, and it
        // takes the Base64-only branch because no token is stored yet.
        currentAPI = API.GET_DRARILIO_TOKEN;
        keyList.clear();
        valueList.clear();
        executeConnect("http://api.sdk.example/sdkapi/api/init/getOAuth", keyList, valueList);
    }
    
    /** 取得資訊設定 */
    public void getDrarilioInfo() {
        currentAPI = API.GET_DRARILIO_INFO;
        keyList.clear();
        valueList.clear();
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/application-getInit", keyList, valueList);
    }

    /** Facebook登入 */
    public void facebookLogin() {
        // The access token is read from DrariLioInfo at call time, so it must be stored there
        // before this call.
        currentAPI = API.FACEBOOK_LOGIN;
        keyList.clear();
        valueList.clear();
        keyList.add("accessToken");
        valueList.add(DrariLioInfo.getInstance().getAccessToken());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/user-fb_login", keyList, valueList);
    }
    
    /** GooglePlus登入 */
    public void googlePlusLogin() {
        currentAPI = API.GOOGLE_PLUS_LOGIN;
        keyList.clear();
        valueList.clear();
        keyList.add("accessToken");
        valueList.add(DrariLioInfo.getInstance().getAccessToken());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/user-google_login", keyList, valueList);
    }
    
    /** 快速登入 */
    public void freeLogin() {
        // Quick login identifies the user only by the Android ID held in DrariLioInfo.
        currentAPI = API.FREE_LOGIN;
        keyList.clear();
        valueList.clear();
        keyList.add("device");
        valueList.add(DrariLioInfo.getInstance().getAndroidID());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/user-quick_login", keyList, valueList);
    }
    
    /** 一般登入 */
    public void normalLogin() {
        // Account and password come from DrariLioInfo; the password key is spelled "paswd" as it
        // stands.
        currentAPI = API.NORMAL_LOGIN;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(DrariLioInfo.getInstance().getAccount());
        keyList.add("paswd");
        valueList.add(DrariLioInfo.getInstance().getPassword());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/user-login", keyList, valueList);
    }
    
    /** 註冊 */
    public void signUp() {
        // Sends the same keys as normalLogin to the register endpoint, and httpResult hands the
        // reply to resolveLogin as well.
        currentAPI = API.SIGN_UP;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(DrariLioInfo.getInstance().getAccount());
        keyList.add("paswd");
        valueList.add(DrariLioInfo.getInstance().getPassword());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/user-register", keyList, valueList);
    }
    
    /** 傳送broadcastToken */
    public void sendBroadcastToken(String account, String os, String version, String broadcastToken) {
        // Posts to the push endpoint; httpResult's switch has no case for it, so a successful
        // reply never reaches the listener.
        currentAPI = API.SEND_BROADCAST_TOKEN;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(account);
        keyList.add("os");
        valueList.add(os);
        keyList.add("ver");
        valueList.add(version);
        keyList.add("token");
        valueList.add(broadcastToken);
        executeConnect("http://push.sdk.example/pushmessage/send", keyList, valueList);
    }

    
    
    
    
    /****************************** 付費 *******************************/
    /** 取得付費項目 */
    public void getPaymentInfo(String status) {
        // The status argument is sent as given; the reply is passed to the listener unchanged.
        currentAPI = API.GET_PAYMENT_INFO;
        keyList.clear();
        valueList.clear();
        keyList.add("status");
        valueList.add(status);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/billing-getGoogleBillingItem", keyList, valueList);
    }
    
    /** 取得付費單號 */
    public void getPaymentOrderID(String userID, String amount, String currency, String platformType) {
        // Amount and currency travel as strings, so any formatting must be done by the caller.
        currentAPI = API.GET_PAYMENT_ORDER_ID;
        keyList.clear();
        valueList.clear();
        keyList.add("uid");
        valueList.add(userID);
        keyList.add("amount");
        valueList.add(amount);
        keyList.add("currency");
        valueList.add(currency);
        keyList.add("platformType");
        valueList.add(platformType);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/billing-order", keyList, valueList);
    }
    
    /** 驗證交易 */
    public void verifyTransaction(String orderID, String serverID, String roleID, String productID, String transactionID,
            String transactionToken) {
        // The role ID goes out under the key "playerid" and the transaction token under "token",
        // the same key the outer wrapper uses for the SDK token.
        currentAPI = API.VERIFY_TRANSACTION;
        keyList.clear();
        valueList.clear();
        keyList.add("orderid");
        valueList.add(orderID);
        keyList.add("serverid");
        valueList.add(serverID);
        keyList.add("playerid");
        valueList.add(roleID);
        keyList.add("productid");
        valueList.add(productID);
        keyList.add("txid");
        valueList.add(transactionID);
        keyList.add("token");
        valueList.add(transactionToken);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/billing-googleBillingDone", keyList, valueList);
    }
    
    
    
    /****************************** 邀請 *******************************/

    /** 取得邀請設定 */
    public void inviteFriend(String account) {
        // Despite its name, this fetches the invitation settings; resolveInvitationSetting loads
        // the reply into InviteBundle.
        currentAPI = API.GET_INVITATION_SETTING;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(account);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/fbinvite-getSetting", keyList, valueList);
    }

    /** 設定邀請記錄 */
    public void sendInvitation(String account, String serverID, String act_id, JSONObject namelist) {
        // namelist must not be null: its toString is called here, outside executeConnect's try,
        // and it becomes one string value.
        currentAPI = API.SEND_INVITATION_RECORD;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(account);
        keyList.add("server_id");
        valueList.add(serverID);
        keyList.add("act_id");
        valueList.add(act_id);
        keyList.add("namelist");
        valueList.add(namelist.toString());
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/fbinvite-setInvite", keyList, valueList);
    }

    /** 領取禮物記錄 */
    public void sendRewardRecord(String account, String serverID, String roleID, String act_id, String reward) {
        // The reward is sent as a single string; the reply changes no stored state.
        currentAPI = API.SEND_REWARD_RECORD;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(account);
        keyList.add("server_id");
        valueList.add(serverID);
        keyList.add("role_id");
        valueList.add(roleID);
        keyList.add("act_id");
        valueList.add(act_id);
        keyList.add("reward");
        valueList.add(reward);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/fbinvite-setReceiveResult", keyList, valueList);
    }

    /** 是否按讚 */
    public void sendPressLike(String account, String serverID, String act_id, String isLike) {
        // isLike is sent as a string, so the caller picks its encoding.
        currentAPI = API.SEND_PRESS_LIKE;
        keyList.clear();
        valueList.clear();
        keyList.add("account");
        valueList.add(account);
        keyList.add("server_id");
        valueList.add(serverID);
        keyList.add("act_id");
        valueList.add(act_id);
        keyList.add("isLike");
        valueList.add(isLike);
        executeConnect("http://api.sdk.example/sdkapi/api/function/get/fbinvite-setLike", keyList, valueList);
    }
    
    
    
    
    
    /*************************************** 連接管理 ****************************************/
    ArrayList<String> fileURL = new ArrayList<String>();
    ArrayList<String> fileName = new ArrayList<String>();
    /** 執行連線 */
    private void executeConnect(String destinationUrl, ArrayList<String> keyList, ArrayList<String> valueList) {
        // Holds the encoded payload; it only stays empty if encoding fails, and then the method
        // returns before connecting.
        String prm = "";
        // The bare URL without a query is kept so that httpResult can match it exactly in its
        // switch.
        String sourceUrl = destinationUrl;
        try {
            JSONObject json = new JSONObject();

            // The shared entries are added after the request's own ones and stay in the field
            // lists until the next request method clears them.
            if (keyList != null && valueList != null) {
                // 固定帶入的參數
                keyList.add("appName");
                valueList.add(DrariLioInfo.getInstance().getAppName());
                keyList.add("appChannel");
                valueList.add(DrariLioInfo.getInstance().getAppChannel());
                keyList.add("lang");
                valueList.add(CONST.APP_LANGUAGE);

                // Each key/value pair becomes a JSON property; a repeated key keeps only its last
                // value.
                for (int i = 0; i < keyList.size(); i++)
                    json.put(keyList.get(i), valueList.get(i));
            }
            // Only the keys are logged, so passwords and tokens in valueList stay out of the log.
            Log.d(TRACE_TAG, keyList.toString());
            // Example: for the token request, json holds just appName, appChannel and lang, and
            // prm is that JSON text in Base64.
            if (currentAPI == API.GET_DRARILIO_TOKEN)
                prm = EncodeProcessor.Base64(json.toString());
            else {
                // token前8碼當作desKey，加密最外層
                String desKey = DrariLioInfo.getInstance().getDrarilioToken().substring(0, 8);
                // The inner JSON is DES-encrypted; the outer object carries that ciphertext under
                // "prm" and the full token under "token", and the outer JSON is then
                // Base64-encoded. If no token is stored yet, or it is shorter than 8 characters,
                // the substring call throws and the catch below reports it.
                String desEncode = EncodeProcessor.encryptDES(json.toString(), desKey);
                JSONObject outerJson = new JSONObject();
                outerJson.put("prm", desEncode);
                outerJson.put("token", DrariLioInfo.getInstance().getDrarilioToken());
                prm = EncodeProcessor.Base64(outerJson.toString());
            }
        } catch (Exception e) {
            // On any encoding failure, onError gets an empty code and the exception text, and no
            // connection is made.
            Log.e(TRACE_TAG, "Exception : " + e.toString());
            error.setErrorCode("").setErrorMessage(e.toString());
            onConnectCompleteListener.onError(error);
            return;
        }

        // 執行連線
        data.setAll(this, sourceUrl, destinationUrl + "?prm=" + prm);
        data.startRun();
    }

    
    
    
    
    /*************************************** 回傳結果 ****************************************/
    /** 取得token */
    private void resolveDrarilioToken(JSONObject responseJson) throws JSONException {
        // 將token紀錄
        String token = responseJson.getString("token");
        // Every later request's DES key and outer "token" field are read from this stored value.
        DrariLioInfo.getInstance().setDrarilioToken(token);
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    /** 取得資訊設定 */
    private void resolveDrarilioInfo(JSONObject responseJson) throws JSONException {
        
        // Facebook 相關設定
        String facebookAppID = responseJson.optString("fb_appid");
        // optString gives an empty string when the key is absent, so an earlier app ID is
        // overwritten with "".
        DrariLioInfo.getInstance().setFacebookAppID(facebookAppID);
        
        // 取得背景圖片(根據各語系取得對應的背景圖片)
        String backgroundImageUrl;
        // Matched without regard to case: zh_TW reads "background", zh_CN reads "background_cn",
        // and any other language, e.g. en_US, reads "background_en".
        if (CONST.APP_LANGUAGE.equalsIgnoreCase("zh_TW"))
            backgroundImageUrl = responseJson.optString("background");
        else if (CONST.APP_LANGUAGE.equalsIgnoreCase("zh_CN"))
            backgroundImageUrl = responseJson.optString("background_cn");
        else
            backgroundImageUrl = responseJson.optString("background_en");
        DrariLioInfo.getInstance().setBackgroundImageUrl(backgroundImageUrl);

        // 版本資訊
        JSONObject drarilioInfo = responseJson.getJSONObject("info");
        // 1.version
        int version = drarilioInfo.optInt("version");
        // optInt yields 0 when "version" is missing or not numeric.
        DrariLioInfo.getInstance().setVersion(version);
        // 2.更新資訊
        String needUpdate = drarilioInfo.optString("isUpdate");
        DrariLioInfo.getInstance().setUpdateState(needUpdate);
        String updateUrl = drarilioInfo.optString("updateURL");
        DrariLioInfo.getInstance().setUpdateUrl(updateUrl);
        // 3.開關
        String ad_switch, postSwitch, fb_login_switch, gp_login_switch, free_login_switch, normal_login_switch, signup_switch;
        // 3-1.廣告開關
        ad_switch = drarilioInfo.optString("ad_switch");
        // 3-2.公告開關
        postSwitch = drarilioInfo.optString("postSwitch");
        // 3-3.各登入開關
        JSONObject switchJSON;
        // Facebook開關
        switchJSON = drarilioInfo.optJSONObject("fb_login_switch");
        // Each login method has its own object under "info" holding "switch" and "desc"; the five
        // are read the same way.
        fb_login_switch = switchJSON.optString("switch");
        String fbDesc = switchJSON.optString("desc");
        // GooglePlus開關
        switchJSON = drarilioInfo.optJSONObject("gp_login_switch");
        gp_login_switch = switchJSON.optString("switch");
        String gpDesc = switchJSON.optString("desc");
        // 快速登入開關
        switchJSON = drarilioInfo.optJSONObject("free_login_switch");
        free_login_switch = switchJSON.optString("switch");
        String freeDesc = switchJSON.optString("desc");
        // 正常登入開關
        switchJSON = drarilioInfo.optJSONObject("normal_login_switch");
        normal_login_switch = switchJSON.optString("switch");
        String normalDesc = switchJSON.optString("desc");
        // 註冊開關
        switchJSON = drarilioInfo.optJSONObject("signup_switch");
        signup_switch = switchJSON.optString("switch");
        String signUpDesc = switchJSON.optString("desc");
        // Both calls take their values in the same order: ad and post first (switches only), then
        // facebook, google plus, free, normal and sign-up.
        DrariLioInfo.getInstance().setSwitch(ad_switch, postSwitch, fb_login_switch, gp_login_switch, free_login_switch, normal_login_switch, signup_switch);
        DrariLioInfo.getInstance().setLoginDisableMessage(fbDesc, gpDesc, freeDesc, normalDesc, signUpDesc);
        
        // 廣告
        if (ad_switch.equalsIgnoreCase("1")) {
            // Ad credentials are saved only when ad_switch is "1"; otherwise values saved earlier
            // in Storage are left as they were.
            String appID = drarilioInfo.optString("ad_appid");
            String signature = drarilioInfo.optString("ad_signature");
            Storage.getInstance().saveData(activity, "KEY_OF_AD_APP_ID", appID);
            Storage.getInstance().saveData(activity, "KEY_OF_AD_SIGNATURE", signature);
        }
        
        // 公告
        if (postSwitch.equalsIgnoreCase("1")) {
            // "post" is required only when postSwitch is "1"; if it is absent, getJSONObject
            // throws and httpResult reports the error.
            JSONObject postJSON = responseJson.getJSONObject("post");
            String postTitle = postJSON.optString("postTitle");
            String postValue = postJSON.optString("postValue");
            DrariLioInfo.getInstance().setAnnouncement(postTitle, postValue);
        }
        
        // 各連結網址
        CONST.DEBUG = drarilioInfo.optInt("debug") == 1 ? true : false;
        // These four URLs use getString, so a missing one throws after the earlier fields were
        // already stored, and the listener gets onError instead of onSuccess.
        CONST.CHANGE_DATA = responseJson.getString("changeInfo");
        CONST.FOGET_PASSWORD = responseJson.getString("forgetPassword");
        CONST.ACCOUNT_MANAGER = responseJson.getString("accountSetting");
        CONST.DATA_VERIFY = responseJson.getString("checkInfo");
        
        // The listener is told of success only after all settings above are stored.
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    /** 登入結果回傳 */
    private void resolveLogin(JSONObject responseJson) throws JSONException {
        // 紀錄UID
        String userID = responseJson.optString("uid");
        // Shared by all five login and sign-up replies; optString turns a missing field into "",
        // which replaces the stored value.
        DrariLioInfo.getInstance().setUserID(userID);
        // 紀錄Session
        String session = responseJson.optString("session");
        DrariLioInfo.getInstance().setSession(session);
        // 紀錄Account
        String account = responseJson.optString("account");
        DrariLioInfo.getInstance().setAccount(account);
        // 是否為首次登入
        String isSignUpProcess = responseJson.optString("firstLogin");
        // The "firstLogin" flag is stored as the raw string the server sent.
        DrariLioInfo.getInstance().setLoginState(isSignUpProcess);
        // 是否要顯示驗證訊息
        String showVerify = responseJson.optString("showVerify");
        // As with firstLogin, the raw "showVerify" string is stored without conversion.
        DrariLioInfo.getInstance().setVerifyState(showVerify);
        
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    
    
    
    
    
    /** 取得邀請設定 */
    private void resolveInvitationSetting(JSONObject responseJson) throws JSONException {
        // The shared InviteBundle is updated in place, so its earlier values are overwritten field
        // by field.
        InviteBundle bundle = InviteBundle.getInstance();
        // 1.活動設定
        JSONObject setting = responseJson.getJSONObject("setting");
        // act_id
        bundle.act_id = setting.optString("act_id");
        // 按讚需要的資訊
        bundle.like_info = setting.optString("like_info");
        // 第一檔獎勵
        bundle.first_condition = setting.optInt("first_condition");
        // Reward conditions read as 0 when missing, because optInt is used.
        bundle.first_info = setting.optString("first_info");
        // 第二檔獎勵
        bundle.second_condition = setting.optInt("second_condition");
        bundle.second_info = setting.optString("second_info");
        // 第三檔獎勵
        bundle.third_condition = setting.optInt("third_condition");
        bundle.third_info = setting.optString("third_info");
        // facebookFansID
        bundle.fansID = setting.optString("fb_fansID");
        
        // invite_list is required; if it is missing, getJSONObject throws after the settings above
        // were already written to the bundle.
        JSONObject invite_list = responseJson.getJSONObject("invite_list");
        // 當前邀請人數
        bundle.invite_count = invite_list.optInt("invite_count");
        // 有邀請人數，得到所有邀請人的名單
        if (bundle.invite_count != 0)
            bundle.invite_names = invite_list.optJSONArray("invite_names");
        // 無邀請人數，給空陣列
        else
            bundle.invite_names = new JSONArray();
        
        // receive_list is required; each claimed flag is true only when its value is exactly 1, so
        // a missing or 2 reads as false.
        JSONObject receive_list = responseJson.getJSONObject("receive_list");
        if (receive_list.optInt("like") == 1)
            bundle.isGetLikeReward = true;
        else
            bundle.isGetLikeReward = false;
        
        if (receive_list.optInt("first") == 1)
            bundle.isGetFirstReward = true;
        else
            bundle.isGetFirstReward = false;
        
        if (receive_list.optInt("second") == 1)
            bundle.isGetSecondReward = true;
        else
            bundle.isGetSecondReward = false;
        
        if (receive_list.optInt("third") == 1)
            bundle.isGetThirdReward = true;
        else
            bundle.isGetThirdReward = false;
        
        // Unlike the reward flags, isLike is read from the top level of the reply, not from
        // receive_list.
        if (responseJson.optInt("isLike") == 1)
            bundle.isLike = true;
        else
            bundle.isLike = false;
        
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    /** 設定邀請記錄 */
    private void resolveInvitationRecord(JSONObject responseJson) throws JSONException {
        // The server's updated count replaces the bundle's; a missing field sets it to 0.
        int invite_count = responseJson.optInt("invite_count");
        InviteBundle.getInstance().invite_count = invite_count;
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    /** 領取禮物記錄 */
    private void resolveRewardRecord(JSONObject responseJson) throws JSONException {
        // No state is stored; the reply goes to the listener as is.
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }

    /** 是否按讚 */
    private void resolvePressLike(JSONObject responseJson) throws JSONException {
        // As with the reward record, nothing is stored and the reply is only forwarded.
        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
    }
    
    /** 連接結果回傳 */
    @SuppressLint("UseValueOf")
    @Override
    public void httpResult(JSONObject responseJson, String sourceUrl) {
        // "code" is required; if it is missing, getInt throws and the catch reports it. Only code
        // 1 counts as success.
        try {
            // 回傳代碼
            int code = responseJson.getInt("code");
            if (code == 1) {
                // Routed by the plain URL that executeConnect passed to setAll; a URL with no
                // case, such as the push endpoint, does nothing.
                switch (sourceUrl) {
                    case "http://api.sdk.example/sdkapi/api/init/getOAuth":
                        // 取得token
                        resolveDrarilioToken(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/application-getInit":
                        // 取得資訊設定
                        resolveDrarilioInfo(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/user-fb_login":
                        // 登入
                        resolveLogin(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/user-google_login":
                        // 登入
                        resolveLogin(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/user-quick_login":
                        // 登入
                        resolveLogin(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/user-login":
                        // 登入
                        resolveLogin(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/user-register":
                        // 註冊
                        resolveLogin(responseJson);
                        break;
                    // The three billing replies skip any resolve step and reach the listener
                    // unchanged.
                    case "http://api.sdk.example/sdkapi/api/function/get/billing-getGoogleBillingItem":
                        // 取得付費資訊
                        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/billing-order":
                        // 取得付費交易單號
                        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/billing-googleBillingDone":
                        // 驗證交易
                        onConnectCompleteListener.onSuccess(currentAPI, responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/fbinvite-getSetting":
                        // 取得邀請設定
                        resolveInvitationSetting(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/fbinvite-setInvite":
                        // 設定邀請記錄
                        resolveInvitationRecord(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/fbinvite-setReceiveResult":
                        // 領取禮物記錄
                        resolveRewardRecord(responseJson);
                        break;
                    case "http://api.sdk.example/sdkapi/api/function/get/fbinvite-setLike":
                        // 是否按讚
                        resolvePressLike(responseJson);
                        break;
                }
            }
            else {
                if (sourceUrl != "http://push.sdk.example/pushmessage/send") {
                    String desc = responseJson.getString("desc");
                    // Example: a reply with code 3 and desc "x" gives an Error with code "3" and
                    // message "x"; a missing desc throws and is reported with an empty code
                    // instead.
                    error.setErrorCode(String.valueOf(code)).setErrorMessage(desc);
                    onConnectCompleteListener.onError(error);
                }
            }
        } catch (JSONException e) {
            // Also covers JSON failures inside any resolve method, which may already have stored
            // some fields before throwing.
            Log.e(TRACE_TAG, "JSONException : " + e.toString());
            error.setErrorCode("").setErrorMessage(e.toString());
            onConnectCompleteListener.onError(error);
        }
    }

    /**
     * Called by DateConnect for failures at the connection level; the int code is turned into a
     * string like the server codes above.
     */
    @Override
    public void httpError(int code, String msg) {
        if (error == null)
            error = new com.drarilio.login.Error();
        error.setErrorCode(String.valueOf(code));
        error.setErrorMessage(msg);
        onConnectCompleteListener.onError(error);
    }
}
