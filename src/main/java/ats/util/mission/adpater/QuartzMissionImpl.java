/*
 * Holds one mission's Quartz JobDetail and Trigger, together with a caller-supplied builder
 * object, a name and a free-form data map. The constructor builds a durable JobDetail that runs
 * QuartzAdpaterMission and stores both the callable and this mission in its job data map. A
 * trigger must be set before a QuartzSchedulerService schedules the mission; that service adds
 * itself to the same map. isRunning depends on that service entry to ask Quartz whether the job
 * still has triggers.
 */
package ats.util.mission.adpater;

import ats.util.logger.LoggerProvider;
import ats.util.mission.Mission;
import ats.util.mission.MissionCallable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;

public class QuartzMissionImpl<T> implements Mission<T> {

    private final static Logger LOGGER = LoggerProvider.getClassLogger(QuartzMissionImpl.class);

    private final static String DEFAULT_GROUP_ID = "ats_sche_default_group";
    private final static String RUNINSTANCE_ID = "ats_sche_runintance";
    private final static String JOB_ID = "ats_sche_job";
    private final static String SERVICE_ID = "ats_sche_service";

    private final T jobBuilder;
    private final String jobName;
    /**
     * This map is separate from the Quartz job data map, and nothing here passes it to Quartz.
     */
    private final Map<String, Object> dataMap;

    private JobDetail jobDetail;
    private Trigger trigger;

    public QuartzMissionImpl(T jobBuilder,
                               MissionCallable jobRunInst,
                               String jobName) {
        this.jobBuilder = jobBuilder;
        this.jobName = jobName;
        this.dataMap = new ConcurrentHashMap<String, Object>();
        createJobDetail(jobRunInst, jobName);
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public JobDetail getJobDetail() {
        return jobDetail;
    }

    public void setJobDetail(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    @Override
    public T getBuilder() {
        return jobBuilder;
    }

    @Override
    public String getName() {
        return jobName;
    }

    @Override
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    @Override
    public boolean isRunning() {
        // A null service means the mission was never handed to schedule or reSchedule, so it
        // counts as not running.
        QuartzSchedulerService service = (QuartzSchedulerService) this.jobDetail.getJobDataMap().get(SERVICE_ID);
        if (service == null) {
            return false;
        }

        try {
            List<? extends Trigger> jobTriggers = service.getQuartzScheduler().getTriggersOfJob(jobDetail.getKey());
            // The job is stored durably and outlives its triggers, so "running" means at least one
            // trigger is still attached. A lookup failure is logged and reported as not running.
            return !jobTriggers.isEmpty();
        } catch (SchedulerException ex) {
            LOGGER.error("get job trigger failed", ex);
        }
        return false;
    }

    private void createJobDetail(MissionCallable jobRunInst, String name) {

        // Without a name, Quartz generates a job key. Such a mission cannot be found later through
        // QuartzSchedulerService.getMission.
        if (name == null) {
            this.jobDetail = JobBuilder.newJob(QuartzAdpaterMission.class).storeDurably().build();
        } else {
            this.jobDetail = JobBuilder.newJob(QuartzAdpaterMission.class)
                    .withIdentity(name, DEFAULT_GROUP_ID)
                    .storeDurably()
                    .build();
        }
        // QuartzAdpaterMission reads these entries under the same keys when the job fires.
        this.jobDetail.getJobDataMap().put(RUNINSTANCE_ID, jobRunInst);
        this.jobDetail.getJobDataMap().put(JOB_ID, this);
    }

}
