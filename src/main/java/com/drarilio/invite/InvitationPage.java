/*
 * Runs a Facebook friend-invitation page that lets the player tick friends, send them invites
 * through Facebook, report each send to the game server and claim reward tiers based on the
 * running invite count or a fan-page like. onCreate asks ConnectEngine for the invite settings;
 * every server reply comes back through onConnectCompleteListener, which turns it into a Message
 * whose what is an EnumInviteState ordinal, and handler then runs the matching UI method. After
 * the settings are drawn, getSetting logs into Facebook, getFriendPicture loads the invitable
 * friends and downloads their pictures, and onCompleteListener fills parallel name, ID and picture
 * lists indexed together. The grid, the search and the selection buttons all read those lists plus
 * a name-keyed tick map and the session counter inviteCount. Rewards claimed here are collected in
 * rewardList and handed to the caller's listener when the page is destroyed.
 */
package com.drarilio.invite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.drarilio.facebook.FacebookFriendsList;
import com.drarilio.facebook.FacebookOncompleteListener;
import com.drarilio.facebook.FacebookProcess;
import com.drarilio.facebook.FacebookProfile;
import com.drarilio.login.CONST;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.network.ConnectEngine;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.MessageDialogBuilder;
import com.drarilio.tool.ProcessEngine;
import com.drarilio.tool.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the starting Intent to carry the string extras inviteMessage, serverID and roleID; the
 * account comes from the DrariLioInfo singleton instead.
 */
public class InvitationPage extends Activity{
    private Activity activity;
    //單次可邀請好友數的上限
    private final int SINGLE_INVITE_LIMIT = 30;
    /**
     * Counts the friends ticked in this session, separate from inviteBundle.invite_count, which is
     * the server's total; taps raise or lower it, and a successful Facebook send resets it to 0.
     */
    int inviteCount;
    /**
     * Stays null until the settings reply arrives and is then taken from the InviteBundle
     * singleton; getPressLike checks for null before using it.
     */
    private InviteBundle inviteBundle;
    private CustomProgressDialog frientLoadingDialog;
    private DisplayMetrics displayMetrics;
    /**
     * Read once in onCreate; it picks the landscape or portrait layout and which screen dimension
     * GetRewardDialog sizes itself from.
     */
    private int avtivityOrientation;
    /**
     * Measured from the bar frame view in getSetting and used by setInviteBar to place the tier
     * boundaries at fixed fractions of the frame.
     */
    private int frameWidth;
    /**
     * Width and height of the filled-bar view as measured in getSetting; barWidth is the full-bar
     * width and the end of the third segment.
     */
    private int barWidth, barHeight;
    private EditText etSearch;
    /**
     * Ten digit images where the array index equals the digit, so numDrawable[7] shows a 7.
     */
    private Drawable[] numDrawable;
    private GridViewAdapter gridViewAdapter;
    //GridView 中的第一個Item
    private int firstVisibleItem;
    private Button btnSearchFriend;
    private Button btnSelectCurrentPage;
    private Button btnSendInvitation;
    private Button btnCloseInvitePage;
    private ImageView ivBarFrame;
    private ImageView ivInviteBar;
    private Button btnGetLikeReward;
    private Button btnGetGift1;
    private Button btnGetGift2;
    private Button btnGetGift3;
    /**
     * Built by the send button as {"list": [names]} and passed to the server with
     * SEND_INVITATION_RECORD.
     */
    private JSONObject inviteFriendNameObject;
    /**
     * First holds the server's invite_names, used to filter the Facebook list; each send replaces
     * it with the names just sent, which removeUninvitableBySend then drops from the grid.
     */
    private JSONArray haveInviteFriendNameList;
    private GridView friendGridView;

    /**
     * The three tier thresholds are copied from inviteBundle in getSetting; setInviteBar reads
     * these fields rather than the bundle, so getSetting must have run first.
     */
    private int firstCondition;
    private int secondCondition;
    private int thirdCondition;

    /**
     * "1" is the like reward and "2" to "4" are gift tiers one to three; a reward button sets it
     * before opening its dialog, and both connectServer and getRewardRecord read it.
     */
    private String rewardNo;

    /**
     * Holds the most recently opened reward dialog so getRewardRecord can swap its image to the
     * claimed picture.
     */
    private GetRewardDialog getRewardDialog;
    //儲存所要邀請好友的ID
    private ArrayList<String> inviteFriendIDList;
    //所有可邀請的好友
    private ArrayList<FacebookProfile> allFriendList;
    //透過搜尋之後要Display的FaceBook名單
    private ArrayList<String> searchFriendNameList;
    /**
     * Indexed in step with searchFriendNameList but may be shorter; the adapter shows a
     * placeholder picture for positions it lacks.
     */
    private ArrayList<Bitmap> searchFriendPictureList;
    //取得的所有好友名字
    private ArrayList<String> allFriendNameList;
    //全部好友的ID List；所有的UserIdentifier
    private ArrayList<String> allFriendIDList;

    /**
     * Indexed by grid position; each slot holds the tick view last bound at that position so the
     * select-page button can show ticks without waiting for a rebind.
     */
    private ArrayList<TextView> friendSelectList;
    /**
     * Stays null until the first download starts and is filled by ProcessEngine; it must stay in
     * step with allFriendNameList and allFriendIDList, which is why removals touch all three at
     * the same index.
     */
    private ArrayList<Bitmap> allFriendPictureList;
    //一頁能夠被點取好友數
    private int Friend_PAGE_SELECT_NUM = 8;
    //設置照片的張數
    private final int pictureAmount = 8;
    //紀錄好友是否有被邀請
    private HashMap<String, Boolean> inviteFriendCheckMap;

    /**
     * Taken from the Intent and passed unchanged to every Facebook invite send.
     */
    private String inviteMessage;

    /**
     * Fetched from ShowInvitationPage; it receives each reward as it is claimed and the whole list
     * in onDestroy.
     */
    private InvitationOnCompeleteListener invitationOnCompeleteListener;

