package ats.util.mission;

/**
 * Mission任务执行定义。
 */
public interface MissionCallable {
    /**
     * Mission任务触发入口，在Mission触发时传递MissionContext上下文环境，用于任务自身其他能力的调用。
     *
     * <pre>
     *
     * &#64;Override
     * public void call(final MissionContext context) {
     * 	// to do something
     * }
     *
     * </pre>
     *
     * @param context
     *            Mission触发上下文环境定义
     */
    void call(final MissionContext context);
}
