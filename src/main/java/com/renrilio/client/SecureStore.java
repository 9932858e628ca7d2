/*
 * Keeps one JSON object per namespace in an AES-GCM encrypted file, using a 256-bit AES key kept
 * in the Android Keystore under an alias tied to the namespace. Each file holds a four-byte
 * header, a 12-byte IV, then the ciphertext with its 16-byte tag, and the header is also fed in as
 * associated data. Writes go through AtomicFile, and a null or "null" write removes both the file
 * and the key. read and write are synchronized on the instance, and every failure leaves as an
 * IOException with a fixed message rather than the cause.
 */
package com.renrilio.client;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Authenticated encrypted JSON storage backed by an Android Keystore key. */
final class SecureStore {
    /**
     * Limit on the UTF-8 size of the plaintext JSON: 256 * 1024 = 262144 bytes.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Every file must start with these bytes, and they are authenticated as GCM associated data,
     * so a changed header fails decryption.
     */
    private static final byte[] HEADER = {'C', 'W', 'S', 1};
    private static final String READ_ERROR = "插件存档无法读取或解密，请删除后重新保存";
    private static final String WRITE_ERROR = "插件存档保存失败，请检查本机存储";
    private final AtomicFile file;
    private final String alias;

    SecureStore(Context context, String namespace) {
        // path runs first as an argument, so a null or malformed namespace throws
        // IllegalArgumentException before namespace.equals is reached; "official.watch" gets a
        // fixed alias and every other namespace gets a prefixed one.
        this(path(context, namespace), namespace.equals("official.watch") ? "cyber-room.watch-save.v1" : "cyber-room.plugin." + namespace);
    }

    private static File path(Context c, String ns) {
        // Only these 1–200 characters are allowed, so a namespace can never contain a path
        // separator, and ':' becomes '+', which no namespace holds, so two never share a file.
        if (ns == null || !ns.matches("[a-zA-Z0-9_.:-]{1,200}")) throw new IllegalArgumentException("存储命名空间无效");
        // Files live under the no-backup directory, which Android leaves out of automatic backups.
        if (ns.equals("official.watch")) return new File(c.getNoBackupFilesDir(), "watch-save.enc");
        File dir = new File(c.getNoBackupFilesDir(), "plugin-secrets");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("无法创建存档目录");
        // For example, namespace "a:b" is stored as plugin-secrets/a+b.enc.
        return new File(dir, ns.replace(':', '+') + ".enc");
    }

    /**
     * Takes the file and alias as given, with none of the namespace checks.
     */
    SecureStore(File path, String alias) {
        this.file = new AtomicFile(path);
        this.alias = alias;
    }

    /** @param create Writes may create the key; reads never fail open. */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        ks.load(null);
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        // Called with false only from read, so a missing key ends the read instead of creating a
        // key that could never open the existing file.
        if (!create) throw new IOException(READ_ERROR);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Keystore GCM keys require randomized encryption by default, which is why write lets the
        // cipher choose the IV and reads it back afterwards.
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }

    private static void validate(String json) throws Exception {
        // Size is measured in UTF-8 bytes, not chars, matching what write encrypts.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException("插件存档超过大小限制");
        JSONTokener tokenizer = new JSONTokener(json);
        // The text must be exactly one JSON object; nextClean returns 0 only at end of input, so
        // "{} []" or an array such as "[1]" is rejected.
        if (!(tokenizer.nextValue() instanceof JSONObject) || tokenizer.nextClean() != 0) 
            throw new IOException("插件存档格式无效");
    }

    synchronized String read() throws IOException {
        try {
            // No file at all yields null; if only the .bak copy exists, AtomicFile.openRead
            // restores it from the backup.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return null;
            byte[] raw;
            byte[] plain = null;
            try (InputStream in = file.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Reading stops once the file would pass MAX_BYTES + 64 = 262208 bytes, so an
                    // oversized file is never fully buffered.
                    if (out.size() + count > MAX_BYTES + 64) throw new IOException(READ_ERROR);
                    out.write(buffer, 0, count);
                }
                raw = out.toByteArray();
            }
            // 4 header + 12 IV + 16 tag = 32 bytes is the smallest valid file, the size of an
            // empty plaintext.
            if (raw.length < HEADER.length + 12 + 16 || !Arrays.equals(HEADER, Arrays.copyOf(raw, HEADER.length)))
                throw new IOException(READ_ERROR);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the 12 bytes after the header, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, raw, HEADER.length, 12));
            cipher.updateAAD(HEADER);
            try {
                // Ciphertext plus tag start at offset 16; a wrong key or any altered byte makes
                // doFinal throw, which the outer catch turns into READ_ERROR.
                plain = cipher.doFinal(raw, HEADER.length + 12, raw.length - HEADER.length - 12);
                String result = new String(plain, StandardCharsets.UTF_8);
                // Decrypted content is validated too, so an oversized or non-object payload is
                // refused even when it authenticates.
                validate(result);
                return result;
            } finally {
                // Zeroes the decrypted bytes; the returned String holds its own copy.
                if (plain != null) Arrays.fill(plain, (byte) 0);
            }
        } catch (Exception e) {
            // Every failure, missing key and bad tag included, collapses into one message.
            throw new IOException(READ_ERROR);
        }
    }

    synchronized boolean write(String json) throws IOException {
        // A null argument, or the literal "null" with any surrounding whitespace, means delete.
        if (json == null || "null".equals(json.trim())) {
            file.delete();
            File base = file.getBaseFile();
            // Deletion counts as done only if the base file and its .new and .bak companions are
            // all gone.
            if (base.exists() || new File(base + ".new").exists() || new File(base + ".bak").exists()) 
                throw new IOException("插件存档删除失败");
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Removing the key as well means any copy of the file that turns up later can no
                // longer be decrypted.
                ks.deleteEntry(alias);
            } catch (Exception e) { throw new IOException("插件存档密钥清理失败"); }
            return true;
        }

        byte[] plain = null;
        FileOutputStream stream = null;
        try {
            // Validating first means bad input never causes a key to be created.
            validate(json);
            plain = json.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the provider makes a fresh one on each write, fetched on the next
            // lines.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(HEADER);
            byte[] encrypted = cipher.doFinal(plain);
            byte[] iv = cipher.getIV();
            // read assumes a 12-byte IV, so any other length would produce a file it cannot parse.
            if (iv.length != 12) throw new IOException(WRITE_ERROR);
            // AtomicFile writes a side file and finishWrite swaps it in, so a crash mid-write
            // leaves the old file readable.
            stream = file.startWrite();
            stream.write(HEADER); stream.write(iv); stream.write(encrypted);
            file.finishWrite(stream);
            return true;
        } catch (Exception e) {
            // failWrite discards the partial output and keeps the previous file.
            if (stream != null) file.failWrite(stream);
            throw new IOException(WRITE_ERROR);
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
