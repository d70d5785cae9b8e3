/*
 * Serves requests without blocking. One SelectorThread accepts connections and does all socket
 * I/O, while a ten-thread pool runs the work. Each accepted socket becomes a PacketChannel with
 * this server as its listener. A decoded request is queued on the pool, answered through
 * WorkerFacade, encoded by the channel's codec and handed back to the selector thread to be
 * written. Reading on a channel stops when a request arrives and resumes as each buffer of the
 * answer is written. Every channel event updates the PacketChannelManager or removes the channel
 * from it.
 */
package com.belrebex.databus;

import com.belrebex.databus.handler.PacketChannel;
import com.belrebex.databus.handler.PacketChannelListener;
import com.belrebex.databus.io.ProtocolCodecFacade;
import com.belrebex.databus.io.SelectorThread;
import com.belrebex.databus.protocol.CommutablePacketChannel;
import com.belrebex.databus.thread.ThreadPool;
import com.belrebex.databus.util.ByteBufferUtil;
import com.belrebex.databus.util.PacketChannelManager;
import com.belrebex.databus.worker.WorkerFacade;
import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Category;

/**
 * The databus server: accepts clients on one SelectorThread and answers each
 * request through WorkerFacade on a ThreadPool.
 */
public class DatabusServer implements PacketChannelListener {

    private static final Category logger = TVCategory.getInstance(DatabusServer.class.getName());

    private SelectorThread st = new SelectorThread();

    private ThreadPool pool = new ThreadPool("DatabusServer", 10);

    private PacketChannelManager packetChannelManager = new PacketChannelManager("server_packetChannel.log");

    /**
     * Start a server on the port of the first argument, 11111 without one.
     */
    public static void main(String[] args) throws IOException {
        // An argument that is not a number makes parseInt throw NumberFormatException before
        // anything is opened.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11111;
        new DatabusServer(port);
    }

    private DatabusServer(int port) throws IOException {
        // Binding happens on the calling thread, so a port already in use fails main with an
        // IOException. Registering for accepts is handed to the selector thread, because register
        // must run there.
        final ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.socket().bind(new InetSocketAddress(port));
        ssc.configureBlocking(false);
        st.invokeLater(new Runnable() {
            public void run() {
                try {
                    st.register(ssc, SelectionKey.OP_ACCEPT, new Runnable() {
                        public void run() {
                            accept(ssc);
                        }
                    });
                } catch (IOException e) {
                    logger.error("DatabusServer(int)", e);
                }
            }
        });
        logger.info("Databus server listens on port " + port);
    }

    private void accept(ServerSocketChannel ssc) {
        try {
            // On a non-blocking server channel, accept returns null when no connection is pending,
            // and that case is skipped.
            SocketChannel sc = ssc.accept();
            if (sc != null) {
                // The PacketChannel constructor registers with the selector, which is allowed here
                // because this accept handler runs on the selector thread.
                packetChannelManager.update(new PacketChannel(sc, st, new ProtocolCodecFacade(), this));
            }
        } catch (IOException e) {
            logger.error("accept(ServerSocketChannel)", e);
        }
    }

    /** Answer the request on the pool. */
    public void packetArrived(PacketChannel channel, ByteBuffer packet) {
        // This runs on the selector thread. The work is queued on the pool so that a slow worker
        // does not hold up I/O on other channels.
        packetChannelManager.update(channel);
        final CommutablePacketChannel request = new CommutablePacketChannel(channel, packet);
        pool.queue(new Runnable() {
            public void run() {
                answer(request);
            }
        });
    }

    /**
     * Process the request through WorkerFacade and send the result back; a
     * failure is answered with the exception.
     */
    private void answer(CommutablePacketChannel request) {
        ByteBuffer result;
        try {
            WorkerFacade facade = new WorkerFacade();
            facade.init();
            facade.setParameter(request.getByteBuffer());
            result = facade.process();
        } catch (Exception e) {
            logger.error("answer(CommutablePacketChannel)", e);
            // The exception itself is serialized as the reply. This is how a client receives a
            // ClassCastException for data of the wrong kind.
            result = ByteBufferUtil.toBuffer(e);
        }
        final PacketChannel channel = request.getPacketChannel();
        try {
            // Encoding runs on the pool thread. Only sendPacket, which changes the selection key,
            // is passed back to the selector thread.
            final ByteBuffer[] buffers = channel.getProtocolDecoder().encode(result);
            st.invokeLater(new Runnable() {
                public void run() {
                    for (int i = 0; i < buffers.length; i++) {
                        channel.sendPacket(buffers[i]);
                    }
                }
            });
        } catch (IOException e) {
            logger.error("answer(CommutablePacketChannel)", e);
        }
    }

    /** Go back to reading once the answer is out. */
    public void packetSent(PacketChannel channel, ByteBuffer packet) {
        packetChannelManager.update(channel);
        // Reading was switched off when the request arrived, and resuming here lets the channel's
        // next request be read.
        channel.resumeReading();
    }

    /** The channel has closed itself: forget it. */
    public void socketException(PacketChannel channel, Exception cause) {
        logger.error("[" + channel + "] Error: ", cause);
        packetChannelManager.remove(channel);
    }

    public void socketDisconnected(PacketChannel channel) {
        logger.info("[" + channel + "] Disconnected.");
        packetChannelManager.remove(channel);
    }
}
