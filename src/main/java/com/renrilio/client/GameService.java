/*
 * A bound Android service that keeps one WebView, and the native parts behind it, alive while
 * activities come and go. Those parts are the current server connection, the UDP peers, the
 * downloaded extensions and the updater. Page calls may arrive off the main thread, so any change
 * to the view, activity or fullscreen state is posted to the main handler, while the connection is
 * swapped through a volatile field. A packet from the server or a peer is offered to every loaded
 * extension first and reaches the page as a Base64 event only when none claims it. An activity
 * must attach the page to show it and detach it when it goes.
 */
package com.renrilio.client;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quavatro.sdk.NativeExtension;
import com.renrilio.protocol.WireProtocol;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持有网页 WebView 和全部原生部分的服务。网页经 NativeBridge 调用这里带 @JavascriptInterface 的方法，
 * 事件逐个在主线程送到网页的 window.cyberEvent。
 */
public final class GameService extends Service {
    /** The one origin the page is loaded from, and the only one whose messages the bridge takes. */
    static final String ORIGIN = "https://renrilio.example";
    /**
     * Main-thread handler; every WebView call and every change to activity, content or fullscreen
     * that starts from a page call goes through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Extensions keyed by page-given id. The map is concurrent because extensionCall reads it on
     * the calling thread while the main thread puts and closes entries.
     */
    private final Map<String, NativeExtension> extensions = new ConcurrentHashMap<>();
    Updater updater;
    WebView web;
    private NativeBridge bridge;
    private UdpPeer peers;
    /**
     * Read and swapped from several threads without a lock; each reader copies it into a local
     * first, so a concurrent disconnect cannot null it between the check and the use.
     */
    private volatile Server server;
    private MainActivity activity;
    private FrameLayout content;
    /**
     * front starts false, so the first foreground() always sends an event.
     */
    private boolean fullscreen, front;

