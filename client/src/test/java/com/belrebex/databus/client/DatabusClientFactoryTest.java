/*
 * Exercises the factory's two-way lookup between a client and its Connector or PacketChannel. A
 * client that is already stored cannot be put again, remove clears both directions, and a removed
 * client can be stored again. After close the factory makes no more clients.
 */
package com.belrebex.databus.client;

import static com.belrebex.databus.client.Requests.*;
import static org.junit.Assert.*;

import com.belrebex.databus.DatabusServer;
import com.belrebex.databus.handler.Connector;
import com.belrebex.databus.handler.PacketChannel;

import org.junit.Test;

public class DatabusClientFactoryTest {

    @Test(timeout = 20000)
    public void findsAClientByItsConnectorOrChannelAndBack() throws Exception {
        DatabusServer.main(new String[0]);
        DatabusClientFactory factory = DatabusClientFactory.getInstance();
        DatabusClient client = factory.getDatabusClient("127.0.0.1", 11111);
        assertEquals("olleh", answer(client.sendRequest(request("reverse", "hello"))));

        Connector connector = factory.getConnector(client);
        PacketChannel channel = factory.getPacketChannel(client);
        assertSame(client, factory.get(connector));
        assertSame(client, factory.get(channel));
        assertFalse("a client already stored", factory.put(client, connector));
        assertFalse(factory.put(client, channel));

        // After remove, every lookup in either direction gives null, and putting the connector
        // back then succeeds.
        assertTrue(factory.remove(client));
        assertNull(factory.getConnector(client));
        assertNull(factory.getPacketChannel(client));
        assertNull(factory.get(connector));
        assertNull(factory.get(channel));
        assertTrue(factory.put(client, connector));
        assertSame(client, factory.get(connector));

        // released at shut-down: no client can be made after it
        factory.close();
        assertNull(factory.getDatabusClient("127.0.0.1", 11111));
    }
}
