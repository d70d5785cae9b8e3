package com.belrebex.databus;

/**
 * Constants shared by the databus server and its clients.
 */
public class Constants {

    /** Turns on debug behaviour. */
    public static final boolean DEBUG = false;
}
