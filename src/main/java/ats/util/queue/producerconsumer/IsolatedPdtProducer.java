/*
 * Keeps a separate queue per key so that work for different keys is produced and consumed
 * independently. put creates a key's queue on first use, marks it INIT and appends the node.
 * setProduceDone marks the queue DONE, and take removes the queue from the map once it is DONE and
 * drained. One lock orders creation, insertion, marking and removal, while take's possibly
 * blocking read runs outside it.
 */
package ats.util.queue.producerconsumer;

import ats.util.logger.LoggerProvider;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class IsolatedPdtProducer<K, Q extends Queue<N>, N> {
    private static final Logger LOGGER = LoggerProvider.getClassLogger(IsolatedPdtProducer.class);
    /* 隔离业务数据对象数据Map存储，key相当于唯一标识，和该key相关的所有记录视为相关业务 */
    private final ConcurrentMap<K, Q> productTypes;
    /**
     * Instantiated reflectively in put, so Q needs an accessible no-argument constructor;
     * otherwise put throws IllegalStateException.
     */
    private final Class<Q> clazz;
    /* 队列的创建、放入和移除互斥 */
    private final Lock lock = new ReentrantLock();

    public IsolatedPdtProducer(Class<Q> clazz) {
        this.productTypes = new ConcurrentHashMap<>();
        this.clazz = clazz;
    }

    /* 表示业务种类key的所有任务都包含完了 */
    public void setProduceDone(K pdtType) {
        lock.lock();
        try {
            Q queue = productTypes.get(pdtType);
            if (queue != null) {
                queue.setState(ProduceState.DONE);
            }
        } finally {
            lock.unlock();
        }
    }

    public void put(K pdtType, N pdtNode) throws InterruptedException {
        Objects.requireNonNull(pdtNode);
        lock.lock();
        try {
            /* 以PdtType类型为key的任务队列 */
            Q queue = productTypes.get(pdtType);
            if (queue == null) {
                queue = clazz.newInstance();
                queue.setState(ProduceState.INIT);
                Q existed = productTypes.putIfAbsent(pdtType, queue);
                queue = (existed == null) ? queue : existed;
            }
            queue.put(pdtNode);
        } catch (InstantiationException | IllegalAccessException ex) {
            LOGGER.error("exception", ex);
            throw new IllegalStateException(ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when the key has no queue, whether it was never created or was already removed
     * after draining.
     */
    public N take(K pdtType) throws InterruptedException {
        N pdtNode = null;
        Q queue = productTypes.get(pdtType);
        if (queue == null) {
            return null;
        }
        // 已结束且取空的队列不再等待
        if (queue.getState() != ProduceState.DONE || !queue.isEmpty()) {
            pdtNode = queue.take();
        }
        lock.lock();
        try {
            // 该业务全部执行完毕
            if (queue.getState() == ProduceState.DONE && queue.isEmpty()) {
                // 则移除该业务队列
                productTypes.remove(pdtType, queue);
            }
        } finally {
            lock.unlock();
        }
        return pdtNode;
    }
}
