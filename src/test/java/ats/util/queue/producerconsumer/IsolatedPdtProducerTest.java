package ats.util.queue.producerconsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ats.util.queue.producerconsumer.impl.BlockedQueue;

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
    }
}
