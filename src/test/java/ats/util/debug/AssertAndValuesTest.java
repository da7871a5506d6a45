/*
 * Checks small utilities by their visible effects. It covers the assertion forms of
 * AssertProvider, the MDC key and named loggers of LoggerProvider, and the ordering, equality and
 * text of Interval, JobID, Page and the result types. The assertion test captures root-logger
 * output with a Logback ListAppender. That way it can check that a failed assertion is logged at
 * ERROR with its message and the name of the calling class.
 */
package ats.util.debug;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.index.Page;
import ats.util.interval.Interval;
import ats.util.job.JobID;
import ats.util.logger.LoggerProvider;
import ats.util.result.BinaryDespResult;
import ats.util.result.BinaryFlowResult;
import ats.util.result.BinaryResult;
import ats.util.result.FlowResult;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * Assertions, logging helpers and the small value types.
 */
public class AssertAndValuesTest {

    @Test
    void everyAssertFormThrowsAndLogsOnABrokenCondition() {
        // The appender is attached to the root logger, so the error is captured through additivity
        // without knowing which logger AssertProvider writes to.
        Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        root.addAppender(appender);

        RuntimeException broken = assertThrows(RuntimeException.class, () -> AssertProvider.atsAssert(false, "why"));
        // The exception message is "assert:" followed by the given text, and the logged line also
        // names the calling test class.
        assertEquals("assert:why", broken.getMessage());
        assertTrue(appender.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR
            && e.getFormattedMessage().contains("assert:why") && e.getFormattedMessage().contains("AssertAndValuesTest")));
        assertThrows(RuntimeException.class, () -> AssertProvider.atsAssert(false));
        // atsAssertIfThen fails when the first condition holds and the second does not, while
        // atsAssertSufficientNecessary fails in both cases where the two differ.
        assertThrows(RuntimeException.class, () -> AssertProvider.atsAssertIfThen(true, false));
        assertThrows(RuntimeException.class, () -> AssertProvider.atsAssertSufficientNecessary(true, false));
        assertThrows(RuntimeException.class, () -> AssertProvider.atsAssertSufficientNecessary(false, true));
        assertDoesNotThrow(() -> {
            AssertProvider.atsAssert(true, "fine");
            AssertProvider.atsAssertIfThen(false, false);
            AssertProvider.atsAssertSufficientNecessary(false, false);
        });
        root.detachAppender(appender);
    }

    @Test
    void loggerProviderSetsEnvIdAndKeepsNamedLoggers() {
        LoggerProvider.setEnvId("env-1");
        assertEquals("env-1", MDC.get("envId"));
        // unSetEnvId removes the key, so MDC.get returns null.
        LoggerProvider.unSetEnvId();
        assertNull(MDC.get("envId"));

        assertEquals("logger-console", LoggerProvider.getConsoleLogger().getName());
        assertEquals("LOGGER_DIAG", LoggerProvider.getDiagLogger().getName());
        // Asking twice for the same user logger name gives the same instance.
        assertSame(LoggerProvider.getUserLogger("mine"), LoggerProvider.getUserLogger("mine"));
        assertEquals(Page.class.getName(), LoggerProvider.getClassLogger(Page.class).getName());
    }

    @Test
    void intervalsOrderByEndThenBegin() {
        // The one-argument form Interval(5) equals Interval(0, 5).
        List<Interval> intervals = new ArrayList<>(List.of(new Interval(2, 9), new Interval(5), new Interval(1, 9)));
        Collections.sort(intervals);
        // Intervals sort by end first, then by begin: (0,5) ends first, and of the two ending at
        // 9, (1,9) comes before (2,9).
        assertEquals(List.of(new Interval(0, 5), new Interval(1, 9), new Interval(2, 9)), intervals);
        assertEquals(new Interval(1, 9).hashCode(), new Interval(1, 9).hashCode());
        assertNotEquals(new Interval(1, 9), new Interval(2, 9));
        // An interval whose begin equals its end counts as degenerate.
        assertTrue(new Interval(3, 3).isDegenrate());
    }

    @Test
    void jobIdsAreUniqueWithRisingSequence() {
        JobID first = new JobID();
        JobID second = new JobID();
        assertNotEquals(first, second);
        assertNotEquals(first.getUuid(), second.getUuid());
        // Sequence numbers rise in creation order.
        assertTrue(second.getSeq() > first.getSeq());
    }

    @Test
    void pagesAndResultsHoldTheirValues() {
        assertEquals(new Page(2, 10), new Page(2, 10));
        assertNotEquals(new Page(2, 10), new Page(3, 10));
        assertEquals(new Page(2, 10).hashCode(), new Page(2, 10).hashCode());

        BinaryDespResult desp = new BinaryDespResult.Builder().setResult(BinaryResult.ERROR).setErrorMessage("bad")
            .setCurStackInfo("stack").build();
        // The description result prints its three fields in this fixed form.
        assertEquals("{result=ERROR, errorMessage='bad', curStackInfo='stack'}", desp.toString());
        BinaryFlowResult flow = new BinaryFlowResult(BinaryResult.SUCCESS, FlowResult.NOT_FINISH);
        // The flow result can be changed after construction, and toString shows the new value.
        flow.setFlowResult(FlowResult.FINISH);
        assertEquals("BinaryFlowResult(binaryResult=SUCCESS, flowResult=FINISH)", flow.toString());
    }
}
