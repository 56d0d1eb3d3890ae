/*
 * Tests InvitationPage, the Facebook friend invitation screen that GameActivity opens, against the
 * SDK server, which may be given a data file setting the friend list and the gift conditions.
 * open() signs the player in, asks the game for the page, answers the Facebook login and waits for
 * the friends grid. The tests then click views found by resource name and answer Facebook dialogs
 * with completeStartedForResult. Rewards granted, and the reward numbers reported when the page
 * closes, are collected through the listener set in open(). Picture, digit and toast checks
 * compare what the page shows with what the server data implies.
 */
package com.drarilio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.network.ConnectEngine;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.Utilities;
import com.facebook.login.LoginManager;
import com.meldelia.bfjg.drarilio.GameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class InvitationPageTest {
    /**
     * Holds the data files written by dataFile; the rule removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SdkServer server;
    private GameActivity game;
    private ActivityController<InvitationPage> controller;
    private InvitationPage page;
    private final List<String> rewards = new ArrayList<>();
    /**
     * Reward numbers passed to pageClose when the page is destroyed.
     */
    private final List<String> closedWith = new ArrayList<>();

    @After
    public void tearDown() {
        // server can be null, because one test stops it and clears the field itself.
        if (server != null) server.stop();
    }

    @Test
    public void fbShareShowsThePageAndSendsInvitationsAndTheLikeReward() throws Exception {
        server = TestSupport.start(null);
        open(4);
        // thresholds 5 / 10 / 20 as digit images, nothing invited yet
        assertDigit("if_iv_first_invite_tens", 0);
        assertDigit("if_iv_first_invite_ones", 5);
        assertDigit("if_iv_second_invite_tens", 1);
        assertDigit("if_iv_third_invite_tens", 2);
        assertEquals("0", text("if_tv_have_invite_number"));
        // pictures come from the friends' picture URLs on the server
        assertEquals(pictureColour("20000000001"), picture(0).getPixel(1, 1));
        assertEquals("Alice Chen", cellName(0));

        click("if_btn_select_current_page");
        sendAndWait("4");
        // All four friends in the default data are sent at once, so the grid then empties and the
        // invited-count bar gets a width.
        assertEquals(4, InviteBundle.getInstance().invite_count);
        assertEquals(0, grid().getAdapter().getCount());
        assertTrue(view("if_iv_have_count_bar").getLayoutParams().width > 0);

        // the fan page: coming back from it records the like, which unlocks the like reward
        click("if_btn_like");
        ShadowActivity.IntentForResult fanPage = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, fanPage.intent.getAction());
        assertEquals("https://www.facebook.com/200000000000002", fanPage.intent.getDataString());
        // The fan page is started for result with code 100; its answer, even a cancel, is what
        // records the like.
        assertEquals(100, fanPage.requestCode);
        shadowOf(page).receiveResult(fanPage.intent, android.app.Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("fbinvite-setLike", () -> InviteBundle.getInstance().isLike);

        click("if_btn_get_like_reward");
        // The reward is taken by clicking the gift in the dialog that the like-reward button
        // opens.
        rewardDialog().findViewById(id("if_iv_get_reward_gift")).performClick();
        TestSupport.waitFor("fbinvite-setReceiveResult", () -> !rewards.isEmpty());
        assertEquals("[1]", rewards.toString());
        assertTrue(InviteBundle.getInstance().isGetLikeReward);

        // Destroying the page reports the rewards taken so far through pageClose.
        controller.pause().stop().destroy();
        assertEquals("[1]", closedWith.toString());
    }

    @Test
    public void oneFriendShowsAndGiftsStayLockedBelowTheirCondition() throws Exception {
        // One friend, with gift conditions 1, 2 and 3.
        server = TestSupport.start(dataFile(1, 1));
        open(1);
        assertEquals(pictureColour("20000000001"), picture(0).getPixel(1, 1));

        // locked gift: the dialog shows, but its reward sends nothing
        click("if_btn_get_gift1");
        Dialog locked = rewardDialog();
        locked.findViewById(id("if_iv_get_reward_gift")).performClick();
        // For a locked gift the same dialog stays the latest one, showing that the click opened
        // nothing further.
        assertTrue(ShadowDialog.getLatestDialog() == locked);
        locked.findViewById(id("if_btn_get_reward_close")).performClick();

        // tick the one cell, send: the count reaches gift 1's condition
        grid().getChildAt(0).performClick();
        sendAndWait("1");
        click("if_btn_get_gift1");
        rewardDialog().findViewById(id("if_iv_get_reward_gift")).performClick();
        TestSupport.waitFor("fbinvite-setReceiveResult", () -> !rewards.isEmpty());
        assertEquals("[2]", rewards.toString());
        assertTrue(InviteBundle.getInstance().isGetFirstReward);
        // gift 2 (condition 2) stays locked
        click("if_btn_get_gift2");
        Dialog gift2 = rewardDialog();
        gift2.findViewById(id("if_iv_get_reward_gift")).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == gift2);
        // Still only the gift 1 reward: gift 2 needs two invitations, and only one has been sent.
        assertEquals(1, rewards.size());
    }

    @Test
    public void searchFiltersAndOneSendHoldsAtMostThirtyFriends() throws Exception {
        // Forty friends in five groups of eight, with gift conditions 5, 6 and 7.
        server = TestSupport.start(dataFile(40, 5));
        open(40);

        click("if_btn_send_invitation");
        // Sending with nothing ticked shows the empty-list alert and starts no Facebook dialog.
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(Utilities.getString(page, "invite_send_empty_list_alert")));
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        EditText search = (EditText) view("if_et_search");
        search.setText("Ben");
        // Filtering matches by name and is case-sensitive: Ben matches the eight Ben names, and
        // ben matches none.
        assertEquals(8, grid().getAdapter().getCount());
        for (int i = 0; i < 8; i++) assertTrue(grid().getAdapter().getItem(i).toString().startsWith("Ben "));
        search.setText("ben");
        assertEquals(0, grid().getAdapter().getCount());

        // a page is 8 friends; the fourth page stops at 30 with the limit alert
        String limit = Utilities.getString(page, "invite_single_invite_limit_alert");
        // Selecting a page ticks its eight friends: 8, 16 and 24 fit, but the fourth group would
        // reach 32, so ticking stops at 30 and the limit toast shows.
        for (String group : new String[]{"Ann", "Ben", "Cid", "Dan"}) {
            search.setText(group);
            idle();
            click("if_btn_select_current_page");
        }
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        // ticking one more cell by hand is refused too (first wait for all 40 pictures: the send drops the sent ones)
        TestSupport.waitFor("the last picture", () -> {
            search.setText("Eve 8");
            idle();
            return picture(0).getPixel(1, 1) == pictureColour("20000000040");
        });
        ShadowToast.reset();
        grid().getChildAt(0).performClick();
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(id("if_tv_friend_view")).getVisibility());

        // friends ticked under other searches are sent too: 30 in all
        sendAndWait("30");
        // The 30 sent friends leave the grid: 40 minus 30 leaves 10.
        assertEquals(10, grid().getAdapter().getCount());

        // logged out of Facebook, send logs in again: the friends stay and their loading dialog goes
        LoginManager.getInstance().logOut();
        // With no Facebook login, send first starts the login dialog, which
        // completeStartedForResult answers; the loading dialog for the friends then shows and
        // closes, and the ten unsent friends remain.
        click("if_btn_select_current_page");
        click("if_btn_send_invitation");
        TestSupport.completeStartedForResult(page);
        String loading = Utilities.getString(page, "Loading_message");
        TestSupport.waitFor("the friends' loading dialog",
                () -> TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(loading));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, grid().getAdapter().getCount());
    }

    @Test
    public void withoutTheSettingsSelectingAPageDoesNothing() throws Exception {
        server = TestSupport.start(null);
        server.stop();
        server = null;
        // a signed-in player whose settings request finds no server
        DrariLioInfo.getInstance().setDrarilioToken("0123456789abcdef");
        page = Robolectric.buildActivity(InvitationPage.class, new Intent()).setup().get();
        // The test waits only until the progress dialog gives way to another dialog, the
        // connection error, before clicking.
        TestSupport.waitFor("the connection error", () -> !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog));
        click("if_btn_select_current_page");
        // With no settings loaded, selecting a page leaves the grid without an adapter.
        assertNull(grid().getAdapter());
    }

    /** The game asks for the page; it opens with the settings and, after Facebook login, the friends grid. */
    private void open(final int friends) throws Exception {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // a signed-in player: the SDK token and account the login screen leaves behind
        ConnectEngine.getInstance(game).setOnCompleteListener(new OnConnectCompleteListener() {
            public void onSuccess(ConnectEngine.API api, JSONObject json) {
            }

            public void onError(com.drarilio.login.Error error) {
            }
        });
        ConnectEngine.getInstance(game).getDrarilioToken();
        TestSupport.waitFor("the SDK token", () -> DrariLioInfo.getInstance().getDrarilioToken() != null);
        DrariLioInfo.getInstance().setAccount("player1");

        Bundle params = new Bundle();
        params.putString("type", "fbShare");
        params.putString("serverId", "s7");
        params.putString("roleId", "r9");
        // The fbShare type makes the game start InvitationPage for result, passing serverId and
        // roleId as the serverID and roleID extras.
        game.getPlatform().loginGame(params);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(InvitationPage.class.getName(), started.getComponent().getClassName());
        assertEquals("s7", started.getStringExtra("serverID"));
        assertEquals("r9", started.getStringExtra("roleID"));
        // the plug-in's listener is empty; listen in its place
        new ShowInvitationPage(game, null).setInvitationOnCompeleteListener(new InvitationOnCompeleteListener() {
            public void getReward(Reward reward) {
                rewards.add(reward.getRewardNo());
            }

            public void pageClose(ArrayList<Reward> list) {
                for (Reward reward : list) closedWith.add(reward.getRewardNo());
            }
        });
        // The page is built from the exact intent the game started, so it sees the same extras.
        controller = Robolectric.buildActivity(InvitationPage.class, started).setup();
        page = controller.get();
        TestSupport.waitFor("fbinvite-getSetting and the Facebook login page",
                () -> shadowOf(page).peekNextStartedActivityForResult() != null);
        // Loading the settings is followed by the Facebook login request, code 64206, and
        // answering it lets the friends load.
        assertEquals(64206, shadowOf(page).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(page);
        TestSupport.waitFor("the friends grid", () -> grid().getAdapter() != null
                && grid().getAdapter().getCount() == friends && grid().getChildCount() > 0);
    }

    private void sendAndWait(final String count) throws Exception {
        click("if_btn_send_invitation");
        // 64213 is the invitation dialog's request code; completing it makes the page report the
        // invites, and the shown count is polled until it equals count.
        assertEquals(64213, shadowOf(page).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(page);
        TestSupport.waitFor("fbinvite-setInvite", () -> count.equals(text("if_tv_have_invite_number")));
        idle();
    }

    /** The standard data with `friends` invitable friends (groups of 8 names) and gift conditions from `first`. */
    private String dataFile(int friends, int first) throws Exception {
        String json;
        try (InputStream in = SdkServer.class.getResourceAsStream("/sdkserver/server-data.json")) {
            // The \A delimiter makes next() return the whole stream as one token.
            json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        JSONObject data = new JSONObject(json);
        JSONArray list = new JSONArray();
        String[] groups = {"Ann", "Ben", "Cid", "Dan", "Eve"};
        for (int i = 0; i < friends; i++) {
            // A single friend gets one fixed name; otherwise i / 8 picks the group and i % 8 + 1
            // the number, so i = 39 gives Eve 8 with id 20000000040, and the five groups allow at
            // most 40 friends.
            String name = friends == 1 ? "Alice Chen" : groups[i / 8] + " " + (i % 8 + 1);
            list.put(new JSONObject().put("id", String.valueOf(20000000001L + i)).put("name", name));
        }
        data.getJSONObject("facebook").put("invitable_friends", list);
        JSONObject setting = data.getJSONObject("invite").getJSONObject("setting");
        // Conditions are consecutive from first, so dataFile(1, 1) gives 1, 2 and 3.
        setting.put("first_condition", first).put("second_condition", first + 1).put("third_condition", first + 2);
        File file = folder.newFile("server-data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private Dialog rewardDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails early if the latest dialog is not the reward dialog.
        assertNotNull(dialog.findViewById(id("if_iv_get_reward_gift")));
        return dialog;
    }

    private void assertDigit(String name, int digit) {
        // Bitmaps are compared by pixels with sameAs, so a digit is identified by which
        // drarilio_invite_ drawable is shown.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(name)).getDrawable()).getBitmap();
        Bitmap expected = ((BitmapDrawable) page.getResources().getDrawable(
                Utilities.getDrawableID(page, "drarilio_invite_" + digit))).getBitmap();
        assertTrue(name, shown.sameAs(expected));
    }

    private static int pictureColour(String id) {
        // & binds before |, so the low 24 bits of the hash become the RGB value and the alpha is
        // forced opaque: a hash of 0x12345678 gives 0xFF345678.
        return ("fb_" + id).hashCode() & 0xFFFFFF | 0xFF000000;
    }

    private Bitmap picture(int cell) {
        return ((BitmapDrawable) ((ImageView) grid().getChildAt(cell).findViewById(id("if_iv_friend_picture"))).getDrawable()).getBitmap();
    }

    private String cellName(int cell) {
        return ((TextView) grid().getChildAt(cell).findViewById(id("if_tv_friend_name"))).getText().toString();
    }

    private GridView grid() {
        return (GridView) view("if_lv_friends");
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void click(String name) {
        view(name).performClick();
        // Idling the main looper lets work posted by the click run before the test looks at the
        // result.
        idle();
    }

    private View view(String name) {
        return page.findViewById(id(name));
    }

    private int id(String name) {
        return Utilities.getItemID(page, name);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
