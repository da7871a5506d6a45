package ats.message;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

import java.io.Serializable;

/**
 * Message callback interface
 */
public interface IMessageCallback extends Serializable {

    /**
     * IMessageCallback interface
     *
     * @param messageInput MessageInput
     * @throws BaseException BaseException
     */
    void run(MessageInput messageInput) throws BaseException;

    /** Get call chain info
     * @return call chain info
     */
    CallChainInfo getCallChainInfo();

    /** Set call chain info
     * @param info call chain info
     * @return IMessageCallback
     */
    IMessageCallback setCallChainInfo(CallChainInfo info);
}
