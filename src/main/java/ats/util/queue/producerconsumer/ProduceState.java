package ats.util.queue.producerconsumer;

/**
 * IsolatedPdtProducer creates queues in INIT and setProduceDone moves them to DONE.
 */
public enum ProduceState {
    /* 初始化状态 任务队列被创建，但是没有被填充数据 */
    INIT,
    /* 已经开始生产，但是还有产品被"生产"进队列 */
    UNDERWAY,
    /* 生产已经结束，所有任务都已经加入队列 */
    DONE
}
