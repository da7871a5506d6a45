package ats.util.mission;

/**
 * Mission调度异常，创建或查找调度器失败时抛出
 */
public class MissionException extends Exception {

    private static final long serialVersionUID = 4376160962536839613L;

    /**
     * 构造函数
     *
     * @param message 异常描述
     */
    public MissionException(final String message) {
        super(message);
    }

    /**
     * 构造函数
     *
     * @param message 异常描述
     * @param cause   原因
     */
    public MissionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
