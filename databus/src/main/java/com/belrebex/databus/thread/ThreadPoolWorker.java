package com.belrebex.databus.thread;

import com.belrebex.databus.util.FifoQueue;
import com.belrebex.log.TVCategory;

import org.apache.log4j.Category;

/**
 * A worker thread of a ThreadPool. It waits in the pool's idle queue, runs the
 * target handed to it by {@link #process(Runnable)}, then goes back into the
 * idle queue, until {@link #stopRequest()} ends it.
 */
public class ThreadPoolWorker extends Thread {

    private static final Category logger = TVCategory.getInstance(ThreadPoolWorker.class.getName());

    private FifoQueue idleWorkers;

    /** Hands one target at a time to this thread. */
    private FifoQueue handoff = new FifoQueue(1);

    private volatile boolean noStopRequested = true;

    public ThreadPoolWorker(ThreadGroup group, String name, FifoQueue idleWorkers) {
        super(group, name);
        this.idleWorkers = idleWorkers;
        start();
    }

    /**
     * Give this worker a target to run.
     */
    public void process(Runnable target) throws InterruptedException {
        handoff.add(target);
    }

    public void run() {
        try {
            while (noStopRequested) {
                idleWorkers.add(this);
                Runnable target = (Runnable) handoff.get();
                try {
                    target.run();
                } catch (Throwable t) {
                    logger.error("run()", t);
                }
            }
        } catch (InterruptedException stopped) {
            // stopRequest() interrupts the wait
        }
    }

    /**
     * Ask this worker to end once its current target has run.
     */
    public void stopRequest() {
        noStopRequested = false;
        interrupt();
    }
}
