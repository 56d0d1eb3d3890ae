/*
 * Checks that the push-settings screen writes each toggle to the shared preferences as soon as it
 * is clicked. The test seeds the preferences, builds the activity, and flattens its view tree with
 * collect. From that list it picks the three check boxes, the id-less type image and the close
 * button, then clicks each one and reads the preferences back.
 */
package com.drarilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMSettingTest {

    @Test
    public void togglesWriteThePushPreferencesAtOnce() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DRARILIO", 0);
        // commit is synchronous, so the activity sees "open off, type 1" during setup. The vibrate
        // and sound keys are left unset, and the assertions below expect both to start checked.
        prefs.edit().putBoolean(CONST.PREFS_GCM_OPEN, false).putInt(CONST.PREFS_GCM_TYPE, 1).commit();
        GCMSetting setting = Robolectric.buildActivity(GCMSetting.class).setup().get();
        List<View> views = new ArrayList<>();
        collect(setting.getWindow().getDecorView(), views);

        // The CheckBoxes in screen order (open, vibrate, sound) show what is stored; the type image has no id.
        List<CheckBox> checks = new ArrayList<>();
        ImageView type = null;
        Button close = null;
        for (View v : views) {
            if (v instanceof CheckBox) checks.add((CheckBox) v);
            else if (v instanceof Button) close = (Button) v;
            else if (v instanceof ImageView && v.getId() == View.NO_ID) type = (ImageView) v;
        }
        assertEquals(3, checks.size());
        assertFalse(checks.get(0).isChecked());
        assertTrue(checks.get(1).isChecked() && checks.get(2).isChecked());

        // One click on each box flips it: open goes from false to true, and vibrate and sound go
        // from true to false.
        for (CheckBox check : checks) check.performClick();
        assertTrue(prefs.getBoolean(CONST.PREFS_GCM_OPEN, false));
        assertFalse(prefs.getBoolean(CONST.PREFS_GCM_SHOCK, true));
        assertFalse(prefs.getBoolean(CONST.PREFS_GCM_SOUND, true));

        // Each click writes the type at once, so two clicks go 1 → 0 → 1.
        type.performClick();
        assertEquals(0, prefs.getInt(CONST.PREFS_GCM_TYPE, -1));
        type.performClick();
        assertEquals(1, prefs.getInt(CONST.PREFS_GCM_TYPE, -1));

        close.performClick();
        assertTrue(setting.isFinishing());
    }

    /**
     * Walks depth-first with each parent before its children, so out holds the views in layout
     * order; the check box order above relies on that.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
