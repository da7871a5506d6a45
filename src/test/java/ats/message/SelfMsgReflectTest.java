/*
 * Sends a self-message through the reflect facility of Ats to a real Akka actor. It checks that
 * the caller's ISelfMsg runs inside that actor, once, with the given object and with a call chain
 * built from the thread's trace context. The actor and Call both write into one shared blocking
 * queue. The test therefore reads, in order, the object, the call-chain info, the name of the
 * running thread, and finally the wrapping message itself. A second test checks how CallChainInfo
 * reads its header map.
 */
package ats.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import ats.Ats;

import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A self-message told to a real actor runs the caller's ISelfMsg with its object and call chain.
 */
public class SelfMsgReflectTest {

    /**
     * A single Ats used both by the actor and by the test's startSelfReflect calls.
     */
    private static final Ats ATS = new Ats();

    /**
     * Shared between actor threads and the test; each poll waits up to ten seconds for the actor
     * rather than sleeping.
     */
    private static final BlockingQueue<Object> SEEN = new LinkedBlockingQueue<>();

    private static ActorSystem system;

    /** The component's actor: runs each IMessageCallback with the component's Ats. */
    public static class ComponentActor extends AbstractActor {
        @Override
        public Receive createReceive() {
            // Only IMessageCallback messages are matched. The message is queued after run returns,
            // so it follows the three entries that Call adds.
            return receiveBuilder().match(IMessageCallback.class, message -> {
                message.run(MessageInput.newBuilder().ats(ATS).build());
                SEEN.add(message);
            }).build();
        }
    }

    /** The caller's self-message. */
    static class Call implements ISelfMsg {
        private CallChainInfo info;

        @Override
        public void run(MessageInput messageInput, Object selfObject) {
            SEEN.add(selfObject);
            // The call chain that the sender set on this message, read back by the test.
            SEEN.add(info);
            SEEN.add(Thread.currentThread().getName());
        }

        @Override
        public CallChainInfo getCallChainInfo() {
            return info;
        }

        @Override
        public ISelfMsg setCallChainInfo(CallChainInfo callChainInfo) {
            this.info = callChainInfo;
            return this;
        }
    }

    @BeforeAll
    static void startSystem() {
        system = ActorSystem.create("self-msg");
    }

    @AfterAll
    static void stopSystem() {
        system.terminate();
    }

    @Test
    void selfMessageRunsOnceInTheActorWithObjectAndCallChain() throws Exception {
        // Trace context of the test thread. Span 22, parent 33 and sampling are expected to reach
        // the CallChainInfo, while trace id 11 is replaced by the non-zero id 99 passed to
        // startSelfReflect.
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        ctx.setTraceID(11);
        ctx.setSpanID(22);
        ctx.setParentID(33);
        ctx.setSampling(true);
        ActorRef actor = system.actorOf(Props.create(ComponentActor.class));
        Object payload = new Object();

        ATS.getReflect().startSelfReflect(new Call(), payload, actor, 99);
        assertSame(payload, SEEN.poll(10, TimeUnit.SECONDS));
        CallChainInfo info = (CallChainInfo) SEEN.poll(10, TimeUnit.SECONDS);
        assertEquals(99, info.getTraceId());
        assertEquals(22, info.getSpanId());
        assertEquals(33, info.getParentId());
        assertTrue(info.isSampling());
        // The ISelfMsg ran on an actor thread, not on the test thread.
        assertFalse(Thread.currentThread().getName().equals(SEEN.poll(10, TimeUnit.SECONDS)));
        IMessageCallback message = (IMessageCallback) SEEN.poll(10, TimeUnit.SECONDS);
        assertEquals(99, message.getCallChainInfo().getTraceId());
        // Running the delivered message again throws, so it can run only once.
        assertThrows(RuntimeException.class, () -> message.run(MessageInput.newBuilder().ats(ATS).build()));

        // With a trace id of 0, the thread's own trace id, 11, is kept instead.
        ATS.getReflect().startSelfReflect(new Call(), "second", actor, 0);
        assertEquals("second", SEEN.poll(10, TimeUnit.SECONDS));
        assertEquals(11, ((CallChainInfo) SEEN.poll(10, TimeUnit.SECONDS)).getTraceId());
        // The wrapping message is still queued; it is discarded so it does not affect later polls.
        SEEN.clear();

        // A null target actor is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> ATS.getReflect().startSelfReflect(new Call(), "x", null, 0));
    }

    @Test
    void callChainInfoParsesItsMap() {
        Map<String, String> map = new HashMap<>();
        map.put(CallChainInfo.X_TRACE_ID, "12");
        map.put(CallChainInfo.X_SPAN_ID, "abc");
        map.put(CallChainInfo.X_SAMPLING, "TRUE");
        CallChainInfo info = new CallChainInfo().setCallChainInfoMap(map);
        assertEquals(12, info.getTraceId());
        // The span id "abc" is not numeric and reads as 0, and the missing parent id also reads as
        // 0.
        assertEquals(0, info.getSpanId());
        assertEquals(0, info.getParentId());
        assertTrue(info.isSampling());
        // toString gives the string form of the map it was given.
        assertEquals(map.toString(), info.toString());

        map.put(CallChainInfo.X_SAMPLING, "yes");
        // The map is read when asked: changing the sampling entry after parsing changes
        // isSampling. "TRUE" counted as sampling, "yes" does not.
        assertFalse(info.isSampling());
        CallChainInfo empty = new CallChainInfo().setCallChainInfoMap(null);
        // A null map gives "null" as text, zero ids and no sampling, while a fresh CallChainInfo
        // still returns a non-null map.
        assertEquals("null", empty.toString());
        assertEquals(0, empty.getTraceId());
        assertFalse(empty.isSampling());
        assertNotNull(new CallChainInfo().getCallChainInfoMap());
    }
}
