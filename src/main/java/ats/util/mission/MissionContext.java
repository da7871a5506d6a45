/*
 * Bundles what a running mission receives: the scheduler service it runs in, the mission itself,
 * and a scratch map owned by this context.
 */
package ats.util.mission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mission任务执行上下文环境定义。
 */
public class MissionContext {
    private final SchedulerService service;

    private final Mission<?> mission;

    private final Map<String, Object> dataMap;

    public MissionContext(final SchedulerService service, final Mission<?> mission) {
        this.service = service;
        this.mission = mission;

        // Each context starts with its own map, so entries never carry over between contexts. As a
        // ConcurrentHashMap, it throws NullPointerException on a null key or value.
        dataMap = new ConcurrentHashMap<>();
    }

    @Override
    public String toString() {
        return "MissionContext(service=" + this.getService() + ", mission=" + this.getMission() + ")";
    }

    /**
     * 获取当前Mission任务执行所在的SchedulerService对象。
     *
     * @return 当前Mission任务执行所在的SchedulerService对象。
     */
    public SchedulerService getService() {
        return service;
    }

    /**
     * 获取当前的Mission任务实例。
     *
     * @return 当前的Mission任务实例。
     */
    public Mission<?> getMission() {
        return mission;
    }

    /**
     * 上下文环境定义的数据Map实例。
     * <pre>
     *   - 该Map实例创建时为一个空实例。
     *   - 该Map实例非Mission.getDataMap()对应实例。
     * </pre>
     * @return Map实例定义。
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

}
