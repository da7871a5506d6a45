/*
 * Holds one compiled flow: the start step, the end node, the token class and all steps keyed by a
 * scheduler-scoped id. Rule.Builder turns a RuleEntity, or a RuleEntry converted to one, into
 * RuleStep objects and registers each with the scheduler's Inst. It then checks that the begin
 * step exists and that the end id is not a step, and wires every flow into an Order on its source
 * step. The Rule takes over the builder's step map as it is.
 */
package ats.sop.model;

import ats.sop.cfg.RuleEntry;
import ats.sop.control.Scheduler;
import ats.sop.exception.SopServiceException;
import ats.sop.view.FlowEntity;
import ats.sop.view.RuleEntity;
import ats.sop.view.StepEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类或功能说明:
 * 流程核心类，保存起始步骤、结束节点及全部步骤。
 */
public class Rule implements Serializable {

    private static final long serialVersionUID = -1L;
    private final Scheduler<?, ?> scheduler;
    private final RuleStep<?> startStep;
    private final Finish end;
    private final Class<?> resultEnum;
    /**
     * Keys are step ids prefixed with the job UUID; for example, job UUID u and step A give the
     * key u-A.
     */
    private final Map<String, RuleStep<?>> steps;

    public Rule(final Builder builder) {
        this.scheduler = builder.scheduler;
        this.startStep = builder.startStep;
        this.end = builder.end;
        this.resultEnum = builder.resultEnum;
        this.steps = builder.steps;
    }

    @Override
    public String toString() {
    	//CHECKSTYLE:OFF
        return "Rule(startStep=" + this.getStartStep() + ", end=" + this.getEnd() + ", resultEnum=" + this.getResultEnum() + ", steps=" + this.getSteps() + ")";
    	//CHECKSTYLE:ON
    }

    public Scheduler<?, ?> getScheduler() {
        return this.scheduler;
    }

    public RuleStep<?> getStartStep() {
        return this.startStep;
    }

    public Finish getEnd() {
        return this.end;
    }

    public Class<?> getResultEnum() {
        return this.resultEnum;
    }

    public Map<String, RuleStep<?>> getSteps() {
        return this.steps;
    }

    /**
     * 类或功能说明:
     * 根据规则配置构建Rule，步骤ID由调度任务UUID与步骤ID组成
     */
    public static class Builder {

        /**
         * This same ConcurrentHashMap instance becomes Rule.steps once build runs.
         */
        private final Map<String, RuleStep<?>> steps;
        private Scheduler<?, ?> scheduler;
        private RuleStep<?> startStep;
        private Finish end;
        private Class<?> resultEnum;
        private final RuleEntity entity;

        public Builder(final RuleEntry cfg) {
            this(new RuleEntity.Builder(cfg).build());
        }

        public Builder(final RuleEntity entity) {
            this.entity = entity;
            this.steps = new ConcurrentHashMap<>();
        }

        /**
         * Must be called before build, because every step id and every RuleStep creation reads the
         * scheduler.
         */
        public Builder setScheduler(final Scheduler<?, ?> inputScheduler){
            this.scheduler = inputScheduler;
            return this;
        }

        /**
         * Steps are created first so that the begin-step and flow lookups can find them. The end
         * id is checked against the step map before orders are wired, because nextStep treats a
         * target equal to the end id as the end of the flow.
         */
        public Rule build() throws SopServiceException {
            this.resultEnum = this.entity.getTokenClass();
            this.buildSteps(this.entity.getSteps());
            final String beginName = this.buildStepId(this.entity.getBeginStepId());
            this.startStep = this.findStep(beginName);
            if (this.startStep == null) {
                throw new IllegalArgumentException(beginName + " is not in actions!");
            }
            this.end = this.entity.getEndStep();
            // A step sharing the end node's id could never be reached as a flow target, since
            // nextStep would map it to the end, so this configuration is rejected.
            if (this.findStep(this.buildStepId(this.end.getId())) != null) {
                throw new IllegalArgumentException(this.buildStepId(this.end.getId()) + " is in actions!");
            }
            this.buildOrders(this.entity.getFlows());
            return new Rule(this);
        }

        private RuleStep<?> findStep(final String id) {
            return this.steps.get(id);
        }

        private void buildSteps(final List<StepEntity> stepEntitys) throws SopServiceException {
            for (StepEntity stepEntity : stepEntitys) {
                final String stepId = this.buildStepId(stepEntity.getId());
                final RuleStep<?> step = new RuleStep<>(
                    this.scheduler,
                    stepId,
                    stepEntity.getId(),
                    stepEntity.getActionClasses());
                // A later step with the same id replaces the earlier one in the map, though both
                // are passed to Inst.addRuleStep.
                this.steps.put(step.getId(), step);
                this.scheduler.getInst().addRuleStep(step);
            }
        }

        private void buildOrders(final List<FlowEntity<?>> flows) {
            for (FlowEntity<?> flow : flows) {
                this.buildOrder(flow);
            }
        }

        private void buildOrder(final FlowEntity<?> flow) {
            // The target is resolved before the source. A target equal to the end id gives a null
            // next step, and an unknown target or source fails with IllegalArgumentException.
            final RuleStep<?> next = this.nextStep(this.buildStepId(flow.getTargetStep()));
            final Order<?> order = new Order(flow.getToken(), next);
            final RuleStep<?> curStep = currentStep(this.buildStepId(flow.getCurStep()));
            ((RuleStep) curStep).addOrder(order);
        }

        private RuleStep<?> nextStep(final String target) {
            //CHECKSTYLE:OFF
            final RuleStep<?> next;
            //CHECKSTYLE:ON
            if (target.equals(buildStepId(end.getId()))) {
                // Null marks the end of the flow inside the Order.
                next = null;
            } else {
                next = this.findStep(target);
                if (next == null) {
                    throw new IllegalArgumentException(target + " is not in actions!");
                }
            }
            return next;
        }

        private RuleStep<?> currentStep(final String currentAction) {
            final RuleStep<?> current = this.findStep(currentAction);
            if (current == null) {
                throw new IllegalArgumentException(currentAction + " is not in actions!");
            }
            return current;
        }

        /**
         * Prefixes the configured id with the scheduler's job UUID and a hyphen, so the same
         * configured id gets a distinct key for each job; for example, UUID u and suffix A give
         * u-A.
         */
        private String buildStepId(final String suffix) {
            //CHECKSTYLE:OFF
            final StringBuilder sb = new StringBuilder();
            //CHECKSTYLE:ON
            return sb.append(this.scheduler.getJobId().getUuid().toString())
                .append("-").append(suffix).toString();
        }
    }
}
