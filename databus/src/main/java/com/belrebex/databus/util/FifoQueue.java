package com.belrebex.databus.util;

/**
 * A first in, first out queue of a fixed capacity. add waits while the queue
 * is full and get waits while it is empty.
 */
public class FifoQueue {

    private Object[] queue;

    private int head = 0;

    private int size = 0;

    public FifoQueue(int capacity) {
        queue = new Object[capacity];
    }

    /**
     * Add an object at the tail, waiting while the queue is full.
     */
    public synchronized void add(Object obj) throws InterruptedException {
        while (size == queue.length) {
            wait();
        }
        queue[(head + size) % queue.length] = obj;
        size++;
        notifyAll();
    }

    /**
     * Take the object at the head, waiting while the queue is empty.
     */
    public synchronized Object get() throws InterruptedException {
        while (size == 0) {
            wait();
        }
        Object obj = queue[head];
        queue[head] = null;
        head = (head + 1) % queue.length;
        size--;
        notifyAll();
        return obj;
    }

    /**
     * Take every object in the queue, oldest first; an empty array when none.
     */
    public synchronized Object[] getAll() throws InterruptedException {
        Object[] all = new Object[size];
        for (int i = 0; i < all.length; i++) {
            all[i] = get();
        }
        return all;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }
}
