/*
 * Presents a pooled connection as a single DatabusClient. Construction borrows a wrapper from the
 * pool, and most calls forward to the wrapped client. sendRequest tries up to five times: on an
 * exception it marks the wrapper invalid, calls tv_close on it and borrows another before trying
 * again. A null reply also invalidates the wrapper but is returned as is. close clears both
 * references, so it must be the last call.
 */
package com.belrebex.databus.client.pool;

import com.belrebex.databus.client.DatabusClient;
import com.belrebex.pool.SafeObjectPool;

import java.nio.ByteBuffer;

public class DatabusPooledClient implements DatabusClient {
    private DatabusClient client;
    private SafeObjectPool pool;
    private DatabusClientWrapper clientWrapper = null;
    private static final int MAX_RETRY_TIMES = 5;
    
    public DatabusPooledClient() throws Exception {
        this(DatabusClientPool.getPool());
    }
    
    public DatabusPooledClient(SafeObjectPool pool) throws Exception {
        this.pool = pool;
        init();
    }
    
    private void init() throws Exception {
        // There is one borrow and then up to five more while the result is null, six in all. If
        // every one returns null, the getClient call below throws NullPointerException out of
        // init.
        clientWrapper = (DatabusClientWrapper)pool.borrowObject();
        int time = 0;
        while (clientWrapper == null && time++ < MAX_RETRY_TIMES) {
            clientWrapper = (DatabusClientWrapper)pool.borrowObject();
        }
        client = clientWrapper.getClient();
    }
    
    public Object getDelegate() {
        return client;
    }

    @Override
    public void setConnected(boolean isConnected) {
        client.setConnected(isConnected);
    }
    
    @Override
    public ByteBuffer getRequest() {
        return client.getRequest();
    }
    
    @Override
    public ByteBuffer sendRequest(ByteBuffer reqBuffer, int timeout) {
        ByteBuffer buffer = null;
        // For example, if attempt 0 throws, getClient swaps in a new wrapper and attempt 1 uses
        // that client; after five exceptions the loop ends and null is returned.
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            try {
                buffer = client.sendRequest(reqBuffer, timeout);
                if (buffer == null)
                {
                    
                    try {
                        clientWrapper.setValidate(false);
                        clientWrapper.tv_close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any result that does not throw, null included, returns at once, so a null reply
                // is never retried.
                return buffer;
            } catch(Exception ex) {
                ex.printStackTrace();
                getClient();
            }
        }
        
        System.err.println("Can't get a validate return result.");
        
        return null;
    }
    
    /**
     * The finally makes the new borrow happen even when invalidating the old wrapper fails. If
     * init throws, client keeps its old value and the next attempt uses it.
     */
    private void getClient() {
        try {
            clientWrapper.setValidate(false);
            clientWrapper.tv_close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                init();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public ByteBuffer sendRequest(ByteBuffer reqBuffer) {
        // The timeout is read from whichever client is current at the time of the call.
        return sendRequest(reqBuffer, client.getTimeOut());
    }
    
    @Override
    public void receiveResponse(Object caller, ByteBuffer respObject) {
        client.receiveResponse(caller, respObject);
    }
    
    @Override
    public void close() {
        try {
            // A wrapper that a null reply set invalid was already given back.
            if (clientWrapper.isValidate())
                clientWrapper.tv_close();
            clientWrapper = null;
            client = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isConnected() {
        return client.isConnected();
    }
    
    @Override
    public int getTimeOut() {
        return client.getTimeOut();
    }
    
    @Override
    public void setTimeOut(int timeout) {
        client.setTimeOut(timeout);        
    }
}
