/*
 * Checks against a live server on the default port that closing a DatabusClient disconnects it and
 * removes every factory mapping between the client, its Connector and its PacketChannel. It also
 * checks that the server logs the disconnect.
 */
package com.belrebex.databus.client;

import static com.belrebex.databus.client.Requests.*;
import static org.junit.Assert.*;

import com.belrebex.databus.DatabusServer;
import com.belrebex.databus.handler.PacketChannel;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class DatabusClientCloseTest {

    @Test(timeout = 20000)
    public void closeDropsTheMappingsAndTheServerSeesTheDisconnect() throws Exception {
        StringWriter serverLog = new StringWriter();
        // The appender copies the server's log into a string, so the loop below can wait for the
        // "Disconnected" line that socketDisconnected writes.
        Logger.getLogger(DatabusServer.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), serverLog));
        DatabusServer.main(new String[0]);

        DatabusClientFactory factory = DatabusClientFactory.getInstance();
        DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        assertEquals("olleh", answer(client.sendRequest(request("reverse", "hello"))));
        PacketChannel channel = factory.getPacketChannel(client);

        client.close();
        assertFalse(client.isConnected());
        assertNull(factory.getPacketChannel(client));
        assertNull(factory.getConnector(client));
        assertNull(factory.get(channel));
        // Both the close and the server's reaction happen on other threads, so the test polls
        // every 20 ms and relies on the 20-second timeout if either never happens.
        while (!channel.isClosed() || serverLog.toString().indexOf("Disconnected") < 0) {
            Thread.sleep(20);
        }
    }
}
