/*
 * Drives the ShowDialog activity under Robolectric and checks which activity each click starts.
 * The open helper passes the message text, an optional link and an id as intent extras, then
 * builds and sets up a fresh activity. Buttons are found by their position inside the numbered
 * layout blocks. The second test opens a new dialog after clicking start, because start finishes
 * the activity it was clicked in.
 */
package com.drarilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowDialogTest {

    /**
     * Passing null for "msg_url" exercises the branch where the start button has no link to open.
     */
    private static ShowDialog open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDialog.class)
                .putExtra("msg", "Double gold today").putExtra("msg_url", url).putExtra("msg_id", "77");
        return Robolectric.buildActivity(ShowDialog.class, intent).setup().get();
    }

    /** Start is the first button of the bottom block (0x103), close the second. */
    private static View button(ShowDialog dialog, int index) {
        // Index 0 is start and index 1 is close, so reordering the bottom block's children breaks
        // these lookups.
        return ((ViewGroup) dialog.findViewById(0x103)).getChildAt(index);
    }

    @Test
    public void startOpensTheMessageUrl() {
        ShowDialog dialog = open("http://img.sdk.example/event");
        assertEquals("Double gold today", ((TextView) dialog.findViewById(0x102)).getText().toString());

        button(dialog, 0).performClick();
        // getNextStartedActivity takes intents off the shadow's queue in start order, so this is
        // the intent the start click launched.
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://img.sdk.example/event", started.getDataString());
        // The flag is tested with a bitwise AND because other flags may be set alongside
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutUrlStartOpensTheAppAndOtherButtons() {
        // With no link, start launches the game activity, which is named here by its class-name
        // string.
        ShowDialog dialog = open(null);
        button(dialog, 0).performClick();
        assertEquals("com.meldelia.bfjg.drarilio.GameActivity",
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        // The settings icon (the top block's image without an id) opens GCMSetting; close finishes.
        dialog = open(null);
        ViewGroup top = (ViewGroup) dialog.findViewById(0x101);
        // Every ImageView without an id in the top block is clicked, but only the first activity
        // started is checked below.
        for (int i = 0; i < top.getChildCount(); i++) {
            if (top.getChildAt(i) instanceof ImageView && top.getChildAt(i).getId() == View.NO_ID) top.getChildAt(i).performClick();
        }
        assertEquals(GCMSetting.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        button(dialog, 1).performClick();
        assertTrue(dialog.isFinishing());
    }
}
