/*
 * Runs as the Quartz job class for missions. Each time it fires, it reads the callable, the
 * mission and the scheduler service from its job data map, wraps the last two in a MissionContext
 * and calls the callable.
 */
package ats.util.mission.adpater;

import ats.util.mission.Mission;
import ats.util.mission.MissionCallable;
import ats.util.mission.MissionContext;
import ats.util.mission.SchedulerService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzAdpaterMission implements Job {

    /**
     * These key strings must equal the ones QuartzMissionImpl and QuartzSchedulerService use to
     * write the job data map.
     */
    private static final String RUNINSTANCE_ID = "ats_sche_runintance";
    private static final String JOB_ID = "ats_sche_job";
    private static final String SERVICE_ID = "ats_sche_service";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        MissionCallable runInst = (MissionCallable) context.getJobDetail().getJobDataMap().get(RUNINSTANCE_ID);
        // A job detail without a stored callable fires and does nothing.
        if (runInst != null) {
            MissionContext jobContext = new MissionContext((SchedulerService) context.getJobDetail().getJobDataMap().get(SERVICE_ID),
                    (Mission) context.getJobDetail().getJobDataMap().get(JOB_ID));
            runInst.call(jobContext);
        }
    }
}
