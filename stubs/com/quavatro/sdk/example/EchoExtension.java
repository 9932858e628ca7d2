package com.quavatro.sdk.example;

import android.Manifest;
import android.content.Context;
import android.widget.FrameLayout;

import com.quavatro.sdk.NativeExtension;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's example extension for plug-in authors (a stand-in: real extensions come from their
 * own packages). It answers "echo" and "microphone" calls, takes the packets whose control holds
 * "to:example" and sends them back with "from:example" on the channel they came from, and raises
 * an event for each lifecycle callback.
 */
public final class EchoExtension implements NativeExtension {
    private Host host;

    @Override
    public void initialize(Context context, Host host) {
        this.host = host;
    }

    @Override
    public void attach(FrameLayout root) {
        event("attached", true);
    }

    @Override
    public void detach() {
        event("attached", false);
    }

    @Override
    public void foreground(boolean active) {
        event("foreground", active);
    }

    @Override
    public Object call(String function, JSONArray arguments, JSONObject metadata) {
        if (function.equals("echo")) return arguments;
        if (!function.equals("microphone")) throw new IllegalArgumentException("unknown function: " + function);
        host.permission(Manifest.permission.RECORD_AUDIO);
        return true;
    }

    @Override
    public boolean receive(String channel, Packet packet) {
        if (!new String(packet.control, StandardCharsets.UTF_8).contains("to:example\n")) return false;
        event("received", channel + (host.healthy(channel) ? " (healthy)" : " (not healthy)"));
        host.send(channel, new Packet(packet.type, "from:example\n".getBytes(StandardCharsets.UTF_8), packet.body));
        return true;
    }

    @Override
    public void permission(String name, boolean granted) {
        event(name, granted);
    }

    @Override
    public void close() {}

    private void event(String key, Object value) {
        try {
            host.event(new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
