/*
 * Checks that Language.setLaguage stores the chosen code in CONST.APP_LANGUAGE and switches the
 * activity's resource locale. zh_TW and zh_CN are kept as given, while another code such as ja
 * falls back to en and English.
 */
package com.drarilio.tool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.drarilio.login.CONST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void setLaguageSetsTheLocaleAndAppLanguage() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        Language.setLaguage(activity, "zh_TW");
        assertEquals("zh_TW", CONST.APP_LANGUAGE);
        assertEquals(Locale.TRADITIONAL_CHINESE, activity.getResources().getConfiguration().locale);

        Language.setLaguage(activity, "zh_CN");
        assertEquals("zh_CN", CONST.APP_LANGUAGE);
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().locale);

        // ja is not one of the handled codes, so both the stored language and the locale fall back
        // to English.
        Language.setLaguage(activity, "ja");
        assertEquals("en", CONST.APP_LANGUAGE);
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().locale);
    }
}
