/*
 * Builds one process-wide SafeObjectPool of Databus clients when the class is loaded. Settings
 * come from a properties file, or from defaults, and are copied into a SafeObjectPool.Config that
 * is set on the pool. Only after that is a DatabusClientPoolFactory bound to the same pool
 * installed. Callers reach the shared pool through getPool and read its state through
 * getDebugInfo.
 */
package com.belrebex.databus.client.pool;

import com.belrebex.databus.util.Helper;
import com.belrebex.pool.SafeObjectPool;

import java.util.Properties;

public class DatabusClientPool {
    private static String CONFIG_FILE_NAME = "config/databusclient.properties";
    private static String CONFIG_FILE_NAME2 = "databusclient.properties";
    /**
     * Created empty here and configured only by the static block below, so it is ready before any
     * caller can reach getPool.
     */
    private static SafeObjectPool pool = new SafeObjectPool();
    static {
        SafeObjectPool.Config config = new SafeObjectPool.Config();
        Properties p = Helper.loadProperties(CONFIG_FILE_NAME);
        // The second file is read only when loading the first one returns null; without
        // either, every setting keeps its default.
        if (p == null)
            p = Helper.loadProperties(CONFIG_FILE_NAME2);
        if (p == null)
            p = new Properties();
        
        config.maxIdle = getProperty(p, "maxIdle", 20);
        config.minIdle = getProperty(p, "minIdle", 2);
        config.maxActive = getProperty(p, "maxActive", 20);
        config.maxWait = getProperty(p, "maxWait", -1);
        // An unrecognised value leaves the Config default in place. A missing key selects
        // WHEN_EXHAUSTED_BLOCK.
        String whenExhaustedAction = p.getProperty("whenExhaustedAction");
        if (whenExhaustedAction != null) {
            if (whenExhaustedAction.equals("WHEN_EXHAUSTED_FAIL"))
                config.whenExhaustedAction = SafeObjectPool.WHEN_EXHAUSTED_FAIL;
            else if (whenExhaustedAction.equals("WHEN_EXHAUSTED_BLOCK"))
                config.whenExhaustedAction = SafeObjectPool.WHEN_EXHAUSTED_BLOCK;
            else if (whenExhaustedAction.equals("WHEN_EXHAUSTED_GROW"))
                config.whenExhaustedAction = SafeObjectPool.WHEN_EXHAUSTED_GROW;
        }
        else
            config.whenExhaustedAction = SafeObjectPool.WHEN_EXHAUSTED_BLOCK;
        
        // These three checks are fixed on and cannot be changed from the properties file.
        config.testOnBorrow = true;
        config.testOnReturn = true;
        config.testWhileIdle = true;
        // 600000 ms is ten minutes, the default both for the eviction interval and for the minimum
        // idle time.
        config.timeBetweenEvictionRunsMillis = getProperty(p, "timeBetweenEvictionRunsMillis", 600000);
        // With no key present, this keeps whatever value Config already holds.
        config.numTestsPerEvictionRun = getProperty(p, "numTestsPerEvictionRun", config.numTestsPerEvictionRun);
        config.minEvictableIdleTimeMillis = getProperty(p, "minEvictableIdleTimeMillis", 600000);
        
        pool.setConfig(config);
        DatabusClientPoolFactory factory = new DatabusClientPoolFactory(pool);
        pool.setFactory(factory);
    }

    /**
     * A missing key yields the default as a string, which parses back to the same number, so a
     * missing maxWait gives -1. A value that is not an int, such as "abc" or "20.5", makes
     * parseInt throw, and the default is returned.
     */
    private static int getProperty(Properties p, String propertieName, int defaultValue) {
        String property = p.getProperty(propertieName, String.valueOf(defaultValue));
        int value = defaultValue;
        try {
            value = Integer.parseInt(property);
        } catch (Exception ex) {
            value = defaultValue;
        }
        return value;
    }
    
    public static SafeObjectPool getPool() {
        return pool;
    }
    
    public static String getDebugInfo() {
        return pool.toString();
    }

}
