/*
 * Collects an interval-based Quartz simple schedule and an optional start time for one
 * MissionCallable and turns them into a Quartz-backed Mission. The interval and repeat methods
 * change a single SimpleScheduleBuilder in place, while the withDelay methods set an absolute
 * start date. build creates the QuartzMissionImpl once and attaches a new trigger each time, so
 * the builder can later retime that same mission.
 */
package ats.util.mission;

import ats.util.mission.adpater.QuartzMissionImpl;

import java.util.Date;

import org.quartz.DateBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Mission任务单元构造器。用于创建基于间隔周期的Mission任务。通过逐步设置构造创建新的Mission任务。同一MissionBuilder多次构建时返回同一Mission实例，并为其重新设置Trigger。
 *
 * <pre>
 *
 * MissionBuilder blockBuilder = MissionBuilder.newJob(jobRunInstance)
 * 	.withName(blockName)
 * 	.withIntervalInSeconds(1)
 * 	.repeatForever();
 *
 * Mission&lt;?&gt; mission = blockBuilder.build();
 *
 * </pre>
 */
public class MissionBuilder {
    private final MissionCallable missionCallInstance;

    private String missionName = null;

    /**
     * Mutated in place by the interval and repeat setters. Only reSet replaces it, which drops
     * every interval and repeat setting made earlier.
     */
    private SimpleScheduleBuilder quartzSchedBuilder;

    private QuartzMissionImpl<?> jobImpl = null;

    private Date triggerDate = null;

    protected MissionBuilder(final MissionCallable missionCallInstance) {
        this.missionCallInstance = missionCallInstance;
        quartzSchedBuilder = SimpleScheduleBuilder.simpleSchedule();

    }

    private Trigger makeTrigger(final ScheduleBuilder<?> schedBuilder, final Date trigDate) {
        if (trigDate == null) {
            return TriggerBuilder.newTrigger().withSchedule(schedBuilder).build();

        }
        return TriggerBuilder.newTrigger().startAt(trigDate).withSchedule(schedBuilder).build();

    }

    /**
     * 配置Mission任务名称。
     *
     * @param name
     *            任务名称
     * @return MissionBuilder构建器
     */
    public MissionBuilder withName(final String name) {
        this.missionName = name;
        return this;
    }

    /**
     * 创建一个新的任务，包含任务执行接口定义内容。
     *
     * @param jobRunInstance
     *            任务执行定义接口
     * @return MissionBuilder构建器
     */
    public static MissionBuilder newJob(final MissionCallable jobRunInstance) {
        return new MissionBuilder(jobRunInstance);
    }

    /**
     * 设定任务执行间隔配置（毫秒）。
     *
     * @param intervalInMillis
     *            间隔毫秒时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withIntervalInMilliseconds(final long intervalInMillis) {
        // All interval setters store one interval, so the last call wins. For example,
        // withIntervalInSeconds(2) followed by withIntervalInMilliseconds(500) leaves 500 ms.
        quartzSchedBuilder.withIntervalInMilliseconds(intervalInMillis);
        return this;

    }

    /**
     * 设定任务执行间隔配置（秒）。
     *
     * @param intervalInSeconds
     *            间隔秒时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withIntervalInSeconds(final int intervalInSeconds) {
        quartzSchedBuilder.withIntervalInSeconds(intervalInSeconds);
        return this;

    }

    /**
     * 设定任务执行间隔配置（分钟）。
     *
     * @param intervalInMinutes
     *            间隔分钟时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withIntervalInMinutes(final int intervalInMinutes) {
        quartzSchedBuilder.withIntervalInMinutes(intervalInMinutes);
        return this;

    }

    /**
     * 设定任务执行间隔配置（小时）。
     *
     * @param intervalInHours
     *            间隔小时时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withIntervalInHours(final int intervalInHours) {
        quartzSchedBuilder.withIntervalInHours(intervalInHours);
        return this;
    }

    /**
     * 任务重复次数配置。
     *
     * @param triggerRepeatCount
     *            任务重复次数
     * @return MissionBuilder构建器
     */
    public MissionBuilder withRepeatCount(final int triggerRepeatCount) {
        // The repeat count is the number of firings after the first, so withRepeatCount(2) fires
        // three times. repeatForever sets the same value, so whichever of the two is called last
        // decides.
        quartzSchedBuilder.withRepeatCount(triggerRepeatCount);
        return this;

    }

    /**
     * 以毫秒为单位的Mission任务启动时间配置。
     *
     * @param delayMilliseconds
     *            启动时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withDelayMilliseconds(final int delayMilliseconds) {
        // The start date is computed from the clock at this call, not at build. A delay of 3000 ms
        // followed by a build five seconds later gives a start time already passed. Each withDelay
        // call overwrites the previous one.
        triggerDate = DateBuilder.futureDate(delayMilliseconds, DateBuilder.IntervalUnit.MILLISECOND);
        return this;
    }

    /**
     * 以秒为单位的Mission任务启动时间配置。
     *
     * @param delaySeconds
     *            启动时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withDelaySeconds(final int delaySeconds) {
        triggerDate = DateBuilder.futureDate(delaySeconds, DateBuilder.IntervalUnit.SECOND);
        return this;
    }

    /**
     * 以分钟为单位的Mission任务启动时间配置。
     *
     * @param delayMinutes
     *            启动时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withDelayMinutes(final int delayMinutes) {
        triggerDate = DateBuilder.futureDate(delayMinutes, DateBuilder.IntervalUnit.MINUTE);
        return this;
    }

    /**
     * 以小时为单位的Mission任务启动时间配置。
     *
     * @param delayHours
     *            启动时间
     * @return MissionBuilder构建器
     */
    public MissionBuilder withDelayHours(final int delayHours) {
        triggerDate = DateBuilder.futureDate(delayHours, DateBuilder.IntervalUnit.HOUR);
        return this;
    }

    /**
     * 任务重复执行触发标识，保证任务在触发后重复执行。
     *
     * @return MissionBuilder构建器
     */
    public MissionBuilder repeatForever() {
        quartzSchedBuilder.repeatForever();
        return this;
    }

    /**
     * 构建生成Mission任务实例。
     *
     * @return Mission任务定义
     */
    public Mission<?> build() {

        // The name and callable are captured on the first build only, so a withName called after
        // that does not rename the existing mission.
        if (jobImpl == null) {
            jobImpl = new QuartzMissionImpl<>(this, missionCallInstance, missionName);
        }
        // The trigger reads the builder as it is at this moment. Interval, repeat or delay changes
        // made after a build affect only the next build.
        jobImpl.setTrigger(makeTrigger(quartzSchedBuilder, triggerDate));
        return jobImpl;
    }

    /**
     * 重置构造器配置。
     *
     * @return MissionBuilder构建器
     */
    public MissionBuilder reSet() {
        // Clears timing only. The name, callable and already built mission are kept, so the next
        // build retimes the same mission with a fresh, unconfigured simple schedule.
        quartzSchedBuilder = SimpleScheduleBuilder.simpleSchedule();
        triggerDate = null;
        return this;
    }
}
