package ats.sop.view;

import ats.sop.cfg.ActionEntry;
import ats.sop.cfg.FlowEntry;
import ats.sop.cfg.RuleEntry;
import ats.sop.exception.SopServiceException;
import ats.sop.model.Finish;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models one complete flow rule: the token enum class, the ordinary steps, the transitions, the
 * begin step id and the end step id with its Finish action. It can be built in two ways. The
 * id-based constructor starts with empty lists, and addStepEntity and addFlowEntity then validate
 * each entry. Builder instead reads a RuleEntry, loads the token enum and resolves each flow token
 * by constant name. The end step is held apart from the steps list.
 */
public class RuleEntity implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEntity.class);

    private static final long serialVersionUID = 4998693789332502504L;


    /**
     * 状态类的类型
     */
    private final Class<?> tokenClass;

    /**
     * 流程步骤集合
     */
    private final List<StepEntity> steps;

    /**
     * 流程流转规则集合
     */
    private final List<FlowEntity<?>> flows;


    /**
     * 流程的起始步骤ID，只需要知道从哪里开始即可
     */
    private final String beginStepId;

    /**
     * 流程的结束步骤ID
     */
    private final String endStepId;

    /**
     * 流程的结束步骤ID对应的结束Action
     */
    private Finish endStep;

    /**
     * Only the ids and token class are checked for null; steps and flows start as empty mutable
     * lists, and endStep stays null until a step with endStepId is added.
     */
    public RuleEntity(String startStepId, String finishStepId, Class<?> tokenClass) throws SopServiceException {
        if (startStepId == null || finishStepId == null || tokenClass == null) {
            throw new SopServiceException("startStepId and finishStepId and tokenClass can't be null, please check the rule");
        }
        this.beginStepId = startStepId;
        this.endStepId = finishStepId;
        this.tokenClass = tokenClass;
        this.steps = new ArrayList<>();
        this.flows = new ArrayList<>();
    }


    /**
     * Takes the builder's lists by reference. builder.end must already be set, which only build()
     * does; otherwise builder.end.getId() throws NullPointerException.
     */
    public RuleEntity(Builder builder) {
        this.beginStepId = builder.begin;
        this.endStepId = builder.end.getId();
        this.endStep = builder.end;
        this.tokenClass = builder.tokenClass;
        this.steps = builder.steps;
        this.flows = builder.flows;
    }


    /**
     * A step whose id equals endStepId becomes the Finish end step and is not added to steps;
     * adding a second such step replaces the first. Other steps are appended without checking for
     * duplicate ids.
     */
    public void addStepEntity(StepEntity ae) throws SopServiceException {
        if (ae.getId().equals(endStepId)) {
            // Exactly one class is allowed, so a finish step with zero classes or with two classes
            // is rejected.
            if (ae.getActionClasses().size() > 1 || ae.getActionClasses().isEmpty()) {
                throw new SopServiceException("finish StepEntity must contain only one action class, please check the rule ");
            }
            Class<?> finishActionClass = ae.getActionClasses().get(0);
            if (!IFinishAction.class.isAssignableFrom(finishActionClass)) {
                throw new SopServiceException("finish action " + finishActionClass.getName() + " must implements interface IFinishAction, please check the rule ");
            }
            endStep = new Finish(ae.getId(), finishActionClass);
        } else {
            for (Class<?> actionClass : ae.getActionClasses()) {
                if (!IAction.class.isAssignableFrom(actionClass)) {
                    throw new SopServiceException("action " + actionClass.getName() + " must implements interface IAction, please check the rule ");
                }
            }
            steps.add(ae);
        }
    }

    public void addFlowEntity(FlowEntity<?> fe) throws SopServiceException {
        // isInstance returns false for null, so a flow with a null token is rejected as well.
        if (!this.getTokenClass().isInstance(fe.getToken())) {
            throw new SopServiceException("FlowEntity's token " + fe.getToken() + " not is a member of class" + this.getTokenClass().getName() + ", please check the rule");
        }
        flows.add(fe);
    }

    /**
     * Collects steps and flows from a RuleEntry; the begin id, end step and token class are filled
     * only when build() runs.
     */
    public static class Builder {

        private final List<StepEntity> steps;

        private final List<FlowEntity<?>> flows;

        private final RuleEntry cfg;

        private String begin;

        private Finish end;

        private Class<?> tokenClass;

        public Builder(RuleEntry cfg) {
            this.cfg = cfg;
            steps = new ArrayList<>();
            flows = new ArrayList<>();
        }

        /**
         * Throws IllegalArgumentException when the class cannot be loaded (wrapping
         * ClassNotFoundException) or when it is not an enum.
         */
        private static Class<?> buildTokenClass(String tokenClass) {
            try {
                Class<?> resultEnum = Class.forName(tokenClass);
                if (!resultEnum.isEnum()) {
                    throw new IllegalArgumentException(tokenClass + " is not enum type!");
                }
                return resultEnum;
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * tokenClass must be resolved before buildFlows, because parseValue converts token names
         * with it. Each call appends to the same lists, so a second build would add every step and
         * flow again.
         */
        public final RuleEntity build() {
            begin = cfg.getBeginAction();
            end = new Finish(cfg.getEndAction(), cfg.getFinish());
            tokenClass = buildTokenClass(cfg.getTokenClass());
            buildActions(cfg.getActions());
            buildFlows(cfg.getFlows());
            return new RuleEntity(this);
        }


        /**
         * Steps built here skip addStepEntity's IAction and IFinishAction checks; any check
         * depends on the StepEntity constructor that is selected.
         */
        private void buildActions(List<ActionEntry> actionEntrys) {
            for (ActionEntry action : actionEntrys) {
                steps.add(new StepEntity(action.getId(), action.getHandleClass()));
            }
        }


        private void buildFlows(List<FlowEntry> flowEntrys) {
            for (FlowEntry flow : flowEntrys) {
                // Uses raw FlowEntity; the parsed enum constant is cast to ITokenJudge without a
                // check here.
                flows.add(new FlowEntity(flow.getCurAction(), flow.getTargetAction(), (ITokenJudge) parseValue(flow.getToken())));
            }
        }

        /**
         * Enum.valueOf needs the exact constant name. An unknown name throws
         * IllegalArgumentException, which is logged and rethrown, and a null name throws
         * NullPointerException.
         */
        private Enum<?> parseValue(String value) {
            Enum<?> valueOf = null;
            try {
                valueOf = Enum.valueOf((Class) tokenClass, value);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Enum has IllegalArgumentException:{} ", ex);
                throw ex;
            }
            return valueOf;
        }
    }

    public Class<?> getTokenClass() {
        return tokenClass;
    }

    public List<StepEntity> getSteps() {
        return steps;
    }

    public List<FlowEntity<?>> getFlows() {
        return flows;
    }

    public String getBeginStepId() {
        return beginStepId;
    }


    public String getEndStepId() {
        return endStepId;
    }

    /**
     * Null for a rule built by the id constructor until a step with endStepId has been added.
     */
    public Finish getEndStep() {
        return endStep;
    }
}
