/*
 * Adapts a user-supplied IAction class to the RuleAction contract of a rule step. The constructor
 * fetches the IAction instance from the Inst of the step's scheduler. act and actFinish then
 * forward each call to that instance together with this action's id, so the user code can tell
 * which step action is running.
 */
package ats.sop.model;

import ats.sop.control.Inst;
import ats.sop.exception.SopServiceException;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.IAction;
import ats.sop.view.ITokenJudge;
import ats.util.debug.AssertProvider;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;
import com.huawei.ncecommon.exceptionconvert.exception.common.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类或功能说明:
 * 委托给用户IAction实现的规则动作。
 */
public class NormalRuleAction<E extends ITokenJudge<?>, V extends AContext> extends RuleAction<E, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NormalRuleAction.class);
    private static final long serialVersionUID = -1L;

    /**
     * Filled by the constructor from Inst; act guards against a null value here.
     */
    private IAction<E, V> action;

    @SuppressWarnings("unchecked")
    public NormalRuleAction(final RuleStep<E> ruleStep, final Class<?> userActionClass, final String actionId,
        final String actionDesp) throws SopServiceException {
        super(ruleStep, actionId, actionDesp, userActionClass);
        final Inst inst = ruleStep.getScheduler().getInst();
        final String userActionName = userActionClass.getName();
        try {
            // Inst is given both the class and its name. Reflective instantiation failures become
            // a checked SopServiceException, so building the step fails.
            this.action = (IAction<E, V>)inst.getIAction(userActionClass, userActionName);
        } catch (InstantiationException | IllegalAccessException ex) {
            LOGGER.error("exception", ex);
            throw new SopServiceException("new instance exception", ex);
        }
    }

    @Override
    public ActionRet<E> act(final V ctx) throws BaseException {
        // A missing instance becomes a BusinessException naming the user class, which
        // RuleAction.proc then wraps into SopServiceException.
        if (this.action == null) {
            throw new BusinessException("No founded User RuleAction Instance. Class:" + this.getUserImplClass().getName());
        }
        return this.action.act(ctx, super.getActionId());
    }

    @Override
    public void actFinish(final V ctx, final Throwable throwable, final ActionRet<E> actionRet) {
        // The finish callback has no such error path and only asserts that the instance exists
        // before delegating.
        AssertProvider.atsAssert(this.action != null);
        this.action.actFinish(ctx, super.getActionId(), throwable, actionRet);
    }

    @Override
    public String toString() {
        //CHECKSTYLE:OFF
        return "NormalRuleAction{" +
            "schedulerId=" + this.getScheduler().getJobId() +
            " class=" + this.getUserImplClass().getName() +
            '}';
        //CHECKSTYLE:ON
    }
}
