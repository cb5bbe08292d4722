package app.belvetec.panel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Capacitor bridge activity + runtime permission handling.
 *
 * How:
 *   - We hook WebChromeClient.onPermissionRequest so that when the web page
 *     asks for audio or video capture we can translate that into the matching
 *     Android RECORD_AUDIO / CAMERA runtime permission flow.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Distinct request code that lets onRequestPermissionsResult recognise answers to dialogs
     * started for the WebView.
     */
    private static final int REQ_MEDIA_FROM_WEBVIEW = 4242;

    /** Pending WebView PermissionRequest while we wait for runtime grant. */
    private PermissionRequest pendingWebRequest;

    /** Resources the pending WebView request asked for. */
    private String[] pendingWebResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wire a WebChromeClient so onPermissionRequest fires for getUserMedia()
        // calls from the WebView.
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Runs on the UI thread, as does onRequestPermissionsResult, so the pending fields
                // are read and written on one thread.
                runOnUiThread(() -> {
                    String[] resources = request.getResources();
                    List<String> alreadyGranted = new ArrayList<>();
                    List<String> needsAsk = new ArrayList<>();
                    // Resources with no mapped Android permission are neither asked for nor
                    // granted, so they are left out of any grant.
                    for (String r : resources) {
                        String androidPerm = androidPermissionFor(r);
                        if (androidPerm != null) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, androidPerm)
                                    == PackageManager.PERMISSION_GRANTED) {
                                alreadyGranted.add(r);
                            } else {
                                needsAsk.add(androidPerm);
                            }
                        }
                    }

                    // If even one permission is missing, the whole request waits for the dialog;
                    // resources granted already are checked again afterwards.
                    if (!needsAsk.isEmpty()) {
                        // Only one dialog can be open: a request made meanwhile is denied, so the
                        // pending one is still answered when its dialog closes.
                        if (pendingWebRequest != null) {
                            request.deny();
                            return;
                        }
                        // Save the WebView request so we can grant it after the
                        // OS dialog completes.
                        pendingWebRequest = request;
                        pendingWebResources = resources;
                        ActivityCompat.requestPermissions(MainActivity.this,
                            needsAsk.toArray(new String[0]),
                            REQ_MEDIA_FROM_WEBVIEW);
                        return;
                    }

                    // Reached with nothing granted when every resource was unmapped, for example
                    // an empty resource list.
                    if (alreadyGranted.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(alreadyGranted.toArray(new String[0]));
                    }
                });
            }
        });
    }

    /** Maps a WebView capture resource to the Android runtime permission it needs, or null. */
    private static String androidPermissionFor(String webViewResource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(webViewResource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(webViewResource)) {
            return Manifest.permission.CAMERA;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Keeps Capacitor's own handling of permission results for its plugins.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Release a pending WebChromeClient.onPermissionRequest after the OS dialog closes.
        if (requestCode == REQ_MEDIA_FROM_WEBVIEW && pendingWebRequest != null) {
            PermissionRequest req = pendingWebRequest;
            String[] requestedResources = pendingWebResources;
            // Cleared before answering so a later result with the same code cannot grant or deny
            // this request a second time.
            pendingWebRequest = null;
            pendingWebResources = null;
            List<String> granted = new ArrayList<>();
            // Checks the current state instead of grantResults, so a partial answer still grants
            // the allowed part: audio allowed with camera refused grants audio only.
            if (requestedResources != null) {
                for (String r : requestedResources) {
                    String androidPerm = androidPermissionFor(r);
                    if (androidPerm != null
                            && ContextCompat.checkSelfPermission(this, androidPerm)
                                == PackageManager.PERMISSION_GRANTED) {
                        granted.add(r);
                    }
                }
            }
            if (granted.isEmpty()) {
                req.deny();
            } else {
                req.grant(granted.toArray(new String[0]));
            }
        }
    }
}
