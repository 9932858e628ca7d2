package com.renrilio.protocol;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Frames on the wire. Every frame starts with a 17-byte header: magic "RW", version, flags (0 plain,
 * 1 sealed), packet type, a 4-byte sequence, then the 4-byte lengths of the control and body parts
 * that follow it. A sealed frame carries its packet, encrypted, as its body.
 */
public final class WireProtocol {
    static final int HEADER = 17, PLAIN = 0, SEALED = 1;
    private static final int MAX_PART = 16 * 1024 * 1024;

    private WireProtocol() {}

    /** One transport frame: a type with control and body bytes. */
    public static final class Packet {
        public final int type;
        public final byte[] control;
        public final byte[] body;

        public Packet(int type, byte[] control, byte[] body) {
            this.type = type;
            this.control = control;
            this.body = body;
        }
    }

    /** One frame as it was read, header included. */
    public static final class Frame {
        private final byte[] bytes;

        private Frame(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] bytes() {
            return bytes.clone();
        }

        int flags() {
            return bytes[3];
        }

        int type() {
            return bytes[4] & 0xff;
        }

        long sequence() {
            return ByteBuffer.wrap(bytes, 5, 4).getInt() & 0xffffffffL;
        }

        byte[] header() {
            return Arrays.copyOf(bytes, HEADER);
        }

        byte[] control() {
            return Arrays.copyOfRange(bytes, HEADER, HEADER + length(9));
        }

        byte[] body() {
            return Arrays.copyOfRange(bytes, bytes.length - length(13), bytes.length);
        }

        private int length(int offset) {
            return ByteBuffer.wrap(bytes, offset, 4).getInt();
        }
    }

    static byte[] header(int flags, int type, long sequence, int control, int body) {
        return ByteBuffer.allocate(HEADER).put((byte) 'R').put((byte) 'W').put((byte) 1).put((byte) flags).put((byte) type)
                .putInt((int) sequence).putInt(control).putInt(body).array();
    }

    /** Checks a header and returns the length of the whole frame. */
    private static int size(byte[] header) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(header);
        if (in.get() != 'R' || in.get() != 'W' || in.get() != 1 || (in.get() & ~1) != 0) throw new IOException("帧头无效");
        int control = in.getInt(9), body = in.getInt(13);
        if (control < 0 || body < 0 || control > MAX_PART || body > MAX_PART) throw new IOException("帧长度无效");
        return HEADER + control + body;
    }

    /** Reads one frame; null at a clean end of stream, EOFException when the stream ends inside one. */
    public static Frame read(InputStream input) throws IOException {
        byte[] header = new byte[HEADER];
        int first = input.read();
        if (first < 0) return null;
        header[0] = (byte) first;
        fill(input, header, 1, HEADER - 1);
        byte[] bytes = Arrays.copyOf(header, size(header));
        fill(input, bytes, HEADER, bytes.length - HEADER);
        return new Frame(bytes);
    }

    private static void fill(InputStream input, byte[] target, int offset, int length) throws IOException {
        while (length > 0) {
            int count = input.read(target, offset, length);
            if (count < 0) throw new EOFException();
            offset += count;
            length -= count;
        }
    }

    /** One whole frame from its bytes. */
    public static Frame decode(byte[] bytes) throws IOException {
        if (bytes.length < HEADER || size(bytes) != bytes.length) throw new IOException("帧长度无效");
        return new Frame(bytes.clone());
    }

    public static byte[] plain(Packet packet) {
        return join(new byte[][] {header(PLAIN, packet.type, 0, packet.control.length, packet.body.length), packet.control, packet.body});
    }

    public static Packet plain(Frame frame) throws IOException {
        if (frame.flags() != PLAIN) throw new IOException("不是明文帧");
        return new Packet(frame.type(), frame.control(), frame.body());
    }

    /** Parses control bytes: {@code key:value} lines, each ended by a newline. */
    public static Map<String, String> control(byte[] control) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : new String(control, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon < 1) throw new IllegalArgumentException("控制行无效");
            values.put(line.substring(0, colon), line.substring(colon + 1));
        }
        return values;
    }

    public static byte[] join(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
