package com.belrebex.databus.thread;

import com.belrebex.log.TVCategory;

import java.util.LinkedList;

import org.apache.log4j.Category;

/**
 * Keeps the targets queued on a ThreadPool and hands them, one by one and in
 * order, to {@link ThreadPool#execute(Runnable)}; a CompletionListener, where
 * one is given, is told after its target has run.
 */
public class QueueWorker implements Runnable {

    private static final Category logger = TVCategory.getInstance(QueueWorker.class.getName());

    private ThreadPool pool;

    private Thread thread;

    /** Pairs of target and listener, in the order they came. */
    private LinkedList queue = new LinkedList();

    private volatile boolean noStopRequested = true;

    public QueueWorker(ThreadPool pool, ThreadGroup group, String name) {
        this.pool = pool;
        thread = new Thread(group, this, name);
        thread.start();
    }

    /**
     * Queue a target; never waits.
     */
    public synchronized void add(Runnable target, CompletionListener listener) {
        queue.add(new Object[] { target, listener });
        notifyAll();
    }

    public void run() {
        try {
            while (noStopRequested) {
                Object[] next;
                synchronized (this) {
                    while (queue.isEmpty()) {
                        wait();
                    }
                    next = (Object[]) queue.removeFirst();
                }
                final Runnable target = (Runnable) next[0];
                final CompletionListener listener = (CompletionListener) next[1];
                if (listener == null) {
                    pool.execute(target);
                } else {
                    pool.execute(new Runnable() {
                        public void run() {
                            try {
                                target.run();
                            } finally {
                                listener.completed(target);
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException stopped) {
            if (logger.isDebugEnabled())
                logger.debug("run() stopped");
        }
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    /**
     * End the queue thread; targets still queued are not run.
     */
    public void stop() {
        noStopRequested = false;
        thread.interrupt();
    }
}
