/*
 * Supplies the pool with its objects. Each new object is a DatabusClientWrapper around a client
 * taken from the ClientConnector singleton, holding the pool it was built for. Destroying an
 * object closes its wrapped client. Validation fails for null, for a wrapper marked invalid, or
 * for one with no client. Activate and passivate do nothing.
 */
package com.belrebex.databus.client.pool;

import com.belrebex.databus.client.ClientConnector;
import com.belrebex.databus.client.DatabusClient;
import com.belrebex.pool.SafeObjectFactory;
import com.belrebex.pool.SafeObjectPool;

public class DatabusClientPoolFactory extends SafeObjectFactory {    
    private SafeObjectPool pool;
    
    public DatabusClientPoolFactory(SafeObjectPool pool) {
        this.pool = pool;
    }
    
    @Override
    public Object makeObject() throws Exception {
        DatabusClient client = ClientConnector.getInstance().getDatabusClient();
        return new DatabusClientWrapper(pool, client);
    }
    
    @Override
    public void destroyObject(Object obj) throws Exception {
        if (obj == null)
            return;
        
        // The cast assumes that the pool holds only wrappers made by makeObject; any other type
        // throws ClassCastException.
        DatabusClientWrapper clientWrapper = (DatabusClientWrapper)obj;
        
        DatabusClient client = clientWrapper.getClient();
        if (client != null)
            client.close();
            
    }
    
    @Override
    public boolean validateObject(Object obj) {
        if (obj == null)
            return false;
        
        DatabusClientWrapper clientWrapper = (DatabusClientWrapper)obj;
        // A wrapper that DatabusPooledClient marked invalid fails here even when its client is
        // still present.
        if (!clientWrapper.isValidate())
            return false;
        
        DatabusClient client = clientWrapper.getClient();        
        if (client != null)
            return true;
        
        return false;
    }
    
    @Override
    public void activateObject(Object obj) throws Exception {        
    }
    
    @Override
    public void passivateObject(Object obj) throws Exception {
    }

}
