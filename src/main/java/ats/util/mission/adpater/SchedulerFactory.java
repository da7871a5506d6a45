/*
 * Declares how callers obtain SchedulerService instances: create one by name or under a generated
 * name, optionally choosing the thread count and priority, then look it up or drop it by that
 * name.
 */
package ats.util.mission.adpater;

import ats.util.mission.MissionException;
import ats.util.mission.SchedulerService;

public interface SchedulerFactory {

    public SchedulerService createScheduler(String schedulerName) throws MissionException;

    public SchedulerService createScheduler(String schedulerName, int threadCount) throws MissionException;

    public SchedulerService createScheduler(String schedulerName, int threadCount, int threadPriority) throws MissionException;

    public SchedulerService createScheduler() throws MissionException;

    public SchedulerService createScheduler(int threadCount) throws MissionException;

    public SchedulerService createScheduler(int threadCount, int threadPriority) throws MissionException;

    /**
     * In QuartzDirectSchedulerFactory an unknown name returns null instead of throwing.
     */
    public SchedulerService getScheduler(String schedulerName) throws MissionException;

    public void clearScheduler(String schedulerName) throws MissionException;
}
