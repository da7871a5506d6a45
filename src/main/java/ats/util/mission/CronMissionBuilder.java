/*
 * Collects a schedule and an optional start time for one MissionCallable and turns them into a
 * Quartz-backed Mission. The schedule starts as a plain simple Quartz schedule, and withCron swaps
 * it for a cron schedule in GMT. The withDelay methods set an absolute start date. build creates
 * the QuartzMissionImpl once and attaches a freshly built trigger on every call, so reSet plus
 * build can give the same mission new timing.
 */
package ats.util.mission;

import ats.util.mission.adpater.QuartzMissionImpl;

import java.util.Date;
import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * 基于Cron表达式定义的Mission创建构造器。通过逐步设置构造创建新的Mission任务。同一CronMissionBuilder多次构建时返回同一Mission实例，并为其重新设置Trigger。
 *
 * 相比MissionBuilder，额外提供基于cron+时区的周期任务能力。
 *
 * <pre>
 *
 * CronMissionBuilder blockBuilder = CronMissionBuilder.newJob(blockRunInstance)
 * 	.withName(blockName)
 * 	.withCron("0/1 * * * * ?");
 *
 * Mission&lt;?&gt; mission = blockBuilder.build();
 *
 * </pre>
 */
public class CronMissionBuilder {
    private final MissionCallable missionCallInstance;

    private String missionName = null;

    private ScheduleBuilder<?> quartzSchedBuilder;

    private QuartzMissionImpl<?> jobImpl = null;

    /**
     * Absolute start time. When null, no startAt is set and the trigger uses Quartz's default
     * start, the moment it is built.
     */
    private Date triggerDate = null;

    protected CronMissionBuilder(final MissionCallable missionCallInstance) {
        quartzSchedBuilder = SimpleScheduleBuilder.simpleSchedule();
        this.missionCallInstance = missionCallInstance;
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
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withName(final String name) {
        this.missionName = name;
        return this;
    }

    /**
     * 创建一个新的任务，包含任务执行接口定义内容。
     *
     * @param jobRunInstance
     *            任务执行接口
     * @return CronMissionBuilder构建器
     */
    public static CronMissionBuilder newJob(final MissionCallable jobRunInstance) {
        return new CronMissionBuilder(jobRunInstance);
    }

    /**
     *
     * 设置Cron表达式和执行时区，所有的任务计划都将以GMT时区为基础。
     *
     * @param cron Cron表达式
     *
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withCron(final String cron) {

        // An invalid expression makes cronSchedule throw here rather than at build;
        // MissionUtils.cronExpressionIsValid can check it first. Because the zone is always GMT,
        // "0 0 8 * * ?" fires at 08:00 GMT whatever the host's zone is.
        quartzSchedBuilder = CronScheduleBuilder.cronSchedule(cron).inTimeZone(TimeZone.getTimeZone("GMT"));

        return this;
    }

    /**
     * 以毫秒为单位的Mission任务启动时间配置。
     *
     * @param delayMilliseconds
     *            启动时间
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withDelayMilliseconds(final int delayMilliseconds) {
        // The start date is computed from the clock at this call, not at build. So
        // withDelaySeconds(5) followed by a build ten seconds later yields a start time already in
        // the past. Each withDelay call overwrites the previous one.
        triggerDate = DateBuilder.futureDate(delayMilliseconds, DateBuilder.IntervalUnit.MILLISECOND);
        return this;
    }

    /**
     * 以秒为单位的Mission任务启动时间配置。
     *
     * @param delaySeconds
     *            启动时间
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withDelaySeconds(final int delaySeconds) {
        triggerDate = DateBuilder.futureDate(delaySeconds, DateBuilder.IntervalUnit.SECOND);
        return this;

    }

    /**
     * 以分钟为单位的Mission任务启动时间配置。
     *
     * @param delayMinutes
     *            启动时间
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withDelayMinutes(final int delayMinutes) {
        triggerDate = DateBuilder.futureDate(delayMinutes, DateBuilder.IntervalUnit.MINUTE);
        return this;
    }

    /**
     * 以小时为单位的Mission任务启动时间配置。
     *
     * @param delayHours
     *            启动时间
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder withDelayHours(final int delayHours) {
        triggerDate = DateBuilder.futureDate(delayHours, DateBuilder.IntervalUnit.HOUR);
        return this;
    }

    /**
     * 构建生成Mission任务实例。
     *
     * @return Mission任务定义
     */
    public Mission<?> build() {

        if (jobImpl == null) {
            // The name and callable are captured on the first build only, so a withName called
            // after that does not rename the existing mission.
            jobImpl = new QuartzMissionImpl<>(this, missionCallInstance, missionName);
        }
        jobImpl.setTrigger(makeTrigger(quartzSchedBuilder, triggerDate));
        return jobImpl;
    }

    /**
     * 重置构造器配置。
     *
     * @return CronMissionBuilder构建器
     */
    public CronMissionBuilder reSet() {
        // Clears timing only. The name, callable and already built mission are kept, so the next
        // build retimes the same mission with a plain simple schedule.
        quartzSchedBuilder = SimpleScheduleBuilder.simpleSchedule();
        triggerDate = null;
        return this;
    }
}
