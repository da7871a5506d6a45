/*
 * Element queue that carries a production state; take may wait for a node.
 */
package ats.util.queue.producerconsumer;

public interface Queue<N> {
    ProduceState getState();

    void setState(ProduceState state);

    boolean isEmpty();

    void put(N node) throws InterruptedException;

    N take() throws InterruptedException;
}
