/*
 * Describes the end node of a flow: an id plus a class that must implement IFinishAction, which is
 * checked when the node is built from a class name. At run time buildFinish asks the scheduler's
 * Inst for the IFinishAction instance of that class, so the node itself holds no action object.
 */
package ats.sop.model;

import ats.sop.control.Inst;
import ats.sop.control.Scheduler;
import ats.sop.view.IFinishAction;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类或功能说明:
 * 流程结束末端节点，通过调度器获取对应的IFinishAction实例。
 */
public class Finish implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Finish.class);
    private static final long serialVersionUID = -1L;

    private final String id;
    private final Class<?> finishClass;

    public Finish(final String id, final String finishName) {
        this(id, getFinish(finishName));
    }

    /**
     * Resolves the name with Class.forName. An unknown name and a class not assignable to
     * IFinishAction both end in IllegalArgumentException, so the name-based constructor accepts
     * only IFinishAction classes.
     */
    private static Class<?> getFinish(final String finishName) {
        try {
            final Class<?> finish = Class.forName(finishName);
            if (!IFinishAction.class.isAssignableFrom(finish)) {
                throw new IllegalArgumentException(finishName + " is not implements IFinishAction!");
            }
            return finish;
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Instantiation or access failures from Inst are logged and then rethrown unchecked as
     * IllegalArgumentException.
     */
    public IFinishAction<?, ?> buildFinish(final Scheduler<?, ?> scheduler) {
        try {
            final Inst inst = scheduler.getInst();
            return inst.getFinishAction(finishClass);
        } catch (InstantiationException | IllegalAccessException ex) {
            LOGGER.error("Exception:", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public Finish(final String id, final Class<?> finishClass) {
        this.id = id;
        this.finishClass = finishClass;
    }

    @Override
    public String toString() {
        return "Finish(id=" + this.getId() + ", finishClass=" + this.finishClass + ")";
    }

    public String getId() {
        return this.id;
    }
}
