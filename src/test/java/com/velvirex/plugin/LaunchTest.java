package com.velvirex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private PluginActivity launch(boolean locationOn) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        return Robolectric.buildActivity(PluginActivity.class).setup().get();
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
}
