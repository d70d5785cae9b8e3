package com.belrebex.databus.thread;

import com.belrebex.databus.util.FifoQueue;

/**
 * This class is a general purpose ThreadPool that maintains a pool of threads
 * that are available for any work that must be done.
 * <p>
 * There are options to execute work in a fire and forget fashion
 * ({@link #queue(Runnable)}or to block while waiting for an available thread
 * ({@link #execute(Runnable)}).
 */
public class ThreadPool {

    private final String name;

    private ThreadGroup group;

    private FifoQueue idleWorkers;

    private ThreadPoolWorker[] workers;

    private QueueWorker queue;

    /**
     * Counter used to build default pool names.
     */
    private static volatile int _poolSeed = 0;

    /**
     * Create a new ThreadPool with the specified number of Worker threads
     */
    public ThreadPool(int capacity) {
        this(capacity, false);
    }

    /**
     * Creates a new ThreadPool with the specified number of Worker threads and
     * an optional indication whether the Worker threads are to be daemon
     * threads.
     */
    public ThreadPool(int capacity, boolean daemon) {
        this("ThreadPool-" + (++_poolSeed), capacity, daemon);
    }

    /**
     * Create a new ThreadPool with a name to associate with each Worker Thread
     * and the specified number of Worker threads accodingly.
     * <p>
     * The ThreadPool will create a ThreadGroup with the name prefix to better
     * distinguish the worker threads.
     */
    public ThreadPool(String prefix, int capacity) {
        this(prefix, capacity, false);
    }

    /**
     * Create a new ThreadPool with a name to associate with each Worker Thread
     * and the specified number of Worker threads accodingly.
     * <p>
     * The ThreadPool will create a ThreadGroup with the name prefix and an
     * optional indication whether the Worker threads are to be daemon threads.
     */
    public ThreadPool(String prefix, int capacity, boolean daemon) {
        this(new ThreadGroup(prefix), capacity, daemon);
    }

    /**
     * Create a new ThreadPool with the specified number of Worker threads
     * associated to a ThreadGroup and an optional indication whether the Worker
     * threads are to be daemon threads.
     */
    public ThreadPool(ThreadGroup group, int capacity, boolean daemon) {
        this.name = group.getName();

        // Create a new ThreadGroup to contain these threads. This provides an
        // indicator
        // to users of the necessary thread names if they were previously
        // created.
        group = new ThreadGroup(name);
        // Set the group to daemon status if such an indication has been
        // provided.
        if (daemon) {
            group.setDaemon(true);
        }
        this.group = group;

        if (capacity < 1) {
            throw new IllegalArgumentException("Argument 'threads' must be > 0");
        }

        // Create a blocking FifoQueue to contain the available workers
        this.idleWorkers = new FifoQueue(capacity);

        // Create the Worker threads, associating each with the idleWorkers
        // FifoQueue
        this.workers = new ThreadPoolWorker[capacity];

        for (int i = 0; i < workers.length; i++) {
            String id = new StringBuffer(name).append("-Worker-").append(i)
                    .toString();
            workers[i] = new ThreadPoolWorker(group, id, idleWorkers);
        }
    }

    /**
     * Execute a Runnable Task using a Worker.
     * <p>
     * This call may block until a Worker is available for processing.
     */
    public void execute(Runnable target) throws InterruptedException {
        // This will block if no workers are available
        ThreadPoolWorker worker = (ThreadPoolWorker) idleWorkers.get();
        worker.process(target);
    }

    /**
     * Queue a Runnable Task for processing by a Worker.
     * <p>
     * Unlike execute(), this method is guaranteed not to block .
     */
    public void queue(Runnable target) {
        queue(target, null);
    }

    /**
     * Queue a Runnable Task for processing by a Worker.
     * <p>
     * Unlike execute(), this method is guaranteed not to block . A
     * CompletionListener may be optionally provided to be notified upon
     * completion.
     */
    public synchronized void queue(Runnable target, CompletionListener listener) {
        if (queue == null) {
            queue = new QueueWorker(this, this.group, new StringBuffer()
                    .append(this.name).append("-QueueWorker").toString());
        }
        queue.add(target, listener);
    }

    /**
     * Stops all idle ThreadPool worker threads for garbage collection.
     */
    public void stopRequestIdleWorkers() {
        try {
            Object[] idle = idleWorkers.getAll();

            for (int i = 0; i < idle.length; i++) {
                ((ThreadPoolWorker) idle[i]).stopRequest();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops all Thread Pool worker threads and Queue worker thread for garbage
     * collection.
     */
    public void stopRequestAllWorkers() {
        long delay = 250;
        stopRequestIdleWorkers();

        try {
            // Sleep so that the Queue/Idle processors do not immediately
            // trigger new Workers
            // to be created via hasIdleThread()
            Thread.sleep(delay);
        } catch (InterruptedException ignore) {
        }
        for (int i = 0; i < workers.length; i++) {
            if (workers[i].isAlive()) {
                workers[i].stopRequest();
            }
        }
        if (queue != null && queue.isAlive()) {
            queue.stop();
        }
    }

    /**
     * Return a boolean that indicates if there are current idle threads.
     */
    boolean hasIdleThread() {
        return !idleWorkers.isEmpty();
    }
}
