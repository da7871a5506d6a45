/*
 * Base for a diagnostic item: holds a fixed description and leaves the processing of string
 * parameters to subclasses.
 */
package ats.diag;

/**
 * Diag 诊断项抽象类，由子类实现具体的诊断处理
 */
public abstract class Diag {

    private final String description;

    public Diag(String descr) {
        description = descr;
    }

    public abstract DiagResult proc(String[] params);

    public String getDescription() {
        return description;
    }
}
