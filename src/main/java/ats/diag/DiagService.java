/*
 * Registry of diagnostic items keyed by id that dispatches proc calls. An unknown id yields a help
 * listing of every registered id with its description. A known id runs the item, logs the result
 * text to the diag logger and returns it.
 */
package ats.diag;

import ats.util.logger.LoggerProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiagService {

    private static final String LINE_SPE = System.getProperty("line.separator");
    private final Map<String, Diag> diags = new ConcurrentHashMap<>();

    public void reg(String diagId, Diag diag) {
        // 已注册的id不覆盖
        if (!diags.containsKey(diagId)) {
            diags.put(diagId, diag);
        }
    }

    /**
     * @param diagId diag的id
     * @param params diag接口实现类的可变参数
     * @return DiagService的处理结果，id未注册时返回帮助信息
     */
    public DiagResult proc(String diagId, String[] params) {
        Diag diag = diags.get(diagId);
        if (diag == null) {
            return help();
        } else {
            DiagResult result = diag.proc(params);
            // A null from the item becomes an empty result, so proc never returns null and nothing
            // is logged.
            if (result == null) {
                return new DiagResult();
            }

            LoggerProvider.getDiagLogger().info("{}", result.getContent());
            return result;
        }
    }

    private DiagResult help() {
        DiagResult result = new DiagResult();
        // Listing order follows the map's hashing, not registration order.
        diags.forEach(
                (k, v) ->
                        result.append(k)
                                .append("   --- ")
                                .append(v.getDescription())
                                .append(LINE_SPE));
        return result;
    }
}
