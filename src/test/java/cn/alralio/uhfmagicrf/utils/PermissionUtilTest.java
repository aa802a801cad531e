/*
 * Checks PermissionUtil's location check under Robolectric. With both location permissions
 * missing, it requests them and answers the listener only for a result carrying its own request
 * code. With both already granted, it answers true at once and requests nothing.
 */
package cn.alralio.uhfmagicrf.utils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as the grant flag, a space, then the extra text.
     */
    private final PermissionUtil.OnPermissionListener listener = (isGrant, extra) -> answers.add(isGrant + " " + extra);

    @Test
    public void missingPermissionsAreRequestedAndADenialAnsweredOnce() {
        PermissionUtil.getInstance().checkLocationPermission(page, listener);
        PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        String[] asked = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        assertArrayEquals(asked, request.requestedPermissions);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A result under another request code must not reach the listener.
        PermissionUtil.getInstance().onRequestPermissionsResult(request.requestCode + 1, asked, denied);
        assertEquals(0, answers.size());
        // The matching code brings exactly one denial answer with its message.
        PermissionUtil.getInstance().onRequestPermissionsResult(request.requestCode, asked, denied);
        assertEquals("[false 定位权限被禁止啦！]", answers.toString());
    }

    @Test
    public void heldPermissionsAnswerAtOnce() {
        // Granting both permissions before the check means no request should follow.
        shadowOf(page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        PermissionUtil.getInstance().checkLocationPermission(page, listener);
        assertNull(shadowOf(page).getLastRequestedPermission());
        assertEquals("[true ]", answers.toString());
    }
}
