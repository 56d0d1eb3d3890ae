/*
 * Checks under Robolectric that a GameActivity's platform, given a loginGame bundle whose "type"
 * is "newGuideEnd", reports event 501 to the Facebook, AppsFlyer and AdWords recorders. An SDK
 * server from TestSupport is started before each test and stopped after it.
 */
package com.meldelia.wuhujiang.youai.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.drarilio.TestSupport;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.meldelia.bfjg.drarilio.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialEndTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newGuideEndTracksEvent501WithTheThreeTrackers() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Bundle params = new Bundle();
        params.putString("type", "newGuideEnd");
        game.getPlatform().loginGame(params);

        // Whole-list equality means event 501 must be the only Facebook entry. AppsFlyer is
        // checked with contains instead, since its list may also hold other calls.
        assertEquals(Arrays.asList("event 501"), AppEventsLogger.LOGGED_EVENTS);
        assertTrue(AppsFlyerLib.EVENTS.contains("trackEvent:501"));
        assertEquals(Arrays.asList("example-conversion-id/Sjq5CKbPj2QQzIK-zgM:0"), AdWordsConversionReporter.EVENTS);
    }
}
