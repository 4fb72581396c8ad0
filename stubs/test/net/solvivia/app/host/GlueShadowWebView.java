// Robolectric shadow of WebView for the host: its class loader hands androidx.webkit the glue
// stand-in (org.chromium.support_lib_glue), and every script the app evaluates is kept.
package net.solvivia.app.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class GlueShadowWebView extends ShadowWebView {
    public final List<String> evaluatedScripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return GlueShadowWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
