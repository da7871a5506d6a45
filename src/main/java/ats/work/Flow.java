/*
 * Runs queued work items one pass at a time, handing each the shared communication manager.
 * Callers place work in one of three bounded queues: urgent, normal or secondary. run drains them
 * in a fixed order (urgent, secondary, normal, then secondary again). A non-blocking lock lets
 * only one thread drain at a time, and a pass stops once the time since it began exceeds the
 * timeslice. When a pass ends with work still queued, exit arms a repeating self-trigger mission
 * on this flow's scheduler, and the timer's callback runs the next pass.
 */
package ats.work;

import ats.util.debug.AssertProvider;
import ats.util.debug.TraceProvider;
import ats.util.logger.LoggerProvider;
import ats.util.mission.Mission;
import ats.util.mission.MissionBuilder;
import ats.util.mission.MissionCallable;
import ats.util.mission.MissionContext;
import ats.util.mission.MissionException;
import ats.util.mission.SchedulerService;
import ats.util.mission.Schedulers;
import ats.util.time.TimeProvider;

import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * work flow module<br>
 * This is flow module.<br>
 * It acts a work procedure engine.<br>
 * user can add work to a flow.<br>
 * it can run on time-shared or real-time <br>
 * and also provide work priority.<br>
 * 
 * @param <COM>: Manager of Communicate
 */
public class Flow<COM> {

    /**
     * Passed to withIntervalInMilliseconds, so the self-trigger mission fires every 10 ms.
     */
    private static final int INTERVAL_TIME = 10;

    private static final Logger LOGGER = LoggerProvider.getClassLogger(Flow.class);

    private static final String JOB_TIMER_NAME = "ATS_FLOW_JOB_TIMER";
    private static final String SCHEDULER_NAME_SUFFIX = "-flow";
    /**
     * Budget for a whole pass, compared against diffTimestamp from the pass start to the end of
     * each work; its units are those of TimeProvider.diffTimestamp.
     */
    private static final long WORK_TIMESLICE = 1000;

    /** Max capability of Normal-Queue. */
    private static final int NORMAL_QUEUE_MAX = 1024;
    /** Max capability of Urgent-Queue. */
    private static final int URGENT_QUEUE_MAX = 1024;
    /** Max capability of Secondary-Queue. */
    private static final int SECONDARY_QUEUE_MAX = 128;

    /**
     * Handed to every Work.run; Flow itself never reads it.
     */
    private final COM comManager;
    /**
     * Only run takes this lock, and always with tryLock, so a second caller returns at once
     * instead of waiting for the current pass.
     */
    private final ReentrantLock lock;
    private SchedulerService schedService = null;
    /**
     * Built on the first triggerSelf call and reused after that; it is only touched inside the
     * synchronized triggerSelf.
     */
    private Mission<?> selfTriggerTimer;
    /**
     * Normal-Queue<br>
     * switching priority:urgent->2nd->normal->2nd<br>
     * or urgent->normal<br>
     **/
    private final BlockingQueue<Work<?, ?>> normalQueue;
    /**
     * Urgent-Queue<br>
     * switching priority:urgent->2nd->normal->2nd<br>
     * or urgent->normal<br>
     **/
    private final BlockingQueue<Work<?, ?>> urgentQueue;
    /** Secondary-Queue: (1-normal) */
    private final BlockingQueue<Work<?, ?>> secondaryQueue;

    /**
     * Constructor
     * 
     * @param comManager
     * @param comName
     */
    public Flow(COM comManager, String comName) {
        this.comManager = comManager;
        this.selfTriggerTimer = null;

        lock = new ReentrantLock();

        normalQueue = new ArrayBlockingQueue<>(NORMAL_QUEUE_MAX);
        urgentQueue = new ArrayBlockingQueue<>(URGENT_QUEUE_MAX);
        secondaryQueue = new ArrayBlockingQueue<>(SECONDARY_QUEUE_MAX);

        try {
            // If creation or start fails, the error is logged and schedService stays null, which
            // the assertion below reports.
            schedService = Schedulers.createScheduler(comName + SCHEDULER_NAME_SUFFIX, 1);
            schedService.start();
        } catch (MissionException e) {
            LOGGER.error("create timer:{} fail:", comName + SCHEDULER_NAME_SUFFIX, e);
        }
        AssertProvider.atsAssert(schedService != null);
    }

    /**
     * add normal work.<br>
     * running in real time<br>
     * 
     * @param work
     */
    public void addNormalWorkRealTime(Work<?, ?> work) {
        LOGGER.debug("add normal work<id={}>", work.getId());

        // put blocks the caller while the normal queue already holds 1024 items.
        addNormalWork(work);

        // run
        this.run();
    }

    /**
     * add normal work.<br>
     * running in time-shared.<br>
     * 
     * @param work
     */
    public void addNormalWorkShareTime(Work<?, ?> work) {
        LOGGER.debug("add normal work<id={}>", work.getId());

        addNormalWork(work);

        // trigger
        this.triggerSelf();
    }

    /**
     * add urgent work.<br>
     * 
     * @param work
     */
    public void addUrgentWork(Work<?, ?> work) {
        // The work runs on the caller's thread right after enqueueing. If another thread holds the
        // lock, that thread's later stages or the timer armed by its exit pick it up.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("add urgent work<id={}>", work.getId());
        }

        try {
            urgentQueue.put(work);
        } catch (InterruptedException ex) {
            LOGGER.error("InterruptedException:", ex);
        }

