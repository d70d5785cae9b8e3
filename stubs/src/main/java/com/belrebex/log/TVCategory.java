/*
 * Stand-in for the maker's own logging library, which no registry serves:
 * the logger it hands out is log4j's.
 */
package com.belrebex.log;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Hands out the log4j Category of a class name.
 */
public class TVCategory {

    public static Category getInstance(String name) {
        return Logger.getLogger(name);
    }
}
