/*
 * Exposes the @JavascriptInterface methods of a target object to a single page origin through a
 * web message listener named CyberBridge, using JSON messages that carry id, method and args. Each
 * message is parsed in the listener callback, then queued to one of two bounded pools: a single
 * thread for ordinary calls and two threads for market and extension calls. The result or error
 * text is posted back on the main thread as JSON with the same id, so the page can match replies
 * to requests. close sets a flag that stops further handling and replies, cancels HTTP calls in
 * flight and shuts both pools down.
 */
package com.renrilio.client;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 把网页经 CyberBridge 发来的调用分派到后台线程执行，并把结果回传给网页。 */
final class NativeBridge implements AutoCloseable {
    /** 应答在主线程回传给网页。 */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a 128-slot queue runs interface calls in arrival order; when the queue is
     * full, execute throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128));
    /**
     * Two threads plus four queued slots, so at most six download-type jobs are accepted at once
     * before rejection.
     */
    private final ThreadPoolExecutor downloads = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
    /**
     * Redirects are not followed, so a 3xx answer is not successful and fetch fails with its code;
     * callTimeout caps the whole exchange at 35 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(35, TimeUnit.SECONDS).build();
    /**
     * Calls currently running in fetch, tracked so close can cancel them.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is read on listener, worker and main threads.
     */
    private volatile boolean closed;

    NativeBridge(WebView web, Object target, String origin) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) throw new IllegalStateException("请更新 Android System WebView 后重试");
        // 只开放带 @JavascriptInterface 注解的方法。
        Map<String, Method> methods = new HashMap<>();
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Keyed by name alone, so of two annotated methods that share a name only one remains;
            // inherited methods are not included.
            methods.put(method.getName(), method);
        }
        WebViewCompat.addWebMessageListener(web, "CyberBridge", Collections.singleton(origin), (view, message, source, isMainFrame, callback) -> {
            // Subframe messages and any other source are dropped without a reply.
            if (closed || !isMainFrame || !origin.equals(source.toString())) return;
            try {
                String raw = message.getData();
                // Strings longer than 5,242,880 characters are dropped silently.
                if (raw == null || raw.length() > 5 * 1024 * 1024) return;
                JSONObject in = new JSONObject(raw);
                long id = in.getLong("id");
                String method = in.getString("method");
                // A missing or mistyped id, method or args throws JSONException into the outer
                // catch, so no reply is sent.
                JSONArray args = in.getJSONArray("args");
                // marketFetch, marketDownload and extensionPrepare go to the download pool; only
                // marketFetch is handled by fetch, while the other two are resolved by reflection
                // like any other method.
                try { (method.equals("marketFetch") || method.equals("marketDownload") || method.equals("extensionPrepare") ? downloads : workers).execute(() -> {
                    Object value = null;
                    String error = null;
                    try {
                        if (method.equals("marketFetch")) {
                            value = fetch(args.getString(0), args.getInt(1));
                        } else {
                            Method handler = methods.get(method);
                            if (handler == null) throw new IllegalArgumentException("未公开的原生接口");
                            Class<?>[] types = handler.getParameterTypes();
                            if (args.length() != types.length) throw new IllegalArgumentException("参数数量无效");
                            Object[] parameters = new Object[types.length];
                            for (int i = 0; i < types.length; i++) {
                                // Parameters are read as String, int or otherwise boolean; for a
                                // (String, int) method, args ["a", 3] become {"a", 3}.
                                parameters[i] = types[i] == String.class ? args.getString(i) : types[i] == Integer.TYPE ? args.getInt(i) : args.getBoolean(i);
                            }
                            // A void method yields null, which is sent as JSON null.
                            value = handler.invoke(target, parameters);
                        }
                    } catch (Exception e) {
                        // 反射会把接口方法抛出的异常包成 InvocationTargetException；优先取其原因的消息。
                        String reason = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
                        error = reason == null ? "原生接口失败" : reason;
                    }
                    // Each accepted job replies exactly once, either with a value or with an
                    // error.
                    respond(callback, id, value, error);
                }); } catch (RejectedExecutionException busy) {
                    // A full queue is reported to the page under the same id instead of dropping
                    // the call silently.
                    respond(callback, id, null, "原生请求过多，请稍后重试");
                }
            } catch (Exception ignored) {
            }
        });
    }
    private void respond(JavaScriptReplyProxy callback, long id, Object value, String error) {
        try {
            // For example, a success for id 7 gives {"id":7,"value":…,"error":null}; a failure
            // carries a null value and the error text.
            String reply = new JSONObject().put("id", id).put("value", value == null ? JSONObject.NULL : value).put("error", error == null ? JSONObject.NULL : error).toString();
            // closed is checked again on the main thread, because close may have run after the job
            // finished.
            main.post(() -> { if (!closed) callback.postMessage(reply); });
        } catch (JSONException ignored) {
        }
    }

    private String fetch(String url, int maxBytes) throws IOException {
        HttpUrl target = HttpUrl.parse(url);
        // Rejects URLs that carry credentials and limits outside 1 to 25,165,824 bytes (24 MiB).
        if (target == null || !target.username().isEmpty() || !target.password().isEmpty() || maxBytes < 1 || maxBytes > 24 * 1024 * 1024) throw new IOException("插件下载参数无效");
        Call call = http.newCall(new Request.Builder().url(target).header("Accept", "application/json").build());
        calls.add(call);
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("插件下载失败：" + response.code());
            long declared = body.contentLength();
            // contentLength is -1 when unknown, which passes here and leaves enforcement to the
            // read loop.
            if (declared > maxBytes) throw new IOException("插件文件过大");
            try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 64 * 1024))) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0, read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing, so out never exceeds maxBytes; with maxBytes 20,000
                    // and two 16,384-byte reads, it fails at a total of 32,768.
                    if (total > maxBytes) throw new IOException("插件文件过大");
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on failure as well, so close never cancels a call that has already finished.
            calls.remove(call);
        }
    }

    @Override
    public void close() {
        closed = true;
        // Cancelling makes a blocked execute throw, so that job ends with an error reply that
        // respond then drops.
        for (Call call : calls) call.cancel();
        // shutdownNow discards queued jobs, which therefore get no reply, and interrupts the
        // running ones.
        workers.shutdownNow();
        downloads.shutdownNow();
        // 释放连接池中的连接。
        http.connectionPool().evictAll();
    }
}
