/*
 * Tests the pooled client against a server on the default port. A borrowed client is given back
 * idle and then reused. A null reply invalidates the client, so the pool closes it on return.
 * Loading the pool class without its properties file leaves an empty pool.
 */
package com.belrebex.databus.client.pool;

import static com.belrebex.databus.client.Requests.*;
import static org.junit.Assert.*;

import com.belrebex.databus.DatabusServer;
import com.belrebex.databus.client.DatabusClient;
import com.belrebex.databus.client.DatabusClientFactory;
import com.belrebex.databus.handler.PacketChannel;
import com.belrebex.databus.util.Helper;
import com.belrebex.pool.SafeObjectPool;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Category;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabusPooledClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DatabusServer.main(new String[0]);
    }

    @Test(timeout = 20000)
    public void borrowsSendsAndGivesBack() throws Exception {
        DatabusPooledClient pooled = new DatabusPooledClient();
        Object delegate = pooled.getDelegate();
        assertEquals("olleh", answer(pooled.sendRequest(request("reverse", "hello"))));
        pooled.close();
        // After close, the pool's debug string must show no active clients and one idle client,
        // the one just returned.
        assertTrue(DatabusClientPool.getDebugInfo(), DatabusClientPool.getDebugInfo().indexOf("active:0;idle:1") >= 0);

        DatabusPooledClient again = new DatabusPooledClient();
        // The second borrow gets the very same delegate, so the idle client was reused rather than
        // a new one made.
        assertSame(delegate, again.getDelegate());
        again.close();
    }

    @Test(timeout = 20000)
    public void aNullReplyInvalidatesTheClientAndThePoolClosesIt() throws Exception {
        DatabusPooledClient pooled = new DatabusPooledClient(DatabusClientPool.getPool());
        assertEquals("olleh", answer(pooled.sendRequest(request("reverse", "hello"))));
        DatabusClient delegate = (DatabusClient) pooled.getDelegate();
        DatabusClientFactory factory = DatabusClientFactory.getInstance();
        // the channel is dropped under the client, as an idle channel is
        PacketChannel channel = factory.getPacketChannel(delegate);
        // closeLater only queues the close on the selector thread, so the loop waits until the
        // socket is really shut before sending.
        channel.closeLater();
        while (!channel.isClosed()) {
            Thread.sleep(10);
        }

        // The request on the dead channel gives null within 300 ms. The checks that follow show
        // the delegate disconnected, its channel mapping gone and no idle client left.
        assertNull(pooled.sendRequest(request("reverse", "hello"), 300));
        assertFalse(delegate.isConnected());
        assertNull(factory.getPacketChannel(delegate));
        assertTrue(DatabusClientPool.getDebugInfo(), DatabusClientPool.getDebugInfo().indexOf("idle:0") >= 0);
        // Returning the invalidated wrapper destroys it instead of idling it, so the pool ends
        // with no active client.
        pooled.close();
        assertEquals(0, DatabusClientPool.getPool().getNumActive());
    }

    @Test
    public void keepsItsDefaultsWithoutAConfigurationFile() throws Exception {
        // the classes the pool is made of, none of the configuration files
        Class[] parts = new Class[] { DatabusClientPool.class, Helper.class, SafeObjectPool.class,
                SafeObjectPool.class.getSuperclass(), Category.class };
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            urls[i] = parts[i].getProtectionDomain().getCodeSource().getLocation();
        }
        // A loader without a parent sees only the code sources of these classes. Its getResource
        // hides databusclient.properties, so the pool's static setup runs as if no configuration
        // file existed.
        ClassLoader withoutConfig = new URLClassLoader(urls, null) {
            public URL getResource(String name) {
                return name.endsWith("databusclient.properties") ? null : super.getResource(name);
            }
        };
        // Class.forName with initialize set to true runs the pool's static setup under that
        // loader. Its debug string then reports zero active and zero idle.
        Class pool = Class.forName(DatabusClientPool.class.getName(), true, withoutConfig);
        assertEquals("SafeObjectPool[active:0;idle:0]", pool.getMethod("getDebugInfo").invoke(null));
    }
}
