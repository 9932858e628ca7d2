/*
 * Keeps encrypted UDP links to up to 16 peers over one shared datagram socket. A daemon receiver
 * thread tries each peer's session on every incoming datagram. It answers pings, measures pongs,
 * reassembles chunked messages, and passes other packets to a pluggable handler or emits them as
 * events. A timer probes peers and reports readiness, latency, loss and jitter. All outbound work
 * runs on one sender thread, and each task carries the generation current when it was queued, so
 * clear() or close() drops stale work. A peer must be added through open() and must answer a probe
 * before send() accepts data for it.
 */
package com.renrilio.client;

import com.renrilio.protocol.UdpSession;
import com.renrilio.protocol.WireProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UdpPeer implements AutoCloseable {
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * One worker with a 64-slot queue; when the queue is full, execute() catches the rejection and
     * returns false, so callers never block.
     */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64));
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final Consumer<JSONObject> events;
    private final DatagramSocket socket;
    private final Object lifecycle = new Object();
    /**
     * The default handler consumes nothing, so every data packet is emitted as a peerPacket event.
     */
    private volatile BiPredicate<String, WireProtocol.Packet> packetHandler = (peerId, packet) -> false;
    /**
     * Incremented by clear(); tasks compare the value they captured to detect that they are stale.
     */
    private volatile int generation;
    private volatile boolean closed;

    private static JSONObject event(String type) {
        try {
            return new JSONObject().put("type", type);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public UdpPeer(Consumer<JSONObject> events) throws SocketException {
        this.events = events;
        socket = new DatagramSocket();
        // The one-second timeout lets the receive loop wake up regularly and notice the closed
        // flag.
        socket.setSoTimeout(1000);
        Thread receiver = new Thread(this::receive, "cyber-udp");
        receiver.setDaemon(true);
        receiver.start();
        // The first tick runs after 200 ms, and each later tick starts 600 ms after the previous
        // one ends.
        timer.scheduleWithFixedDelay(this::tick, 200, 600, TimeUnit.MILLISECONDS);
    }

    private void emit(JSONObject event) {
        if (!closed) {
            events.accept(event);
        }
    }

    public void packetHandler(BiPredicate<String, WireProtocol.Packet> packetHandler) {
        this.packetHandler = packetHandler;
    }

    public boolean healthy(String id) {
        Peer peer = peers.get(id);
        // Healthy means ready, loss below 0.20, jitter below 100 ms and fewer than 12 queued
        // sender tasks; a loss of exactly 0.20 already fails.
        return peer != null && peer.ready && peer.loss < .20 && peer.jitter < 100 && sender.getQueue().size() < 12;
    }

    public void register(String host, int port, String clientId, String ticket) {
        // Captured so that a clear() during the slow lookups below suppresses the udpLocal event.
        int current = generation;
        execute(() -> {
            try {
                byte[] request = WireProtocol.plain(new WireProtocol.Packet(
                        16, "op:210\n".getBytes(StandardCharsets.UTF_8),
                        new JSONObject().put("clientId", clientId).put("ticket", ticket).toString().getBytes(StandardCharsets.UTF_8)));
                InetAddress address = InetAddress.getByName(host);
                socket.send(new DatagramPacket(request, request.length, address, port));
                // Publish the local IPv4 addresses as direct connection candidates.
                JSONArray candidates = new JSONArray();
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress candidate = addresses.nextElement();
                        // Caps the list at 16 addresses, each paired with this socket's own local
                        // port.
                        if (candidate instanceof Inet4Address && !candidate.isLoopbackAddress() && candidates.length() < 16)
                            candidates.put(new JSONObject().put("ip", candidate.getHostAddress()).put("port", socket.getLocalPort()));
                    }
                }
                if (current == generation) emit(event("udpLocal").put("candidates", candidates));
            } catch (Exception ignored) {
            }
        });
    }

    public void open(JSONObject endpoint) {
        // Sessions built for an older generation are closed instead of registered; see the
        // lifecycle block below.
        int current = generation;
        execute(() -> {
            try {
                String peerId = endpoint.getString("peerId");
                // Precedence makes this reject a malformed id, or a new id once 16 peers exist; an
                // id that is already known may still be replaced.
                if (!peerId.matches("[0-9a-f]{32}") || !peers.containsKey(peerId) && peers.size() >= 16) return;
                String context = endpoint.getString("context");
                Peer existing = peers.get(peerId);
                // Reopening with the same context keeps the live session; a different context
                // builds a new session that replaces the old one.
                if (existing != null && existing.context.equals(context)) return;
                JSONArray published = endpoint.getJSONArray("candidates");
                List<InetSocketAddress> candidates = new ArrayList<>();
                // At most 24 published entries are read; bad host strings and out-of-range ports
                // are skipped, and duplicate addresses are kept once.
                for (int index = 0; index < Math.min(24, published.length()); index++) {
                    JSONObject candidate = published.getJSONObject(index);
                    String host = candidate.getString("ip");
                    int port = candidate.getInt("port");
                    if (host.matches("[0-9a-fA-F:.]+") && port >= 1 && port <= 65535) {
                        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
                        if (!candidates.contains(address)) candidates.add(address);
                    }
                }
                byte[] master = Base64.getDecoder().decode(endpoint.getString("master"));
                Peer peer = new Peer(peerId, context, new UdpSession(context, master, endpoint.getBoolean("initiator")), candidates);
                // Zeroes this decoded buffer once the session has been constructed from it.
                Arrays.fill(master, (byte) 0);
                // Locked against clear(), so a peer cannot be registered after its generation was
                // cleared; a replaced peer's session is closed here.
                synchronized (lifecycle) {
                    if (closed || current != generation) {
                        peer.session.close();
                        return;
                    }
                    Peer replaced = peers.put(peerId, peer);
                    if (replaced != null) replaced.session.close();
                }
            } catch (Exception ignored) {
            }
        });
    }

    public boolean send(String peerId, byte[] packet) {
        Peer peer = peers.get(peerId);
        // true only means the packet was queued; false covers an unknown or unready peer, no
        // confirmed address, over 28,800 bytes, budget exhaustion, or a full or closed sender.
        if (peer == null || !peer.ready || peer.remote == null || packet.length > 28_800) return false;
        // Per-peer byte budget, reset every second.
        synchronized (peer) {
            long now = System.currentTimeMillis();
            if (now - peer.budgetAt >= 1000) {
                peer.budgetAt = now;
                peer.sent = 0;
            }
            // Example: with 250,000 bytes already counted this second, a 10,000-byte packet would
            // reach 260,000 and is refused; accepted bytes count even if the task later drops the
            // packet.
            if (peer.sent + packet.length > 256_000) return false;
            peer.sent += packet.length;
        }
        long queuedAt = System.nanoTime();
        return execute(() -> {
            try {
                WireProtocol.Packet original = WireProtocol.plain(WireProtocol.decode(packet));
                // Non-64 packets are dropped, and so are packets marked discard:1 that waited more
                // than 200 ms in the queue.
                if (original.type != 64
                        || "1".equals(WireProtocol.control(original.control).get("discard")) && System.nanoTime() - queuedAt > TimeUnit.MILLISECONDS.toNanos(200)) return;
                // 28 bytes of headroom are reserved, so encoded packets up to 1172 bytes go out as
                // one datagram using the decoded packet.
                if (packet.length + 28 <= 1200) {
                    sendPacket(peer, original, peer.remote);
                    return;
                }
                // Too large for one datagram: split into chunks reassembled by the receiver.
                String message = UUID.randomUUID().toString().replace("-", "");
                int chunkSize = 900;
                // Ceiling division: a 2,000-byte packet gives 3 chunks of 900, 900 and 200 bytes.
                // The 28,800-byte limit caps this at 32 chunks, the most reassemble() accepts.
                int count = (packet.length + chunkSize - 1) / chunkSize;
                for (int index = 0; index < count; index++) {
                    byte[] fragmentControl = ("transport:chunk\nmessage:" + message + "\npart:" + index + "\ncount:" + count + "\n").getBytes(StandardCharsets.UTF_8);
                    int start = index * chunkSize;
                    sendPacket(peer, new WireProtocol.Packet(64, fragmentControl,
                            Arrays.copyOfRange(packet, start, Math.min(packet.length, start + chunkSize))), peer.remote);
                }
            } catch (Exception error) {
                // Marks the peer unready until the next tick recomputes readiness from the last
                // pong time.
                peer.ready = false;
            }
        });
    }

    private boolean execute(Runnable task) {
        if (closed) return false;
        int current = generation;
        try {
            sender.execute(() -> {
                // Re-checked at run time, because close() or clear() may have happened while the
                // task waited in the queue.
                if (!closed && current == generation) task.run();
            });
            return true;
        } catch (RejectedExecutionException expected) {
            return false;
        }
    }

    private void sendPacket(Peer peer, WireProtocol.Packet packet, InetSocketAddress destination) throws Exception {
        // Skips a peer object that has been replaced or cleared, so its old session never sends.
        if (destination == null || closed || peers.get(peer.id) != peer) return;
        byte[] bytes = peer.session.encrypt(packet);
        socket.send(new DatagramPacket(bytes, bytes.length, destination));
    }

    private void tick() {
        if (closed) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Peer peer : peers.values()) {
            // Ready means a valid pong arrived within the last 4 seconds.
            boolean ready = now - peer.pongAt < 4_000;
            // A status event is sent when readiness changes, and otherwise at least every 2
            // seconds; queuedMs estimates 20 ms per queued task.
            if (peer.ready != ready || now - peer.reportAt > 2_000) {
                peer.ready = ready;
                peer.reportAt = now;
                try {
                    emit(event("peer").put("peerId", peer.id).put("context", peer.context).put("ready", ready).put("latency", peer.latency)
                            .put("loss", peer.loss).put("jitter", peer.jitter).put("queued", sender.getQueue().size()).put("queuedMs", sender.getQueue().size() * 20));
                } catch (JSONException ignored) {
                }
            }
            execute(() -> {
                try {
                    // A ready peer is probed only on its confirmed address; otherwise every
                    // published candidate is probed to find a working path.
                    if (peer.ready && peer.remote != null) {
                        probe(peer, peer.remote);
                    } else {
                        for (InetSocketAddress address : peer.candidates) probe(peer, address);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    private void probe(Peer peer, InetSocketAddress address) throws Exception {
        long sentAt = System.nanoTime();
        // An unanswered earlier probe to the active address counts as loss.
        if (peer.probes.put(address, sentAt) != null && address.equals(peer.remote)) {
            peer.loss = peer.loss * .8 + .2;
        }
        // The 8-byte send timestamp is echoed back in the pong and matched against this map.
        byte[] body = ByteBuffer.allocate(Long.BYTES).putLong(sentAt).array();
        sendPacket(peer, new WireProtocol.Packet(64, "transport:ping\n".getBytes(StandardCharsets.UTF_8), body), address);
    }

    private void receive() {
        // One spare byte so oversized datagrams can be detected and dropped.
        byte[] buffer = new byte[1201];
        while (!closed) {
            try {
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                // Filling all 1201 bytes means the datagram was larger than 1200 bytes and was
                // truncated.
                if (received.getLength() > 1200) continue;
                InetSocketAddress source = new InetSocketAddress(received.getAddress(), received.getPort());
                // Datagrams carry no peer id, so each peer's session tries to decrypt; null or an
                // exception moves on to the next peer.
                for (Peer peer : peers.values()) {
                    try {
                        WireProtocol.Packet packet = peer.session.decrypt(buffer, received.getLength());
                        if (packet == null) continue;
                        // Once a session decrypts the packet, the search stops for non-64 types or
                        // a peer that was replaced meanwhile.
                        if (packet.type != 64 || peers.get(peer.id) != peer) break;
                        Map<String, String> control = WireProtocol.control(packet.control);
                        String transport = control.get("transport");
                        if ("ping".equals(transport)) {
                            if (packet.body.length == 8) {
                                execute(() -> {
                                    try {
                                        sendPacket(peer, new WireProtocol.Packet(64,
                                                "transport:pong\n".getBytes(StandardCharsets.UTF_8), packet.body), source);
                                        // A ping from an unknown address is probed back, up to 32
                                        // outstanding probes, so a matching pong can move the peer
                                        // to the new address.
                                        if (!source.equals(peer.remote) && !peer.probes.containsKey(source) && peer.probes.size() < 32) probe(peer, source);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                            break;
                        }
                        if ("pong".equals(transport)) {
                            if (packet.body.length == 8) {
                                long sentAt = ByteBuffer.wrap(packet.body).getLong();
                                long latency = System.nanoTime() - sentAt;
                                Long expected = peer.probes.get(source);
                                // A pong counts only if it echoes the outstanding probe for that
                                // exact address and took under 4 s. Example: last latency 40 ms,
                                // now 60 ms and jitter 0 gives jitter 4.
                                if (expected != null && expected == sentAt && latency >= 0 && latency < TimeUnit.SECONDS.toNanos(4)) {
                                    peer.probes.remove(source, sentAt);
                                    long milliseconds = TimeUnit.NANOSECONDS.toMillis(latency);
                                    peer.jitter = peer.jitter * .8 + Math.abs(milliseconds - peer.latency) * .2;
                                    peer.loss *= .8;
                                    // The address that answered becomes the peer's active address
                                    // for all later sends.
                                    peer.remote = source;
                                    peer.pongAt = System.currentTimeMillis();
                                    peer.latency = milliseconds;
                                }
                            }
                            break;
                        }
                        // Chunks and data are accepted only from a ready peer and only from its
                        // active address.
                        if (!peer.ready || !source.equals(peer.remote)) break;
                        if ("chunk".equals(transport)) {
                            reassemble(peer, control, packet.body);
                            break;
                        }
                        // A handler that returns true consumes the packet; otherwise its plain
                        // form is emitted.
                        if (!packetHandler.test(peer.id, packet)) deliver(peer, WireProtocol.plain(packet));
                        break;
                    } catch (Exception ignored) {
                    }
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception error) {
                // Closing the socket makes receive() throw; the loop exits once closed is set, and
                // otherwise keeps going.
                if (!closed) continue;
                return;
            }
        }
    }

    /**
     * Runs only on the receiver thread, which is why the per-peer fragment map is an
     * unsynchronized HashMap. A missing part or count makes parseInt throw, and the caller's catch
     * drops the chunk.
     */
    private void reassemble(Peer peer, Map<String, String> control, byte[] data) throws Exception {
        String message = control.get("message");
        int index = Integer.parseInt(control.get("part"));
        int count = Integer.parseInt(control.get("count"));
        if (message == null || !message.matches("[0-9a-f]{32}") || count < 1 || count > 32 || index < 0 || index >= count || data.length > 900) return;
        long now = System.currentTimeMillis();
        // On each chunk, assemblies older than 2 seconds are purged, so lost chunks do not hold
        // slots for long.
        peer.fragments.entrySet().removeIf(entry -> now - entry.getValue().created > 2_000);
        Assembly assembly = peer.fragments.get(message);
        if (assembly == null) {
            // At most 8 messages per peer may be in flight; chunks for further new messages are
            // dropped.
            if (peer.fragments.size() >= 8) return;
            assembly = new Assembly(count);
            peer.fragments.put(message, assembly);
        }
        // Chunks whose count differs from the first one seen, and duplicate parts, are ignored so
        // the byte totals stay consistent.
        if (assembly.parts.length != count || assembly.parts[index] != null) return;
        assembly.parts[index] = data;
        assembly.received++;
        assembly.bytes += data.length;
        // Exceeding the byte cap discards the whole message.
        if (assembly.bytes > 69677) {
            peer.fragments.remove(message);
            return;
        }
        if (assembly.received != count) return;
        byte[] original = new byte[assembly.bytes];
        int offset = 0;
        // Parts are joined in index order, whatever order they arrived in.
        for (byte[] part : assembly.parts) {
            System.arraycopy(part, 0, original, offset, part.length);
            offset += part.length;
        }
        peer.fragments.remove(message);
        WireProtocol.Packet packet = WireProtocol.plain(WireProtocol.decode(original));
        // The joined bytes are the original encoded packet, so they are decoded again and only
        // type 64 is passed on.
        if (packet.type == 64 && !packetHandler.test(peer.id, packet)) deliver(peer, original);
    }

    private void deliver(Peer peer, byte[] packet) throws JSONException {
        // Nothing is emitted for a peer that was replaced or cleared while the packet was being
        // handled.
        if (peers.get(peer.id) == peer)
            emit(event("peerPacket").put("peerId", peer.id).put("context", peer.context).put("data", Base64.getEncoder().encodeToString(packet)));
    }

    public void clear() {
        synchronized (lifecycle) {
            // Bumping the generation first makes queued and in-progress tasks treat themselves as
            // stale; the queue is then emptied and every session closed.
            generation++;
            sender.getQueue().clear();
            for (Peer peer : peers.values()) peer.session.close();
            peers.clear();
        }
    }

    @Override
    public void close() {
        // Setting closed first stops events and new tasks; closing the socket then wakes the
        // receiver thread so it can exit.
        closed = true;
        socket.close();
        timer.shutdownNow();
        sender.shutdownNow();
        clear();
    }

    /**
     * The volatile fields are written by the receiver and read by the timer and sender threads.
     * The sent count and budgetAt are guarded by the peer's monitor, and reportAt is touched only
     * by the timer.
     */
    private static final class Peer {
        final String id;
        final String context;
        final UdpSession session;
        final List<InetSocketAddress> candidates;
        final Map<String, Assembly> fragments = new HashMap<>();
        /**
         * Maps each probed address to the nanoTime of its outstanding probe; a matching pong
         * removes the entry.
         */
        final Map<InetSocketAddress, Long> probes = new ConcurrentHashMap<>();
        volatile InetSocketAddress remote;
        volatile boolean ready;
        volatile long pongAt;
        volatile long latency;
        volatile double loss;
        volatile double jitter;
        long reportAt;
        long probesSent;
        long probesReceived;
        int sent;
        long budgetAt = System.currentTimeMillis();

        Peer(String id, String context, UdpSession session, List<InetSocketAddress> candidates) {
            this.id = id;
            this.context = context;
            this.session = session;
            this.candidates = candidates;
        }
    }

    /**
     * Holds the chunks of one message by index, with the arrival count and byte total used to
     * detect completion and enforce the size cap.
     */
    private static final class Assembly {
        final byte[][] parts;
        final long created = System.currentTimeMillis();
        int received;
        int bytes;

        Assembly(int count) {
            parts = new byte[count][];
        }
    }
}
