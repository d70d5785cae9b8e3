/*
 * Checks that a ThreadPool runs targets on its workers and can stop only its idle workers while a
 * busy one keeps running. Targets queued behind that busy worker must not block the caller and
 * must run in the order queued. Stopping all workers must end every thread whose name carries the
 * pool prefix. The test watches workers only through thread names and polls with short sleeps,
 * bounded by the test timeout.
 */
package com.belrebex.databus.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    /**
     * Counts the live threads in the JVM whose names start with prefix.
     */
    private static int aliveThreads(String prefix) {
        int alive = 0;
        Iterator it = Thread.getAllStackTraces().keySet().iterator();
        while (it.hasNext()) {
            Thread t = (Thread) it.next();
            if (t.getName().startsWith(prefix) && t.isAlive())
                alive++;
        }
        return alive;
    }

    @Test(timeout = 10000)
    public void runsWorkAndStopsItsWorkers() throws Exception {
        // The pool has two workers; the first target holds one of them until release counts down.
        ThreadPool pool = new ThreadPool("TestPool", 2);
        final CountDownLatch release = new CountDownLatch(1);
        pool.execute(new Runnable() {
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // The second worker must be idle first, so stopping idle workers ends exactly that one and
        // leaves 1 alive.
        while (!pool.hasIdleThread())
            Thread.sleep(10);
        pool.stopRequestIdleWorkers();
        while (aliveThreads("TestPool-Worker-") != 1)
            Thread.sleep(10);

        // the one worker left is busy: queue does not wait, and each listener is told after its target ran
        final List done = new ArrayList();
        final CountDownLatch completed = new CountDownLatch(3);
        Runnable[] targets = new Runnable[3];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.add(this);
                    }
                }
            };
            // The listener counts down only if its target already recorded itself, so completion
            // is proven to come after the run.
            pool.queue(targets[i], new CompletionListener() {
                public void completed(Runnable target) {
                    synchronized (done) {
                        if (done.contains(target))
                            completed.countDown();
                    }
                }
            });
        }
        // The only worker is still blocked, so an empty list shows that queue returned without
        // running any target.
        assertTrue(done.isEmpty());
        release.countDown();
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        // Equal lists mean the targets ran in the order they were queued.
        assertEquals(Arrays.asList(targets), done);

        pool.stopRequestAllWorkers();
        // The shorter prefix also catches any pool thread that is not a worker.
        while (aliveThreads("TestPool-") > 0)
            Thread.sleep(10);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesACapacityBelowOne() {
        // A capacity of 0 is refused.
        new ThreadPool(0);
    }
}
