package ats.exception;

/**
 * ats资源异常，文件、压缩等资源处理失败时抛出
 */
public class AtsResourceException extends Exception {

    private static final long serialVersionUID = -6183395541637240570L;

    /**
     * 构造函数
     *
     * @param message 异常描述
     */
    public AtsResourceException(String message) {
        super(message);
    }

    /**
     * 构造函数
     *
     * @param message 异常描述
     * @param cause   原因
     */
    public AtsResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
