/*
 * Checks what PluginActivity does at launch, and how the location permission and the Bluetooth
 * enable request combine before a scan starts. launch() sets the location service state before the
 * activity is created. grantLocation and grantBluetooth replay the user's answers to the requests
 * the activity made, in either order. scanning() looks at the shadow scanner's active scans. A
 * scan is expected only once both answers are positive.
 */
package com.velvirex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private PluginActivity launch(boolean locationOn) {
        // Must run before setup, because the location-disabled dialog is already showing once
        // setup returns.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        return Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private boolean scanning() {
        return !shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    private static void grantLocation(PluginActivity plugin) {
        ShadowActivity.PermissionsRequest request = shadowOf(plugin).getLastRequestedPermission();
        // Answers the latest permission request with a grant, using one result entry for its
        // single permission.
        plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** Unity's startScan finds Bluetooth off and asks to enable it; the user agrees. */
    private void grantBluetooth(PluginActivity plugin) {
        plugin.startScan();
        ShadowActivity.IntentForResult request = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter()).setEnabled(true);
        // The adapter is switched on before the result arrives, as it would be after the user
        // agrees.
        shadowOf(plugin).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void launchAsksForLocationAndWarnsWhenLocationIsOff() {
        PluginActivity plugin = launch(false);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(plugin).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location service is disabled", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchWithLocationOnShowsNoDialog() {
        launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanStartsWhenBluetoothIsGrantedAfterLocation() {
        PluginActivity plugin = launch(true);
        grantLocation(plugin);
        grantBluetooth(plugin);
        assertTrue(scanning());
    }

    @Test
    public void scanStartsWhenLocationIsGrantedAfterBluetooth() {
        PluginActivity plugin = launch(true);
        grantBluetooth(plugin);
        // Bluetooth alone does not start the scan while the location request is unanswered.
        assertFalse(scanning());
        // An interrupted request answers with empty arrays, which counts as a denial.
        plugin.onRequestPermissionsResult(shadowOf(plugin).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertFalse(scanning());
        // grantLocation answers whichever permission request was recorded last, and this grant is
        // what starts the scan.
        grantLocation(plugin);
        assertTrue(scanning());
    }
}
