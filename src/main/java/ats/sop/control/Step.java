/*
 * Holds one visit of a scheduler to a rule step: the RuleStep and the queue of Action objects
 * created for it, whose stored results show whether the step still waits. The Scheduler keeps the
 * Step of a blocked run so that active can find the waiting action by id.
 */
package ats.sop.control;

import ats.sop.model.RuleStep;

import java.io.Serializable;
import java.util.Queue;

public class Step implements Serializable {

    private static final long serialVersionUID = -1L;

    private final Scheduler<?,?> scheduler;
    private RuleStep<?> ruleStep;
    private Queue<Action<?, ?>> actions;

    public  Step setRuleStep(final RuleStep<?> inputRuleStep){
        ruleStep = inputRuleStep;
        return this;
    }

    public  Step setActions(final Queue<Action<?, ?>> inputActions){
        actions = inputActions;
        return this;
    }


    /**
     * Linear search in queue order; returns the first action with a matching id, or null.
     */
    public Action<?,?> getAction(final String actionId){
        for(final Action<?,?> action : actions){
            if(action.getId().equals(actionId)){
                return action;
            }
        }
        return null;
    }

    /**
     * Needs ruleStep to be set; the one-argument constructor leaves it null until setRuleStep is
     * called.
     */
    public String getId(){
        return this.ruleStep.getId();
    }
    public void save(){}


    public Step(final Scheduler<?,?> scheduler, final RuleStep<?> ruleStep, final Queue<Action<?,?>> actions){
        this.scheduler = scheduler;
        this.ruleStep = ruleStep;
        this.actions = actions;
    }

    /**
     * Used by stepsRun, which fills in ruleStep and actions through the setters for each rule step
     * it visits.
     */
    public Step(final Scheduler<?,?> scheduler){
        this.scheduler = scheduler;
    }

    @Override
    public String toString() {
        return "Step(scheduler=" + scheduler + ", ruleStep=" + getRuleStep() + ", actions=" + getActions() + ")";
    }


    public RuleStep<?> getRuleStep() {
        return this.ruleStep;
    }

    public Queue<Action<?, ?>> getActions() {
        return this.actions;
    }
}
