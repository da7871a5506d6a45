package ats.message;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

/**
 * Callback that receives a caller-supplied object. Its default call chain methods keep no state.
 */
public interface ISelfMsg {
    /**
     * IMessageCallback接口
     * @param messageInput 消息输入入参
     * @param selfObject 业务自定义消息
     * @throws BaseException 业务异常
     */
    void run(MessageInput messageInput, Object selfObject) throws BaseException;

    /** Get call chain info
     * @return call chain info
     */
    default CallChainInfo getCallChainInfo() {
        // Returns a new empty info on every call, so its numeric ids read as 0.
        return new CallChainInfo();
    }

    /** Set call chain info
     * @param info call chain info
     * @return ISelfMsg
     */
    default ISelfMsg setCallChainInfo(CallChainInfo info) {
        // Discards the info. An implementation must override this to keep it.
        return this;
    }
}
