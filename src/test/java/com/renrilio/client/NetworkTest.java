package com.renrilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavatro.sdk.example.EchoExtension;
import com.renrilio.protocol.WireProtocol;
import com.renrilio.stubs.GameServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that go over the network: the game server, peers and the extensions that sit on both. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Launcher app = new Launcher();

    @Before
    public void start() throws Exception {
        app.start();
        // The token given here is the one connect must present; serverRefusesAWrongToken relies on
        // any other value being turned away.
        app.server = new GameServer(0, 0, "secret");
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    private static String packet(String control, byte[] body) {
        // Builds a type-64 frame with the control text as UTF-8 and encodes it the way the page
        // carries data, so a string built here equals the data field of the matching event.
        return Base64.getEncoder().encodeToString(WireProtocol.plain(new WireProtocol.Packet(64, control.getBytes(StandardCharsets.UTF_8), body)));
    }

    private void connect(String token) throws Exception {
        app.call("connect", "127.0.0.1", app.server.tcpPort(), "{\"token\":\"" + token + "\"}");
    }

    @Test
    public void serverAcceptsTheIdentityEchoesAndReportsLatency() throws Exception {
        connect("secret");
        app.await("connected");
        String sent = packet("", "hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(app.call("send", sent).getBoolean("value"));
        // The echo is recognised by exact string equality with what was sent, so control and body
        // must come back unchanged.
        app.await("packet", event -> event.optString("data").equals(sent));
        assertTrue(app.await("latency").getLong("milliseconds") >= 0);
        app.call("disconnect");
        assertEquals("连接已关闭", app.await("closed").getString("reason"));
    }

    @Test
    public void serverRefusesAWrongToken() throws Exception {
        connect("wrong");
        assertEquals("服务端拒绝了当前身份，请重新登录", app.await("closed").getString("reason"));
    }

    @Test
    public void peersBecomeReadyAndCarrySmallAndChunkedPackets() throws Exception {
        app.call("udpRegister", "127.0.0.1", app.server.udpPort(), "app", "ticket");
        app.player("app");
        app.await("peer", event -> event.optBoolean("ready"));
        Launcher.until(() -> app.playerEvents.stream().filter(event -> event.optBoolean("ready")).findFirst().orElse(null));
        // Sizes 16 and 5000: the larger body is over four times the 1200-byte datagram that
        // ProtocolTest builds, which is the chunked case the test name refers to.
        for (int size : new int[] {16, 5000}) {
            byte[] body = new byte[size];
            // Same pattern as playerSend, with i cast to a byte so it wraps every 256; the
            // expected data matches only if every byte arrives in order.
            for (int i = 0; i < size; i++) body[i] = (byte) i;
            assertTrue(app.playerSend(size));
            app.await("peerPacket", event -> event.optString("data").equals(packet("", body)));
        }
        app.call("udpClear");
        // After udpClear the peer is gone, so sending to it reports false rather than an error.
        assertEquals(false, app.call("udpSend", Launcher.PLAYER_PEER, packet("", new byte[1])).getBoolean("value"));
    }

    @Test
    public void extensionIsPreparedCalledToldAndTakesItsPackets() throws Exception {
        try (MockWebServer http = new MockWebServer()) {
            // Two responses are queued, one for each extensionPrepare call; the first download
            // fails its check against the digest of other text, and the second matches.
            http.enqueue(new MockResponse().setBody("package"));
            http.enqueue(new MockResponse().setBody("package"));
            String url = http.url("/extension.jar").toString();
            assertEquals("下载文件校验失败", app.call("extensionPrepare", "example", url, AppTest.sha256("other"), EchoExtension.class.getName()).getString("error"));
            app.call("extensionPrepare", "example", url, AppTest.sha256("package"), EchoExtension.class.getName());
        }
        app.await("extension", event -> event.optJSONObject("payload").optBoolean("attached"));
        assertEquals("[1,\"two\"]", app.call("extensionCall", "example", "echo", "[1,\"two\"]", "{}").get("value").toString());
        assertEquals("unknown function: nope", app.call("extensionCall", "example", "nope", "[]", "{}").getString("error"));
        app.activity.pause().stop();
        app.await("extension", event -> event.optJSONObject("payload").has("foreground"));
        // A server packet addressed to the extension is its own; what it sends back the server echoes to the page.
        connect("secret");
        app.await("connected");
        app.call("send", packet("to:example\n", new byte[] {7}));
        app.await("extension", event -> event.optJSONObject("payload").optString("received").equals("server (healthy)"));
        app.await("packet", event -> event.optString("data").equals(packet("from:example\n", new byte[] {7})));
        // The addressed packet is taken by the extension, so no page event carries it as data.
        assertTrue(app.events().stream().noneMatch(event -> event.optString("data").equals(packet("to:example\n", new byte[] {7}))));
    }
}
