/*
 * Stand-in for the maker's own pool library, which no registry serves:
 * the life cycle of a pooled object is commons-pool's.
 */
package com.belrebex.pool;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes, checks and destroys the objects of a SafeObjectPool.
 */
public abstract class SafeObjectFactory extends BasePoolableObjectFactory {
}
