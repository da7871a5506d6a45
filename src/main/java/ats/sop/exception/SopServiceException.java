package ats.sop.exception;

/**
 * SOP服务异常，工作流规则或调度出错时抛出
 */
public class SopServiceException extends Exception {

    private static final long serialVersionUID = 2790523046284153412L;

    /**
     * 构造函数
     *
     * @param message 异常描述
     */
    public SopServiceException(String message) {
        super(message);
    }

    /**
     * 构造函数
     *
     * @param message 异常描述
     * @param cause   原因
     */
    public SopServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
