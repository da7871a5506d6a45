/*
 * Models one step of a rule: a list of RuleActions built from configured classes, plus a
 * token-to-Order map that picks the next step from an action's outcome. The constructor builds
 * each action and registers it with the scheduler's Inst, numbering the actions in order. It marks
 * the step serial when it has exactly one action class. Rule.Builder fills the orders afterwards
 * through addOrder, and findOrder resolves them at run time. Equality and hashing rest on the id
 * alone.
 */
package ats.sop.model;

import ats.sop.control.Scheduler;
import ats.sop.exception.SopServiceException;
import ats.sop.view.IAction;
import ats.sop.view.IRule;
import ats.sop.view.ITokenJudge;
import ats.util.debug.AssertProvider;
import ats.util.string.StringProvider;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类或功能说明:规则步骤, 表示一个事务的原子执行步骤。
 */
public class RuleStep<E extends ITokenJudge<?>> implements Serializable {

    private static final long serialVersionUID = -1L;
    private static final int HASH_CODE = 7;
    private static final int HASH_INDEX = 31;
    /**
     * A step counts as serial only when its action class list has exactly this many entries.
     */
    private static final int ACTION_SERIAL_MAX = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleStep.class);
    private final Scheduler<?, ?> scheduler;
    private final String id;
    private final String stepEntryId;
    private final String desp;
    private final boolean serial;
    private final List<RuleAction<?, ?>> ruleActions;
    private final Map<E, Order<E>> orders;
    /**
     * Counter used while building actions, giving each action a 1-based position in its
     * description.
     */
    private int seq;

    /**
     * 类或功能说明:
     * @param scheduler 对应调度器
     * @param id 标识
     * @param stepEntryId stepEntry标识
     * @param actionAndSops actions集合
     */
    public RuleStep(
        final Scheduler<?, ?> scheduler, final String id, final String stepEntryId,
        final List<Class<?>> actionAndSops) throws SopServiceException {
        // The scheduler must be assigned before newActions, because the NormalRuleAction
        // constructor reads it through this step.
        this.scheduler = scheduler;
        this.id = id;
        this.stepEntryId = stepEntryId;
        this.desp = stepEntryId;
        // Reset before newActions so the first action is numbered 1; for example, step entry A
        // with two classes gives [A_1] and [A_2].
        this.seq = 0;
        this.ruleActions = this.newActions(actionAndSops);
        this.serial = actionAndSops.size() == ACTION_SERIAL_MAX;
        // Orders are added later by Rule.Builder, once all steps exist to point at.
        this.orders = new ConcurrentHashMap<>();
    }

    public Scheduler<?, ?> getScheduler() {
        return this.scheduler;
    }

    public String getId() {
        return this.id;
    }

    public String getDesp() {
        return this.desp;
    }

    public Map<E, Order<E>> getOrders() {
        return this.orders;
    }

    public void addOrder(final Order<E> order) {
        // There is one order per token: a second order for the same token replaces the first, and
        // ConcurrentHashMap rejects a null token.
        this.orders.put(order.getToken(), order);
    }

    public Order<E> findOrder(final E token) throws SopServiceException {
        // A token with no order is logged and raised as SopServiceException instead of returning
        // null, so an unmapped outcome stops the flow with an error.
        final Order<E> order = this.orders.get(token);
        if (order == null) {
            LOGGER.error("[step:{}, token:{}] not found any next step, please check the rule.", this.id, token);
            throw new SopServiceException("[step:" + this.id + ", token:"+ token + "] not found next step, please check the rule.");
        }
        return order;
    }

    public boolean isSerial() {
        return this.serial;
    }

    public List<RuleAction<?, ?>> getRuleActions() {
        return this.ruleActions;
    }

    @Override
    public String toString() {
        //CHECKSTYLE:OFF
        return "RuleStep{scheId=" + this.scheduler.getJobId() +
            ", id='" + id + '\'' +
            ", serial=" + serial +
            ", ruleActions=" + ruleActions +
            ", orders=" + orders +
            ", seq=" + seq +
            '}';
        //CHECKSTYLE:ON
    }

    @Override
    public int hashCode() {
        int hash = HASH_CODE;
        // Hash and equals use only the id, so two steps with the same scheduler-scoped id are
        // interchangeable as map keys, whatever their actions or orders.
        hash = HASH_INDEX * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final RuleStep<?> other = (RuleStep<?>)obj;
        return Objects.equals(this.id, other.id);
    }

    private List<RuleAction<?, ?>> newActions(final List<Class<?>> actionAndSops) throws SopServiceException {
        final List<RuleAction<?, ?>> actions = new LinkedList<>();
        for (Class<?> cls : actionAndSops) {
            actions.add(this.newAction(cls));
        }
        return actions;
    }

    private RuleAction<?, ?> newAction(final Class<?> cls) throws SopServiceException {
        this.seq++;
        // The action id joins the workflow name, the step id and the short class name; for
        // example, workflow w and step u-A give w@u-A_ followed by that short name.
        final String actionId = this.scheduler.getWorkFlowName() + "@" + this.id + "_" +
            StringProvider.getShortClassName(cls.getName());
        final String actionDesp = "[" + this.stepEntryId + "_" + this.seq + "]";

        // Only IAction classes become actions and are registered with Inst; IRule classes are
        // rejected with SopServiceException.
        if (IAction.class.isAssignableFrom(cls)) {
            final RuleAction<?, ?> action = new NormalRuleAction<>(
                this, cls, actionId, actionDesp);
            action.setRuleStep(this);
            this.getScheduler().getInst().addRuleAction(action);
            return action;
        } else if (IRule.class.isAssignableFrom(cls)) {
            throw new SopServiceException("Not supported StepEntry include IRule-Impl-Class, please check the Rule");
        } else {
            AssertProvider.atsAssert(false);
            return null;
        }
    }
}
