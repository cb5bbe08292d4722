/*
 * Tests how MainActivity's chrome client answers a page's camera and microphone requests.
 * Resources whose Android permission is already held are granted at once, and missing ones lead to
 * a runtime permission request with code 4242. The result callback then grants the part now
 * allowed or denies the request. The anonymous PermissionRequest records grant and deny in fields
 * that the tests check.
 */
package app.belvetec.panel;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.PermissionRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's getUserMedia requests, answered through MainActivity's WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebPermissionTest {

    private MainActivity activity;
    /**
     * Last array passed to grant; null means grant has not been called since the test began or
     * since the field was reset.
     */
    private String[] granted;
    /**
     * Set to true when deny is called.
     */
    private boolean denied;

    @Before
    public void setUp() {
        activity = LaunchTest.launch();
    }

    /**
     * Hands the chrome client on the bridge's WebView a request for these resources, as a
     * getUserMedia call from the page would.
     */
    private void ask(String... resources) {
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient()
            .onPermissionRequest(new PermissionRequest() {
                public android.net.Uri getOrigin() { return null; }
                public String[] getResources() { return resources; }
                public void grant(String[] r) { granted = r; }
                public void deny() { denied = true; }
            });
    }

    /**
     * Sends empty result arrays, so the activity must check which permissions are held rather than
     * read them from the arrays.
     */
    private void answer(int requestCode) {
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
    }

    @Test
    public void grantedPermissionIsGrantedWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // "other" maps to no Android permission and is left out of the grant.
        ask(RESOURCE_AUDIO_CAPTURE, "other");
        assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, granted);
        // null shows that no runtime prompt was raised.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreAskedThenTheAllowedPartGranted() {
        ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Audio maps to RECORD_AUDIO and video to CAMERA, asked in the order the resources were
        // given.
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA}, asked.requestedPermissions);
        assertEquals(4242, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // A result with another request code is ignored.
        answer(1);
        assertNull(granted);
        // Only RECORD_AUDIO is held, so only audio capture is granted and the camera part is
        // dropped without a deny.
        answer(4242);
        assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, granted);
        granted = null;
        // A second result grants nothing, so the first matching answer uses up the pending
        // request.
        answer(4242);
        assertNull(granted);
        assertFalse(denied);
    }

    @Test
    public void refusedOrEmptyRequestIsDenied() {
        // An empty resource list is denied at once.
        ask();
        assertTrue(denied);
        denied = false;
        ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        assertFalse(denied);
        // Nothing was granted meanwhile, so this answer denies the whole request.
        answer(4242);
        assertTrue(denied);
        assertNull(granted);
    }
}
