/*
 * Callback interface whose single method receives the Runnable target that has completed.
 */
package com.belrebex.databus.thread;

public interface CompletionListener {

    void completed(Runnable target);
}
