package com.belrebex.databus.handler;

import java.nio.channels.SocketChannel;

/**
 * Told by a Connector, on its selector thread, how its connect ended.
 */
public interface ConnectorListener {

    void connectionEstablished(Connector connector, SocketChannel sc);

    void connectionFailed(Connector connector, Exception cause);
}
