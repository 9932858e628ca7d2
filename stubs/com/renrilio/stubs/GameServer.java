/*
 * Binds TCP and UDP sockets on loopback, serves each accepted connection on its own daemon thread
 * and reads datagrams on another. A connection must open with a plain hello of type 1, which gets
 * a plain type 2 carrying the server's encoded EC key. The server then derives its responder
 * session from a transcript of both hellos plus the connect frame's header, length field and
 * client key. The verdict goes back sealed as type 4; after that, type 32 gets type 33 with the
 * same body. Only plain type-16 datagrams with op 210 register; undecodable ones are logged and
 * dropped.
 */
package com.renrilio.stubs;

import com.renrilio.protocol.KeyExchange;
import com.renrilio.protocol.SecureSession;
import com.renrilio.protocol.WireProtocol;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the game's server, which is not part of this project: on loopback it runs the
 * server side of the handshake with the project's own protocol classes, accepts (ok:1) only an
 * identity whose token is its own, answers pings with pongs, echoes every other packet, and logs
 * the UDP registrations it receives with their source address.
 * Run: GameServer TCP_PORT UDP_PORT TOKEN (0 picks a free port).
 */
public final class GameServer implements AutoCloseable {
    /** clientId to the address its UDP registration came from. */
    public final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final String token;

    public GameServer(int tcpPort, int udpPort, String token) throws Exception {
        this.token = token;
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        thread(this::accept);
        thread(this::receive);
        log("listening on TCP " + tcpPort() + " and UDP " + udpPort());
    }

    public static void main(String[] args) throws Exception {
        new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        Thread.currentThread().join();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    private static void thread(Runnable task) {
        Thread thread = new Thread(task, "game-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                thread(() -> serve(socket));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            WireProtocol.Frame hello = WireProtocol.read(in);
            if (hello == null || WireProtocol.plain(hello).type != 1) return;
            KeyPair pair = KeyExchange.generateKeyPair();
            byte[] key = KeyExchange.hello(pair);
            byte[] serverHello = WireProtocol.plain(new WireProtocol.Packet(2, new byte[0], key));
            out.write(serverHello);
            WireProtocol.Frame connect = WireProtocol.read(in);
            WireProtocol.Packet request = WireProtocol.plain(connect);
            // connect body: 2-byte key length, the client's key, then the sealed identity
            ByteBuffer body = ByteBuffer.wrap(request.body);
            byte[] clientKey = new byte[body.getShort()];
            body.get(clientKey);
            byte[] header = Arrays.copyOf(connect.bytes(), 17 + 2 + clientKey.length);
            SecureSession session = KeyExchange.derive(false, pair, clientKey, key, KeyExchange.transcript(hello.bytes(), serverHello, header));
            byte[] sealed = Arrays.copyOfRange(request.body, 2 + clientKey.length, request.body.length);
            JSONObject identity = new JSONObject(new String(session.openConnect(header, sealed), StandardCharsets.UTF_8));
            boolean accepted = token.equals(identity.optString("token"));
            log((accepted ? "accepted " : "refused ") + identity.optString("name", "identity") + " from " + socket.getRemoteSocketAddress());
            out.write(session.encrypt(new WireProtocol.Packet(4, (accepted ? "ok:1\n" : "ok:0\nreason:token\n").getBytes(StandardCharsets.UTF_8), new byte[0])));
            if (!accepted) return;
            for (WireProtocol.Frame frame; (frame = WireProtocol.read(in)) != null; ) {
                WireProtocol.Packet packet = session.decrypt(frame);
                boolean ping = packet.type == 32;
                log(ping ? "pong" : "echo packet of type " + packet.type + ", " + packet.body.length + " body bytes");
                out.write(session.encrypt(ping ? new WireProtocol.Packet(33, new byte[0], packet.body) : packet));
            }
            log("client closed");
        } catch (Exception e) {
            log("connection ended: " + e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                udp.receive(datagram);
                WireProtocol.Packet packet = WireProtocol.plain(WireProtocol.decode(Arrays.copyOf(buffer, datagram.getLength())));
                if (packet.type != 16 || !"210".equals(WireProtocol.control(packet.control).get("op"))) continue;
                String clientId = new JSONObject(new String(packet.body, StandardCharsets.UTF_8)).getString("clientId");
                registered.put(clientId, (InetSocketAddress) datagram.getSocketAddress());
                log("UDP register " + clientId + " from " + datagram.getSocketAddress());
            } catch (Exception e) {
                if (!udp.isClosed()) log("UDP datagram dropped: " + e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        tcp.close();
        udp.close();
    }
}
