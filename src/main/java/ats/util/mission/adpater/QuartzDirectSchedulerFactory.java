/*
 * Creates Quartz schedulers through the process-wide DirectSchedulerFactory, each with its own
 * SimpleThreadPool and in-memory RAMJobStore, and wraps each one in a QuartzSchedulerService kept
 * in a map keyed by name. Every create overload goes through createQuartzScheduler, which holds a
 * static lock while it checks that the name is free, creates the scheduler and fetches it back.
 * Overloads without a name use a random UUID as the name. getScheduler and clearScheduler touch
 * only the map; they never shut down or unregister the Quartz scheduler.
 */
package ats.util.mission.adpater;

import ats.util.mission.MissionException;
import ats.util.mission.SchedulerService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

public class QuartzDirectSchedulerFactory implements SchedulerFactory {
    /**
     * These defaults apply whenever an overload omits the thread count or the priority: 10 threads
     * at priority 5.
     */
    public static final int DEFALUT_THREAD_COUNT = 10;
    public static final int DEFALUT_THREAD_PRIO = 5;

    // one lock for every factory: they all create in the one DirectSchedulerFactory
    private static final Lock LOCK = new ReentrantLock();

    /**
     * Maps a scheduler name to its wrapping service. It is public, and it is filled on every
     * successful create.
     */
    public final Map<String, SchedulerService> schedServiceMap;

    private DirectSchedulerFactory directSchedulerFactory = null;

    public QuartzDirectSchedulerFactory() {
        this.directSchedulerFactory = DirectSchedulerFactory.getInstance();
        this.schedServiceMap = new ConcurrentHashMap<String, SchedulerService>();
    }

    /**
     * A random UUID string makes name clashes between unnamed schedulers practically impossible.
     * The same string also becomes the thread name prefix.
     */
    private String genUniqName() {
        UUID uid = UUID.randomUUID();
        return uid.toString();
    }

    private Scheduler createQuartzScheduler(String schedulerName,
                                            int threadCount,
                                            int threadPriority) throws MissionException {
        if (this.directSchedulerFactory == null) {
            throw new MissionException("Scheduler factory instance is null.");
        }

        Scheduler scheduler;
        try {
            // The lock covers the lookup, the creation and the re-fetch together. Without it, two
            // callers with the same name could both pass the existence check before either one
            // creates.
            LOCK.lock();

            try {
                scheduler = this.directSchedulerFactory.getScheduler(schedulerName);
            } catch (SchedulerException ex) {
                throw new MissionException("Lookup scheduer {" + schedulerName + "} occured exception.", ex);
            }
            // A name already known to the DirectSchedulerFactory is rejected, not replaced.
            if (scheduler != null) {
                throw new MissionException("Scheduer {" + schedulerName + "} existing.");
            }

            // create a thread pool with threadCount threads
            SimpleThreadPool threadPool = new SimpleThreadPool(threadCount, threadPriority);
            // Pool threads take the scheduler name as their prefix, so for a scheduler named
            // "reports" the worker thread names start with "reports".
            threadPool.setThreadNamePrefix(schedulerName);
            try {
                // The scheduler name also serves as the instance id.
                this.directSchedulerFactory.createScheduler(
                        schedulerName, schedulerName, threadPool, new RAMJobStore());
            } catch (SchedulerException ex) {
                throw new MissionException("Creating scheduer {" + schedulerName + "} occured exception.", ex);
            }
            try {
                // DirectSchedulerFactory.createScheduler returns nothing, so the new instance has
                // to be looked up by name.
                scheduler = this.directSchedulerFactory.getScheduler(schedulerName);
            } catch (SchedulerException ex) {
                throw new MissionException("Get scheduer {" + schedulerName + "} after created failed.", ex);
            }
        } finally {
            LOCK.unlock();
        }
        return scheduler;
    }

    /**
     * Keys the map by the name read back from Quartz, which is the name given at creation. A
     * failure to read it is wrapped as a MissionException.
     */
    private SchedulerService wrapSchedulerService(Scheduler scheduler) throws MissionException {
        SchedulerService schedService = new QuartzSchedulerService(scheduler);
        try {
            this.schedServiceMap.put(scheduler.getSchedulerName(), schedService);
            return schedService;
        } catch (SchedulerException ex) {
            throw new MissionException("get scheduler's name occured error.", ex);
        }
    }

    @Override
    public SchedulerService createScheduler(String schedulerName) throws MissionException {
        Scheduler scheduler = createQuartzScheduler(schedulerName, DEFALUT_THREAD_COUNT, DEFALUT_THREAD_PRIO);
        // This overload keys the map by the argument directly instead of calling
        // wrapSchedulerService. The resulting entry is the same.
        SchedulerService schedService = new QuartzSchedulerService(scheduler);
        this.schedServiceMap.put(schedulerName, schedService);
        return schedService;
    }

    @Override
    public SchedulerService createScheduler(String schedulerName, int threadCount) throws MissionException {
        Scheduler scheduler = createQuartzScheduler(schedulerName, threadCount, DEFALUT_THREAD_PRIO);
        return wrapSchedulerService(scheduler);
    }

    @Override
    public SchedulerService createScheduler(String schedulerName, int threadCount, int threadPriority) throws MissionException {
        Scheduler scheduler = createQuartzScheduler(schedulerName, threadCount, threadPriority);
        return wrapSchedulerService(scheduler);
    }

    @Override
    public SchedulerService createScheduler() throws MissionException {
        Scheduler scheduler = createQuartzScheduler(genUniqName(), DEFALUT_THREAD_COUNT, DEFALUT_THREAD_PRIO);
        return wrapSchedulerService(scheduler);
    }

    @Override
    public SchedulerService createScheduler(int threadCount) throws MissionException {
        Scheduler scheduler = createQuartzScheduler(genUniqName(), threadCount, DEFALUT_THREAD_PRIO);
        return wrapSchedulerService(scheduler);
    }

    @Override
    public SchedulerService createScheduler(int threadCount, int threadPriority) throws MissionException {
        Scheduler scheduler = createQuartzScheduler(genUniqName(), threadCount, threadPriority);
        return wrapSchedulerService(scheduler);
    }

    @Override
    public SchedulerService getScheduler(String schedulerName) throws MissionException {
        // Returns null for names this factory instance never created or has cleared.
        return this.schedServiceMap.get(schedulerName);
    }

    @Override
    public void clearScheduler(String schedulerName) throws MissionException {
        // Removes only the map entry. The scheduler keeps its threads and jobs, and later lookups
        // through this factory return null.
        this.schedServiceMap.remove(schedulerName);
    }
}
