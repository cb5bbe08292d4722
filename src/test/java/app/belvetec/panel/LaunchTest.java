package app.belvetec.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.BridgeWebChromeClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app's start: launches it as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        // Sets the current WebView package before the activity is built, so any code run during
        // setup that reads it finds this package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("app.belvetec.panel");
        // Confirms the launcher entry resolves to MainActivity; a missing launch intent would fail
        // here as a null dereference.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchLoadsBundledWebApp() throws Exception {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        // A hand-built main-frame GET for the root path, like the first request the WebView makes
        // for the page.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Reads the whole intercepted response body; finding getUserMedia in it shows the bundled
        // page was served.
        String html = new String(webView.getWebViewClient()
            .shouldInterceptRequest(activity.getBridge().getWebView(), page).getData().readAllBytes());
        assertTrue(html.contains("getUserMedia"));
        // getEnclosingClass shows the chrome client is declared inside MainActivity, while the
        // next check shows it still extends the bridge's client.
        assertEquals(MainActivity.class, webView.getWebChromeClient().getClass().getEnclosingClass());
        assertTrue(webView.getWebChromeClient() instanceof BridgeWebChromeClient);
        assertEquals("Belvetec Panel", activity.getString(R.string.app_name));
    }
}
