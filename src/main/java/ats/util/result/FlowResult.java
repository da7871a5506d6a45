package ats.util.result;

/**
 * Tells the caller whether to stop, to call again, or to abort the whole flow.
 */
public enum FlowResult {
    /**
     * 使用者处理流程完毕
     */
    FINISH,
    /**
     * 使用者处理流程未完毕
     * 需要请求使用者继续处理流程
     */
    NOT_FINISH,
    /**
     * 整个流程终止退出
     */
    BREAK
}
