/*
 * Lets code queue work back onto its own actor while keeping the callback and its argument out of
 * the message. startSelfReflect stores both in ctxMap under a random UUID and tells the actor a
 * SelfMsg that carries only that key and the call chain info. When the actor handles it,
 * SelfMsg.run finds the SelfMsgReflect through the MessageInput's Ats, removes the entry and runs
 * the stored ISelfMsg with the stored object.
 */
package ats.message;

import akka.actor.ActorRef;

import ats.util.debug.AssertProvider;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfMsgReflect {

    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SelfMsgReflect.class);

    /**
     * 上下文Map
     */
    private final transient Map<String, SelfMsgConext> ctxMap = new ConcurrentHashMap<>();

    /**
     * 开始发送反射SelfMsg消息
     *
     * @param iMsgCall    业务自定义消息
     * @param object      用户的自定义参数
     * @param localActorRef    自己的ActorRef，用户发送SelfMsg
     * @param traceId     traceId
     */
    public void startSelfReflect(ISelfMsg iMsgCall, Object object, ActorRef localActorRef, long traceId) {
        // Starts from the thread's call chain; a non-zero traceId replaces only the trace id, so
        // 42 stores "42" while 0 keeps the thread's value and the span, parent and sampling values
        // stay as read.
        CallChainInfo info = CallChainInfo.buildCallChainInfoByThreadLocal();
        LOGGER.debug("input traceId={}", traceId);
        if (0 != traceId) {
            info.getCallChainInfoMap().put(CallChainInfo.X_TRACE_ID, String.valueOf(traceId));
        }
        // For an ISelfMsg that keeps the interface's default setter, this call changes nothing.
        iMsgCall.setCallChainInfo(info);
        LOGGER.debug("CallChainInfo={}", info);

        // A random UUID keeps keys of concurrent self messages distinct within the shared
        // concurrent map.
        String uuid = UUID.randomUUID().toString();
        SelfMsgConext selfMsgConext = new SelfMsgConext(iMsgCall, object);
        // The entry is stored before the message is sent, so it already exists when the actor
        // processes the key.
        ctxMap.put(uuid, selfMsgConext);
        SelfMsg selfMsg = new SelfMsg(uuid);
        selfMsg.setCallChainInfo(info);
        AssertProvider.atsAssert(localActorRef != null);
        // The actor is both receiver and sender of the message.
        localActorRef.tell(selfMsg, localActorRef);
    }

    /**
     * 自我消息
     *
     */
    private static class SelfMsg implements IMessageCallback {
        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = -1L;

        /**
         * 上下文Map中的键
         */
        private final String uuid;

        /**
         * call chain info
         */
        private CallChainInfo info;

        /**
         * 写序列化参数
         *
         * @param out 序列化输出流
         * @throws IOException IO异常
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        /**
         * 读序列化参数
         *
         * @param in 序列化输入流
         * @throws IOException IO异常
         * @throws ClassNotFoundException 异常
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }

        @Override
        public void run(MessageInput messageInput) throws BaseException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Process selfMsg for uuid:{}", uuid);
            }
            // The entry is found through the Ats in the input, so it must resolve to the same
            // SelfMsgReflect instance that stored it.
            SelfMsgReflect reflect = messageInput.getAts().getReflect();
            // remove, not get, lets each entry run at most once; a second delivery of the same key
            // finds nothing and fails the assertion.
            SelfMsgConext selfContext = reflect.ctxMap.remove(uuid);

            AssertProvider.atsAssert(selfContext != null, uuid + "cannot find.");

            selfContext.iMsgCall.run(messageInput, selfContext.selfObject);
        }

        @Override
        public CallChainInfo getCallChainInfo() {
            return info;
        }

        @Override
        public IMessageCallback setCallChainInfo(CallChainInfo info) {
            this.info = info;
            return this;
        }

        /**
         * SelfMsg
         *
         * @param requestId 消息ID
         */
        SelfMsg(String requestId) {
            this.uuid = requestId;
        }
    }

    /**
     * 自定义的Context
     */
    private static class SelfMsgConext {
        /**
         * 自定义的消息
         */
        private final ISelfMsg iMsgCall;
        /**
         * 业务的上下文关系
         */
        private final Object selfObject;

        /**
         * 构造函数
         *
         * @param iMsgCall 查询消息
         * @param selfObject 业务对象
         */
        SelfMsgConext(ISelfMsg iMsgCall, Object selfObject) {
            this.iMsgCall = iMsgCall;
            this.selfObject = selfObject;
        }
    }
}
