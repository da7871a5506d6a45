package ats.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.mission.Schedulers;
import ats.util.mission.adpater.QuartzMissionImpl;
import ats.util.poll.PollService;
import ats.work.Flow;
import ats.work.Work;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Timers fire their Work through the Flow with the component; polling runs on a loop timer.
 */
public class TimerServiceTest {

    private static final String COMP = "timer-component";

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Date startTime(String compName, String missionName) throws Exception {
        QuartzMissionImpl<?> mission = (QuartzMissionImpl<?>) Schedulers.findScheduler(compName + "_TIMER_SERVICE")
            .getMission(missionName);
        return mission.getTrigger().getStartTime();
    }

    @Test
    void oneShotTimersFireOnceWithComponentAndCanStartAgain() throws Exception {
        TimerService<String> service = new TimerService<>("timerOnce", new Flow<>(COMP, "timerOnce"));
        List<String> comps = new CopyOnWriteArrayList<>();
        Semaphore fired = new Semaphore(0);
        TimerService<String>.Timer<String, String> timer = service.new Timer<>("once",
            new Work<String, String>("w", (comp, context) -> {
                comps.add(comp);
                fired.release();
            }, null));

        service.startMilSecTimer(timer, 50);
        assertTrue(service.isTimerStart(timer));
        assertTrue(fired.tryAcquire(10, TimeUnit.SECONDS));
        awaitTrue(() -> !service.isTimerStart(timer));

        service.startSecTimer(timer, 1);
        assertTrue(service.isTimerStart(timer));
        assertTrue(fired.tryAcquire(10, TimeUnit.SECONDS));
        awaitTrue(() -> !service.isTimerStart(timer));
        assertEquals(List.of(COMP, COMP), comps);
        assertEquals(0, fired.availablePermits());
    }

    @Test
    void waitingTimerIsNotStartedTwiceAndStopStopsIt() throws Exception {
        TimerService<String> service = new TimerService<>("timerWait", new Flow<>(COMP, "timerWait"));
        TimerService<String>.Timer<String, String> hours = service.new Timer<>("hours", new Work<>("h", null, null));
        TimerService<String>.Timer<String, String> minutes = service.new Timer<>("minutes", new Work<>("m", null, null));

        service.startHourTimer(hours, 1);
        Date first = startTime("timerWait", "hours0");
        service.startMilSecTimer(hours, 1);
        service.startHourTimer(hours, 2);
        assertEquals(first, startTime("timerWait", "hours0"));
        assertTrue(first.getTime() - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(30));
        assertTrue(service.isTimerStart(hours));

        service.startMiniTimer(minutes, 1);
        assertTrue(startTime("timerWait", "minutes1").getTime() - System.currentTimeMillis()
            > TimeUnit.SECONDS.toMillis(30));
        assertTrue(service.isTimerStart(minutes));

        service.stopTimer(hours);
        service.stopTimer(minutes);
        assertFalse(service.isTimerStart(hours));
        assertFalse(service.isTimerStart(minutes));
    }

    @Test
    void loopTimerFiresEveryPeriodUntilStopped() throws Exception {
        TimerService<String> service = new TimerService<>("timerLoop", new Flow<>(COMP, "timerLoop"));
        CountDownLatch twice = new CountDownLatch(2);
        TimerService<String>.Timer<String, String> timer = service.new Timer<>(null,
            new Work<String, String>("loop", (comp, context) -> twice.countDown(), null));
        service.startSecLoopTimer(timer, 1);
        assertTrue(twice.await(10, TimeUnit.SECONDS));
        assertTrue(service.isTimerStart(timer));
        service.stopTimer(timer);
        assertFalse(service.isTimerStart(timer));
    }

    @Test
    void pollingsAreCalledWithComponentEveryPeriod() throws Exception {
        TimerService<String> service = new TimerService<>("poll", new Flow<>(COMP, "poll"));
        PollService<String> poll = new PollService<>(service, 1, COMP);
        CountDownLatch first = new CountDownLatch(2);
        CountDownLatch second = new CountDownLatch(2);
        List<String> comps = new CopyOnWriteArrayList<>();
        poll.addPolling(comp -> {
            comps.add(comp);
            first.countDown();
        });
        poll.addPolling(comp -> second.countDown());
        assertTrue(first.await(10, TimeUnit.SECONDS));
        assertTrue(second.await(10, TimeUnit.SECONDS));
        assertTrue(comps.stream().allMatch(COMP::equals));
        assertTrue(Schedulers.findScheduler("poll_TIMER_SERVICE").getMission("poll0").isRunning());
    }
}
