package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * One thread that runs a Selector. Every channel registered with it is served
 * on this thread, and so is every task given to {@link #invokeLater(Runnable)}:
 * channel work from other threads goes through invokeLater.
 */
public class SelectorThread implements Runnable {

    private static final Category logger = TVCategory.getInstance(SelectorThread.class.getName());

    private Selector selector;

    /** Tasks waiting to run on the selector thread. */
    private List pendingInvocations = new ArrayList();

    public SelectorThread() throws IOException {
        selector = Selector.open();
        new Thread(this, "SelectorThread").start();
    }

    /**
     * Run the task on the selector thread, as soon as it is free.
     */
    public void invokeLater(Runnable task) {
        synchronized (pendingInvocations) {
            pendingInvocations.add(task);
        }
        selector.wakeup();
    }

    /**
     * Register a channel for the given operations; the handler runs on the
     * selector thread each time the channel is ready, and reads the ready
     * operations from the returned key. Call it on the selector thread; a
     * channel registered again keeps its key with the new operations and handler.
     */
    public SelectionKey register(SelectableChannel channel, int ops, Runnable handler) throws ClosedChannelException {
        return channel.register(selector, ops, handler);
    }

    public void run() {
        while (true) {
            Object[] tasks;
            synchronized (pendingInvocations) {
                tasks = pendingInvocations.toArray();
                pendingInvocations.clear();
            }
            for (int i = 0; i < tasks.length; i++) {
                runSafely((Runnable) tasks[i]);
            }
            try {
                selector.select();
            } catch (IOException e) {
                logger.error("run()", e);
                return;
            }
            Iterator it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = (SelectionKey) it.next();
                it.remove();
                runSafely((Runnable) key.attachment());
            }
        }
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            logger.error("run()", e);
        }
    }
}
