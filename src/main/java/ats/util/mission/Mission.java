package ats.util.mission;

import java.util.Map;

/**
 * Mission任务定义。
 *
 * @param <T>
 *            创建该Mission的构建器类型。MissionBuilder为基于间隔周期定义的构建器实现，CronMissionBuilder为基于cron表达式的构建器实现。
 */
public interface Mission<T> {

    /**
     * 获取创建当前Mission任务的对应构建器实例。
     *
     * @return 构建器实例
     */
    T getBuilder();

    /**
     * 获取当前Mission任务对应任务定义的名称。
     *
     * @return Mission任务名称
     */
    String getName();


    /**
     * 获取数据传递Map实例。
     *
     * @return Map实例
     */
    Map<String, Object> getDataMap();


    /**
     * 任务状态确认方法。
     *
     * @return 是否正在运行
     */
    boolean isRunning();

}
