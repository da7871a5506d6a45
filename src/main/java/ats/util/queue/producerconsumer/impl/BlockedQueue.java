/*
 * Implements the queue contract with an unbounded LinkedBlockingQueue and a state field that
 * starts as INIT.
 */
package ats.util.queue.producerconsumer.impl;

import ats.util.queue.producerconsumer.ProduceState;
import ats.util.queue.producerconsumer.Queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockedQueue<NODE> implements Queue<NODE> {
    private final BlockingQueue<NODE> queue;
    private ProduceState state;

    public BlockedQueue() {
        this.queue = new LinkedBlockingQueue<>();
        this.state = ProduceState.INIT;
    }

    @Override
    public ProduceState getState() {
        return state;
    }

    @Override
    public void setState(ProduceState state) {
        this.state = state;
    }

    @Override
    public void put(NODE taskNode) throws InterruptedException {
        // The queue is unbounded, so this never waits for space; a null node throws
        // NullPointerException.
        queue.put(taskNode);
    }

    @Override
    public NODE take() throws InterruptedException {
        // Waits while empty whatever the state is, so callers check for DONE and emptiness first,
        // as IsolatedPdtProducer does.
        return queue.take();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
