/*
 * Wraps one Quartz Scheduler behind the SchedulerService interface. It acts only on
 * QuartzMissionImpl missions and ignores any other Mission without notice. Scheduling first stores
 * this service in the mission's job data map, where QuartzAdpaterMission and isRunning read it,
 * and then hands the job detail and trigger to Quartz. Every SchedulerException is logged and
 * swallowed, so callers see a failure only as null, false or no effect.
 */
package ats.util.mission.adpater;

import ats.util.logger.LoggerProvider;
import ats.util.mission.Mission;
import ats.util.mission.SchedulerService;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;

public class QuartzSchedulerService implements SchedulerService {

    private final static Logger LOGGER = LoggerProvider.getClassLogger(QuartzSchedulerService.class);

    /**
     * Must match the group QuartzMissionImpl uses for named jobs, or getMission cannot find them.
     */
    private final static String DEFAULT_GROUP_ID = "ats_sche_default_group";
    private final static String JOB_ID = "ats_sche_job";
    private final static String SERVICE_ID = "ats_sche_service";

    private final Scheduler quartzScheduler;

    public QuartzSchedulerService(Scheduler quartzSched) {
        this.quartzScheduler = quartzSched;
    }

    @Override
    public void start() {
        try {
            // The isStarted check turns a repeated start into a no-op.
            if (!this.quartzScheduler.isStarted()) {
                this.quartzScheduler.start();
            }
        } catch (SchedulerException ex) {
            LOGGER.error("quartz start failed", ex);
        }
    }

    @Override
    public void shutdown() {
        try {
            // Only a scheduler that was started gets shut down.
            if (this.quartzScheduler.isStarted()) {
                this.quartzScheduler.shutdown();
            }
        } catch (SchedulerException ex) {
            LOGGER.error("quartz start failed", ex);
        }
    }

    @Override
    public void schedule(Mission<?> mission) {
        if (!(mission instanceof QuartzMissionImpl)) {
            return;
        }

        QuartzMissionImpl<?> jobImpl = (QuartzMissionImpl) mission;
        try {
            if (LOGGER.isInfoEnabled()) {
                // Precondition: setTrigger must have been called, because the trigger is read here
                // and passed to scheduleJob.
                LOGGER.info("Mission: {}'s schedule.  startTime: {}",
                        mission.getName(),
                        jobImpl.getTrigger().getStartTime());
            }
            // The service is stored before scheduleJob so that the stored job detail already
            // carries it when it fires.
            jobImpl.getJobDetail().getJobDataMap().put(SERVICE_ID, this);
            // Quartz rejects a job key it already holds, and this method only logs that rejection.
            // Use reSchedule for a mission that is already scheduled.
            this.quartzScheduler.scheduleJob(jobImpl.getJobDetail(), jobImpl.getTrigger());
        } catch (SchedulerException ex) {
            LOGGER.error("quartz scheduleJob failed", ex);
        }
    }

    @Override
    public void reSchedule(Mission<?> mission) {
        if (!(mission instanceof QuartzMissionImpl)) {
            return;
        }

        QuartzMissionImpl<?> jobImpl = (QuartzMissionImpl) mission;

        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Mission: {}'s reset. startTime: {}",
                        mission.getName(),
                        jobImpl.getTrigger().getStartTime());
            }

            // An existing service entry is kept, so a mission first scheduled by another service
            // still points to that one.
            if (jobImpl.getJobDetail().getJobDataMap().get(SERVICE_ID) == null) {
                jobImpl.getJobDetail().getJobDataMap().put(SERVICE_ID, this);
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Mission: {}'s apply new one trigger.", mission.getName());
            }

            // Deleting the job also drops all of its triggers, so only the mission's current
            // trigger remains. For a key that was never scheduled, the delete finds nothing and
            // scheduling proceeds.
            this.quartzScheduler.deleteJob(jobImpl.getJobDetail().getKey());
            this.quartzScheduler.scheduleJob(jobImpl.getJobDetail(), jobImpl.getTrigger());
        } catch (SchedulerException ex) {
            LOGGER.error("quartz rescheduleJob failed", ex);
        }
    }

    @Override
    public void unSchedule(Mission<?> mission) {
        if (!(mission instanceof QuartzMissionImpl)) {
            return;
        }

        QuartzMissionImpl<?> jobImpl = (QuartzMissionImpl) mission;
        try {
            this.quartzScheduler.deleteJob(jobImpl.getJobDetail().getKey());
        } catch (SchedulerException ex) {
            LOGGER.error("quartz deleteJob failed", ex);
        }
    }

    @Override
    public Mission<?> getMission(String key) {
        try {
            // Looks only in the default group. Missions built without a name are stored under a
            // generated key and are not found here.
            JobDetail jobDetail = this.quartzScheduler.getJobDetail(JobKey.jobKey(key, DEFAULT_GROUP_ID));
            if (jobDetail == null) {
                return null;
            }
            // Returns the QuartzMissionImpl that its constructor placed under JOB_ID.
            return (Mission) jobDetail.getJobDataMap().get(JOB_ID);
        } catch (SchedulerException ex) {
            LOGGER.error("quartz getJobDataMap failed", ex);
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        try {
            // Empty means Quartz reports no job group at all. If the query fails, the answer is
            // false.
            if (!this.quartzScheduler.getJobGroupNames().isEmpty()) {
                return false;
            }
            return true;
        } catch (SchedulerException ex) {
            LOGGER.error("quartz getJobGroupName failed", ex);
        }
        return false;
    }

    @Override
    public String getSchedulerName() {
        // Stays null if Quartz fails, so toString can show name=null.
        String name = null;
        try {
            name = this.quartzScheduler.getSchedulerName();
        } catch (SchedulerException ex) {
            LOGGER.error("get scheduler name fail", ex);
        }
        return name;
    }

    @Override
    public String toString() {
        return "QuartzSchedulerService{"
                + "name=" + getSchedulerName()
                + ", quartzScheduler=" + quartzScheduler
                + '}';
    }

    public Scheduler getQuartzScheduler() {
        return this.quartzScheduler;
    }
}
