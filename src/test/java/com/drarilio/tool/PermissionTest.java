/*
 * Exercises the Permission singleton. checkPermission trims the passed list in place down to the
 * permissions still missing and records a result for each one asked about. requestPermissions asks
 * the activity for the missing ones, and updateResultList merges the answers back. The shadow
 * application grants CAMERA, plus PHONE in the second test.
 */
package com.drarilio.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    @Test
    public void missingPermissionsAreRequestedAndTheirResultsMerged() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Permission permission = Permission.getInstance();
        ArrayList<String> wanted = new ArrayList<>(Arrays.asList(CAMERA, PHONE, ACCOUNTS));

        // It returns true because some permissions are missing, and the caller's list is reduced
        // to the two that are not granted.
        assertTrue(permission.checkPermission(activity, wanted));
        assertEquals(Arrays.asList(PHONE, ACCOUNTS), wanted);
        // Results keep the original order of the request: 0 is granted and -1 is denied, matching
        // PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        assertArrayEquals(new int[]{0, -1, -1}, permission.getResultList());

        permission.requestPermissions(activity, permission.getPermissionList(), 5);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{PHONE, ACCOUNTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The two answers, in request order, fill the -1 slots. PHONE becomes 0 and ACCOUNTS stays
        // -1, which gives "0,0,-1".
        permission.updateResultList(new int[]{0, -1});
        assertEquals("0,0,-1", permission.getStringFormatResult(permission.getResultList()));
        assertEquals("", permission.getStringFormatResult(null));
    }

    @Test
    public void nothingIsRequestedWhenAllAreGranted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, PHONE);
        ArrayList<String> wanted = new ArrayList<>(Arrays.asList(CAMERA, PHONE));

        // When everything is granted, it returns false and empties the list. Requesting that empty
        // list asks for nothing, so the shadow records no request.
        assertFalse(Permission.getInstance().checkPermission(activity, wanted));
        assertTrue(wanted.isEmpty());
        Permission.getInstance().requestPermissions(activity, wanted, 5);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
