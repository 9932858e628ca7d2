/*
 * Holds the three keys that KeyExchange derives and uses them to seal and open frames.
 * Per-direction counters supply each frame's GCM nonce, while the connect key uses a random nonce
 * for the single connect payload. Every public method synchronizes on the session, so senders and
 * receivers share the counters and the closed flag under one lock. After close every call throws.
 */
package com.renrilio.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted TCP session: AES-256-GCM with one key per direction. A sealed frame's header is
 * its associated data and its sequence is the nonce, so each side accepts exactly the next frame
 * in order and refuses replays, reordering and tampering.
 */
public final class SecureSession {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Stored without copying; close zeroes these arrays in place.
     */
    private final byte[] sendKey, receiveKey, connectKey;
    /**
     * Frames sealed and opened so far; each value is also that direction's next nonce.
     */
    private long sent, received;
    private boolean closed;

    SecureSession(byte[] sendKey, byte[] receiveKey, byte[] connectKey) {
        this.sendKey = sendKey;
        this.receiveKey = receiveKey;
        this.connectKey = connectKey;
    }

    static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }

    private static byte[] nonce(long sequence) {
        // Four zero bytes, then the sequence as 8 big-endian bytes: sequence 1 gives eleven zero
        // bytes followed by 01.
        return ByteBuffer.allocate(12).putLong(4, sequence).array();
    }

    /** Seals the connect frame's user data: 12-byte nonce, ciphertext and 16-byte tag, bound to the connect header. */
    public synchronized byte[] sealConnect(byte[] header, byte[] userData) throws IOException, GeneralSecurityException {
        open();
        byte[] nonce = new byte[12];
        // The connect key has no counter, so a random nonce travels in front of the ciphertext.
        RANDOM.nextBytes(nonce);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, connectKey, nonce);
        cipher.updateAAD(header);
        return WireProtocol.join(new byte[][] {nonce, cipher.doFinal(userData)});
    }

    /** The server's side of {@link #sealConnect}. */
    public synchronized byte[] openConnect(byte[] header, byte[] sealed) throws IOException, GeneralSecurityException {
        open();
        // Anything shorter than the 12-byte nonce plus the 16-byte tag cannot be opened.
        if (sealed.length < 12 + 16) throw new IOException("连接数据无效");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, connectKey, Arrays.copyOf(sealed, 12));
        cipher.updateAAD(header);
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    public synchronized byte[] encrypt(WireProtocol.Packet packet) throws IOException, GeneralSecurityException {
        open();
        byte[] inner = WireProtocol.plain(packet);
        // The header declares an empty control part and a body of inner length plus 16 for the GCM
        // tag. Because it is the associated data, changing any header byte makes opening fail.
        byte[] header = WireProtocol.header(WireProtocol.SEALED, 0, sent, 0, inner.length + 16);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, sendKey, nonce(sent++));
        cipher.updateAAD(header);
        return WireProtocol.join(new byte[][] {header, cipher.doFinal(inner)});
    }

    public synchronized WireProtocol.Packet decrypt(WireProtocol.Frame frame) throws IOException, GeneralSecurityException {
        open();
        // Only the frame numbered exactly as expected is accepted; a dropped, repeated or
        // reordered frame fails here.
        if (frame.flags() != WireProtocol.SEALED || frame.sequence() != received) throw new IOException("加密帧无效或顺序错误");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, receiveKey, nonce(received));
        cipher.updateAAD(frame.header());
        byte[] inner = cipher.doFinal(frame.body());
        // The counter moves only after the tag checks, so a frame that fails to open does not use
        // up a number.
        received++;
        // The decrypted content must itself be a whole plain frame.
        return WireProtocol.plain(WireProtocol.decode(inner));
    }

    private void open() throws IOException {
        if (closed) throw new IOException("加密会话已关闭");
    }

    public synchronized void close() {
        closed = true;
        Arrays.fill(sendKey, (byte) 0);
        Arrays.fill(receiveKey, (byte) 0);
        Arrays.fill(connectKey, (byte) 0);
    }
}
