/*
 * Opens one outbound TCP connection without blocking. The socket is opened and connected on the
 * selector thread. If the connect does not finish at once, the socket is registered for OP_CONNECT
 * and finished when the selector reports it ready. The ConnectorListener hears of success or
 * failure on the selector thread.
 */
package com.belrebex.databus.handler;

import com.belrebex.databus.io.SelectorThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Opens one non-blocking connection to a remote address on a SelectorThread
 * and tells its listener how it ended.
 */
public class Connector {

    private SelectorThread st;

    private InetSocketAddress remoteAddress;

    private ConnectorListener listener;

    private SocketChannel sc;

    private SelectionKey key;

    public Connector(SelectorThread st, InetSocketAddress remoteAddress, ConnectorListener listener) {
        this.st = st;
        this.remoteAddress = remoteAddress;
        this.listener = listener;
    }

    /**
     * Start connecting on the selector thread; the listener is told the outcome.
     */
    public void connect() {
        st.invokeLater(new Runnable() {
            public void run() {
                try {
                    sc = SocketChannel.open();
                    sc.configureBlocking(false);
                    // A non-blocking connect may complete at once. Otherwise it returns false and
                    // completion waits for OP_CONNECT.
                    if (sc.connect(remoteAddress)) {
                        listener.connectionEstablished(Connector.this, sc);
                    } else {
                        key = st.register(sc, SelectionKey.OP_CONNECT, new Runnable() {
                            public void run() {
                                finishConnect();
                            }
                        });
                    }
                } catch (IOException e) {
                    failed(e);
                }
            }
        });
    }

    private void finishConnect() {
        try {
            sc.finishConnect();
            // With interest cleared, the selector no longer runs finishConnect for this socket. A
            // later register of the same socket reuses this key with its new operations and
            // handler.
            key.interestOps(0);
        } catch (IOException e) {
            // On failure the socket is closed before the listener is told, and
            // connectionEstablished is not called.
            failed(e);
            return;
        }
        listener.connectionEstablished(this, sc);
    }

    private void failed(IOException cause) {
        closeNow();
        listener.connectionFailed(this, cause);
    }

    public void closeLater() {
        st.invokeLater(new Runnable() {
            public void run() {
                closeNow();
            }
        });
    }

    private void closeNow() {
        try {
            if (sc != null) {
                sc.close();
            }
        } catch (IOException ignore) {
        }
    }
}
