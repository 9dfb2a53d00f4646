/*
 * Checks the bookkeeping in DangerousPermissions against Robolectric's permission shadows. Init
 * reads what is already granted. A single request shows a rationale dialog before the system
 * prompt and is asked only once. requestAll batches every permission not yet allowed under
 * REQUEST_ALL. Results passed through the activity update the allowed flags. Fine location is
 * granted before each setup, so it serves as the already-allowed case throughout.
 */
package com.telrobex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DangerousPermissionsTest {
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    GameActivity activity;

    @Before
    public void startWithLocationGranted() {
        // The permission table is static; clearing it makes the init in onCreate rebuild it for
        // this test.
        DangerousPermissions.permissions = null;
        // Granted before setup, because init reads the grants when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void initReflectsWhatIsAlreadyGranted() {
        assertTrue(DangerousPermissions.get(DangerousPermissions.Codes.ACCESS_FINE_LOCATION).allowed);
        assertFalse(DangerousPermissions.get(DangerousPermissions.Codes.GET_ACCOUNTS).allowed);
    }

    @Test
    public void requestAsksOnceShowingTheRationaleAndRecordsTheGrant() {
        int code = DangerousPermissions.Codes.WRITE_EXTERNAL_STORAGE;
        String name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
        // A permission that is already allowed is not requested, so the call returns false.
        assertFalse(DangerousPermissions.request(DangerousPermissions.Codes.ACCESS_FINE_LOCATION, activity));
        assertTrue(DangerousPermissions.request(code, activity));
        // The second request for the same code is refused while the first is still in progress.
        assertFalse(DangerousPermissions.request(code, activity));

        ShadowActivity shadowActivity = shadowOf(activity);
        // No system request has been made yet, because the rationale dialog comes first.
        assertNull(shadowActivity.getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Write to a local file", shadowOf(dialog).getTitle().toString());
        assertEquals("To save game data locally. (Improves load times)", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request runs only once the main looper has handled what the button click
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[] { name }, asked.requestedPermissions);

        // Goes through the activity, as the system would, so the activity's forwarding to
        // DangerousPermissions is tested too.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { GRANTED });
        assertTrue(DangerousPermissions.get(code).allowed);
    }

    @Test
    public void requestAllAsksForEveryPermissionNotAllowed() {
        assertTrue(DangerousPermissions.requestAll(activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DangerousPermissions.Codes.REQUEST_ALL, asked.requestCode);
        // Fine location is left out because it is already granted; the other three come in this
        // order.
        assertArrayEquals(new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { GRANTED, GRANTED, GRANTED });
        assertTrue(DangerousPermissions.get(DangerousPermissions.Codes.READ_PHONE_STATE).allowed);
        // Once everything is allowed there is nothing left to ask, so the call returns false.
        assertFalse(DangerousPermissions.requestAll(activity));
    }
}
