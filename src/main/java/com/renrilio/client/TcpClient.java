/*
 * Runs one encrypted session over a single TCP socket. connect starts a reader thread that
 * resolves the host, connects, performs the handshake, then decrypts frames in a loop and passes
 * them to the Listener. A single-thread writer executor serializes outgoing packets, while a
 * scheduled watchdog enforces timeouts and queues a ping every 5 seconds. The ready and closed
 * flags, the session and the timestamps are shared by these threads, and every failure path goes
 * through stop, whose shutdown runs once. An instance connects at most once, and close ends it for
 * good.
 */
package com.renrilio.client;

import com.renrilio.protocol.KeyExchange;
import com.renrilio.protocol.SecureSession;
import com.renrilio.protocol.WireProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Single-socket transport. */
public final class TcpClient implements GameConnection {
    /**
     * onStatus, onConnected, onPacket and onClosed are called from the reader thread, and
     * onLatency from whichever thread runs receive; only onClosed must be implemented.
     */
    public interface Listener {
        default void onStatus(String message) {}
        default void onConnected() {}
        default void onPacket(WireProtocol.Packet packet) {}
        default void onLatency(long milliseconds) {}
        void onClosed(String reason);
    }

    private final Listener listener;
    private final JSONObject identity;
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    /**
     * Caps queued outgoing packets at 128; send takes one permit per packet and the writer task
     * gives it back.
     */
    private final Semaphore outstanding = new Semaphore(128);
    /**
     * Separate cap of 8 queued packets that may be dropped when stale.
     */
    private final Semaphore discardable = new Semaphore(8);
    private final AtomicBoolean closed = new AtomicBoolean(), started = new AtomicBoolean();
    private final Socket socket = new Socket();
    private volatile SecureSession session;
    private OutputStream output;
    private volatile boolean ready;
    /**
     * pingAt and lastPong are wall-clock milliseconds; writeStarted is a nanoTime stamp, 0 while
     * no write is in progress.
     */
    private volatile long pingAt, lastPong, writeStarted;
    /**
     * Names the current stage in timeout and error messages; only the reader thread changes it.
     */
    private volatile String phase = "域名解析";
    /**
     * Set only inside stop under the closed lock, then read by the reader's finally block for
     * onClosed.
     */
    private String reason = "服务端连接已关闭";

    public TcpClient(JSONObject identity, Listener listener) {
        this.identity = identity;
        this.listener = listener;
    }

