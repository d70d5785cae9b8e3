/*
 * Starts the server once on a free port and then checks it over real sockets. A framed "reverse"
 * request must come back reversed. A connection that sends nothing must be closed by the server
 * and recorded in the channel log. The expiry properties are set before DatabusServer.main is
 * called, and both tests connect to the port that startServer stores, so startServer has to run
 * first.
 */
package com.belrebex.databus;

import static org.junit.Assert.*;

import com.belrebex.databus.io.ProtocolCodecFacade;
import com.belrebex.databus.protocol.Commuter;
import com.belrebex.databus.util.ByteBufferUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabusServerTest {

    /**
     * The idle test polls this file. It is deleted in setup so that lines from an earlier run
     * can't satisfy that test.
     */
    private static final File LOG = new File("server_packetChannel.log");

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // idle channels expire after a second, checked every 200 ms
        System.setProperty("databus.delay", "100");
        System.setProperty("databus.period", "200");
        System.setProperty("databus.expiredTime", "1000");
        LOG.delete();
        // Binding to port 0 lets the system pick a free port, and closing the socket frees that
        // port number for the server to bind.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        DatabusServer.main(new String[] { String.valueOf(port) });
    }

    @Test(timeout = 10000)
    public void answersARequestOverASocket() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        ProtocolCodecFacade codec = new ProtocolCodecFacade();
        // Only frames[0] is written, so the test relies on this short payload being encoded as a
        // single frame.
        ByteBuffer[] frames = codec.encode(ByteBufferUtil.toBuffer(new Commuter("1.0", "reverse", "hello")));
        byte[] frame = new byte[frames[0].remaining()];
        frames[0].get(frame);
        socket.getOutputStream().write(frame);

        InputStream in = socket.getInputStream();
        byte[] piece = new byte[1024];
        ByteBuffer reply = null;
        // decode returns null until a whole frame has come in, so pieces are read until it returns
        // a buffer; a read of -1 fails the assert instead of looping.
        while (reply == null) {
            int n = in.read(piece);
            assertTrue(n > 0);
            reply = codec.decode(ByteBuffer.wrap(Arrays.copyOf(piece, n)));
        }
        Commuter answer = (Commuter) ByteBufferUtil.toObject(reply);
        assertEquals("olleh", answer.getData());
        assertEquals("reverse", answer.getType());
        socket.close();
    }

    @Test(timeout = 10000)
    public void closesAnIdleChannelAndLogsIt() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // With nothing sent, this read blocks until the server closes the idle channel and then
        // returns -1; the 10 second timeout bounds the wait.
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
        while (true) {
            // The whole log is read again on each pass, and a file that does not exist yet counts
            // as having no lines.
            String[] lines = LOG.exists() ? new String(Files.readAllBytes(LOG.toPath())).split("\n") : new String[0];
            // The first line is skipped. A later line ending in a tab, an empty field, a tab and 1
            // ends the test.
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].endsWith("\t\t1"))
                    return;
            }
            Thread.sleep(50);
        }
    }
}
