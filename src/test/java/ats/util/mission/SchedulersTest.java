package ats.util.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.mission.adpater.QuartzMissionImpl;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Schedulers, mission builders and the Quartz scheduler service.
 */
public class SchedulersTest {

    @Test
    void createsFindsClearsAndRefusesSchedulersOfTheSameName() throws Exception {
        SchedulerService named = Schedulers.createScheduler("mission-named");
        assertEquals("mission-named", named.getSchedulerName());
        assertSame(named, Schedulers.findScheduler("mission-named"));
        assertThrows(MissionException.class, () -> Schedulers.createScheduler("mission-named", 2));

        SchedulerService threads = Schedulers.createScheduler("mission-threads", 2);
        SchedulerService prio = Schedulers.createScheduler("mission-prio", 2, Thread.NORM_PRIORITY);
        assertSame(threads, Schedulers.findScheduler("mission-threads"));
        assertSame(prio, Schedulers.findScheduler("mission-prio"));

        for (SchedulerService generated : List.of(Schedulers.createScheduler(), Schedulers.createScheduler(1),
            Schedulers.createScheduler(1, Thread.MIN_PRIORITY))) {
            assertSame(generated, Schedulers.findScheduler(generated.getSchedulerName()));
        }

        Schedulers.clearScheduler("mission-named");
        assertNull(Schedulers.findScheduler("mission-named"));
        named.shutdown();
        threads.shutdown();
        prio.shutdown();
    }

    @Test
    void simpleMissionFiresWithContextAndIsManagedByTheService() throws Exception {
        SchedulerService service = Schedulers.createScheduler("mission-simple", 2);
        service.start();
        assertTrue(service.isEmpty());

        List<MissionContext> contexts = new CopyOnWriteArrayList<>();
        CountDownLatch threeTimes = new CountDownLatch(3);
        Mission<?> mission = MissionBuilder.newJob(context -> {
            contexts.add(context);
            threeTimes.countDown();
        }).withName("repeat").withIntervalInMilliseconds(10).withRepeatCount(2).withDelayMilliseconds(10).build();
        service.schedule(mission);
        assertFalse(service.isEmpty());
        assertSame(mission, service.getMission("repeat"));
        assertTrue(threeTimes.await(10, TimeUnit.SECONDS));
        assertSame(service, contexts.get(0).getService());
        assertSame(mission, contexts.get(0).getMission());
        assertEquals("repeat", contexts.get(0).getMission().getName());

        Semaphore forever = new Semaphore(0);
        MissionBuilder builder = MissionBuilder.newJob(context -> forever.release()).withName("forever")
            .withIntervalInMilliseconds(10).repeatForever();
        Mission<?> loop = builder.build();
        Trigger firstTrigger = ((QuartzMissionImpl<?>) loop).getTrigger();
        assertSame(builder, loop.getBuilder());
        service.schedule(loop);
        assertTrue(forever.tryAcquire(3, 10, TimeUnit.SECONDS));
        assertTrue(loop.isRunning());
        assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, ((SimpleTrigger) firstTrigger).getRepeatCount());

        Mission<?> again = builder.reSet().withDelaySeconds(1).build();
        assertSame(loop, again);
        assertNotEquals(firstTrigger, ((QuartzMissionImpl<?>) again).getTrigger());
        service.reSchedule(again);
        assertTrue(again.isRunning());
        assertTrue(forever.tryAcquire(1, 10, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && again.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(again.isRunning());

        service.unSchedule(loop);
        assertNull(service.getMission("forever"));
        service.unSchedule(mission);
        assertTrue(service.isEmpty());
        service.shutdown();
    }

    @Test
    void delaysPutTheFirstFireLater() {
        long now = System.currentTimeMillis();
        Trigger minutes = ((QuartzMissionImpl<?>) MissionBuilder.newJob(context -> { }).withDelayMinutes(2)
            .withIntervalInMinutes(1).build()).getTrigger();
        Trigger hours = ((QuartzMissionImpl<?>) MissionBuilder.newJob(context -> { }).withDelayHours(2)
            .withIntervalInHours(1).withIntervalInSeconds(5).build()).getTrigger();
        assertTrue(minutes.getStartTime().getTime() - now >= TimeUnit.SECONDS.toMillis(119));
        assertTrue(hours.getStartTime().getTime() - now >= TimeUnit.MINUTES.toMillis(119));
        assertEquals(5000, ((SimpleTrigger) hours).getRepeatInterval());

        Trigger cronLater = ((QuartzMissionImpl<?>) CronMissionBuilder.newJob(context -> { }).withCron("0 0 * * * ?")
            .withDelayHours(1).build()).getTrigger();
        assertTrue(cronLater.getStartTime().getTime() - now >= TimeUnit.MINUTES.toMillis(59));
        assertEquals(TimeZone.getTimeZone("GMT"), ((CronTrigger) cronLater).getTimeZone());
        assertTrue(((QuartzMissionImpl<?>) CronMissionBuilder.newJob(context -> { }).withDelayMinutes(1).build())
            .getTrigger().getStartTime().getTime() - now >= TimeUnit.SECONDS.toMillis(59));
    }

    @Test
    void cronMissionFiresEverySecond() throws Exception {
        SchedulerService service = Schedulers.createScheduler("mission-cron", 1);
        service.start();
        CountDownLatch twice = new CountDownLatch(2);
        CronMissionBuilder builder = CronMissionBuilder.newJob(context -> twice.countDown()).withName("cron")
            .withCron("* * * * * ?");
        Mission<?> mission = builder.withDelayMilliseconds(10).build();
        service.schedule(mission);
        assertTrue(twice.await(10, TimeUnit.SECONDS));
        assertSame(mission, builder.reSet().withDelaySeconds(1).build());
        service.unSchedule(mission);
        service.shutdown();
        assertNotNull(service.getSchedulerName());
    }

    @Test
    void cronExpressionsAreValidated() {
        assertTrue(MissionUtils.cronExpressionIsValid("0 0/5 * * * ?"));
        assertFalse(MissionUtils.cronExpressionIsValid("not a cron"));
        assertFalse(MissionUtils.cronExpressionIsValid(null));
    }
}
