package ats.util.queue.producerconsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.queue.producerconsumer.impl.BlockedQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * One queue per key; a key's queue goes once it is done and empty.
 */
public class IsolatedPdtProducerTest {

    @Test
    @SuppressWarnings("unchecked")
    void keepsOneOrderedQueuePerKeyAndDropsItWhenDoneAndTaken() throws Exception {
        IsolatedPdtProducer<String, BlockedQueue<String>, String> producer =
            new IsolatedPdtProducer<>((Class<BlockedQueue<String>>) (Class<?>) BlockedQueue.class);
        producer.put("a", "a1");
        producer.put("b", "b1");
        producer.put("a", "a2");
        assertNull(producer.take("unknown"));

        assertEquals("a1", producer.take("a"));
        producer.setProduceDone("a");
        assertEquals("b1", producer.take("b"));
        assertEquals("a2", producer.take("a"));
        assertNull(producer.take("a"));

        producer.put("a", "a3");
        assertEquals("a3", producer.take("a"));
        assertThrows(NullPointerException.class, () -> producer.put("a", null));

        producer.put("c", "c1");
        assertEquals("c1", producer.take("c"));
        producer.setProduceDone("c");
        ExecutorService consumer = Executors.newSingleThreadExecutor();
        try {
            assertNull(consumer.submit(() -> producer.take("c")).get(10, TimeUnit.SECONDS));
        } finally {
            consumer.shutdownNow();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void nodesPutToANewKeyFromSeveralThreadsAtOnceAreAllTaken() throws Exception {
        IsolatedPdtProducer<Integer, BlockedQueue<String>, String> producer =
            new IsolatedPdtProducer<>((Class<BlockedQueue<String>>) (Class<?>) BlockedQueue.class);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (int round = 0; round < 1000; round++) {
                int key = round;
                CyclicBarrier together = new CyclicBarrier(4);
                List<Callable<Void>> puts = new ArrayList<>();
                for (int t = 0; t < 4; t++) {
                    String node = "n" + t;
                    puts.add(() -> {
                        together.await(10, TimeUnit.SECONDS);
                        producer.put(key, node);
                        return null;
                    });
                }
                for (Future<Void> put : pool.invokeAll(puts, 10, TimeUnit.SECONDS)) {
                    put.get();
                }
                // the end mark follows every node kept, so taking up to it never blocks
                producer.put(key, "end");
                int taken = 0;
                while (!"end".equals(producer.take(key))) {
                    taken++;
                }
                assertEquals(4, taken, "round " + round);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /** A queue whose put of "next" pauses before it keeps the node. */
    public static class SlowQueue extends BlockedQueue<String> {
        static final CountDownLatch PUTTING = new CountDownLatch(1);

        @Override
        public void put(String node) throws InterruptedException {
            if ("next".equals(node)) {
                PUTTING.countDown();
                Thread.sleep(200);
            }
            super.put(node);
        }
    }

    @Test
    void aNodePutWhileTheLastOfADoneQueueIsTakenIsKept() throws Exception {
        IsolatedPdtProducer<String, SlowQueue, String> producer = new IsolatedPdtProducer<>(SlowQueue.class);
        producer.put("k", "last");
        producer.setProduceDone("k");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<Void> put = pool.submit(() -> {
                producer.put("k", "next");
                return null;
            });
            assertTrue(SlowQueue.PUTTING.await(10, TimeUnit.SECONDS));
            assertEquals("last", producer.take("k"));
            put.get(10, TimeUnit.SECONDS);
            assertEquals("next", producer.take("k"));
        } finally {
            pool.shutdownNow();
        }
    }
}
