package com.renrilio.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** ECDH on P-256 over the handshake, with keys derived by HKDF-SHA256 from the handshake transcript. */
public final class KeyExchange {
    private KeyExchange() {}

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** The public key as it travels in the hello: X.509 encoded. */
    public static byte[] hello(KeyPair pair) {
        return pair.getPublic().getEncoded();
    }

    /** SHA-256 over the handshake frames, each prefixed by its length. */
    public static byte[] transcript(byte[]... frames) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] frame : frames) {
            digest.update(ByteBuffer.allocate(4).putInt(frame.length).array());
            digest.update(frame);
        }
        return digest.digest();
    }

    /**
     * Agrees a secret with the peer's public key and derives the session; the initiator is the
     * client, whose keys come first in the derivation on both sides.
     */
    public static SecureSession derive(boolean initiator, KeyPair pair, byte[] peerPublic, byte[] ownPublic, byte[] transcript)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerPublic)), true);
        byte[] shared = agreement.generateSecret();
        byte[] secret = WireProtocol.join(initiator ? new byte[][] {shared, ownPublic, peerPublic} : new byte[][] {shared, peerPublic, ownPublic});
        byte[] prk = hmac(transcript, secret);
        Arrays.fill(shared, (byte) 0);
        Arrays.fill(secret, (byte) 0);
        byte[] toServer = expand(prk, "client to server"), toClient = expand(prk, "server to client");
        SecureSession session = new SecureSession(initiator ? toServer : toClient, initiator ? toClient : toServer, expand(prk, "connect"));
        Arrays.fill(prk, (byte) 0);
        return session;
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** HKDF-Expand (RFC 5869) for one 32-byte block. */
    static byte[] expand(byte[] prk, String label) throws GeneralSecurityException {
        return hmac(prk, WireProtocol.join(new byte[][] {label.getBytes(StandardCharsets.UTF_8), {1}}));
    }
}
