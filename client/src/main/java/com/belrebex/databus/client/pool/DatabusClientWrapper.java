package com.belrebex.databus.client.pool;

import com.belrebex.databus.client.DatabusClient;
import com.belrebex.pool.SafeObjectPool;

/**
 * The pooled object: one DatabusClient and the pool it belongs to. A wrapper
 * is valid when made; one that was set invalid is destroyed by the pool when
 * it is given back.
 */
public class DatabusClientWrapper {
    private SafeObjectPool pool;
    private DatabusClient client;
    private boolean validate = true;

    public DatabusClientWrapper(SafeObjectPool pool, DatabusClient client) {
        this.pool = pool;
        this.client = client;
    }

    public DatabusClient getClient() {
        return client;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * Give this wrapper back to its pool.
     */
    public void tv_close() throws Exception {
        pool.returnObject(this);
    }
}
