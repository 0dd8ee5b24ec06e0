package stub.device;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;

/**
 * The phone's WebView offers web message listeners (androidx.webkit); Robolectric's has none. These shadows give
 * the device, and the tests that need it, that feature. No page runs, so no message ever arrives.
 */
public final class DeviceWebView {
    private DeviceWebView() {
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView web, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener listener) {
        }

        @Implementation
        public static void removeWebMessageListener(WebView web, String name) {
        }
    }
}
