/*
 * Robolectric tests that start the app through a Launcher, call page methods by name, and wait for
 * the events the page would receive. A MockWebServer serves the downloads. Every call answers with
 * a JSON object that holds either a value or an error message. Each test gets a fresh app, which
 * is closed afterwards.
 */
package com.renrilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.renrilio.stubs.PageWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The jobs that run between the page, the service and the activity, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Launcher app = new Launcher();
    private final MockWebServer http = new MockWebServer();

    @Before
    public void start() {
        app.start();
    }

    @After
    public void stop() throws Exception {
        app.close();
        http.close();
    }

    /**
     * Lowercase hex, the same form Updater compares against.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Returns the error message text of one page call.
     */
    private String error(String method, Object... args) throws Exception {
        return app.call(method, args).getString("error");
    }

    @Test
    public void startShowsThePageInTheActivityPaddedByTheSystemBars() throws Exception {
        // The page's container is the first child of the activity's content view.
        FrameLayout content = (FrameLayout) ((ViewGroup) app.activity.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(app.service.web, content.getChildAt(0));
        // The WebView's context now resolves to the activity that shows it.
        assertSame(app.activity.get(), ((MutableContextWrapper) app.service.web.getContext()).getBaseContext());
        assertTrue(app.await("foreground").getBoolean("active"));
        // System bar insets of 40 at the top and 60 at the bottom become the container's padding.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60)).build());
        assertEquals(40, content.getPaddingTop());
        assertEquals(60, content.getPaddingBottom());
    }

    @Test
    public void pageCallsAreAnsweredAndBadOnesGetErrors() throws Exception {
        // A successful call carries a JSON null error.
        assertEquals(JSONObject.NULL, app.call("storageWrite", "plugin.a", "{}").get("error"));
        assertEquals("未公开的原生接口", error("noSuchMethod"));
        // fullscreen takes two arguments, so a call with one is refused.
        assertEquals("参数数量无效", error("fullscreen", true));
        // Downloads run 2 at a time with 4 waiting: a seventh is refused at once.
        for (int i = 0; i < 6; i++) http.enqueue(new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        String url = http.url("/slow").toString();
        // Six requests are sent without waiting, and each response is held for one second, so all
        // of them are still running or queued.
        for (int i = 0; i < 6; i++) app.post(new JSONObject().put("id", i).put("method", "marketFetch").put("args", new JSONArray().put(url).put(10)).toString());
        assertEquals("原生请求过多，请稍后重试", error("marketFetch", url, 10));
    }

    @Test
    public void marketFetchReturnsTheJsonAndRefusesErrorsAndOversizeBodies() throws Exception {
        http.enqueue(new MockResponse().setBody("{\"plugins\":[]}"));
        http.enqueue(new MockResponse().setResponseCode(404));
        http.enqueue(new MockResponse().setBody("{\"plugins\":[1,2,3]}"));
        // Sent in 4-byte chunks with no declared length, so the size limit must be enforced while
        // the body is read.
        http.enqueue(new MockResponse().setChunkedBody("{\"plugins\":[1,2,3]}", 4));
        String url = http.url("/market.json").toString();
        // The responses are used in queue order; this first one fits under the 100-byte limit.
        assertEquals("{\"plugins\":[]}", app.call("marketFetch", url, 100).getString("value"));
        assertEquals("插件下载失败：404", error("marketFetch", url, 100));
        // The 19-byte body is over the 8-byte limit, whether its length is declared or chunked.
        assertEquals("插件文件过大", error("marketFetch", url, 8));
        assertEquals("插件文件过大", error("marketFetch", url, 8));
        // A limit of zero is refused as an invalid argument.
        assertEquals("插件下载参数无效", error("marketFetch", url, 0));
    }

    @Test
    public void storageWritesReadsAndDeletesPerNamespace() throws Exception {
        // Two namespaces are written and then read back separately.
        app.call("storageWrite", "official.watch", "{\"board\":1}");
        app.call("storageWrite", "plugin.notes", "{\"text\":\"hi\"}");
        assertEquals("{\"board\":1}", app.call("storageRead", "official.watch").getString("value"));
        assertEquals("{\"text\":\"hi\"}", app.call("storageRead", "plugin.notes").getString("value"));
        // Writing "null" removes the saved data, and a later read gives JSON null.
        assertTrue(app.call("storageWrite", "plugin.notes", "null").getBoolean("value"));
        assertEquals(JSONObject.NULL, app.call("storageRead", "plugin.notes").get("value"));
    }

    @Test
    public void storageRefusesBadNamespacesNonObjectsAndDamagedFiles() throws Exception {
        // A namespace that climbs out of its folder is refused.
        assertEquals("存储命名空间无效", error("storageRead", "../notes"));
        // Only JSON objects can be stored, so an array fails.
        assertEquals("插件存档保存失败，请检查本机存储", error("storageWrite", "plugin.notes", "[1]"));
        app.call("storageWrite", "plugin.notes", "{\"text\":\"hi\"}");
        File file = new File(app.service.getNoBackupFilesDir(), "plugin-secrets/plugin.notes.enc");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping one bit of the stored file makes decryption fail on read.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertEquals("插件存档无法读取或解密，请删除后重新保存", error("storageRead", "plugin.notes"));
    }

    @Test
    public void fullscreenLocksLandscapeAndBackLeavesItThenGoesBack() throws Exception {
        MainActivity activity = app.activity.get();
        app.call("fullscreen", true, true);
        app.await("fullscreen", event -> event.optBoolean("enabled"));
        // Fullscreen with lock set fixes the orientation to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        app.back();
        app.await("fullscreen", event -> !event.optBoolean("enabled"));
        assertFalse(app.service.isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Outside fullscreen back walks the page's history, then moves the task to the back.
        PageWebView page = Shadow.extract(app.service.web);
        // Two history entries give the page one step back.
        page.pushEntryToHistory(GameService.ORIGIN + "/");
        page.pushEntryToHistory(GameService.ORIGIN + "/next");
        app.back();
        assertEquals(1, page.getGoBackInvocations());
        // That first press went back in history and left the task in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        app.back();
        // With the history used up, the next press moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void microphoneAnswerReachesThePage() throws Exception {
        app.call("requestMicrophone");
        // Simulates the user's answer to the permission request.
        app.answer(true);
        assertTrue(app.await("microphone").getBoolean("granted"));
    }

    @Test
    public void pageHearsOfBackgroundAndForegroundButNotOfARotation() throws Exception {
        // Stopping the activity sends foreground false.
        app.activity.pause().stop();
        app.await("foreground", event -> !event.optBoolean("active"));
        app.activity.restart().start().resume();
        Launcher.idle();
        // Event count after the resume, to compare against after the rotation.
        int events = app.events().size();
        Configuration rotated = new Configuration(app.activity.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity before = app.activity.get();
        app.activity.configurationChange(rotated);
        Launcher.idle();
        // The same activity survives the rotation, no event is added, and the last event still
        // says active.
        assertSame(before, app.activity.get());
        assertEquals(events, app.events().size());
        assertTrue(app.events().get(events - 1).getBoolean("active"));
    }

    @Test
    public void updateIsCheckedThenInstalledOnceUnknownAppsAreAllowed() throws Exception {
        http.enqueue(new MockResponse().setBody("package"));
        http.enqueue(new MockResponse().setBody("package"));
        String url = http.url("/update.apk").toString();
        // The wrong hash fails and uses up the first queued response.
        assertEquals("下载文件校验失败", error("marketDownload", url, sha256("other")));
        app.call("marketDownload", url, sha256("package"));
        // Install permission is not yet allowed, so the unknown-sources settings screen opens
        // instead.
        Intent settings = Launcher.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertTrue(app.service.updater.installPending);
        shadowOf(app.activity.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // After the permission is granted, resuming the activity finishes the pending install.
        app.activity.pause().resume();
        Intent install = Launcher.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.renrilio.client.updates/updates/update.apk", install.getData().toString());
        // The installer gets read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(app.service.updater.installPending);
    }
}
