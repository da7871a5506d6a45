package ats.util.mission;

import ats.util.mission.adpater.QuartzDirectSchedulerFactory;
import ats.util.mission.adpater.SchedulerFactory;

/**
 * Mission 调度器工厂类。
 */
public final class Schedulers {

    /**
     * One shared factory for the whole class; every creation, lookup and removal below goes
     * through this same instance.
     */
    private static final SchedulerFactory STD_FACTORY = new QuartzDirectSchedulerFactory();

    /**
     * Static entry points only; never instantiated.
     */
    private Schedulers() {
    }

    /**
     * 根据指定的调度服务器名称创建调度器。
     *
     * @param schedulerName
     *            调度服务器名称
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler(final String schedulerName) throws MissionException {
        // Name-only overload; pool size and priority are left to the factory.
        return STD_FACTORY.createScheduler(schedulerName);
    }

    /**
     * 根据指定的调度服务器名称和线程数量配置创建调度器。
     *
     * @param schedulerName
     *            调度服务器名称
     * @param threadCount
     *            线程池容量
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler(final String schedulerName, final int threadCount)
            throws MissionException {
        // threadCount and threadPriority pass through unchecked; any range rule belongs to the
        // factory.
        return STD_FACTORY.createScheduler(schedulerName, threadCount);
    }

    /**
     * 根据指定的调度服务器名称和线程数量配置、优先级创建调度器。
     *
     * @param schedulerName
     *            调度服务器名称
     * @param threadCount
     *            线程池容量
     * @param threadPriority
     *            线程优先级
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler(final String schedulerName, final int threadCount,
            final int threadPriority) throws MissionException {
        return STD_FACTORY.createScheduler(schedulerName, threadCount, threadPriority);
    }

    /**
     * 以默认配置创建调度器。
     *
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler() throws MissionException {
        // Overloads without a name leave naming to the factory, so read getSchedulerName from the
        // returned service before calling findScheduler or clearScheduler.
        return STD_FACTORY.createScheduler();
    }

    /**
     * 根据指定的线程数量配置创建调度器。
     *
     * @param threadCount
     *            线程池容量
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler(final int threadCount) throws MissionException {
        return STD_FACTORY.createScheduler(threadCount);
    }

    /**
     * 根据指定的线程数量配置、优先级创建调度器。
     *
     * @param threadCount
     *            线程池容量
     * @param threadPriority
     *            线程优先级
     * @return SchedulerService
     * @throws MissionException
     *             调度器创建失败
     */
    public static SchedulerService createScheduler(final int threadCount, final int threadPriority) throws MissionException {
        return STD_FACTORY.createScheduler(threadCount, threadPriority);
    }

    /**
     * 获取指定schedulerName的调度器。
     *
     * @param schedulerName
     *            调度服务器名称
     * @return 如果schedulerName存在：SchedulerService；否则：null
     * @throws MissionException
     *             调度器获取失败
     */
    public static SchedulerService findScheduler(final String schedulerName) throws MissionException {
        return STD_FACTORY.getScheduler(schedulerName);
    }

    /**
     * 删除指定name存在的调度服务器。
     *
     * @param schedulerName
     *            调度服务器名称
     * @throws MissionException
     *             调度服务器未存在/删除操作失败
     */
    public static void clearScheduler(final String schedulerName) throws MissionException {
        STD_FACTORY.clearScheduler(schedulerName);
    }

}
