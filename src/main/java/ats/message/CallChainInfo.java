/*
 * Carries call chain tracing values (trace id, span id, parent id and a sampling flag) as a string
 * map keyed by header name. buildCallChainInfoByThreadLocal copies them from the current thread's
 * context into a new map. The typed getters parse entries back and fall back to 0 or false when
 * the map is null or an entry is missing or not numeric.
 */
package ats.message;

import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CallChainInfo {

    /**
     * x-trace-id
     */
    public static final String X_TRACE_ID = "x-trace-id";

    /**
     * x-span-id
     */
    public static final String X_SPAN_ID = "x-span-id";

    /**
     * x-parent-id
     */
    public static final String X_PARENT_ID = "x-parent-id";

    /**
     * "x-sampling"
     */
    public static final String X_SAMPLING = "x-sampling";

    /**
     * "true"
     */
    public static final String S_TRUE = "true";

    /**
     * Call chain headers keyed by name.
     */
    Map<String, String> callChainInfoMap = new HashMap<>();

    /**
     * buildCallChainInfoByThreadLocal
     * @return CallChainInfo
     */
    public static CallChainInfo buildCallChainInfoByThreadLocal() {
        // Reads the context bound to the current thread; the cast requires that value to be a
        // TalcThreadCtxExchange.
        TalcThreadCtxExchange ctx = (TalcThreadCtxExchange) TalcMgr.getInstance().getThreadLocal().get();
        Map<String, String> callChainInfoMap = new HashMap<>();
        // Each value is stored as text so the numeric getters can parse it back; isSampling later
        // compares the sampling text with "true".
        callChainInfoMap.put(X_TRACE_ID, String.valueOf(ctx.getTraceID()));
        callChainInfoMap.put(X_SPAN_ID, String.valueOf(ctx.getSpanID()));
        callChainInfoMap.put(X_PARENT_ID, String.valueOf(ctx.getParentID()));
        callChainInfoMap.put(X_SAMPLING, String.valueOf(ctx.getSampling()));
        return new CallChainInfo().setCallChainInfoMap(callChainInfoMap);
    }

    /**
     * setCallChainInfoMap
     * @param map map
     * @return CallChainInfo
     */
    public CallChainInfo setCallChainInfoMap(Map<String, String> map) {
        // Keeps the given map itself, not a copy; a null map makes the getters return 0 or false
        // and toString return "null".
        this.callChainInfoMap = map;
        return this;
    }

    @Override
    public String toString() {
        return callChainInfoMap == null ? "null" : callChainInfoMap.toString();
    }

    /**
     * getTraceId
     * @return long
     */
    public long getTraceId() {
        // isNumeric accepts only digits, so null, empty and signed text such as "-5" give 0; "123"
        // gives 123, while a digit string beyond long range reaches parseLong and throws
        // NumberFormatException.
        if ((null != callChainInfoMap) && StringUtils.isNumeric(callChainInfoMap.get(X_TRACE_ID))) {
            return Long.parseLong(callChainInfoMap.get(X_TRACE_ID));
        }
        return 0;
    }

    /**
     * isSampling
     * @return bool
     */
    public boolean isSampling() {
        // A missing entry gives false; "TRUE" also counts as true.
        return (null != callChainInfoMap) && S_TRUE.equalsIgnoreCase(callChainInfoMap.get(X_SAMPLING));
    }

    /**
     * getParentId
     * @return long
     */
    public long getParentId() {
        if ((null != callChainInfoMap) && StringUtils.isNumeric(callChainInfoMap.get(X_PARENT_ID))) {
            return Long.parseLong(callChainInfoMap.get(X_PARENT_ID));
        }
        return 0;
    }

    /**
     * getSpanId
     * @return long
     */
    public long getSpanId() {
        if ((null != callChainInfoMap) && StringUtils.isNumeric(callChainInfoMap.get(X_SPAN_ID))) {
            return Long.parseLong(callChainInfoMap.get(X_SPAN_ID));
        }
        return 0;
    }

    /**
     * Returns the live map, so a put through it changes this object; SelfMsgReflect uses this to
     * override the trace id.
     */
    public Map<String, String> getCallChainInfoMap() {
        return callChainInfoMap;
    }
}
