// Stand-in for the device WebView's support-library glue, which androidx.webkit loads from the
// WebView's class loader (see GlueShadowWebView); the host has no WebView app to supply it. It
// offers WEB_MESSAGE_LISTENER only: it keeps the listeners that the app registers and hands them
// the messages that a test posts as a page would.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    /** A listener as addWebMessageListener registered it. */
    public static final class Listener {
        public final String name;
        public final List<String> originRules;
        final InvocationHandler handler;

        Listener(String name, String[] originRules, InvocationHandler handler) {
            this.name = name;
            this.originRules = Arrays.asList(originRules);
            this.handler = handler;
        }
    }

    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners(view).add(new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener":
                    listeners(view).removeIf(listener -> listener.name.equals(args[0]));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    public static synchronized List<Listener> listeners(WebView view) {
        return LISTENERS.computeIfAbsent(view, key -> new ArrayList<>());
    }

    /**
     * Posts a page's message from a frame of the given origin. As in the WebView, only a listener
     * whose rules admit that origin is injected into the frame, so only it receives the message.
     */
    public static void postMessage(WebView view, String data, String origin, boolean isMainFrame) {
        for (Listener listener : new ArrayList<>(listeners(view))) {
            if (!listener.originRules.contains(origin) && !listener.originRules.contains("*")) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message(data), Uri.parse(origin), isMainFrame, replyProxy());
        }
    }

    private static InvocationHandler message(String data) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                case "getSupportedFeatures":
                    return new String[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler replyProxy() {
        Object[] peer = new Object[1];
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