    /**
     * Holds only rewards claimed while this page was open; getRewardRecord appends one per
     * successful claim.
     */
    private ArrayList<Reward> rewardList;

    /**
     * Created once by connectServer and reused for every request; either listener callback
     * dismisses it when the reply comes.
     */
    private CustomProgressDialog connectDialog;

    /**
     * Request code for opening the fan page; onActivityResult treats any return with this code as
     * a like.
     */
    private final int BACK_FROM_PRESS_LIKE = 100;
    /**
     * Needs every onActivityResult call passed to it so Facebook login and invite results reach
     * their listeners.
     */
    private CallbackManager callbackManager;

    //儲存login Account
    private String account;
    private String serverID;
    private String roleID;
    /**
     * The ordinals travel as Message.what and the handler maps them back with values()[what], so
     * reordering the constants changes the dispatch, which stays consistent only because both
     * sides use the same enum.
     */
    enum EnumInviteState{
        GET_INVITE_SETTING, SEND_INVITATION_RECORD, SEND_REWARD_RECORD, SEND_PRESS_LIKE, CONNECT_ERROR;
    }

    /**
     * Turns each server reply into a handler message so the view work runs in handleMessage; the
     * dialog is dismissed first so it closes on error and on success alike.
     */
    private OnConnectCompleteListener onConnectCompleteListener = new OnConnectCompleteListener() {
        @Override
        public void onError(com.drarilio.login.Error error) {
            if(connectDialog != null && connectDialog.isShowing()){
                connectDialog.dismiss();
            }
            // Only "errorMsg" is put in the bundle, so the handler's lookup of "key" yields null,
            // which connectError never reads.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("errorMsg",error.getErrorMessage());
            msg.setData(bundle);
            msg.what = EnumInviteState.CONNECT_ERROR.ordinal();
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(ConnectEngine.API api, JSONObject result) {
            if(connectDialog != null && connectDialog.isShowing()){
                connectDialog.dismiss();
            }
            // The result object is never read; the page takes the settings from the InviteBundle
            // singleton instead.
            if(api == ConnectEngine.API.GET_INVITATION_SETTING){
                inviteBundle = InviteBundle.getInstance();
                handler.sendEmptyMessage(EnumInviteState.GET_INVITE_SETTING.ordinal());
            }else if(api == ConnectEngine.API.SEND_INVITATION_RECORD){
                handler.sendEmptyMessage(EnumInviteState.SEND_INVITATION_RECORD.ordinal());
            }else if(api == ConnectEngine.API.SEND_REWARD_RECORD){
                handler.sendEmptyMessage(EnumInviteState.SEND_REWARD_RECORD.ordinal());
            }else if(api == ConnectEngine.API.SEND_PRESS_LIKE){
                // Marked before the handler runs so getPressLike sees the like and can show the
                // open like-reward image.
                inviteBundle.isLike = true;
                handler.sendEmptyMessage(EnumInviteState.SEND_PRESS_LIKE.ordinal());
            }
        }
    };

    /**
     * Created during Activity construction with no looper argument, so it is bound to that
     * thread's looper and every handleMessage call runs there.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(EnumInviteState.values()[msg.what]){
                case GET_INVITE_SETTING:
                    getSetting();
                    break;
                case SEND_INVITATION_RECORD:
                    getInviteRecord();
                    break;
                case SEND_REWARD_RECORD:
                    getRewardRecord();
                    break;
                case SEND_PRESS_LIKE:
                    getPressLike();
                    break;
                case CONNECT_ERROR:
                    String key = msg.getData().getString("key");
                    String value = msg.getData().getString("errorMsg");
                    connectError(key,value);
                    break;
            }
        }
    };

    //login facebook的handler
    private FacebookOncompleteListener loginFacebookOncompleteListener = new FacebookOncompleteListener() {
        @Override
        public void onSuccess(Bundle value) {
            getFriendPicture();
        }

        @Override
        public void onFail() {
            Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Failed"), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onException(FacebookException error) {
            Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Error"), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Cancel"), Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        callbackManager = CallbackManager.Factory.create();
        messageDialogBuilder = new MessageDialogBuilder(this);

        avtivityOrientation = this.getResources().getConfiguration().orientation;

        // 依據不同朝向載入不同畫面配置
        if (avtivityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(Utilities.getLayoutID(activity, "drarilio_invite_fb_friend_landscape"));
        } else if (avtivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(Utilities.getLayoutID(activity, "drarilio_invite_fb_friend_portrait"));
        }
        //取得螢幕解析大小
        displayMetrics = new DisplayMetrics();
        // Kept for GetRewardDialog, which sizes every part of its dialog from the screen width or
        // height.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //根據id取得螢幕上的物件id
        etSearch = (EditText) findViewById(Utilities.getItemID(activity, "if_et_search"));
        etSearch.addTextChangedListener(searchWatch);
        friendGridView = (GridView) findViewById(Utilities.getItemID(activity, "if_lv_friends"));
        btnSelectCurrentPage = (Button) findViewById(Utilities.getItemID(activity, "if_btn_select_current_page"));
        btnSelectCurrentPage.setOnClickListener(bTNSelectListener);
        btnSendInvitation = (Button) findViewById(Utilities.getItemID(activity, "if_btn_send_invitation"));
        btnSendInvitation.setOnClickListener(bTNSendListener);
        btnCloseInvitePage = (Button) findViewById(Utilities.getItemID(activity, "if_btn_close"));
        btnCloseInvitePage.setOnClickListener(bTNCloseListener);
        btnSearchFriend = (Button) findViewById(Utilities.getItemID(activity, "if_btn_search_button"));
        // The search button is hidden; filtering happens live through searchWatch as the text
        // changes.
        btnSearchFriend.setVisibility(Button.INVISIBLE);
        ImageView ivIcon = (ImageView) findViewById(Utilities.getItemID(activity, "if_iv_icon"));
        ivIcon.setImageDrawable(this.getApplicationInfo().loadIcon(getPackageManager()));
        TextView tvGameName = (TextView) findViewById(Utilities.getItemID(activity, "if_tv_game_name"));
        tvGameName.setText(this.getApplicationInfo().loadLabel(getPackageManager()).toString() + Utilities.getString(activity, "invite_official_fan_page"));
        ivInviteBar = (ImageView) findViewById(Utilities.getItemID(activity, "if_iv_have_count_bar"));
        ivBarFrame = (ImageView) findViewById(Utilities.getItemID(activity, "if_iv_bar"));

        // Loaded in order 0 to 9 so the array index is the digit the image shows.
        numDrawable = new Drawable[]{
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_0")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_1")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_2")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_3")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_4")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_5")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_6")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_7")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_8")),
                this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_9"))
        };

        inviteFriendCheckMap = new HashMap<String, Boolean>();
        inviteMessage = getIntent().getStringExtra("inviteMessage");

        // Can be null; onDestroy checks before calling it.
        invitationOnCompeleteListener = ShowInvitationPage.getInvitationOnCompeleteListener();

        allFriendNameList = new ArrayList<String>();
        allFriendIDList = new ArrayList<String>();
        friendSelectList = new ArrayList<TextView>();

        rewardList = new ArrayList<Reward>();

        // The first call makes sure the singleton exists before its listener is replaced with this
        // page's.
        ConnectEngine.getInstance(activity);
        ConnectEngine.getInstance(activity).setOnCompleteListener(onConnectCompleteListener);

        account = DrariLioInfo.getInstance().getAccount();
        serverID = getIntent().getStringExtra("serverID");
        roleID = getIntent().getStringExtra("roleID");
        // Starts the chain: the settings reply leads to getSetting, which then triggers the
        // Facebook login and friend loading.
        connectServer(EnumInviteState.GET_INVITE_SETTING);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the rewards claimed this session, possibly an empty list, whenever the page is
        // destroyed.
        if(invitationOnCompeleteListener != null){
            invitationOnCompeleteListener.pageClose(rewardList);
        }
        finish();
    }
    private MessageDialogBuilder messageDialogBuilder;
    //取得並且記錄活動狀態，在第一次取得InviteBundle時
    private void getSetting() {
        firstCondition = inviteBundle.first_condition;
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_first_invite_tens"))).setImageDrawable(numDrawable[firstCondition / 10]);
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_first_invite_ones"))).setImageDrawable(numDrawable[firstCondition % 10]);

        secondCondition = inviteBundle.second_condition;
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_second_invite_tens"))).setImageDrawable(numDrawable[secondCondition / 10]);
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_second_invite_ones"))).setImageDrawable(numDrawable[secondCondition % 10]);

        thirdCondition = inviteBundle.third_condition;
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_third_invite_tens"))).setImageDrawable(numDrawable[thirdCondition / 10]);
        ((ImageView) findViewById(Utilities.getItemID(activity, "if_iv_third_invite_ones"))).setImageDrawable(numDrawable[thirdCondition % 10]);

        ((TextView) findViewById(Utilities.getItemID(activity, "if_tv_have_invite_number"))).setText(String.valueOf(inviteBundle.invite_count));

        barWidth = ivInviteBar.getWidth();
        barHeight = ivInviteBar.getHeight();
        frameWidth = ivBarFrame.getWidth();
        setInviteBar();
        btnGetLikeReward = (Button) findViewById(Utilities.getItemID(activity, "if_btn_get_like_reward"));
        // An already-claimed reward gets its claimed image and no click listener; otherwise the
        // click opens a dialog, and the open image appears when the claim condition already holds.
        if (inviteBundle.isGetLikeReward) {
            btnGetLikeReward.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_have_got_reward"));
        } else {
            btnGetLikeReward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rewardNo = "1";
                    Drawable drawableRewardClose = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_never_press_like_to_take_reward"));
                    Drawable drawableRewardOpen = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_page_like_reward_open"));
                    // Whether the dialog allows a claim is fixed now from isLike; a like reported
                    // while the dialog is open does not change it.
                    getRewardDialog = new GetRewardDialog(inviteBundle.like_info, drawableRewardClose, drawableRewardOpen, inviteBundle.isLike);
                }
            });
            if (inviteBundle.isLike) {
                btnGetLikeReward.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_page_like_reward_open"));
            }
        }

        btnGetGift1 = (Button) findViewById(Utilities.getItemID(activity, "if_btn_get_gift1"));
        if (inviteBundle.isGetFirstReward) {
            btnGetGift1.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift1_get"));
        } else {
            btnGetGift1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rewardNo = "2";
                    Drawable drawableRewardClose = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift1_close"));
                    Drawable drawableRewardOpen = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_page_gift1_open"));
                    // The tier counts as reached when invite_count is at least the condition, e.g.
                    // 12 invites against a first condition of 10 lets gift one be claimed.
                    getRewardDialog = new GetRewardDialog(inviteBundle.first_info, drawableRewardClose, drawableRewardOpen, inviteBundle.invite_count >= inviteBundle.first_condition);
                }
            });
            if (inviteBundle.invite_count >= inviteBundle.first_condition) {
                btnGetGift1.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_page_gift1_open"));
            }
        }

        btnGetGift2 = (Button) findViewById(Utilities.getItemID(activity, "if_btn_get_gift2"));
        if (inviteBundle.isGetSecondReward) {
            btnGetGift2.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift2_get"));
        } else {
            btnGetGift2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rewardNo = "3";
                    Drawable drawableRewardClose = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift2_close"));
                    Drawable drawableRewardOpen = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_page_gift2_open"));
                    getRewardDialog = new GetRewardDialog(inviteBundle.second_info, drawableRewardClose, drawableRewardOpen, inviteBundle.invite_count >= inviteBundle.second_condition);
                }
            });
            if (inviteBundle.invite_count >= inviteBundle.second_condition) {
                btnGetGift2.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_page_gift2_open"));
            }
        }

        btnGetGift3 = (Button) findViewById(Utilities.getItemID(activity, "if_btn_get_gift3"));
        if (inviteBundle.isGetThirdReward) {
            btnGetGift3.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift3_get"));
        } else {
            btnGetGift3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rewardNo = "4";
                    Drawable drawableRewardClose = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift3_close"));
                    Drawable drawableRewardOpen = InvitationPage.this.getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_page_gift3_open"));
                    getRewardDialog = new GetRewardDialog(inviteBundle.third_info, drawableRewardClose, drawableRewardOpen, inviteBundle.invite_count >= inviteBundle.third_condition);
                }
            });
            if (inviteBundle.invite_count >= inviteBundle.third_condition) {
                btnGetGift3.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_page_gift3_open"));
            }
        }
        // When the like view is not used, a plain button opens the fan page in the Facebook app if
        // its package is installed and in a browser otherwise; startActivityForResult makes the
        // return land in onActivityResult.
        if (!CONST.IS_PRESS_LIKE_USE_LIKEVIEW) {
            Button btnLikeButton = (Button) findViewById(Utilities.getItemID(activity, "if_btn_like"));
            btnLikeButton.setVisibility(View.VISIBLE);
            btnLikeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + inviteBundle.fansID));
                    } catch (PackageManager.NameNotFoundException e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + inviteBundle.fansID));
                    }
                    startActivityForResult(intent, BACK_FROM_PRESS_LIKE);
                }
            });
        }

        //先登入再抓取FacebookFriend資料
        fbLogin();
    }

    /**
     * Runs after the server records a send: it redraws the count, gift images and bar from
     * inviteBundle as it stands after the reply, removes the friends just invited and rebuilds the
     * grid over the whole remaining list.
     */
    private void getInviteRecord() {
        //送出邀請紀錄後更新畫面
        ((TextView) findViewById(Utilities.getItemID(activity, "if_tv_have_invite_number"))).setText(String.valueOf(inviteBundle.invite_count));
        if (!inviteBundle.isGetFirstReward) {
            if (inviteBundle.invite_count >= inviteBundle.first_condition) {
                btnGetGift1.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift1_open"));
            }
        }
        if (!inviteBundle.isGetSecondReward) {
            if (inviteBundle.invite_count >= inviteBundle.second_condition) {
                btnGetGift2.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift2_open"));
            }
        }
        if (!inviteBundle.isGetThirdReward) {
            if (inviteBundle.invite_count >= inviteBundle.third_condition) {
                btnGetGift3.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift3_open"));
            }
        }

        setInviteBar();
        removeUninvitableBySend();
        // Points the search lists at the full lists again, so the grid shows every remaining
        // friend and no filter.
        searchFriendNameList = allFriendNameList;
        searchFriendPictureList = allFriendPictureList;
        gridViewAdapter = new GridViewAdapter(searchFriendNameList);
        friendGridView.setAdapter(null);
        friendGridView.setAdapter(gridViewAdapter);
        // The new adapter starts at the top, so the select-page start goes back to the first cell.
        firstVisibleItem = 0;
    }

    /**
     * Uses rewardNo from the dialog that started the claim: it marks that reward as taken in
     * inviteBundle, disables its button, swaps the dialog image and shows a notice. E.g. rewardNo
     * "3" updates gift two. The Reward is then stored and reported whichever branch ran.
     */
    private void getRewardRecord() {
        if (rewardNo.equalsIgnoreCase("1") == true) {
            inviteBundle.isGetLikeReward = true;
            btnGetLikeReward.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_have_got_reward"));
            btnGetLikeReward.setEnabled(false);
            if(getRewardDialog != null){
                getRewardDialog.ivReward.setImageDrawable(getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_have_got_reward")));
            }
            messageDialogBuilder.setMessage(Utilities.getString(this, "invite_get_reward")).build().show();
        } else if (rewardNo.equalsIgnoreCase("2") == true) {
            inviteBundle.isGetFirstReward = true;
            btnGetGift1.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift1_get"));
            btnGetGift1.setEnabled(false);
            if(getRewardDialog != null){
                getRewardDialog.ivReward.setImageDrawable(getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift1_get")));
            }
            messageDialogBuilder.setMessage(Utilities.getString(this, "invite_get_reward")).build().show();
        } else if (rewardNo.equalsIgnoreCase("3") == true) {
            inviteBundle.isGetSecondReward = true;
            btnGetGift2.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift2_get"));
            btnGetGift2.setEnabled(false);
            if(getRewardDialog != null){
                getRewardDialog.ivReward.setImageDrawable(getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift2_get")));
            }
            messageDialogBuilder.setMessage(Utilities.getString(this, "invite_get_reward")).build().show();
        } else if (rewardNo.equalsIgnoreCase("4") == true) {
            inviteBundle.isGetThirdReward = true;
            btnGetGift3.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_gift3_get"));
            btnGetGift3.setEnabled(false);
            if(getRewardDialog != null){
                getRewardDialog.ivReward.setImageDrawable(getResources().getDrawable(Utilities.getDrawableID(activity, "drarilio_invite_gift3_get")));
            }
            messageDialogBuilder.setMessage(Utilities.getString(this, "invite_get_reward")).build().show();
        }
        Reward reward = new Reward();
        reward.setRewardNo(rewardNo);
        if (rewardList == null) {
            rewardList = new ArrayList<Reward>();
        }
        rewardList.add(reward);
        invitationOnCompeleteListener.getReward(reward);
    }

    /**
     * Shows the open like-reward image only if the like is recorded and its reward not yet taken.
     */
    private void getPressLike() {
        if(inviteBundle == null){
            return;
        }
        if(inviteBundle.isLike && !inviteBundle.isGetLikeReward){
            btnGetLikeReward.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_invite_page_like_reward_open"));
        }
    }

    /**
     * Shows the server error text in a fresh dialog; key is not used.
     */
    private void connectError(String key, String value) {
        new MessageDialogBuilder(activity).setMessage(value).build().show();
    }

    /**
     * Draws the filled bar in three linear segments ending at 1/5, 1/2 and the full bar. With
     * frameWidth 500 and conditions 10, 20, 30: 5 invites give 100*5/10 = 50 px; 15 give 150*5/10
     * + 100 = 175 px; 25 give (barWidth-250)*5/10 + 250; above 30 the bar is full; 0 leaves it
     * empty. Each branch's range test keeps its divisor at least 1.
     */
    private void setInviteBar() {
        //已邀請條的長度
        int inviteCount = inviteBundle.invite_count;
        int haveInviteBarWidth = 0;

        //已邀請條的圖片
        Bitmap source = BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_invite_have_count_bar"));
        //分段式做已邀請條的長度
        if (inviteBundle.invite_count > 0 && inviteBundle.invite_count <= firstCondition) {
            haveInviteBarWidth = (frameWidth / 5) * inviteCount / firstCondition;
        } else if (inviteBundle.invite_count > firstCondition && inviteBundle.invite_count <= secondCondition) {
            inviteCount = inviteBundle.invite_count - firstCondition;
            haveInviteBarWidth = (frameWidth * 3 / 10) * inviteCount / (secondCondition - firstCondition) + (frameWidth / 5);
        } else if (inviteBundle.invite_count > secondCondition && inviteBundle.invite_count <= thirdCondition) {
            inviteCount = inviteBundle.invite_count - secondCondition;
            haveInviteBarWidth = (barWidth - frameWidth / 2) * inviteCount / (thirdCondition - secondCondition) + (frameWidth / 2);
        } else if (inviteBundle.invite_count > thirdCondition) {
            inviteCount = thirdCondition;
            haveInviteBarWidth = barWidth;
        }
        // Crops the bar image from the view's current x,y offset to the image's bottom-right
        // corner and uses the crop as the view's background.
        Bitmap bitmapCountBar = Bitmap.createBitmap(source, (int) ivInviteBar.getX(), (int) ivInviteBar.getY(), (int) (source.getWidth() - ivInviteBar.getX()), (int) (source.getHeight() - ivInviteBar.getY()));
        Drawable drawableCountBar = new BitmapDrawable(this.getResources(), bitmapCountBar);
        ivInviteBar.setBackground(drawableCountBar);
        // The computed width is applied through new layout params aligned to the frame's left and
        // bottom, so the bar grows rightward from the frame's start.
        RelativeLayout.LayoutParams inviteBarParams = new RelativeLayout.LayoutParams(haveInviteBarWidth, barHeight);
        inviteBarParams.addRule(RelativeLayout.ALIGN_LEFT, Utilities.getItemID(activity, "if_iv_bar"));
        inviteBarParams.addRule(RelativeLayout.ALIGN_BOTTOM, Utilities.getItemID(activity, "if_iv_bar"));
        ivInviteBar.setLayoutParams(inviteBarParams);

    }

    private void fbLogin() {
        if (CONST.DEBUG) Log.i(this.toString(), "fbLogin");
        FacebookProcess.getInstance().loginFacebook(this,callbackManager,loginFacebookOncompleteListener);
    }

    /**
     * ProcessEngine calls this when the picture download finishes; the work is posted to the UI
     * thread because it touches views and the grid adapter.
     */
    private OnCompleteListener onCompleteListener = new OnCompleteListener() {
        @Override
        public void onComplete(com.drarilio.login.Error error) {
            InvitationPage.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (frientLoadingDialog != null && frientLoadingDialog.isShowing()) {
                        frientLoadingDialog.dismiss();
                    }
                    //Facebook的名字頭像存到每一個個別List
                    searchFriendPictureList = allFriendPictureList;
                    String friendName;
                    for (int index = 0; index < allFriendList.size(); index++) {
                        friendName = allFriendList.get(index).getUserName();
                        // Appends one name, ID and false tick entry per friend in the same order,
                        // keeping the three collections aligned by index.
                        allFriendNameList.add(friendName);
                        allFriendIDList.add(allFriendList.get(index).getUserIdentifier());
                        inviteFriendCheckMap.put(friendName, false);
                    }
                    searchFriendNameList = allFriendNameList;

                    friendGridView.setOnScrollListener(gridViewScrollListener);

                    if (Utilities.isTablet(activity)) {
                        // On tablets the grid gets a fixed 890-pixel height and a page of 16
                        // cells.
                        friendGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 890));
                        Friend_PAGE_SELECT_NUM = 16;
                    }

                    gridViewAdapter = new GridViewAdapter(searchFriendNameList);
                    friendGridView.setAdapter(gridViewAdapter);
                }
            });
        }

