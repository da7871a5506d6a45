package ats.sop.control;

import ats.sop.WorkFlow;
import ats.sop.model.RuleAction;
import ats.sop.model.RuleStep;
import ats.sop.view.IAction;
import ats.sop.view.IFinishAction;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow instance holding action instances, schedulers, rule steps and rule actions.
 */
@SuppressWarnings("rawtypes")
public class Inst implements Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Inst.class);
    private static final long serialVersionUID = -1L;
    private final Map<String, IAction<?, ?>> actionMap;
    private final Map<String, IFinishAction<?, ?>> finishMap;
    private final Map<UUID, Scheduler<?, ?>> schedulerMap;
    private final Map<String, RuleStep<?>> ruleStepMap;
    private final Map<String, RuleAction<?, ?>> ruleActionMap;
    private final String workFlowName;
    private final String desp;
    private final String id;

    /**
     * Inst.
     * @param desp instance description
     * @param id instance ID
     * @param workFlow WorkFlow
     */
    public Inst(String desp, String id, WorkFlow workFlow) {
        this.desp = desp;
        this.id = id;
        workFlowName = workFlow.getName();
        actionMap = new ConcurrentHashMap<>();
        finishMap = new ConcurrentHashMap<>();
        schedulerMap = new ConcurrentHashMap<>();
        ruleStepMap = new ConcurrentHashMap<>();
        ruleActionMap = new ConcurrentHashMap<>();
    }

    /**
     * get IAction instance.
     * @param actionClass IAction Class
     * @param actionName IAction ID
     * @return IAction
     * @throws IllegalAccessException when the class or its constructor is not accessible
     * @throws InstantiationException when the class cannot be instantiated
     */
    public synchronized IAction<?, ?> getIAction(
            Class<?> actionClass,
            String actionName)
            throws IllegalAccessException, InstantiationException {

        // Cached by actionName, not by class. A later call with the same name returns the first
        // instance even if actionClass differs.
        IAction<?, ?> iAction = actionMap.get(actionName);
        if (iAction == null) {
            // If the class does not implement IAction, the cast throws ClassCastException and
            // nothing is cached.
            iAction = (IAction<?, ?>) actionClass.newInstance();
            actionMap.put(actionName, iAction);
            // The guard avoids computing hashCode when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} new IAction instance:{}@{}",
                    workFlowName,
                    actionName,
                    iAction.hashCode());
            }
        }
        return iAction;
    }

    /**
     * get IFinishAction instance.
     * @param actionClass IFinishAction class
     * @return IFinishAction
     * @throws IllegalAccessException when the class or its constructor is not accessible
     * @throws InstantiationException when the class cannot be instantiated
     */
    public synchronized IFinishAction<?, ?> getFinishAction(
            Class<?> actionClass)
            throws IllegalAccessException, InstantiationException {

        // Keyed by class name, so each finish action class gets a single instance.
        String name = actionClass.getName();
        IFinishAction<?, ?> iAction = finishMap.get(name);
        if (iAction == null) {
            iAction = (IFinishAction<?, ?>) actionClass.newInstance();
            finishMap.put(name, iAction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} new IFinishAction instance:{}@{}",
                    workFlowName,
                    name,
                    iAction.hashCode());
            }
        }
        return iAction;
    }

    /**
     * save ruleAction.
     * @param ruleAction ruleAction
     */
    public void addRuleAction(RuleAction<?, ?> ruleAction) {
        // A rule action with an existing id replaces the earlier one; a null id throws
        // NullPointerException because ConcurrentHashMap rejects null keys.
        ruleActionMap.put(ruleAction.getActionId(), ruleAction);
    }

    /**
     * save ruleStep.
     * @param ruleStep ruleStep
     */
    public void addRuleStep(RuleStep<?> ruleStep) {
        ruleStepMap.put(ruleStep.getId(), ruleStep);
    }

    /**
     * get ruleAction.
     * @param actionId actionId
     * @return RuleAction
     */
    public RuleAction<?, ?> getRuleAction(String actionId) {
        return ruleActionMap.get(actionId);
    }

    /**
     * save scheduler.
     * @param scheduler scheduler object
     */
    public void saveScheduler(Scheduler<?, ?> scheduler) {
        // Keyed by the job's UUID; saving again under the same UUID replaces the earlier
        // scheduler.
        schedulerMap.put(scheduler.getJobId().getUuid(), scheduler);
    }

    /**
     * get scheduler.
     * @param uuid uuid
     * @return Scheduler
     */
    public Scheduler<?, ?> getScheduler(UUID uuid) {
        return schedulerMap.get(uuid);
    }

    /**
     * delete scheduler.
     * @param scheduler scheduler
     */
    public void deleteScheduler(Scheduler<?, ?> scheduler) {
        UUID uuid = scheduler.getJobId().getUuid();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} del scheduler {}", workFlowName, scheduler.getDespId());
        }
        // Removing an unknown UUID leaves the map unchanged.
        schedulerMap.remove(uuid);
    }

    /**
     * get the job sequence of the scheduler of an action.
     * @param actionId actionId
     * @return seq
     */
    public long getShcedulerSeq(String actionId) {
        // Throws NullPointerException if no rule action is registered for actionId or it has no
        // scheduler.
        RuleAction<?, ?> ruleAction = getRuleAction(actionId);
        Scheduler<?, ?> scheduler = ruleAction.getScheduler();
        return scheduler.getJobId().getSeq();
    }

    /**
     * Print local.
     */
    public void printLocal() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} inst:{}", workFlowName, desp);
            LOGGER.debug("{} schedulerMap:", desp);

            // Iteration over ConcurrentHashMap never throws ConcurrentModificationException;
            // entries changed during the loop may or may not appear.
            for (Map.Entry<UUID, Scheduler<?, ?>> entry : schedulerMap.entrySet()) {
                LOGGER.debug("{} {}, {}", desp, entry.getKey(), entry.getValue());
            }

            LOGGER.debug("{} ruleStepMap:", desp);
            for (Map.Entry<String, RuleStep<?>> entry : ruleStepMap.entrySet()) {
                LOGGER.debug("{} {}, {}", desp, entry.getKey(), entry.getValue());
            }

            LOGGER.debug("{} ruleActionMap:", desp);
            for (Map.Entry<String, RuleAction<?, ?>> entry : ruleActionMap.entrySet()) {
                LOGGER.debug("{} {}, {}", desp, entry.getKey(), entry.getValue());
            }
        }

    }

    @Override
    public String toString() {
        return "Inst{" + "id =" + id + ",desp=" + desp + ",workflowName=" + workFlowName
            + "}";
    }

    public String getId() {
        return id;
    }
}
