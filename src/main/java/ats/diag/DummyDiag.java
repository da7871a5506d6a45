/*
 * Diagnostic item that echoes each parameter, prefixed with "out para:", into both the returned
 * result and the diag logger.
 */
package ats.diag;

import ats.util.logger.LoggerProvider;

import org.slf4j.Logger;

/**
 * DummyDiag diag的实现类，直接输出diag的参数到日志的实现类
 */
public class DummyDiag extends Diag {

    private static final Logger DIAG = LoggerProvider.getDiagLogger();

    public DummyDiag(String descr) {
        super(descr);
    }

    @Override
    public DiagResult proc(String[] params) {

        DiagResult result = new DiagResult();
        // Entries are appended without separators; an empty array gives an empty result.
        for (String para : params) {

            result.append("out para:").append(para);
            DIAG.info("out para:{}", para);
        }

        return result;
    }
}
