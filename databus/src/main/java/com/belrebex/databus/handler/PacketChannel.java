/*
 * Turns a stream socket into whole payloads. Each readable event reads up to 8192 bytes into one
 * reused buffer and hands them to the codec. A non-null result goes to the listener with OP_READ
 * switched off. Outgoing buffers are queued and written in order whenever the socket is writable,
 * and each one written out completely is reported through packetSent. An I/O error closes the
 * socket and reports socketException, and end of stream closes it and reports socketDisconnected.
 */
package com.belrebex.databus.handler;

import com.belrebex.databus.io.ProtocolCodec;
import com.belrebex.databus.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A non-blocking socket channel whose reads go through a ProtocolCodec. Each
 * decoded payload goes to the listener, and reading stops until
 * {@link #resumeReading()}. Create and use it on its SelectorThread; from
 * other threads only {@link #closeLater()} and {@link #isClosed()}.
 */
public class PacketChannel {

    private SocketChannel sc;

    private SelectorThread st;

    private ProtocolCodec codec;

    private PacketChannelListener listener;

    private SelectionKey key;

    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    /** Buffers waiting to be written, in order. */
    private LinkedList outgoing = new LinkedList();

    public PacketChannel(SocketChannel sc, SelectorThread st, ProtocolCodec codec,
            PacketChannelListener listener) throws IOException {
        this.sc = sc;
        this.st = st;
        this.codec = codec;
        this.listener = listener;
        // The constructor registers with the selector, so it must run on the selector thread, as
        // DatabusServer's accept handler does.
        sc.configureBlocking(false);
        key = st.register(sc, SelectionKey.OP_READ, new Runnable() {
            public void run() {
                handleSelection();
            }
        });
    }

    private void handleSelection() {
        try {
            if (key.isValid() && key.isReadable()) {
                read();
            }
            if (key.isValid() && key.isWritable()) {
                write();
            }
        } catch (IOException e) {
            close();
            listener.socketException(this, e);
        }
    }

    private void read() throws IOException {
        // The same buffer is cleared for every read, so the codec has to take what it needs from
        // it before the next readable event.
        readBuffer.clear();
        if (sc.read(readBuffer) < 0) {
            close();
            listener.socketDisconnected(this);
            return;
        }
        readBuffer.flip();
        ByteBuffer packet = codec.decode(readBuffer);
        if (packet != null) {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
            listener.packetArrived(this, packet);
        }
    }

    private void write() throws IOException {
        while (!outgoing.isEmpty()) {
            ByteBuffer packet = (ByteBuffer) outgoing.getFirst();
            sc.write(packet);
            // A partial write leaves the buffer at the head of the queue with OP_WRITE still set,
            // so the next writable event continues from its position.
            if (packet.hasRemaining()) {
                return;
            }
            outgoing.removeFirst();
            listener.packetSent(this, packet);
        }
        // The listener runs inside the loop above, so the key is checked again before OP_WRITE is
        // removed.
        if (key.isValid()) {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }

    /**
     * Queue a buffer; it is written out whole, then packetSent is called.
     */
    public void sendPacket(ByteBuffer packet) {
        outgoing.add(packet);
        // Like every key change here, this must run on the selector thread, and DatabusServer
        // reaches it through invokeLater.
        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    }

    public void resumeReading() {
        key.interestOps(key.interestOps() | SelectionKey.OP_READ);
    }

    public void closeLater() {
        st.invokeLater(new Runnable() {
            public void run() {
                close();
            }
        });
    }

    private void close() {
        key.cancel();
        try {
            sc.close();
        } catch (IOException ignore) {
        }
    }

    public boolean isClosed() {
        return !sc.isOpen();
    }

    public ProtocolCodec getProtocolDecoder() {
        return codec;
    }
}