    @Override
    public void connect(String host, int port) {
        // A second connect, or a connect after close, does nothing.
        if (closed.get() || !started.compareAndSet(false, true)) return;
        // One 18-second budget, counted from this call, covers DNS lookup, TCP connect and the
        // handshake.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);
        watchdog.scheduleWithFixedDelay(() -> {
            // Enforces the connect/handshake deadline, heartbeat timeout and write timeout.
            if (!ready && System.nanoTime() > deadline) stop("服务端" + phase + "超时（连接和握手最多 18 秒），正在尝试重连");
            else if (ready && System.currentTimeMillis() - lastPong > 15000) stop("服务端心跳响应超时（15 秒），正在尝试重连");
            else if (writeStarted != 0 && System.nanoTime() - writeStarted > TimeUnit.SECONDS.toNanos(5)) stop("服务端消息发送超时（5 秒），正在尝试重连");
        }, 1, 1, TimeUnit.SECONDS);
        reader.execute(() -> {
            try {
                InetSocketAddress destination = new InetSocketAddress(host, port); // DNS + connect are inside watchdog deadline
                phase = "TCP 连接"; socket.connect(destination, 8000);
                // A 10-second read timeout applies during the handshake and is raised to 20
                // seconds once ready.
                socket.setTcpNoDelay(true); socket.setSoTimeout(10000);
                output = new BufferedOutputStream(socket.getOutputStream());
                InputStream input = new BufferedInputStream(socket.getInputStream());
                phase = "加密握手"; listener.onStatus("正在进行服务端加密握手…"); handshake(input);
                // If stop ran during the handshake, onConnected is skipped.
                if (closed.get()) return;
                // Resetting lastPong starts the 15-second heartbeat window now; the 20-second
                // socket timeout is longer, so a silent server is normally caught by the watchdog
                // first.
                ready = true; phase = "通信读取"; lastPong = System.currentTimeMillis(); socket.setSoTimeout(20000); listener.onConnected();
                // Pings go through the writer so they never interleave with other writes; they
                // take no outstanding permit, and rejection after shutdown is ignored.
                watchdog.scheduleWithFixedDelay(() -> {
                    try {
                        writer.execute(() -> {
                            try {
                                // pingAt is recorded before sending; receive accepts only a pong
                                // that echoes this exact value, so a pong for an older ping is
                                // ignored.
                                pingAt = System.currentTimeMillis();
                                // 32: ping
                                writeSecure(new WireProtocol.Packet(32, new byte[0],
                                new JSONObject().put("pingId", Long.toString(pingAt)).put("sentAtMs", pingAt).toString().getBytes(StandardCharsets.UTF_8)));
                            } catch (Exception e) { stop(ConnectionErrors.describe(e, "心跳发送")); }
                        });
                    } catch (RejectedExecutionException ignored) {}
                }, 5, 5, TimeUnit.SECONDS);
                while (!closed.get()) {
                    WireProtocol.Frame frame = WireProtocol.read(input);
                    // A null frame means the server closed the stream.
                    if (frame == null) throw new EOFException();
                    receive(session.decrypt(frame));
                }
            } catch (Exception e) { stop(ConnectionErrors.describe(e, phase)); }
            finally { stop(reason); listener.onClosed(reason); }
        });
    }

    private void handshake(InputStream input) throws Exception {
        // Packet types: 1 client hello, 2 server hello, 3 connect, 4 ready
        byte[] hello = WireProtocol.plain(new WireProtocol.Packet(1, new byte[0], new byte[0]));
        // The client hello and server hello travel unencrypted; the server hello must be type 2
        // with empty control.
        writeRaw(hello); WireProtocol.Frame serverHelloFrame = required(input);
        WireProtocol.Packet serverHello = WireProtocol.plain(serverHelloFrame);
        if (serverHello.type != 2 || serverHello.control.length != 0) throw new IOException("SERVER_HELLO");
        KeyPair pair = KeyExchange.generateKeyPair(); byte[] publicKey = KeyExchange.hello(pair);
        byte[] userData = identity.toString().getBytes(StandardCharsets.UTF_8);
        // Only the 2-byte big-endian key length and the key are written; the remaining bytes stay
        // zero.
        byte[] control = new byte[2 + publicKey.length + 12 + 16 + userData.length];
        ByteBuffer.wrap(control).putShort((short) publicKey.length).put(publicKey);
        // Keeps the first publicKey.length + 19 bytes of the plain type-3 encoding as the header
        // that is both sent and hashed.
        byte[] connectHeader = Arrays.copyOf(WireProtocol.plain(new WireProtocol.Packet(3, new byte[0], control)), publicKey.length + 3 + 16);
        // The transcript digest binds key derivation to the exact hello, server hello and connect
        // header bytes.
        byte[] digest = KeyExchange.transcript(hello, serverHelloFrame.bytes(), connectHeader);
        session = KeyExchange.derive(true, pair, serverHello.body, publicKey, digest);
        // The identity JSON is sent only inside the sealed part, never in plain text.
        byte[] encryptedUser = session.sealConnect(connectHeader, userData);
        writeRaw(WireProtocol.join(new byte[][] {connectHeader, encryptedUser}));
        phase = "身份确认";
        WireProtocol.Packet result = session.decrypt(required(input));
        if (result.type != 4) throw new IOException("READY");
        boolean isOk = "1".equals(WireProtocol.control(result.control).get("ok"));
        if (isOk) lastPong = System.currentTimeMillis();
        ready = isOk;
        // The ready packet reaches the listener before a rejection is thrown, so a refusal's
        // details are visible.
        listener.onPacket(result);
        if (!ready) throw new IOException("Session rejected");
    }

