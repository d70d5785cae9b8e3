/*
 * Runs the client against real servers on ports 11111 and 2904, started once for the class. The
 * tests cover the shipped configuration, one client used in sequence and shared between threads,
 * each worker type, and a payload big enough to arrive in many reads. They also cover request
 * timeouts, clients that never connect, and how the factory treats a blank host or an out-of-range
 * port.
 */
package com.belrebex.databus.client;

import static com.belrebex.databus.client.Requests.*;
import static org.junit.Assert.*;

import com.belrebex.databus.DatabusServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabusClientTest {

    private static DatabusClientFactory factory = DatabusClientFactory.getInstance();

    @BeforeClass
    public static void startServers() throws Exception {
        DatabusServer.main(new String[0]);
        DatabusServer.main(new String[] { "2904" });
    }

    @Test
    public void readsTheShippedConfiguration() {
        // System.out is swapped for a buffer only while ClientConfig.main prints, and it is
        // restored in finally, so a failing main cannot leave later tests printing into the
        // buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ClientConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed host:port must agree with the getters, so the shipped configuration points
        // at the default server started above.
        assertEquals("127.0.0.1:11111", printed.toString().trim());
        assertEquals("127.0.0.1", ClientConfig.getInstance().getHostName());
        assertEquals(11111, ClientConfig.getInstance().getPort());
    }

    @Test(timeout = 20000)
    public void connectsToTheConfiguredServer() {
        DatabusClient client = ClientConnector.getInstance().getDatabusClient();
        assertTrue(client.isConnected());
        assertEquals("olleh", answer(client.sendRequest(request("reverse", "hello"))));
        client.close();
    }

    @Test(timeout = 20000)
    public void sendsRequestsOneAfterAnother() throws Exception {
        DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        client.setTimeOut(5000);
        assertEquals(5000, client.getTimeOut());
        assertEquals("HELLO", answer(client.sendRequest(request("uppercase", "hello"))));
        assertEquals("dlrow", answer(client.sendRequest(request("reverse", "world"), 5000)));
        // the reply to a request that timed out comes late; the next request still waits for its own
        char[] text = new char[10000];
        Arrays.fill(text, 'a');
        // With a 1 ms limit sendRequest returns null. The 1000 ms sleep gives the reversed
        // 10000-character string time to arrive, so the next assertion fails if the client hands
        // that stale reply to the next request.
        assertNull(client.sendRequest(request("reverse", new String(text)), 1));
        Thread.sleep(1000);
        assertEquals("NEXT", answer(client.sendRequest(request("uppercase", "next"), 5000)));
        client.close();
    }

    @Test(timeout = 60000)
    public void sharesOneClientBetweenThreads() throws Exception {
        final DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        final List wrong = new ArrayList();
        // Two threads each send ten uppercase requests with distinct texts, such as "thread1-7",
        // on the same client. Any reply that is missing or does not match its own request is
        // recorded.
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final String prefix = "thread" + t + "-";
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        ByteBuffer reply = client.sendRequest(request("uppercase", prefix + i), 2000);
                        if (reply == null || !(prefix + i).toUpperCase().equals(answer(reply))) {
                            // Both threads add to the same ArrayList, so each add is synchronized
                            // on it.
                            synchronized (wrong) {
                                wrong.add(prefix + i);
                            }
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        assertEquals(new ArrayList(), wrong);
        client.close();
    }

    @Test(timeout = 20000)
    public void answersEveryTypeOverTheSocket() {
        DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        // The reply data is cast to Object[] for assertArrayEquals, so the request carries boxed
        // Byte values.
        Byte[] bytes = new Byte[] { Byte.valueOf((byte) 7) };
        assertArrayEquals(bytes, (Object[]) answer(client.sendRequest(request("echo", bytes))));
        assertArrayEquals(new Byte[] { bytes[0], bytes[0] }, (Object[]) answer(client.sendRequest(request("double", bytes))));
        assertEquals("cba", answer(client.sendRequest(request("reverse", "abc"))));
        assertEquals("ABC", answer(client.sendRequest(request("uppercase", "abc"))));
        HashMap fractions = new HashMap();
        fractions.put(Integer.valueOf(1), Integer.valueOf(4));
        assertEquals(Double.valueOf(0.25), answer(client.sendRequest(request("division", fractions))));
        // A type no worker knows gets its data back unchanged.
        assertEquals("same", answer(client.sendRequest(request("unknown", "same"))));
        // data of the wrong kind for its worker is answered with the exception
        assertTrue(answer(client.sendRequest(request("echo", "not bytes"))) instanceof ClassCastException);
        client.close();
    }

    @Test(timeout = 300000)
    public void echoesThreeMiBInDividedPackets() {
        DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        // about five bytes a serialized element: some 3 MiB on the wire each way. The reply
        // crawls into the client's 2048-byte receive buffer on loopback: minutes, not seconds.
        Byte[] bytes = new Byte[3 * 1024 * 1024 / 5];
        // The array holds 3 * 1024 * 1024 / 5 = 629145 elements, each holding the low byte of its
        // index.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.valueOf((byte) i);
        }
        // The 280-second request limit stays inside the test's 300-second timeout.
        assertArrayEquals(bytes, (Object[]) answer(client.sendRequest(request("echo", bytes), 280000)));
        client.close();
    }

    @Test(timeout = 20000)
    public void givesNullWhenNoReplyComes() throws Exception {
        // The ServerSocket on an ephemeral port lets the connect complete, but nothing ever reads
        // or answers, so the request gives null after 300 ms.
        ServerSocket silent = new ServerSocket(0);
        DatabusClient client = factory.getDatabusClient("127.0.0.1", silent.getLocalPort());
        assertNull(client.sendRequest(request("reverse", "hello"), 300));
        client.close();
        int port = silent.getLocalPort();
        // Once this socket is closed nothing listens on the port, so the second client cannot
        // connect: its request gives null and isConnected is false.
        silent.close();

        DatabusClient unconnected = factory.getDatabusClient("127.0.0.1", port);
        assertNull(unconnected.sendRequest(request("reverse", "hello"), 300));
        assertFalse(unconnected.isConnected());
    }

    @Test(timeout = 20000)
    public void fallsBackOnABlankHostAndANegativePort() {
        // A blank host still reaches the local server, and port -1 is expected to fall back to the
        // default server. Port 70000 lies beyond 65535, and the factory returns null for it.
        DatabusClient local = factory.getDatabusClient(" ", 11111);
        assertEquals("olleh", answer(local.sendRequest(request("reverse", "hello"))));
        local.close();
        DatabusClient defaultPort = factory.getDatabusClient("127.0.0.1", -1);
        assertEquals("olleh", answer(defaultPort.sendRequest(request("reverse", "hello"))));
        defaultPort.close();
        assertNull(factory.getDatabusClient("127.0.0.1", 70000));
    }
}
