/*
 * Loads a properties file from the class path through the class loader of Helper. A missing
 * resource yields null, while a failure while reading throws RuntimeException after logging the
 * cause.
 */
package com.belrebex.databus.util;

import com.belrebex.log.TVCategory;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Common Helper
 */
public class Helper {

    private static final Category logger = TVCategory
            .getInstance(Helper.class.getName());

    /**
     * Load the properties file.
     */
    public static Properties loadProperties(String fileName) {
        Properties props = new Properties();
        ClassLoader classLoader;
        InputStream is = null;
        try {
            //FIXME is this the right ClassLoader?
            classLoader = Helper.class.getClassLoader();
            is = classLoader.getResourceAsStream(fileName);
            // Missing resource is not an error here: callers must handle null. The finally block
            // still runs but finds nothing to close. Names are resolved from the class path root,
            // so a leading slash would not match.
            if (is == null) {
                // resource not found on the class path
                return null;
            }
            props.load(is);
            return props;
        } catch (Exception e) {
            String errorMsg = "make sure the properties file "
                    + fileName + " is under classs path";
            logger.error(errorMsg, e);
            // The cause is only logged above; the thrown exception carries just the message.
            throw new RuntimeException(errorMsg);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                    
                }
            }
        }
    }
}