    /**
     * Returned from onBind so that a bound component in this process can get this service object
     * itself.
     */
    final class LocalBinder extends Binder {
        GameService service() {
            return GameService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updater = new Updater(this);
        // The WebView outlives activities, so its context is swapped to whichever activity shows it.
        web = new WebView(new MutableContextWrapper(this));
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new NativeBridge(web, this, ORIGIN);
        try {
            // UdpPeer reports its events through post; a socket failure here aborts the service's
            // creation.
            peers = new UdpPeer(this::post);
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        // Peer packets go through the same extension-first routing as server packets.
        peers.packetHandler(this::offer);
        web.loadUrl(ORIGIN + "/");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        bridge.close();
        disconnect();
        peers.close();
        for (NativeExtension extension : extensions.values()) extension.close();
        extensions.clear();
        web.destroy();
        super.onDestroy();
    }

    private void post(JSONObject event) {
        // The event's JSON text becomes a JavaScript object literal. evaluateJavascript must run
        // on the UI thread, which is why the call is posted to main.
        String script = "window.cyberEvent(" + event + ")";
        main.post(() -> web.evaluateJavascript(script, null));
    }

    /** Sends the page {"type": type, key: value, ...}. */
    private void event(String type, Object... pairs) {
        try {
            JSONObject event = new JSONObject().put("type", type);
            for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
            post(event);
        } catch (JSONException e) {
            // A JSONException, such as one for a non-finite double, becomes unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Extensions see a packet from the server or a peer first; true when one took it. */
    private boolean offer(String channel, WireProtocol.Packet packet) {
        NativeExtension.Packet given = new NativeExtension.Packet(packet.type, packet.control, packet.body);
        // Each extension gets a copy wrapped in its own packet type. The loop stops at the first
        // one that returns true, so with several extensions the map's iteration order, which
        // ConcurrentHashMap does not define, decides which one gets the packet.
        for (NativeExtension extension : extensions.values()) if (extension.receive(channel, given)) return true;
        return false;
    }

    void attachWeb(MainActivity activity, FrameLayout content) {
        // A newer activity detaches the old one first, so the page is never in two containers at
        // once.
        if (this.activity != null) detachWeb(this.activity);
        this.activity = activity;
        this.content = content;
        ((MutableContextWrapper) web.getContext()).setBaseContext(activity);
        // addView throws if the view still has a parent, so it is removed from any old container
        // first.
        if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
        content.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        for (NativeExtension extension : extensions.values()) extension.attach(content);
    }

    /** Only the activity that shows the page detaches it; a newer one may already have taken it. */
    void detachWeb(MainActivity activity) {
        // A late detach from a replaced activity returns here and leaves the newer activity's page
        // in place.
        if (this.activity != activity) return;
        for (NativeExtension extension : extensions.values()) extension.detach();
        content.removeView(web);
        ((MutableContextWrapper) web.getContext()).setBaseContext(this);
        this.activity = null;
        content = null;
    }

    void foreground() {
        front(true);
    }

    void background() {
        front(false);
    }

    private void front(boolean active) {
        // Repeated calls with the same state are dropped, so the page and the extensions hear of
        // each change once.
        if (front == active) return;
        front = active;
        event("foreground", "active", active);
        for (NativeExtension extension : extensions.values()) extension.foreground(active);
    }

    void back() {
        // Each press does exactly one step: leaving fullscreen does not also go back in history.
        if (fullscreen) setFullscreen(false, false);
        else if (web.canGoBack()) web.goBack();
        else if (activity != null) activity.moveTaskToBack(true);
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    private void setFullscreen(boolean enabled, boolean lock) {
        // The page hears of every call, even when nothing changed or no activity is attached to
        // apply it.
        fullscreen = enabled;
        if (activity != null) activity.fullscreen(enabled, lock);
        event("fullscreen", "enabled", enabled);
    }

    void microphonePermission(boolean granted) {
        event("microphone", "granted", granted);
        // Extensions learn the answer under the RECORD_AUDIO permission name.
        for (NativeExtension extension : extensions.values()) extension.permission(Manifest.permission.RECORD_AUDIO, granted);
    }

    void install() {
        main.post(() -> {
            // Without an activity the install is left pending; the update test shows that an
            // activity resume finishes it.
            if (activity != null) updater.install(activity);
            else updater.installPending = true;
        });
    }

    @JavascriptInterface
    public void fullscreen(boolean enabled, boolean lock) {
        // The page call is not guaranteed to be on the main thread, so the state change is posted
        // there.
        main.post(() -> setFullscreen(enabled, lock));
    }

    @JavascriptInterface
    public void requestMicrophone() {
        main.post(() -> {
            // With no activity attached the request is dropped, and the page gets no microphone
            // event.
            if (activity != null) activity.requestMicrophone();
        });
    }

    @JavascriptInterface
    public void marketDownload(String url, String sha256) throws IOException {
        // Blocks the calling thread until the file is downloaded and checked; a hash mismatch
        // throws before install is reached.
        updater.download(url, sha256);
        install();
    }

    @JavascriptInterface
    public void connect(String host, int port, String identity) throws JSONException {
        // The identity is parsed first, so malformed JSON throws before the current connection is
        // touched.
        Server next = new Server(new JSONObject(identity));
        disconnect();
        server = next;
        next.client.connect(host, port);
    }

    @JavascriptInterface
    public boolean send(String packet) throws IOException {
        // The page passes a Base64 frame. Decoding checks its length, and plain() refuses sealed
        // frames. The result is false when there is no connection or the client refuses it.
        return sendToServer(WireProtocol.plain(WireProtocol.decode(Base64.getDecoder().decode(packet))));
    }

    private boolean sendToServer(WireProtocol.Packet packet) {
        Server current = server;
        return current != null && current.client.send(packet);
    }

    @JavascriptInterface
    public void disconnect() {
        Server current = server;
        // The field is cleared before closing, so readers that copy it afterwards see no
        // connection instead of a closing client.
        server = null;
        if (current != null) current.client.close();
    }

    @JavascriptInterface
    public void udpRegister(String host, int port, String clientId, String ticket) {
        peers.register(host, port, clientId, ticket);
    }

    @JavascriptInterface
    public void udpOpen(String endpoint) throws JSONException {
        peers.open(new JSONObject(endpoint));
    }

    @JavascriptInterface
    public boolean udpSend(String peerId, String packet) {
        return peers.send(peerId, Base64.getDecoder().decode(packet));
    }

    @JavascriptInterface
    public void udpClear() {
        peers.clear();
    }

    @JavascriptInterface
    public String storageRead(String namespace) throws IOException {
        // Each call builds a fresh SecureStore for the namespace; the tests show that bad
        // namespaces are refused from there.
        return new SecureStore(this, namespace).read();
    }

    @JavascriptInterface
    public boolean storageWrite(String namespace, String json) throws IOException {
        return new SecureStore(this, namespace).write(json);
    }

    /** Downloads and checks the package, loads its class and hands it a Host; it replaces one of the same id. */
    @JavascriptInterface
    public void extensionPrepare(String id, String url, String sha256, String className) throws Exception {
        // A new random name on every prepare, so a replacement never writes over the file its
        // predecessor was loaded from.
        File file = new File(getDir("extensions", MODE_PRIVATE), UUID.randomUUID() + ".jar");
        // fetch deletes the file and throws on a hash mismatch, so a package that fails its check
        // is never loaded.
        updater.fetch(url, sha256, file);
        // Android refuses to load code from a writable file.
        file.setReadOnly();
        // The app's class loader is the parent, so NativeExtension resolves to the app's own class
        // and the cast below works.
        ClassLoader loader = new DexClassLoader(file.getPath(), getCodeCacheDir().getPath(), null, getClassLoader());
        NativeExtension extension = (NativeExtension) loader.loadClass(className).getDeclaredConstructor().newInstance();
        // initialize runs on the calling thread before registration; the Host ties the extension's
        // later events to this id.
        extension.initialize(this, new Host(id));
        main.post(() -> {
            // Registration runs on main, in order with attach and detach, which read content
            // there. Any old extension with the id is closed only after the new one is in the map.
            NativeExtension replaced = extensions.put(id, extension);
            if (replaced != null) replaced.close();
            if (content != null) extension.attach(content);
        });
    }

    @JavascriptInterface
    public Object extensionCall(String id, String function, String arguments, String metadata) throws Exception {
        // An extension still being prepared is not in the map yet, so a call to it fails as not
        // loaded.
        NativeExtension extension = extensions.get(id);
        if (extension == null) throw new IllegalArgumentException("扩展未加载");
        return extension.call(function, new JSONArray(arguments), new JSONObject(metadata));
    }

    /** One connection and what it has reported: the server channel is healthy from connected until closed. */
    private final class Server implements TcpClient.Listener {
        final GameConnection client;
        /**
         * Written by the client's callbacks and read through Host.healthy on other threads.
         */
        volatile boolean ready;

        Server(JSONObject identity) {
            client = new TcpClient(identity, this);
        }

        @Override
        public void onStatus(String message) {
            event("status", "message", message);
        }

        @Override
        public void onConnected() {
            ready = true;
            event("connected");
        }

        @Override
        public void onPacket(WireProtocol.Packet packet) {
            // Unclaimed server packets reach the page as Base64 of the plain frame, the same form
            // send() takes.
            if (!offer("server", packet)) event("packet", "data", Base64.getEncoder().encodeToString(WireProtocol.plain(packet)));
        }

        @Override
        public void onLatency(long milliseconds) {
            event("latency", "milliseconds", milliseconds);
        }

        @Override
        public void onClosed(String reason) {
            ready = false;
            event("closed", "reason", reason);
        }
    }

    /**
     * One Host per extension, bound to its id.
     */
    private final class Host implements NativeExtension.Host {
        private final String id;

        Host(String id) {
            this.id = id;
        }

        @Override
        public boolean send(String channel, NativeExtension.Packet packet) {
            WireProtocol.Packet wire = new WireProtocol.Packet(packet.type, packet.control, packet.body);
            // "server" means the TCP connection; any other channel string is taken as a peer id
            // and gets the plain frame bytes.
            return channel.equals("server") ? sendToServer(wire) : peers.send(channel, WireProtocol.plain(wire));
        }

        @Override
        public boolean healthy(String channel) {
            Server current = server;
            // The server channel counts as healthy only between onConnected and onClosed of the
            // current connection.
            return channel.equals("server") ? current != null && current.ready : peers.healthy(channel);
        }

        @Override
        public void permission(String name) {
            // Only the microphone permission is acted on; other names are ignored.
            if (name.equals(Manifest.permission.RECORD_AUDIO)) requestMicrophone();
        }

        @Override
        public void event(JSONObject payload) {
            // The extension's payload is nested under its id, so the page can tell extensions
            // apart.
            GameService.this.event("extension", "id", id, "payload", payload);
        }
    }
}
