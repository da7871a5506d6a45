/*
 * Two-way outcome of a processing step, used by both result holders in this package.
 */
package ats.util.result;

public enum BinaryResult {
    /**
     * 处理结果为成功
     */
    SUCCESS,
    /**
     * 处理结果为失败
     */
    ERROR
}