    private static WireProtocol.Frame required(InputStream input) throws IOException {
        WireProtocol.Frame frame = WireProtocol.read(input);
        if (frame == null) throw new EOFException();
        return frame;
    }

    private void receive(WireProtocol.Packet p) throws Exception {
        // 33: pong
        if (p.type == 33) {
            // A pong whose sentAtMs differs from the latest ping returns early and is not
            // forwarded; for example, pings at 1000 and 6000 leave a late pong for 1000 dropped.
            if (new JSONObject(new String(p.body, StandardCharsets.UTF_8)).optLong("sentAtMs") != pingAt) return;
            lastPong = System.currentTimeMillis();
            listener.onLatency(lastPong - pingAt);
        }
        listener.onPacket(p);
    }

    @Override
    public boolean send(WireProtocol.Packet p) {
        long enqueued = System.nanoTime(); int maxAge;
        try {
            Map<String, String> metadata = WireProtocol.control(p.control);
            // Discardable packets get a maximum age: maxAgeMs defaults to 200 and is clamped to
            // 1..2000, so "5000" becomes 2000 and "0" becomes 1; a non-numeric value makes send
            // return false.
            maxAge = "1".equals(metadata.get("discard")) ? Math.max(1, Math.min(2_000, Integer.parseInt(metadata.getOrDefault("maxAgeMs", "200")))) : 0;
        } catch (Exception invalidMetadata) { return false; }
        // Discardable packets are refused once more than 96 of the 128 slots are in use or all 8
        // discardable permits are taken.
        if (maxAge > 0 && (!ready || closed.get() || outstanding.availablePermits() < 32 || !discardable.tryAcquire())) return false;
        // If the outstanding permit fails, the discardable permit just taken is returned before
        // refusing.
        if (!ready || closed.get() || !outstanding.tryAcquire()) { if (maxAge > 0) discardable.release(); return false; }
        // Age is checked when the writer runs, so a stale discardable packet is silently skipped
        // even though send already returned true.
        try { writer.execute(() -> { try { if (maxAge == 0 || System.nanoTime() - enqueued <= TimeUnit.MILLISECONDS.toNanos(maxAge)) writeSecure(p); } 
            catch (Exception e) { stop(ConnectionErrors.describe(e, "消息发送")); } finally { outstanding.release(); if (maxAge > 0) discardable.release(); } });
            return true; }
        catch (RejectedExecutionException ignored) { outstanding.release(); if (maxAge > 0) discardable.release(); return false; }
    }

    /**
     * The lock makes encrypting and writing one step, so frames reach the wire in the order they
     * were encrypted.
     */
    private synchronized void writeSecure(WireProtocol.Packet p) throws Exception { writeRaw(session.encrypt(p)); }

    private synchronized void writeRaw(byte[] bytes) throws IOException {
        if (closed.get()) throw new IOException("Closed");
        // The watchdog reads this stamp to stop a write stuck for over 5 seconds; finally clears
        // it even when the write throws.
        writeStarted = System.nanoTime();
        try { output.write(bytes); output.flush(); } finally { writeStarted = 0; }
    }

    /**
     * Idempotent. Closing the socket unblocks the reader's pending read, and shutdownNow
     * interrupts queued work. The lock on closed makes the reader's own stop wait until the
     * reason is set, so onClosed reports the reason of the stop that won.
     */
    private void stop(String why) {
        synchronized (closed) {
            if (closed.compareAndSet(false, true)) {
                // reason is set before the socket closes, so the reader sees it when its blocked
                // read fails.
                reason = why; ready = false;
                try { socket.close(); } catch (IOException ignored) {}
                watchdog.shutdownNow(); writer.shutdownNow(); reader.shutdownNow();
                // session stays null if stop runs before the handshake derives it.
                if (session != null) session.close();
            }
        }
    }

    /**
     * Stops with a fixed reason; the reader's finally still calls onClosed.
     */
    @Override public void close() { stop("连接已关闭"); }
}