        // run
        this.run();
    }

    /**
     * add work to secondary.<br>
     * 
     * @param work
     */
    public void addSecondaryWork(Work<?, ?> work) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("add 2nd work<id={}>", work.getId());
        }

        try {
            // No run or trigger follows, so secondary work waits until another add or the timer
            // starts a pass.
            secondaryQueue.put(work);
        } catch (InterruptedException ex) {
            LOGGER.error("InterruptedException", ex);
        }
    }

    /**
     * Shared by both normal adders; they differ only in whether the caller's thread runs the pass
     * or the timer does.
     */
    private void addNormalWork(Work<?, ?> work) {
        try {
            normalQueue.put(work);
        } catch (InterruptedException ex) {
            LOGGER.error("InterruptedException:", ex);
        }
    }

    /**
     * synchronized so that two threads cannot both see a null timer and build two missions.
     */
    private synchronized void triggerSelf() {

        if (selfTriggerTimer == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("new trigger Timer.");
            }

            selfTriggerTimer = MissionBuilder.newJob(new JobTimerProcess())
                    .withName(JOB_TIMER_NAME)
                    .withIntervalInMilliseconds(INTERVAL_TIME)
                    .build();
            schedService.schedule(selfTriggerTimer);
        } else {
            // Later triggers hand the existing mission back to the scheduler instead of building
            // another one.
            schedService.reSchedule(selfTriggerTimer);
        }
    }

    /**
     * Timer callback: it runs the pass on the scheduler's thread and competes for the same lock as
     * the caller threads.
     */
    private class JobTimerProcess implements MissionCallable {
        @Override
        public void call(MissionContext jobContext) {
            final Mission<?> timer = jobContext.getMission();

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("mission {} timeout", timer.getName());
            }

            run();
        }
    }

    /**
     * run work flow.
     */
    private void run() {

        // isHeldByCurrentThread catches a work that adds urgent or real-time work to this same
        // flow from inside its own run. Without it the ReentrantLock would let that nested call
        // start a second pass within the first one.
        if (lock.isHeldByCurrentThread() || lock.tryLock() == false) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("workflow is running in another thread, exit.");
            }
            return;
        }

        // Every early return below still goes through finally, so each pass that got the lock ends
        // with an unlock followed by exit.
        try {
            LOGGER.debug("workflow running in this thread.");

            // start time
            Timestamp startTime = TimeProvider.currentTimestamp();

            // start to run work
            // urgent-queue
            LOGGER.debug("run in urgent-queue.");
            // false means the timeslice ran out or take was interrupted. Example: two urgent works
            // taking 600 and 500 bring the elapsed time to 1100, which is over 1000, so the
            // secondary and normal queues are skipped this pass.
            if (!runQueue(startTime, urgentQueue)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("exhaust in urgent-queue.");
                }
                return;
            }

            // 2nd-queue
            LOGGER.debug("run in 2nd-queue firstly.");
            // Secondary work is drained both before and after the normal queue, so items added
            // during the normal stage still run in this pass.
            if (!runQueue(startTime, secondaryQueue)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("exhaust in 2nd-queue firstly.");
                }
                return;
            }

            // normal-queue
            LOGGER.debug("run in normal-queue.");
            if (!runQueue(startTime, normalQueue)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("exhaust in normal-queue.");
                }
                return;
            }

            // 2nd-queue
            LOGGER.debug("run in 2nd-queue secondly.");
            // Its result is ignored because this is the last stage.
            runQueue(startTime, secondaryQueue);

        } catch (Exception ex) {
            // A failing work has already been taken off its queue, so it is logged and not
            // retried.
            LOGGER.error("", ex);
            LOGGER.error(TraceProvider.getExceptionStackTrace(ex));
        } finally {
            // The lock is released before exit, so the pass that exit schedules can acquire it.
            lock.unlock();

            // timer for overplus work
            exit();

            LOGGER.debug("workflow exit.");
        }
    }

    private boolean runQueue(Timestamp startTime, BlockingQueue<Work<?, ?>> queue) {
        // Only the lock holder takes from the queues, so take after a non-empty check never has to
        // wait.
        while (queue.isEmpty() == false) {
            Work<?, ?> work;
            try {
                work = queue.take();
            } catch (InterruptedException ex) {
                LOGGER.error("InterruptedException:", ex);
                return false;
            }

            LOGGER.debug("call work<{}>", work.getId());

            // The budget is checked only after a work finishes, so a long work is never cut short;
            // the work that crosses the budget has already been removed and run.
            if (call(startTime, work)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("work<{}> exhaust.", work.getId());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * exit and clean the flow.
     */
    private void exit() {
        // Work remains after a timeslice exhaustion, or when other threads enqueued work while
        // their own run calls lost the tryLock.
        if (isEmpty()) {
            LOGGER.debug("no overplus work.");
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("trigger self for overplus work.");
            }
            triggerSelf();
        }
    }

    private boolean isEmpty() {
        return (urgentQueue.isEmpty() && normalQueue.isEmpty() && secondaryQueue.isEmpty());
    }

    private boolean call(Timestamp startTime, Work<?, ?> work) {
        ((Work) work).run(comManager);

        // end time
        Timestamp endTime = TimeProvider.currentTimestamp();

        // true when the time since the pass began is greater than WORK_TIMESLICE; exactly 1000
        // still lets the pass continue.
        return (TimeProvider.diffTimestamp(startTime, endTime) > WORK_TIMESLICE);
    }
}
