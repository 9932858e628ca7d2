package com.renrilio.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView under Robolectric (registered for every test in
 * robolectric.properties): it finds the androidx.webkit glue stand-in on the class path and keeps
 * every script the app evaluates, where Robolectric's own keeps only the last.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return PageWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
