/*
 * Gives components named timers on a scheduler created per component name: one-shot timers in
 * milliseconds, seconds, minutes or hours, plus a repeating seconds timer. A Timer's first start
 * builds a mission, stores the Timer in its data map and schedules it. Later starts rebuild the
 * mission from its builder with the new delay and reschedule it, unless isTimerStart reports it
 * started. When a mission fires, TimerProcess posts a work item to the flow, and that item runs
 * the timer's own Work.
 */
package ats.util.time;

import ats.util.debug.AssertProvider;
import ats.util.logger.LoggerProvider;
import ats.util.mission.Mission;
import ats.util.mission.MissionBuilder;
import ats.util.mission.MissionCallable;
import ats.util.mission.MissionContext;
import ats.util.mission.MissionException;
import ats.util.mission.SchedulerService;
import ats.util.mission.Schedulers;
import ats.work.Flow;
import ats.work.Work;

import org.slf4j.Logger;

public class TimerService<COM> {

    /**
     * 该类作用是为其它各软件方便快捷的使用定时器功能提供便利。
     */

    private static final Logger LOGGER = LoggerProvider.getClassLogger(TimerService.class);
    /**
     * Appended to the component name, so each component's service gets its own named scheduler.
     */
    private static final String SCHEDULER_NAME = "_TIMER_SERVICE";
    /**
     * Serves both as the data-map key for the Timer and as the name prefix for timers created
     * without a name.
     */
    private static final String TIME_NAME = "ATS_WORK_TIME_";

    private final Flow<?> flow;
    private SchedulerService sch = null;
    /**
     * Counts timers created from this service. The number is appended to each name, so two timers
     * named "poll" become "poll0" and "poll1".
     */
    private long seq = 0;

    public TimerService(String compName, Flow<?> flow) {
        this.flow = flow;
        try {
            // A creation failure is logged here, and sch then stays null for the assertion below
            // to check.
            sch = Schedulers.createScheduler(compName + SCHEDULER_NAME, 1);
            sch.start();
        } catch (MissionException ex) {
            LOGGER.error("create Timer: {} fail,SCHEDULER_NAME {},ex {}", compName, SCHEDULER_NAME, ex);
        }
        AssertProvider.atsAssert(sch != null);
    }

    public Flow<?> getFlow() {
        return flow;
    }

    /**
     * The delay is in milliseconds. A timer with no mission takes the first branch, and one
     * started before takes the restart branch.
     */
    public void startMilSecTimer(Timer<?, ?> timer, int milliSeconds) {
        if (timer.mission == null) {
            LOGGER.debug("start new timer {}, millSeconds {}", timer.name, milliSeconds);
            timer.mission = MissionBuilder.newJob(new TimerProcess())
                    .withName(timer.name)
                    .withDelayMilliseconds(milliSeconds)
                    .build();
            // Stored before scheduling so that TimerProcess can find the Timer a fired mission
            // belongs to.
            timer.mission.getDataMap().put(TIME_NAME, timer);
            sch.schedule(timer.mission);
        } else {
            if (isTimerStart(timer)) {
                LOGGER.debug("timer {} is already start", timer.name);
                return;
            }
            LOGGER.debug("start timer {}, millSeconds {}", timer.name, milliSeconds);
            // Reusing the mission's builder keeps its name and callable; only the delay is
            // replaced before rescheduling.
            MissionBuilder builder = (MissionBuilder) timer.mission.getBuilder();
            timer.mission = builder.withDelayMilliseconds(milliSeconds).build();
            sch.reSchedule(timer.mission);
        }
    }


    /**
     * Same first-start and restart paths as the millisecond timer, with the delay in seconds.
     */
    public void startSecTimer(Timer<?, ?> timer, int seconds) {
        if (timer.mission == null) {
            LOGGER.debug("start new timer {}, Seconds {}", timer.name, seconds);
            timer.mission = MissionBuilder.newJob(new TimerProcess())
                    .withName(timer.name)
                    .withDelaySeconds(seconds)
                    .build();
            timer.mission.getDataMap().put(TIME_NAME, timer);
            sch.schedule(timer.mission);
        } else {
            if (isTimerStart(timer)) {
                LOGGER.debug("{} is already start", timer.name);
                return;
            }
            LOGGER.debug("start timer {}, Seconds {}", timer.name, seconds);
            MissionBuilder builder = (MissionBuilder) timer.mission.getBuilder();
            timer.mission = builder.withDelaySeconds(seconds).build();
            sch.reSchedule(timer.mission);
        }
    }

