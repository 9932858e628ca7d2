/*
 * Downloads files over HTTP, checks each one against an expected SHA-256, and hands the update
 * package to the system installer. download writes to one fixed cache path, which install later
 * exposes through a FileProvider, so a download must complete before install. fetch also serves
 * callers that give their own target. installPending marks an install that must wait for
 * permission or an activity.
 */
package com.renrilio.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 下载安装包并交给系统安装器。 */
final class Updater {
    /** Set while the install waits for the user to allow installing unknown apps. */
    volatile boolean installPending;
    private final File update;
    /**
     * Each request may take at most five minutes from start to end.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(5, TimeUnit.MINUTES).build();

    Updater(Context context) {
        // One fixed path, so each update download replaces the previous one.
        update = new File(context.getCacheDir(), "updates/update.apk");
    }

    void download(String url, String sha256) throws IOException {
        update.getParentFile().mkdirs();
        fetch(url, sha256, update);
    }

    /** Downloads url into target and keeps it only when its SHA-256 is the expected one. */
    void fetch(String url, String sha256, File target) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-success status, such as 404, ends in an IOException that carries the code.
            if (!response.isSuccessful() || response.body() == null) throw new IOException("下载失败：" + response.code());
            // The bytes are hashed as they stream to disk, so the file exists before its check.
            try (InputStream in = new DigestInputStream(response.body().byteStream(), digest); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte; the comparison ignores case, so an uppercase expected
        // hash also matches.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(sha256)) {
            // A mismatched file is deleted before the throw.
            target.delete();
            throw new IOException("下载文件校验失败");
        }
    }

    /** 交给系统安装器；还不允许安装未知来源应用时先打开该设置，回到应用后继续。 */
    void install(Activity activity) {
        // Recomputed on each call, so a later call after the user allows installs clears the flag
        // and goes on to install.
        installPending = !activity.getPackageManager().canRequestPackageInstalls();
        if (installPending) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", update);
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
