/*
 * Stand-in for the maker's own pool library, which no registry serves:
 * the pooling is commons-pool's GenericObjectPool.
 */
package com.belrebex.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * An object pool whose objects come from a SafeObjectFactory.
 */
public class SafeObjectPool extends GenericObjectPool {

    /**
     * Pool settings; whenExhaustedAction is 0 fail, 1 block, 2 grow.
     */
    public static class Config extends GenericObjectPool.Config {
    }

    /**
     * Tells the active and idle counts.
     */
    public String toString() {
        return "SafeObjectPool[active:" + getNumActive() + ";idle:" + getNumIdle() + "]";
    }
}