    /**
     * Same paths, with the delay in minutes.
     */
    public void startMiniTimer(Timer<?, ?> timer, int minutes) {
        if (timer.mission == null) {
            LOGGER.debug("start new timer {}, munutes {}", timer.name, minutes);
            timer.mission = MissionBuilder.newJob(new TimerProcess())
                    .withName(timer.name)
                    .withDelayMinutes(minutes)
                    .build();
            timer.mission.getDataMap().put(TIME_NAME, timer);
            sch.schedule(timer.mission);
        } else {
            if (isTimerStart(timer)) {
                LOGGER.debug("timer {} already start", timer.name);
                return;
            }
            LOGGER.debug("start timer {}, minutes {}", timer.name, minutes);
            MissionBuilder builder = (MissionBuilder) timer.mission.getBuilder();
            timer.mission = builder.withDelayMinutes(minutes).build();
            sch.reSchedule(timer.mission);
        }
    }

    /**
     * Same paths, with the delay in hours.
     */
    public void startHourTimer(Timer<?, ?> timer, int hours) {
        if (timer.mission == null) {
            LOGGER.debug("start new timer {}, hours {}", timer.name, hours);
            timer.mission = MissionBuilder.newJob(new TimerProcess())
                    .withName(timer.name)
                    .withDelayHours(hours)
                    .build();
            timer.mission.getDataMap().put(TIME_NAME, timer);
            sch.schedule(timer.mission);
        } else {
            if (isTimerStart(timer)) {
                LOGGER.debug("timer {} already start", timer.name);
                return;
            }
            LOGGER.debug("start timer {}, hours {}", timer.name, hours);
            MissionBuilder builder = (MissionBuilder) timer.mission.getBuilder();
            timer.mission = builder.withDelayHours(hours).build();
            sch.reSchedule(timer.mission);
        }
    }

    /**
     * Sets both the first delay and the repeat interval to seconds and marks the mission to repeat
     * forever.
     */
    public void startSecLoopTimer(Timer<?, ?> timer, int seconds) {
        if (timer.mission == null) {
            LOGGER.debug("start new timer {}, Seconds {}", timer.name, seconds);
            timer.mission = MissionBuilder.newJob(new TimerProcess())
                    .withName(timer.name)
                    .withIntervalInSeconds(seconds).withDelaySeconds(seconds)
                    .repeatForever()
                    .build();
            timer.mission.getDataMap().put(TIME_NAME, timer);
            sch.schedule(timer.mission);
        } else {
            if (isTimerStart(timer)) {
                LOGGER.debug("timer {} already start", timer.name);
                return;
            }
            LOGGER.debug("start timer {}, Seconds {}", timer.name, seconds);
            MissionBuilder builder = (MissionBuilder) timer.mission.getBuilder();
            timer.mission = builder.withIntervalInSeconds(seconds).withDelaySeconds(seconds).build();
            sch.reSchedule(timer.mission);
        }
    }

    private class TimerProcess implements MissionCallable {

        @Override
        public void call(MissionContext missionContext) {
            // The raw cast reads back the Timer that was put in the data map when the mission was
            // first built.
            Timer<?, ?> timer = (Timer) missionContext.getMission().getDataMap().get(TIME_NAME);
            LOGGER.debug("timeout {}", timer.name);
            // The timer's work is not run here. It is queued on the flow inside a WorkTimeOut item
            // whose context is the timer.
            flow.addNormalWorkRealTime(new Work<>("WorkTimeOut", new WorkTimeOut<>(), timer));
        }
    }

    private class WorkTimeOut<COM> implements ats.work.Process<COM, Timer<?, ?>> {
        /**
         * Runs the timer's stored Work with the component handed in by the flow; the raw cast
         * bridges the wildcard types.
         */
        @Override
        public void run(COM comp, Timer<?, ?> timer) {
            LOGGER.debug("work timeout {}", timer.name);
            ((Work) timer.work).run(comp);
        }
    }

    /**
     * False for a timer that was never started, because its mission is still null.
     */
    public boolean isTimerStart(Timer<?, ?> timer) {
        return ((timer.mission != null) && (timer.mission.isRunning()));
    }

    /**
     * The mission is kept, so a later start on this timer takes the restart branch instead of
     * building a new mission.
     */
    public void stopTimer(Timer<?, ?> timer) {
        sch.unSchedule(timer.mission);
    }

    /**
     * As an inner class, each instance is made through a service, as timerService.new Timer(...),
     * and takes its number from that service's counter.
     */
    public class Timer<COMP, CONTEXT> {
        private final Work<COMP, CONTEXT> work;
        private final String name;
        /**
         * Null until the first start; each restart replaces it with a newly built mission.
         */
        private Mission<?> mission = null;

        public Timer(String name, Work<COMP, CONTEXT> work) {
            this.work = work;
            long sequence = seq++;
            this.name = (name == null) ? (TIME_NAME + sequence) : (name + sequence);
        }
    }

}
