package com.renrilio.client;

import com.renrilio.protocol.WireProtocol;

/** The game server connection as GameService uses it. */
public interface GameConnection extends AutoCloseable {
    void connect(String host, int port);

    boolean send(WireProtocol.Packet packet);

    @Override
    void close();
}
