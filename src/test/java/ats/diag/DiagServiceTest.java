/*
 * Checks DiagService through its public calls. Diagnostics are registered under an id and run with
 * parameters, and their output is captured from the diagnostics logger. An unknown id yields a
 * help listing of every registered id with its description. A second test checks how DiagResult
 * builds its text from strings, buffers, formats and separators.
 */
package ats.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.logger.LoggerProvider;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;

/**
 * Diagnostics registered and run through DiagService.
 */
public class DiagServiceTest {

    @Test
    void runsRegisteredDiagsLogsResultsAndListsHelpForUnknownIds() {
        // The diag logger is cast to the Logback class so a ListAppender can capture what
        // DiagService logs. Both the appender and the level are undone at the end.
        Logger diagLogger = (Logger) LoggerProvider.getDiagLogger();
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        diagLogger.addAppender(appender);
        diagLogger.setLevel(Level.INFO);

        DiagService service = new DiagService();
        service.reg("echo", new DummyDiag("echoes its parameters"));
        // A second registration under an id already in use is expected not to replace the first:
        // the help listing still shows the first description.
        service.reg("echo", new DummyDiag("never registered"));
        service.reg("none", new Diag("returns nothing") {
            @Override
            public DiagResult proc(String[] params) {
                return null;
            }
        });

        DiagResult echo = service.proc("echo", new String[] {"a", "b"});
        assertEquals("out para:aout para:b", echo.getContent());
        assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().equals("out para:aout para:b")));
        // A diagnostic that returns null still gives proc a result, with empty content.
        assertEquals("", service.proc("none", new String[0]).getContent());

        String help = service.proc("unknown", null).toString();
        assertTrue(help.contains("echo   --- echoes its parameters" + DiagResult.LINE_SEPARATOR), help);
        assertTrue(help.contains("none   --- returns nothing" + DiagResult.LINE_SEPARATOR), help);
        diagLogger.detachAppender(appender);
        // A null level makes this logger inherit its level from its parent again, so other tests
        // see the usual level.
        diagLogger.setLevel(null);
    }

    @Test
    void diagResultAppendsTextFormatsAndSeparators() {
        DiagResult result = new DiagResult().append("a").append(new StringBuffer("b")).append("%d-%s", 7, "x")
            .appendLineSeparator();
        assertEquals("ab7-x" + System.lineSeparator(), result.getContent());
    }
}
