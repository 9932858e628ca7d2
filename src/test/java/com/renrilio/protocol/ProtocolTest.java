/*
 * Checks the protocol layer without the app: sessions agreed through KeyExchange refuse altered
 * and replayed frames, framing and control parsing handle short or malformed input, and UDP
 * sessions open only their own peer's datagrams.
 */
package com.renrilio.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The protocol rules the game connection and the peers rest on. */
public class ProtocolTest {
    private static final WireProtocol.Packet PACKET = new WireProtocol.Packet(64, "a:1\n".getBytes(StandardCharsets.UTF_8), new byte[] {1, 2, 3});

    /** A client and a server session agreed over the same transcript. */
    private static SecureSession[] sessions() throws GeneralSecurityException {
        // Each side passes its own key pair, the other's hello, its own hello and the shared
        // transcript; the first argument marks the client, so pair[0] sends and pair[1] receives.
        KeyPair client = KeyExchange.generateKeyPair(), server = KeyExchange.generateKeyPair();
        byte[] transcript = KeyExchange.transcript(new byte[] {1}, new byte[] {2});
        return new SecureSession[] {
            KeyExchange.derive(true, client, KeyExchange.hello(server), KeyExchange.hello(client), transcript),
            KeyExchange.derive(false, server, KeyExchange.hello(client), KeyExchange.hello(server), transcript)};
    }

    @Test
    public void tamperedFrameIsRefused() throws Exception {
        SecureSession[] pair = sessions();
        byte[] frame = pair[0].encrypt(PACKET);
        // Flipping one bit of the final byte must make decrypt fail with a security exception.
        frame[frame.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> pair[1].decrypt(WireProtocol.decode(frame)));
    }

    @Test
    public void replayedFrameIsRefused() throws Exception {
        SecureSession[] pair = sessions();
        byte[] frame = pair[0].encrypt(PACKET);
        assertArrayEquals(PACKET.body, pair[1].decrypt(WireProtocol.decode(frame)).body);
        // Decrypting the same frame a second time fails with IOException, a different type from
        // the tamper case.
        assertThrows(IOException.class, () -> pair[1].decrypt(WireProtocol.decode(frame)));
    }

    @Test
    public void truncatedFrameEndsWithEof() throws Exception {
        byte[] frame = WireProtocol.plain(PACKET);
        // An empty stream is a clean end and gives null, while a frame one byte short throws
        // EOFException.
        assertNull(WireProtocol.read(new ByteArrayInputStream(new byte[0])));
        assertThrows(EOFException.class, () -> WireProtocol.read(new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 1))));
    }

    @Test
    public void controlLinesParse() {
        // Only the first colon splits a line, so message:a:b keeps a:b as its value.
        Map<String, String> control = WireProtocol.control("op:210\nmessage:a:b\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("210", control.get("op"));
        assertEquals("a:b", control.get("message"));
        assertThrows(IllegalArgumentException.class, () -> WireProtocol.control("novalue\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void udpSessionsTalkOnlyToTheirPeer() throws Exception {
        byte[] master = new byte[32];
        UdpSession initiator = new UdpSession("match", master, true), responder = new UdpSession("match", master, false);
        // A 1155-byte body with empty control comes out as exactly 1200 bytes, 45 more than the
        // body.
        byte[] datagram = initiator.encrypt(new WireProtocol.Packet(64, new byte[0], new byte[1172 - 17]));
        assertEquals(1200, datagram.length);
        assertEquals(1155, responder.decrypt(datagram, datagram.length).body.length);
        assertNull(new UdpSession("other", master, false).decrypt(datagram, datagram.length));
        // The two directions differ: a session cannot open its own datagrams.
        assertNull(initiator.decrypt(datagram, datagram.length));
        // Altering byte 40 of a datagram the responder accepts makes decrypt throw, unlike the
        // null given for the wrong context or direction.
        datagram[40] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> responder.decrypt(datagram, datagram.length));
    }
}
