/*
 * Reports app events to three analytics services at once: the Facebook app-events logger,
 * AppsFlyer and AdWords conversion tracking. A single instance is built on first use from string
 * resources. It reads the AppsFlyer key and the AdWords conversion ID, and AdWords reports are
 * sent only if that ID is non-empty. Each track method initialises the Facebook SDK if needed,
 * logs to Facebook, logs to AppsFlyer, and then reports to AdWords with a label read from
 * resources or passed in.
 */
package com.drarilio.tool;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.drarilio.login.CONST;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class AppLaunch {
    /**
     * True only when the AdWords conversion ID resource is non-empty. Every AdWords report checks
     * it first.
     */
    private boolean isSetAdWordID;
    private String adWordsConversionID;

    public static final String INVITE_EVENT = "af_invite";
    public static final String SHARE_EVENT = "af_share";
    public static final String LOGIN_EVENT = "af_login";

    public static final String FIRST_LOGIN_EVENT = "FIRST LOGIN";
    public static final String NOVICE_TEACHING = "501";

    private AppEventsLogger appEventsLogger;
    private static AppLaunch instance;

    /**
     * Returns the first instance built. Later calls ignore their context, because the
     * configuration read in the constructor is never reloaded.
     */
    public static AppLaunch getInstance(Context context){
        if(instance==null){
            instance = new AppLaunch(context);
        }
        return instance;
    }

    public AppLaunch(Context context){
        String appsFlyerKey = Utilities.getString(context, "AppsFlyerDevKey");
        // The AppsFlyer key is read once here, so it has to be in resources before the first
        // getInstance call.
        if(appsFlyerKey != "") AppsFlyerLib.setAppsFlyerKey(appsFlyerKey);
        adWordsConversionID = Utilities.getString(context,"AdWords_Conversion_ID");
        if(!adWordsConversionID.equalsIgnoreCase("")){
            isSetAdWordID = true;
        }else{
            Log.e("AppLaunch","AdWords_Conversion_ID not found");
        }
    }

    public void activateApp(Context context) {
        Log.i("AppLaunch","call activateApp");
        // Every track method repeats this SDK check, so any of them can be the first Facebook call
        // of the process.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(context, Utilities.getString(context, "Facebook_App_ID"));
        AppsFlyerLib.sendTracking(context);

        // AdWords Conversion
        String labelID = Utilities.getString(context,"AdWords_Activate_Label");
        // The conversion value is "0.00". The final flag is false here, while the first-login,
        // purchase, custom and level reports pass true.
        if (isSetAdWordID)
            AdWordsConversionReporter.reportWithConversionId(context,adWordsConversionID, labelID, "0.00", false);
    }

    public void trackFristLogin(Context context){
        Log.i("AppLaunch","call trackFristLogin");
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);
        appEventsLogger = AppEventsLogger.newLogger(context);
        appEventsLogger.logEvent(FIRST_LOGIN_EVENT);

        // Set Event Value
        HashMap<String, Object> eventValue = new HashMap<>();
        // AppsFlyer gets the same event name as Facebook, with an empty value map.
        AppsFlyerLib.trackEvent(context, FIRST_LOGIN_EVENT, eventValue);

        // AdWords Conversion
        String labelID = Utilities.getString(context,"AdWords_Frist_Login_Label");
        if (isSetAdWordID)
            AdWordsConversionReporter.reportWithConversionId(context,adWordsConversionID, labelID, "0.00", true);

    }

    public void trackPurchase(Context context, String productID, String price, String currency){
        Log.i("AppLaunch","call trackPurchase");
        // Only the "$" sign is removed, so "$4.99" becomes "4.99". Other currency symbols or
        // thousands separators stay, and the BigDecimal parse below then fails.
        price = price.replace("$","");
        if(CONST.DEBUG) Log.d("AppLaunch","price : " + price);
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);
        appEventsLogger = AppEventsLogger.newLogger(context);
        BigDecimal bigPrice;
        try {
            // If the price does not parse, only the Facebook purchase is skipped. AppsFlyer and
            // AdWords still receive the raw price string.
            bigPrice = new BigDecimal(price);
            // Currency.getInstance needs an ISO 4217 code such as "USD". Any other string throws
            // IllegalArgumentException, which this catch does not handle.
            appEventsLogger.logPurchase(bigPrice, Currency.getInstance(currency),new Bundle());
        }catch (NumberFormatException ex){
            Log.e("AppLaunch",ex.toString());
        }

        // Set Event Value
        AppsFlyerLib.setCurrencyCode(currency);
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_price", price);
        eventValue.put("af_revenue", price);
        eventValue.put("af_currency", currency);
        eventValue.put("af_content_type", "CONTENT");
        eventValue.put("af_content_id", productID);
        // Each purchase is reported to AppsFlyer as a single item, with price and revenue both set
        // to the stripped price.
        eventValue.put("af_quantity", 1);

        AppsFlyerLib.trackEvent(context, "af_purchase", eventValue);

        // AdWords Conversion
        String labelID = Utilities.getString(context,"AdWords_Purchase_Label");
        if (isSetAdWordID)
            AdWordsConversionReporter.reportWithConversionId(context,adWordsConversionID, labelID, price, currency, true);

    }

    public void trackCustomEvent(Context context, String eventVale, String labelID){
        Log.i("AppLaunch","call trackCustomEvent : " + eventVale);
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);
        appEventsLogger = AppEventsLogger.newLogger(context);
        appEventsLogger.logEvent(eventVale);

        // Set Event Value
        HashMap<String, Object> eventValue = new HashMap<>();
        // The value map stays empty, so AppsFlyer gets only the event name.
        AppsFlyerLib.trackEvent(context, eventVale, eventValue);

        // AdWords Conversion
        if (labelID!=null){
            Log.d("AppLaunch","Label : " + labelID);
            if (isSetAdWordID)
                AdWordsConversionReporter.reportWithConversionId(context,adWordsConversionID, labelID, "0", true);
        }else
            Log.d("AppLaunch","Label is Null");
    }

    public void trackLevelEvent(Context context, int level, String labelID){
        Log.i("AppLaunch","call trackLevelEvent ");
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);
        Bundle parameters = new Bundle();
        // Facebook receives the level as a string parameter, while AppsFlyer receives it below as
        // an int, with the score fixed at 0.
        parameters.putString("fb_level",String.valueOf(level));
        appEventsLogger = AppEventsLogger.newLogger(context);
        appEventsLogger.logEvent("LEVEL_ACHIEVED", parameters);

        // Set Event Value
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        eventValue.put("af_score", 0);
        AppsFlyerLib.trackEvent(context, "af_level_achieved", eventValue);

        // AdWords Conversion
        if (labelID!=null){
            Log.d("AppLaunch","Label : " + labelID);
            if (isSetAdWordID)
                AdWordsConversionReporter.reportWithConversionId(context,adWordsConversionID, labelID, String.valueOf(level), true);
        }else
            Log.d("AppLaunch","Label is Null");
    }
}
