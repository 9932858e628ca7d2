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
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Stand-in for the WebView provider's androidx.webkit glue, which Robolectric's WebView lacks. It
 * offers WEB_MESSAGE_LISTENER only: it keeps the listeners each WebView registers and lets a test
 * or the launcher post a page message to them, as the page's main frame would, and receive the
 * replies.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, List<Object[]>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            if (method.getName().equals("getSupportedFeatures")) return new String[] {"WEB_MESSAGE_LISTENER"};
            if (!method.getName().equals("createWebView")) return null;
            WebView view = (WebView) args[0];
            return (InvocationHandler) (provider, call, values) -> {
                // values: object name, allowed origin rules, listener
                if (call.getName().equals("addWebMessageListener")) listeners(view).add(values);
                return null;
            };
        };
    }

    private static synchronized List<Object[]> listeners(WebView view) {
        return LISTENERS.computeIfAbsent(view, key -> new ArrayList<>());
    }

    /** Posts data to the listeners of that object name that allow origin; their replies go to replies. */
    public static void postMessage(WebView view, String objectName, String origin, String data, Consumer<String> replies) {
        InvocationHandler message = (proxy, method, args) ->
                method.getName().equals("getData") ? data : method.getName().equals("getPorts") ? new InvocationHandler[0] : null;
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("getOrCreatePeer")) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            if (method.getName().equals("postMessage")) replies.accept((String) args[0]);
            return null;
        };
        for (Object[] listener : new ArrayList<>(listeners(view))) {
            List<?> rules = Arrays.asList((String[]) listener[1]);
            if (!listener[0].equals(objectName) || !rules.contains(origin) && !rules.contains("*")) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, (InvocationHandler) listener[2])
                    .onPostMessage(view, message, Uri.parse(origin), true, reply);
        }
    }
}
