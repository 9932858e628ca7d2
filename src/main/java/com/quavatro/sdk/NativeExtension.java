/*
 * Defines the contract between a host and a pluggable extension. Lifecycle methods hand the
 * extension a Context and Host, a FrameLayout to attach to, and its foreground state. call and
 * receive carry named JSON calls and channel packets into it, while Host carries packets,
 * permission requests and JSON events back out.
 */
package com.quavatro.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NativeExtension extends AutoCloseable {
    void initialize(final Context context, final Host host);

    void attach(final FrameLayout root);

    void detach();

    void foreground(final boolean active);

    Object call(final String function, final JSONArray arguments, final JSONObject metadata)
            throws Exception;

    boolean receive(final String channel, final Packet packet);

    void permission(final String name, final boolean granted);

    /**
     * Redeclaring close without a throws clause means callers, including try-with-resources, need
     * not handle checked exceptions from it.
     */
    @Override
    void close();

    /** Callbacks the extension uses to talk back to its host. */
    public interface Host {
        boolean send(final String channel, final Packet packet);

        boolean healthy(final String channel);

        void permission(final String name);

        void event(final JSONObject payload);
    }

    /** One transport frame: a type with control and body bytes. */
    public static final class Packet {
        public final int type;
        public final byte[] control;
        public final byte[] body;

        /**
         * Stores the given arrays by reference without copying, so later changes by the caller
         * show through.
         */
        public Packet(final int type, final byte[] control, final byte[] body) {
            this.type = type;
            this.control = control;
            this.body = body;
        }
    }
}
