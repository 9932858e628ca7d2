package com.renrilio.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * One peer's UDP session, keyed by HKDF from the shared master and the session context. A datagram
 * is a 12-byte nonce (a 4-byte tag naming the sender's direction of this session, then 8 random
 * bytes) and the AES-256-GCM sealed plain frame with its 16-byte tag: 28 bytes over the frame.
 */
public final class UdpSession {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] sendKey, receiveKey, sendTag, receiveTag;
    private volatile boolean closed;

    public UdpSession(String context, byte[] master, boolean initiator) throws GeneralSecurityException {
        byte[] prk = KeyExchange.hmac(context.getBytes(StandardCharsets.UTF_8), master);
        String own = initiator ? "initiator" : "responder", other = initiator ? "responder" : "initiator";
        sendKey = KeyExchange.expand(prk, "udp key " + own);
        receiveKey = KeyExchange.expand(prk, "udp key " + other);
        sendTag = Arrays.copyOf(KeyExchange.expand(prk, "udp tag " + own), 4);
        receiveTag = Arrays.copyOf(KeyExchange.expand(prk, "udp tag " + other), 4);
        Arrays.fill(prk, (byte) 0);
    }

    public byte[] encrypt(WireProtocol.Packet packet) throws IOException, GeneralSecurityException {
        if (closed) throw new IOException("UDP 会话已关闭");
        byte[] nonce = Arrays.copyOf(sendTag, 12);
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, nonce, 4, 8);
        return WireProtocol.join(new byte[][] {nonce, SecureSession.cipher(Cipher.ENCRYPT_MODE, sendKey, nonce).doFinal(WireProtocol.plain(packet))});
    }

    /** Null when the datagram is not for this session; throws when it is but does not open. */
    public WireProtocol.Packet decrypt(byte[] buffer, int length) throws IOException, GeneralSecurityException {
        if (closed || length < 28 || !Arrays.equals(receiveTag, Arrays.copyOf(buffer, 4))) return null;
        byte[] plain = SecureSession.cipher(Cipher.DECRYPT_MODE, receiveKey, Arrays.copyOf(buffer, 12)).doFinal(buffer, 12, length - 12);
        return WireProtocol.plain(WireProtocol.decode(plain));
    }

    public void close() {
        closed = true;
        Arrays.fill(sendKey, (byte) 0);
        Arrays.fill(receiveKey, (byte) 0);
    }
}