        @Override
        public void onClose() {
            if (frientLoadingDialog != null && frientLoadingDialog.isShowing()) {
                frientLoadingDialog.dismiss();
            }
        }
    };

    //把activity的資料匯給ProcessEngine執行緒
    private void getFriendPicture(){
        //用自定義的ProgressDialog
        frientLoadingDialog = new CustomProgressDialog(activity, Utilities.getStyleID(activity, "CommProgressDialog"));
        frientLoadingDialog.setMessage(Utilities.getString(activity, "Loading_message"));
        frientLoadingDialog.setCancelable(false);
        frientLoadingDialog.show();
        allFriendList = FacebookFriendsList.getInstance().getInvitableFriendList();
        if (allFriendList != null) {
            if (inviteBundle.invite_names != null) {
                haveInviteFriendNameList = inviteBundle.invite_names;
                removeUninvitable();
                // With every friend filtered out, the dialog closes and the select-page button is
                // disabled.
                if(allFriendList.size() == 0){
                    if (frientLoadingDialog != null && frientLoadingDialog.isShowing()) {
                        frientLoadingDialog.dismiss();
                    }
                    btnSelectCurrentPage.setEnabled(false);
                }
            }
            if (allFriendPictureList == null && allFriendList.size() > 0) {
                ProcessEngine processEngine = ProcessEngine.getInstance(this);
                allFriendPictureList = new ArrayList<Bitmap>();
                processEngine.downloadPicture(getUrlList(allFriendList), allFriendPictureList, pictureAmount, onCompleteListener);
            } else if (frientLoadingDialog != null && frientLoadingDialog.isShowing()) {
                frientLoadingDialog.dismiss();
            }
        } else {
            if (frientLoadingDialog != null && frientLoadingDialog.isShowing()) {
                frientLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Returns the picture URLs in friend order, the same order the picture list is read by
     * elsewhere.
     */
    public LinkedList<String> getUrlList(List<FacebookProfile> friendList) {
        LinkedList<String> urlList = new LinkedList<String>();
        for (int index = 0; index < friendList.size(); index++) {
            String pictureUrl = friendList.get(index).getPictureUrl();
            urlList.add(pictureUrl);
        }
        return urlList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (CONST.DEBUG)
            Log.i(this.getLocalClassName(), "requestCode = " + requestCode + " resultCode = " + resultCode);
        if (requestCode == BACK_FROM_PRESS_LIKE && !inviteBundle.isLike &&  !inviteBundle.isGetLikeReward) {
            connectServer(EnumInviteState.SEND_PRESS_LIKE);
        }
    }


    /**
     * Skipped when the server count is 0. For each name the server listed, the first friend with
     * that exact name is removed, and the break stops after one removal, so duplicate names lose
     * one entry per listing.
     */
    private void removeUninvitable() {
        //從可邀請的好友中移除已邀請過的好友
        if (inviteBundle.invite_count != 0 && haveInviteFriendNameList.length() > 0) {
            for (int index = 0; index < haveInviteFriendNameList.length(); index++) {
                for (int index2 = 0; index2 < allFriendList.size(); index2++) {
                    try {
                        if (allFriendList.get(index2).getUserName().equals(haveInviteFriendNameList.get(index))) {
                            allFriendList.remove(index2);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks both lists backwards; for each sent name it removes the matching entry nearest the end
     * from the name, ID and picture lists at the same index, keeping them aligned, and clears that
     * name's tick.
     */
    private void removeUninvitableBySend() {
        //從好友名單中移除剛送出邀請的好友
        if (inviteBundle.invite_count != 0) {
            for (int index = haveInviteFriendNameList.length() - 1; index > -1; index--) {
                for (int index2 = allFriendNameList.size() - 1; index2 > -1; index2--) {
                    if (haveInviteFriendNameList.optString(index).equals(allFriendNameList.get(index2))) {
                        if (CONST.DEBUG)
                            Log.i("\u5df2\u9080\u8acb\u597d\u53cb", "好友" + index + ":" + allFriendNameList.get(index2));
                        inviteFriendCheckMap.put(haveInviteFriendNameList.optString(index), false);
                        allFriendNameList.remove(index2);
                        allFriendIDList.remove(index2);
                        allFriendPictureList.remove(index2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 自訂FriendView把它顯示在GridView上
     * friendBitmap 是Facebook好友的頭像圖片。
     * friendName 是Facebook好友的名字。
     * friendCount 是將這個自訂FriendView放在GridView中的第幾個.
     */
    public void setFriendView(View convertView, Bitmap friendBitmap, String friendName, int friendCount) {
        RelativeLayout rLFriendView = (RelativeLayout) convertView.findViewById(Utilities.getItemID(activity, "if_rl_friend_view"));
        ImageView iVFriendImage = (ImageView) convertView.findViewById(Utilities.getItemID(activity, "if_iv_friend_picture"));
        iVFriendImage.setImageBitmap(friendBitmap);
        TextView tVFriendName = (TextView) convertView.findViewById(Utilities.getItemID(activity, "if_tv_friend_name"));
        tVFriendName.setText(friendName);

        TextView tVFriendView = (TextView) convertView.findViewById(Utilities.getItemID(activity, "if_tv_friend_view"));
        if (inviteFriendCheckMap.get(friendName)) {
            tVFriendView.setVisibility(TextView.VISIBLE);
        } else {
            tVFriendView.setVisibility(TextView.GONE);
        }

        /*實作監聽事件在自訂FriendView類位在Class封包內*/
        rLFriendView.setOnClickListener(new FriendInviteSelectListener(friendName, tVFriendView));

        //附加每一個selectFriend的行數，因為方便在SelectCurrentPage的時候進行方便筆記與Select自訂好友檢視份TextView
        // Each position keeps only the view that last showed it; positions not shown yet hold null.
        while (friendSelectList.size() <= friendCount) {
            friendSelectList.add(null);
        }
        friendSelectList.set(friendCount, tVFriendView);
    }

    /**
     * 在每一次EditText內容更改時去即時搜循一次關鍵詞
     */
    private void shearchFriends() {
        //保存搜尋到的好友名稱
        searchFriendNameList = new ArrayList<String>();
        searchFriendPictureList = new ArrayList<Bitmap>();
        for (int index = 0; index < allFriendNameList.size(); index++) {
            if (allFriendNameList.get(index).indexOf(etSearch.getText().toString()) != -1) {
                searchFriendNameList.add(allFriendNameList.get(index));
                if (index < allFriendPictureList.size()) {
                    searchFriendPictureList.add(allFriendPictureList.get(index));
                } else {
                    searchFriendPictureList.add(BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_initial_fb_picture")));
                }
            }
        }
        gridViewAdapter = new GridViewAdapter(searchFriendNameList);
        friendGridView.setAdapter(null);
        friendGridView.setAdapter(gridViewAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (CONST.DEBUG) Log.i(this.getLocalClassName(), "onStart");
    }

    /**
     * Shows the shared progress dialog and starts the request matching the state; the reply comes
     * back through onConnectCompleteListener. GET_INVITE_SETTING needs only the account, while the
     * other states read inviteBundle.act_id and so need the settings loaded first.
     */
    private void connectServer(EnumInviteState enumInviteState) {
        if (connectDialog == null) {
            connectDialog = new CustomProgressDialog(activity, Utilities.getStyleID(activity, "CommProgressDialog"));
            connectDialog.setMessage(Utilities.getString(activity, "Connecting_message"));
            connectDialog.setCancelable(false);
        }
        if (connectDialog != null && !connectDialog.isShowing()) {
            connectDialog.show();
        }
        switch (enumInviteState) {
            case GET_INVITE_SETTING:
                ConnectEngine.getInstance(activity).inviteFriend(account);
                break;
            case SEND_INVITATION_RECORD:
                ConnectEngine.getInstance(activity).sendInvitation(account, serverID, inviteBundle.act_id, inviteFriendNameObject);
                break;
            case SEND_REWARD_RECORD:
                ConnectEngine.getInstance(activity).sendRewardRecord(account, serverID, roleID, inviteBundle.act_id, rewardNo);
                break;
            case SEND_PRESS_LIKE:
                ConnectEngine.getInstance(activity).sendPressLike(account, serverID, inviteBundle.act_id, "1");
                break;
            default:
                break;
        }
    }

    /**
     * Ticks up to one page of cells from firstVisibleItem in the currently shown (possibly
     * filtered) list, skipping ones already ticked and stopping with a toast once the limit is
     * reached. E.g. start 8, page 8, inviteCount 27: the first three unticked cells are ticked,
     * then the next pass shows the toast.
     */
    OnClickListener bTNSelectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gridViewAdapter == null) {
                return;
            }

            for (int index = firstVisibleItem; index < firstVisibleItem + Friend_PAGE_SELECT_NUM; index++) {
                if (inviteCount >= SINGLE_INVITE_LIMIT) {
                    Toast.makeText(activity, Utilities.getString(InvitationPage.this, "invite_single_invite_limit_alert"), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    if (index < searchFriendNameList.size()) {
                        if (inviteFriendCheckMap.get(searchFriendNameList.get(index))) {
                            //do nothing
                        } else {
                            inviteFriendCheckMap.put(searchFriendNameList.get(index), true);
                            inviteCount++;
                            // Slots never bound are null, so only cells that have been shown get
                            // their tick made visible directly; notifyDataSetChanged below redraws
                            // the rest.
                            if(index < friendSelectList.size() && friendSelectList.get(index) != null){
                                friendSelectList.get(index).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            gridViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Collects IDs and names of every ticked friend from the full list, so ticks hidden by the
     * current search are sent too. An empty selection shows an alert. Without a Facebook session
     * it only logs in, whose success reloads friends instead of sending, so the player must press
     * send again.
     */
    OnClickListener bTNSendListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            inviteFriendIDList = new ArrayList<String>();
            haveInviteFriendNameList = new JSONArray();
            int NameListPosition = 0;
            for (int index = 0; index < allFriendNameList.size(); index++) {
                if (inviteFriendCheckMap.get(allFriendNameList.get(index))) {
                    inviteFriendIDList.add(allFriendIDList.get(index));
                    try {
                        // Names go in at explicit consecutive positions, matching the order of
                        // inviteFriendIDList.
                        haveInviteFriendNameList.put(NameListPosition, allFriendNameList.get(index));
                        NameListPosition++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (haveInviteFriendNameList.length() > 0 && inviteFriendIDList.size() > 0) {
                try {
                    inviteFriendNameObject = new JSONObject().put("list", haveInviteFriendNameList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (FacebookProcess.getInstance().isLoginFacebook(InvitationPage.this)) {
                    FacebookProcess.getInstance().sendInvitation(InvitationPage.this, inviteFriendIDList, inviteMessage, callbackManager, inviteOnCompleteListener);
                } else {
                    FacebookProcess.getInstance().loginFacebook(InvitationPage.this, callbackManager, loginFacebookOncompleteListener);
                }
            } else {
                messageDialogBuilder.setMessage(Utilities.getString(InvitationPage.this, "invite_send_empty_list_alert")).build().show();
            }
        }
    };

    /**
     * On success the session count resets, the send is reported to the server and the search is
     * cleared; failure, error and cancel only show a toast and keep the ticks.
     */
    FacebookOncompleteListener inviteOnCompleteListener = new FacebookOncompleteListener() {
        @Override
        public void onSuccess(Bundle value) {
            inviteCount = 0;
            connectServer(EnumInviteState.SEND_INVITATION_RECORD);
            // Clearing the text fires searchWatch, which rebuilds the grid over all names before
            // getInviteRecord rebuilds it again.
            etSearch.setText("");
            Toast.makeText(activity, Utilities.getString(activity, "invite_send_invitation_success"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFail() {
            Toast.makeText(activity, Utilities.getString(activity, "invite_send_invitation_failed"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onException(FacebookException error) {
            Toast.makeText(activity, Utilities.getString(activity, "invite_send_invitation_error"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, Utilities.getString(activity, "invite_send_invitation_cancel"), Toast.LENGTH_SHORT).show();
        }
    };

    OnClickListener bTNCloseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only afterTextChanged acts, re-filtering after every edit.
     */
    TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            shearchFriends();
        }
    };

    /**
     * Applies the same filter as shearchFriends when the keyboard's search action fires and
     * returns true to consume it; other actions return false.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                //保存搜尋到的好友名稱
                searchFriendNameList = new ArrayList<String>();
                searchFriendPictureList = new ArrayList<Bitmap>();
                String strFilterFriend;

                for (int index = 0; index < allFriendNameList.size(); index++) {

                    strFilterFriend = allFriendNameList.get(index);
                    if (strFilterFriend.indexOf(etSearch.getText().toString()) != -1) {
                        searchFriendNameList.add(allFriendNameList.get(index));
                        if (index < allFriendPictureList.size()) {
                            searchFriendPictureList.add(allFriendPictureList.get(index));
                        } else {
                            searchFriendPictureList.add(BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_initial_fb_picture")));
                        }

                    }
                }
                gridViewAdapter = new GridViewAdapter(searchFriendNameList);
                friendGridView.setAdapter(null);
                friendGridView.setAdapter(gridViewAdapter);
                return true;
            }
            return false;
        }

    };

    /**
     * Repeats the same substring filter and adapter rebuild on a button press.
     */
    OnClickListener bTNSearchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //保存搜尋到的好友名稱
            searchFriendNameList = new ArrayList<String>();
            searchFriendPictureList = new ArrayList<Bitmap>();
            String strFilterFriend;
            for (int index = 0; index < allFriendNameList.size(); index++) {
                strFilterFriend = allFriendNameList.get(index);
                if (strFilterFriend.indexOf(etSearch.getText().toString()) != -1) {
                    searchFriendNameList.add(allFriendNameList.get(index));
                    if (index < allFriendPictureList.size()) {
                        searchFriendPictureList.add(allFriendPictureList.get(index));
                    } else {
                        searchFriendPictureList.add(BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_initial_fb_picture")));
                    }
                }
            }

            gridViewAdapter = new GridViewAdapter(searchFriendNameList);
            friendGridView.setAdapter(null);
            friendGridView.setAdapter(gridViewAdapter);
        }
    };

    /**
     * Toggles one friend's tick: unticking lowers inviteCount, ticking raises it only below the
     * limit. At 30 ticked, tapping a ticked friend drops the count to 29, while tapping an
     * unticked one shows the limit toast.
     */
    class FriendInviteSelectListener implements OnClickListener {

        String friendName;
        TextView tVFriendView;

        public FriendInviteSelectListener(String friendName, TextView tVFriendView) {
            this.friendName = friendName;
            this.tVFriendView = tVFriendView;
        }

        @Override
        public void onClick(View v) {
            if (inviteFriendCheckMap.get(friendName)) {
                tVFriendView.setVisibility(TextView.GONE);
                inviteFriendCheckMap.put(friendName, false);
                inviteCount--;
            } else if(inviteCount<SINGLE_INVITE_LIMIT) {
                tVFriendView.setVisibility(TextView.VISIBLE);
                inviteFriendCheckMap.put(friendName, true);
                inviteCount++;
            }else{
                Toast.makeText(activity, Utilities.getString(InvitationPage.this, "invite_single_invite_limit_alert"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the first visible cell while a touch scroll and its fling run, and snaps back to
     * that cell when scrolling stops; the flag is cleared after the snap so the snap's own
     * scrolling does not move the page start.
     */
    AbsListView.OnScrollListener gridViewScrollListener = new AbsListView.OnScrollListener() {
        boolean isScrollToPosition = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrollToPosition = true;
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                friendGridView.smoothScrollToPosition(firstVisibleItem);
                isScrollToPosition = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isScrollToPosition){
                // The parameter shadows the field, so the outer instance is named to update the
                // page start.
                InvitationPage.this.firstVisibleItem = firstVisibleItem;

            }
        }
    };

    //自訂Adapter
    public class GridViewAdapter extends BaseAdapter {
        ArrayList<String> friendSearchNameList;

        public GridViewAdapter(ArrayList<String> friendSearchNameList) {
            this.friendSearchNameList = friendSearchNameList;
        }


        @Override
        public int getCount() {

            return friendSearchNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return friendSearchNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when the grid offers no recycled view.
            if (convertView == null) {
                convertView = View.inflate(activity, Utilities.getLayoutID(activity, "drarilio_invite_friend_eachlayout"), null);
            }
            if (position < searchFriendPictureList.size()) {
                setFriendView(convertView, searchFriendPictureList.get(position), friendSearchNameList.get(position), position);
            } else {
                setFriendView(convertView, BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_initial_fb_picture")), friendSearchNameList.get(position), position);
            }
            return convertView;
        }
    }


    /**
     * The constructor builds and shows the dialog at once. Sizes follow length, the width in
     * portrait and the height in landscape; with length 1080 the dialog is 1080x648, the reward
     * image 270x216, the close button 90x90 and the description 540x360.
     */
    public class GetRewardDialog {
        Dialog dialog;
        ImageView ivReward;
        Button btnCloseDialog;
        TextView tvDescription;
        int length;

        public GetRewardDialog(String description, Drawable drawableRewardClose, Drawable drawableRewardOpen, boolean canGetReward) {

            if (avtivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                length = displayMetrics.widthPixels;
            } else {
                length = displayMetrics.heightPixels;
            }
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(Utilities.getLayoutID(activity, "drarilio_invite_get_reward_dialog"), null);

            RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(length, length * 3 / 5);

            RelativeLayout.LayoutParams ivRewardParams = new RelativeLayout.LayoutParams(length / 4, length / 5);
            ivRewardParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ivRewardParams.setMargins(0, length / 5, length / 10, 0);

            RelativeLayout.LayoutParams btnCloseParams = new RelativeLayout.LayoutParams(length / 12, length / 12);
            btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnCloseParams.setMargins(0, length / 30, length / 30, 0);

            RelativeLayout.LayoutParams tvDescriptionParams = new RelativeLayout.LayoutParams(length / 2, length / 3);
            tvDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvDescriptionParams.setMargins(length / 10, length / 6, 0, 0);

            ivReward = (ImageView) layout.findViewById(Utilities.getItemID(activity, "if_iv_get_reward_gift"));
            ivReward.setLayoutParams(ivRewardParams);
            // Only a reachable reward gets a click listener; tapping it sends SEND_REWARD_RECORD
            // with the rewardNo set when the dialog opened.
            if (canGetReward) {
                ivReward.setImageDrawable(drawableRewardOpen);
                ivReward.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectServer(EnumInviteState.SEND_REWARD_RECORD);
                    }
                });
            } else {
                ivReward.setImageDrawable(drawableRewardClose);
            }

            btnCloseDialog = (Button) layout.findViewById(Utilities.getItemID(activity, "if_btn_get_reward_close"));
            btnCloseDialog.setLayoutParams(btnCloseParams);
            btnCloseDialog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            tvDescription = (TextView) layout.findViewById(Utilities.getItemID(activity, "if_tv_get_reward_info"));
            tvDescription.setLayoutParams(tvDescriptionParams);
            tvDescription.setText(description);

            dialog = new Dialog(activity, Utilities.getStyleID(activity, "MyDialog"));
            dialog.setContentView(layout, dialogParams);
            // Not cancelable, so only the close button dismisses it; after a claim it stays open
            // showing the claimed image.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
