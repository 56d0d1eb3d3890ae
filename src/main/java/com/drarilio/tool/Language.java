/*
 * Switches the app's resource locale and records the chosen language code in CONST.APP_LANGUAGE.
 */
package com.drarilio.tool;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.drarilio.login.CONST;

import java.util.Locale;

public class Language {
    /**
     * A null language does nothing. "zh_TW" and "zh_CN", in any case, select Traditional or
     * Simplified Chinese and are stored exactly as passed. Any other code falls back to English
     * and is stored as "en". The new configuration goes only to this activity's Resources object,
     * so views that are already inflated keep their old text.
     */
    public static void setLaguage(Activity context,String language){
        if(language!=null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            if (language.equalsIgnoreCase("zh_TW")) {
                CONST.APP_LANGUAGE = language;
                config.locale = Locale.TRADITIONAL_CHINESE;
            }
            else if (language.equalsIgnoreCase("zh_CN")) {
                CONST.APP_LANGUAGE = language;
                config.locale = Locale.SIMPLIFIED_CHINESE;
            }
            else {
                CONST.APP_LANGUAGE = "en";
                config.locale = Locale.ENGLISH;
            }
            resources.updateConfiguration(config, dm);
        }
    }
}
