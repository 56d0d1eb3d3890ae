/*
 * Connects the game's Lua layer to an SDK for login, payment and invitations on Android, and
 * passes expansion-file requests to ExpansionDownloader. initSDK must run first. It stores the
 * Activity and builds the price-to-product map and the Facebook CallbackManager that later calls
 * use. showLoginScene and showPayScene launch SDK screens with their own request codes.
 * onActivityResult routes each result back by that code and sends login data to the Lua callback
 * that showLoginScene saved. loginGame dispatches smaller actions by a type string.
 */
package com.meldelia.wuhujiang.youai.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.CallbackManager;
import com.meldelia.wuhujiang.message.SDKHelper;
import com.meldelia.wuhujiang.platform.SDKAbstract;
import com.drarilio.gamepay.PurchaseCompleteListener;
import com.drarilio.invite.InvitationOnCompeleteListener;
import com.drarilio.invite.Reward;
import com.drarilio.invite.ShowInvitationPage;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.payment.BillingProcess;
import com.drarilio.tool.AppLaunch;
import com.drarilio.tool.IabHelper;
import com.drarilio.tool.MessageDialogBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ChannelDrarilioPlatform extends SDKAbstract
{
    /**
     * Request codes tie each launched screen to its branch in onActivityResult, so they must stay
     * distinct from each other.
     */
    private final int LOGIN_REQUEST_CODE = 1;
    private final int PAYMENT_REQUEST_CODE = 99;
    private final int FACEBOOK_LOGIN_REQUEST_CODE = 100;
    /**
     * Lua function handle saved by showLoginScene and used by both login branches of
     * onActivityResult; it is 0 until a login is requested.
     */
    private int loginInfoHanderLuaFunction = 0;
    private Activity activity = null;
    private Context  context  = null;

    private CallbackManager callbackManager;
    /**
     * A new helper is created on every showPayScene call, and onActivityResult passes payment
     * results to the latest one, so a payment result needs showPayScene to have run first.
     */
    private IabHelper iabHelper;

    /**
     * Maps a price name to its product id. It is null until initSDK fills it, so findPayId and
     * showPayScene depend on initSDK having run.
     */
    private HashMap<String , String> payIdList = null;

    /**
     * Parallel arrays: entry i of payNameArray names the price for product id i of payIdArray,
     * e.g. "150" pairs with "942800300". Both must keep the same length, because initSDK indexes
     * payNameArray using payIdArray's length.
     */
    private String payIdArray[] = new String[] { "942800060", "942800300", "942800600", "942801780", "942802980", "942805980"};
    private String payNameArray[] = new String[] {"30", "150", "300", "890", "1490","2990"} ;

    /**
     * Lua handle for expansion-file results; googleObb sets it and also passes it into
     * ExpansionDownloader.init.
     */
    public int googleObbHandler = 0;

    public ChannelDrarilioPlatform()
    {

    }

    @Override
    public int getSDKType()
    {
        // Reported to Lua as the sdktype value in every login message.
        return 235;
    }

    @Override
    public void initSDK(Context context)
    {
        Log.i("bfjg", "initSDK");
        // The context must be an Activity or this cast fails; both fields then hold the same
        // object.
        activity = (Activity)context;
        this.context = context;

        payIdList = new HashMap<String , String>();

        // If a price name repeats, only its last product id is kept.
        for(int i=0; i<payIdArray.length; i++){
            payIdList.put(payNameArray[i], payIdArray[i]);
        }

        // Receives results in onActivityResult whenever the returned intent carries data.
        callbackManager = CallbackManager.Factory.create();

        // printHashkey ;
        try {
            // Logs a Base64 SHA digest of each signing certificate of that package, one line per
            // signature. A missing package or digest algorithm is caught and only skips the
            // logging; initSDK still completes.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.meldelia.bfjg.drarilio", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    @Override
    public void showLoginScene(Bundle params)
    {
        Log.i("bfjg", "showLoginScene");

        // Stored for onActivityResult, and 0 when the bundle has no luaCallbackFunction. The login
        // screen's result comes back under LOGIN_REQUEST_CODE.
        loginInfoHanderLuaFunction = params.getInt("luaCallbackFunction",0);
        Intent intent = new Intent(activity , LoginView.class);
        activity.startActivityForResult(intent ,LOGIN_REQUEST_CODE);
    }

    /**
     * Scans every entry, compares each key with equals and returns the paired product id, e.g.
     * "300" gives "942800600". An unknown name gives the empty string. name must not be null,
     * because equals is called on it.
     */
    private String findPayId( String name ){

        Iterator<Map.Entry<String,String>> iter = payIdList.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String,String> entry = iter.next();

            String key = String.valueOf(entry.getKey());

            if(name.equals(key)){

                return String.valueOf(entry.getValue());
            }
        }

        return "";
    }

    @Override
    public void showPayScene(Bundle params)
    {
        Log.i("bfjg", "showPayScene");

        // All values are read from the bundle as strings. amount is looked up as a price name and
        // also passed on as the product amount.
        String serverId   = params.getString("serverId");
        String roleId     = params.getString("roleId");
        String roleLevel  = params.getString("roleLevel");
        String roleName   = params.getString("roleName");
        String amount     = params.getString("amount");
        String produceId  = this.findPayId(amount);
        // Replaces the field with a new helper for this purchase; onActivityResult later hands the
        // billing result to it.
        iabHelper         = new IabHelper(activity);

        BillingProcess billingProcess = new BillingProcess(activity,iabHelper);

        // The chain sets the player and product, attaches the listener and starts the purchase
        // under PAYMENT_REQUEST_CODE, so the purchase result returns through onActivityResult.
        billingProcess.setPlayerInfo(serverId, roleId)

                      .setProductInfo(produceId, amount)

                      .setOncompleteListener(new PurchaseCompleteListener() {

                      @Override
                      public void Unfinish() {

                      }

                      @Override
                      public void Sucess() {

                      }

                      @Override
                      public void Fail() {

                      }

                      @Override
                      public void Cancel() {

                      }
                  })


                 .executePayment(PAYMENT_REQUEST_CODE);
    }

    @Override
    public void switchAccount(Bundle params)
    {
        Log.i("bfjg", "switchAccount");
    }

    @Override
    public void loginServer(Bundle param)
    {

    }

    @Override
    public void loginGame(Bundle params)
    {
        // The type string selects the action, and any other value does nothing.
        String callType = params.getString("type");

        if(callType.equals("fbShare")){

            String serverId  = params.getString("serverId" );
            String roleId    = params.getString("roleId"   );

            // Shows the invitation page with this text, tagged with the server and role ids read
            // above.
            ShowInvitationPage invitationPage = new ShowInvitationPage( activity , "join the game and play with me" );

            invitationPage.setPlayerInfo(serverId, roleId)

                          .setInvitationOnCompeleteListener(new InvitationOnCompeleteListener() {

                             @Override
                             public void pageClose(ArrayList<Reward> rewards) {
                             }

                             @Override
                             public void getReward(Reward reward) {

                             }
                          }).show();
        }
        else if(callType.equals("newGuideEnd")){
            //newGuideEnd
            String eventName = "501";
            // Reports a custom event named "501" through AppLaunch.
            AppLaunch.getInstance(activity).trackCustomEvent(activity, eventName, "Sjq5CKbPj2QQzIK-zgM");
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        // The base class receives the result first, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked here. Lua gets whatever session and account DrariLioInfo holds
        // when LoginView returns.
        if (requestCode == LOGIN_REQUEST_CODE) {

            Log.i("bfjg", "handleLoginAction");

            // Read now, not when the Runnable runs, so later changes to DrariLioInfo are not seen.
            final String session = DrariLioInfo.getInstance().getSession();
            final String account = DrariLioInfo.getInstance().getAccount();

            System.out.println("●●●●●●●●●●●●●●●account :"+ account);

            SDKHelper.runAfterResume(new Runnable() {

                @Override
                public void run() {

                    // Lua receives three keys: sdktype (235 from getSDKType), token holding the
                    // session, and userName holding the account.
                    HashMap<String, String> loginData = new HashMap<String, String>();

                    loginData.put("sdktype", String.valueOf(getSDKType()));
                    loginData.put("token", session);
                    loginData.put("userName", account);

                    sendDataToLua((Cocos2dxActivity) activity, loginInfoHanderLuaFunction, loginData);
                }
            });
        }
        else {

            // Other request codes match no case and reach only the CallbackManager step below.
            switch (requestCode) {

                case FACEBOOK_LOGIN_REQUEST_CODE:

                    // Only result codes 10901, 10902 and 10904 are handled. Each shows a dialog,
                    // and only 10901 also sends login data to Lua; any other result code does
                    // nothing here.
                    if (resultCode == 10901) {

                        // 显示登录成功消息
                        MessageDialogBuilder builder = new MessageDialogBuilder(activity);
                        builder.setMessage("Login success").build().show();

                        // Read after the dialog is shown, then sent with the same keys and Lua
                        // handle as the LOGIN_REQUEST_CODE branch.
                        final String session = DrariLioInfo.getInstance().getSession();
                        final String account = DrariLioInfo.getInstance().getAccount();

                        System.out.println("●●●●●●●●●●●●●●●facebook_account :"+ account);

                        SDKHelper.runAfterResume(new Runnable() {

                            @Override
                            public void run() {

                                HashMap<String, String> loginData = new HashMap<String, String>();

                                loginData.put("sdktype", String.valueOf(getSDKType()));
                                loginData.put("token", session);
                                loginData.put("userName", account);

                                sendDataToLua((Cocos2dxActivity) activity, loginInfoHanderLuaFunction, loginData);
                            }
                        });

                        // 登录成功后用户account和session
                    } else if (resultCode == 10902) {

                        // 显示登录取消消息
                        MessageDialogBuilder builder = new MessageDialogBuilder(activity);
                        builder.setMessage("Login cancel").build().show();

                        // 登录取消
                    } else if (resultCode == 10904) {

                        // 显示登录异常消息
                        MessageDialogBuilder builder = new MessageDialogBuilder(activity);
                        builder.setMessage("Login exception").build().show();

                        // 登录异常
                    }

                    break;

                case PAYMENT_REQUEST_CODE:

                    // Uses the helper created by the most recent showPayScene call.
                    iabHelper.handleActivityResult(requestCode, resultCode, data);

                    break;

            }

            // Runs after the switch for every request code except LOGIN_REQUEST_CODE, but only
            // when an Intent came back.
            if (data != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    @Override
    public void resume()
    {
        super.resume();
    }

    @Override
    public void pause()
    {
        super.pause();
    }

    @Override
    public void googleObb(Bundle params)
    {
        // The handle and target path go to ExpansionDownloader.init before any check, because its
        // static methods read them.
        googleObbHandler = params.getInt("luaCallbackFunction",0);
        String newPath = params.getString("newPath");

        Log.e("newPath-------------------", newPath);
        Log.e("googleObbHandler-------------------",  googleObbHandler+"");
        ExpansionDownloader.init(activity, googleObbHandler, newPath);

        // If the expected file is not present with its exact size, Lua gets a map with no entries.
        // Otherwise the file is unpacked, and Lua later gets a success or error message from
        // ExpansionDownloader.
        if (!ExpansionDownloader.expansionFilesDelivered()) {

            HashMap<String, String> data = new HashMap<String, String>();
            sendDataToLua((Cocos2dxActivity) activity, googleObbHandler, data);

        }else{

            ExpansionDownloader.unZipFileToPath();
        }
    }

}
