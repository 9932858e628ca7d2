/*
 * Drives the app through Robolectric controllers and shadows and records what the page would see:
 * replies arrive through the post callback into replies, page events are parsed back out of the
 * scripts the app evaluated, and the shown counters let show print only what is new since its last
 * pass. start must run before call, await or player, since they use the service, the activity and
 * the server it sets up.
 */
package com.renrilio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;

import com.renrilio.protocol.WireProtocol;
import com.renrilio.stubs.AndroidKeyStoreStandIn;
import com.renrilio.stubs.GameServer;
import com.renrilio.stubs.PageWebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Android system and the page under Robolectric. It starts the app as the system
 * does (GameService created and bound, MainActivity launched), then runs a script of page messages
 * ({"id","method","args"}, posted to CyberBridge from the page origin) and host actions, printing
 * every reply, page event and started activity. The tests start the app through it too.
 * Run: mvn test -Dtest=Launcher -Dscript=stubs/example-script.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final String APP_PEER = "a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0", PLAYER_PEER = "b1b1b1b1b1b1b1b1b1b1b1b1b1b1b1b1";
    final List<String> replies = new CopyOnWriteArrayList<>();
    final List<JSONObject> playerEvents = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> activity;
    ServiceController<GameService> controller;
    GameService service;
    GameServer server;
    MockWebServer http;
    UdpPeer player;
    private long ids = 1000;
    private int shownReplies, shownEvents, shownPlayer;

    /** Starts the app as the system would: creates and binds GameService, then launches MainActivity. */
    void start() {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(GameService.class).create();
        service = controller.get();
        // The binder comes from onBind(null) here, whereas the system passes the Intent used to
        // bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    void close() throws Exception {
        activity.pause().stop().destroy();
        controller.destroy();
        if (server != null) server.close();
        if (http != null) http.close();
        if (player != null) player.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until check gives a value, for at most 20 seconds. */
    static <T> T until(Callable<T> check) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            T value = check.call();
            if (value != null) return value;
        }
        throw new AssertionError("timed out");
    }

    void post(String message) {
        SupportLibReflectionUtil.postMessage(service.web, "CyberBridge", GameService.ORIGIN, message, replies::add);
    }

    /** Calls a page method and waits for its reply. */
    JSONObject call(String method, Object... args) throws Exception {
        long id = ++ids;
        post(new JSONObject().put("id", id).put("method", method).put("args", new JSONArray(Arrays.asList(args))).toString());
        return until(() -> reply(id));
    }

    private JSONObject reply(long id) throws Exception {
        for (String reply : replies) if (new JSONObject(reply).getLong("id") == id) return new JSONObject(reply);
        return null;
    }

    List<String> scripts() {
        return ((PageWebView) Shadow.extract(service.web)).scripts;
    }

    /** The page events so far, from the scripts window.cyberEvent(event) the app evaluated. */
    List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : scripts()) events.add(new JSONObject(script.substring("window.cyberEvent(".length(), script.length() - 1)));
        return events;
    }

    JSONObject await(String type) throws Exception {
        return await(type, event -> true);
    }

    JSONObject await(String type, Predicate<JSONObject> test) throws Exception {
        return until(() -> events().stream().filter(event -> event.optString("type").equals(type) && test.test(event)).findFirst().orElse(null));
    }

    /** The user's answer in the system permission dialog, handed back the way the system does. */
    void answer(boolean granted) {
        ShadowActivity shown = shadowOf(activity.get());
        ShadowActivity.IntentForResult request = shown.getNextStartedActivityForResult();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) request = shown.getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Every permission in the request gets the same answer, unlike the system dialog, where
        // the user answers each requested permission separately.
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shown.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    void back() {
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Serves the files of dir on 127.0.0.1; anything else is 404. */
    void serve(int port, String dir) throws IOException {
        http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File file = new File(dir, request.getRequestUrl().encodedPath().substring(1));
                try {
                    return file.isFile() ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath()))) : new MockResponse().setResponseCode(404);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        http.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /**
     * The other player: a second UdpPeer that registers with the stand-in server, which tells each
     * side the other's address; it opens the app's peer and the page opens the player's, one master.
     */
    void player(String clientId) throws Exception {
        player = new UdpPeer(playerEvents::add);
        player.register("127.0.0.1", server.udpPort(), "player", "ticket");
        InetSocketAddress app = until(() -> server.registered.get(clientId));
        InetSocketAddress other = until(() -> server.registered.get("player"));
        String master = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=";
        player.open(new JSONObject().put("peerId", APP_PEER).put("context", "match-1").put("master", master).put("initiator", true)
                .put("candidates", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1").put("port", app.getPort()))));
        call("udpOpen", new JSONObject().put("peerId", PLAYER_PEER).put("context", "match-1").put("master", master).put("initiator", false)
                .put("candidates", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1").put("port", other.getPort()))).toString());
    }

    /** The player sends the app a type-64 packet whose body is size bytes. */
    boolean playerSend(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) body[i] = (byte) i;
        return player.send(APP_PEER, WireProtocol.plain(new WireProtocol.Packet(64, new byte[0], body)));
    }

    @Test
    public void run() throws Exception {
        start();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "stubs/example-script.txt")))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                step(line.trim());
                idle();
                show();
            }
        } finally {
            close();
        }
    }

    private void step(String line) throws Exception {
        if (line.startsWith("{")) {
            long id = new JSONObject(line).getLong("id");
            post(line);
            until(() -> reply(id));
            return;
        }
        String[] word = line.split(" ");
        MainActivity shown = activity.get();
        switch (word[0]) {
            case "wait":
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(word[1]) * 1000); System.currentTimeMillis() < end; Thread.sleep(50)) {
                    idle();
                    show();
                }
                break;
            case "back":
                back();
                if (shadowOf(shown).isTaskMovedToBack()) System.out.println("task moved to the back");
                break;
            case "stop":
                activity.pause().stop();
                break;
            case "start":
                activity.restart().start().resume();
                break;
            case "rotate":
                Configuration configuration = new Configuration(shown.getResources().getConfiguration());
                configuration.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                activity.configurationChange(configuration);
                break;
            case "allow":
            case "deny":
                answer(word[0].equals("allow"));
                break;
            case "allow-installs":
                shadowOf(shown.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "server":
                server = new GameServer(Integer.parseInt(word[1]), Integer.parseInt(word[2]), word[3]);
                break;
            case "serve":
                serve(Integer.parseInt(word[1]), word[2]);
                break;
            case "player":
                player(word[1]);
                break;
            case "player-send":
                System.out.println("player sent " + word[1] + " bytes: " + playerSend(Integer.parseInt(word[1])));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    private static String abbreviate(JSONObject event) throws Exception {
        String data = event.optString("data");
        return data.length() > 80 ? new JSONObject(event.toString()).put("data", data.substring(0, 40) + "… (" + data.length() + " base64 characters)").toString() : event.toString();
    }

    private void show() throws Exception {
        while (shownReplies < replies.size()) System.out.println("reply " + replies.get(shownReplies++));
        List<JSONObject> events = events();
        while (shownEvents < events.size()) System.out.println("event " + abbreviate(events.get(shownEvents++)));
        while (shownPlayer < playerEvents.size()) System.out.println("player event " + abbreviate(playerEvents.get(shownPlayer++)));
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("started activity " + intent.getAction() + " " + intent.getData());
    }
}
