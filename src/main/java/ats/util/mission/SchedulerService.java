package ats.util.mission;

/**
 * Mission 任务调度器定义。支持启动/停止/任务新增/任务重新调度功能。
 */
public interface SchedulerService {

    /**
     * 启动定时任务。
     */
    void start();

    /**
     * 关闭定时任务。
     */
    void shutdown();

    /**
     * 任务新增。
     *
     * @param mission
     *            Mission定义
     */
    void schedule(final Mission<?> mission);

    /**
     * 任务重新调度。
     *
     * @param mission
     *            Mission定义
     */
    void reSchedule(final Mission<?> mission);

    /**
     *
     * 任务删除。
     *
     * @param mission
     *            Mission定义
     */
    void unSchedule(final Mission<?> mission);

    /**
     * 根据任务名称，获取存在的Mission任务定义。
     *
     * @param missionName
     *            任务名称
     * @return 如果任务名存在：Mission定义；否则：null。
     */
    Mission<?> getMission(final String missionName);

    /**
     * 获取调度服务器的名称。
     *
     * @return 调度服务器名称
     */
    String getSchedulerName();

    /**
     * 当前调度器中是否存在Mission任务。
     *
     * @return true/false
     */
    boolean isEmpty();
}
