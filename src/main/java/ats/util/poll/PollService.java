/*
 * Runs registered polling units periodically from one repeating timer. Units are appended to a
 * list. The first addition starts a looping seconds-based timer with the configured period. On
 * each tick the inner process calls every unit in insertion order, passing the component given at
 * construction.
 */
package ats.util.poll;

import ats.util.logger.LoggerProvider;
import ats.util.time.TimerService;
import ats.work.Work;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PollService<COM> {
    private static final Logger LOGGER = LoggerProvider.getClassLogger(PollService.class);

    private final COM comp;
    private final int period;
    private final List<Polling<COM>> pollings;
    private final TimerService<COM> timerService;
    private final TimerService<COM>.Timer<COM, PollService<COM>> timer;

    public PollService(TimerService<COM> timerService, int period, COM comp) {
        this.timerService = timerService;
        this.period = period;
        this.comp = comp;
        this.pollings = new ArrayList<>();
        this.timer = timerService.new Timer<COM, PollService<COM>>("poll",
                new Work<COM, PollService<COM>>("poll", new PollWorkTimer(), this));
    }

    public void addPolling(Polling<COM> polling) {
        LOGGER.debug("add poll unit {}", polling.getClass().getName());
        pollings.add(polling);
        // Later additions join the running schedule instead of starting another. The period is in
        // seconds because startSecLoopTimer is used.
        if (!timerService.isTimerStart(timer)) {
            LOGGER.debug("start timer.");
            timerService.startSecLoopTimer(timer, this.period);
        }
    }

    /* 轮询任务 */
    private class PollWorkTimer implements ats.work.Process<COM, PollService<COM>> {

        @Override
        public void run(COM atsComp, PollService<COM> pollService) {
            // The run arguments are ignored; each unit receives the outer comp field.
            for (Polling<COM> polling : PollService.this.pollings) {
                polling.call(PollService.this.comp);
            }
        }
    }

}
