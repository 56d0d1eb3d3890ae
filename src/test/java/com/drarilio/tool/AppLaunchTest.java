/*
 * Calls each AppLaunch tracking method and compares, in order, the static event lists kept by
 * AppEventsLogger, AppsFlyerLib and AdWordsConversionReporter. Each test runs against an SDK
 * server started with default data, which is stopped afterwards. The second test shows that a null
 * label drops only the AdWords report.
 */
package com.drarilio.tool;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.drarilio.TestSupport;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * Every AdWords entry is this prefix followed by the label, a colon and the value.
     */
    private static final String ADWORDS = "example-conversion-id/";
    private SdkServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachTrackingCallReachesFacebookAppsFlyerAndAdWords() {
        AppLaunch launch = AppLaunch.getInstance(app);
        launch.activateApp(app);
        launch.trackFristLogin(app);
        launch.trackPurchase(app, "942800060", "$4.99", "USD");
        launch.trackCustomEvent(app, "501", "custom-label");
        launch.trackLevelEvent(app, 7, "level-label");

        // There is one logger entry per call. activateApp records the app id, and the purchase
        // amount "$4.99" appears as 4.99 with USD.
        assertEquals(Arrays.asList("activateApp 100000000000001", "event FIRST LOGIN", "purchase 4.99 USD",
                "event 501", "event LEVEL_ACHIEVED Bundle[{fb_level=7}]"), AppEventsLogger.LOGGED_EVENTS);
        // The AppsFlyer key is set before any event. activateApp shows up as sendTracking, and the
        // currency is set just before af_purchase.
        assertEquals(Arrays.asList("setAppsFlyerKey:example-appsflyer-dev-key", "sendTracking", "trackEvent:FIRST LOGIN",
                "setCurrencyCode:USD", "trackEvent:af_purchase", "trackEvent:501", "trackEvent:af_level_achieved"),
                AppsFlyerLib.EVENTS);
        // The activate and first-login reports carry 0.00, the purchase carries 4.99, the custom
        // event carries 0 and the level event carries the level, 7.
        assertEquals(Arrays.asList(ADWORDS + "example-label-activate:0.00", ADWORDS + "example-label-first-login:0.00",
                ADWORDS + "example-label-purchase:4.99", ADWORDS + "custom-label:0", ADWORDS + "level-label:7"),
                AdWordsConversionReporter.EVENTS);
    }

    @Test
    public void eventsWithoutALabelSkipOnlyAdWords() {
        AppLaunch launch = AppLaunch.getInstance(app);
        // With a null label, Facebook and AppsFlyer still record the event, but the AdWords list
        // stays empty.
        launch.trackCustomEvent(app, "502", null);
        launch.trackLevelEvent(app, 3, null);

        assertEquals(Arrays.asList("event 502", "event LEVEL_ACHIEVED Bundle[{fb_level=3}]"), AppEventsLogger.LOGGED_EVENTS);
        assertEquals(Arrays.asList("setAppsFlyerKey:example-appsflyer-dev-key", "trackEvent:502",
                "trackEvent:af_level_achieved"), AppsFlyerLib.EVENTS);
        assertEquals(Arrays.asList(), AdWordsConversionReporter.EVENTS);
    }
}
