package ats.sop.control;

import ats.sop.model.RuleAction;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.ITokenJudge;

import java.io.Serializable;

import lombok.Getter;

/**
 * Pairs a step with its rule action and holds the action's result, which stays null until
 * setResult is called.
 */
public class Action<E extends ITokenJudge<?>, V extends AContext> implements Serializable {
    private static final long serialVersionUID = -1L;
    @Getter
    private final Step step;
    @Getter
    private final RuleAction<E, V> ruleAction;
    @Getter
    private ActionRet<E> result;

    /**
     * creator.
     * @param step Step
     * @param ruleAction RuleAction
     */
    public Action(Step step, RuleAction<E, V> ruleAction) {
        this.step = step;
        this.ruleAction = ruleAction;
        result = null;
    }

    /**
     * Get the id of action.
     * @return ID
     */
    public String getId() {
        return ruleAction.getActionId();
    }


    /**
     * Action result setter.
     * @param inputResult input action result
     * @return Action
     */
    @SuppressWarnings("checkstyle:HiddenField")
    public Action<E, V> setResult(ActionRet<E> inputResult) {
        result = inputResult;
        return this;
    }

}
