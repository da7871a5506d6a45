/*
 * Base class of one action inside a rule step. Subclasses supply act, the user work that returns
 * an ActionRet, and actFinish, the callback run afterwards with that result and any throwable.
 * proc is the entry point: it calls act and turns a BaseException into SopServiceException. The
 * action reaches its scheduler through its owning RuleStep.
 */
package ats.sop.model;

import ats.sop.control.Scheduler;
import ats.sop.exception.SopServiceException;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.ITokenJudge;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

import java.io.Serializable;

/**
 * 类或功能说明:规则步骤的抽象方法类, 类由双功能:
 * 1. 用户方法执行
 * 2. 执行结束后的回调处理.
 */
public abstract class RuleAction<E extends ITokenJudge<?>, V extends AContext> implements Serializable {

    private static final long serialVersionUID = -1L;
    private final String actionId;
    private final String actionDesp;
    private final Class<?> userImplClass;
    /**
     * Not final, so RuleStep can attach it again after construction. getScheduler and toString
     * dereference it, so it must be non-null by the time either is called.
     */
    private RuleStep<?> ruleStep;

    public RuleAction(
        final RuleStep<E> ruleStep, final String actionId, final String actionDesp,
        final Class<?> userImplClass) {
        this.ruleStep = ruleStep;
        this.userImplClass = userImplClass;
        this.actionId = actionId;
        this.actionDesp = actionDesp;
    }

    public abstract ActionRet<E> act(V ctx) throws SopServiceException, BaseException;

    public abstract void actFinish(V ctx, Throwable cause, ActionRet<E> actRet);

    public Class<?> getUserImplClass() {
        return this.userImplClass;
    }

    public String getActionId() {
        return this.actionId;
    }

    public String getActionDesp() {
        return this.actionDesp;
    }

    public void setRuleStep(final RuleStep<?> stepVal) {
        this.ruleStep = stepVal;
    }

    public Scheduler<?, ?> getScheduler() {
        return this.ruleStep.getScheduler();
    }

    /**
     * A SopServiceException thrown by act passes through unchanged. Only BaseException is wrapped,
     * which leaves callers with a single checked exception type.
     */
    public ActionRet<E> proc(final V ctx) throws SopServiceException {
        ActionRet<E> actionRet;
        try{
            actionRet = this.act(ctx);
        }catch (BaseException be){
            throw new SopServiceException("Occur exception", be);
        }
        return actionRet;
    }

    @Override
    public String toString() {
        //CHECKSTYLE:OFF
        return "RuleAction{" +
            "actionId='" + actionId + '\'' +
            ", userImplClass=" + userImplClass +
            ", SchedulerId=" + this.getScheduler().getJobId() +
            ", ruleStep=" + ruleStep +
            '}';
        //CHECKSTYLE:ON
    }
}
