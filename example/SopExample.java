/*
 * Builds a three-step rule with a "check" step, an "apply" step of two actions and an "end" step,
 * then drives it through WorkFlow in two calls. main creates and saves an instance, then starts it
 * with a Scheduler over ApplyRule and a new Context. It then resumes the blocked action with
 * WorkFlow.active. The static blockedActionId is the only link between that action and main:
 * ApplyRemote.act writes it, and main reads it before calling active.
 */
import ats.sop.WorkFlow;
import ats.sop.control.Inst;
import ats.sop.control.Scheduler;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.FlowEntity;
import ats.sop.view.IAction;
import ats.sop.view.IFinishAction;
import ats.sop.view.IRule;
import ats.sop.view.ITokenJudge;
import ats.sop.view.RuleEntity;
import ats.sop.view.StepEntity;

import java.util.Collection;

/**
 * Runs a small SOP rule: a serial step "check", then a parallel step "apply" of two actions, one of which
 * blocks until it is resumed with WorkFlow.active.
 */
public class SopExample {

    /**
     * Holds the id that ApplyRemote.act was called with, which main passes to WorkFlow.active to
     * choose the action to resume; it is null until that act has run.
     */
    static String blockedActionId;

    /** The token of the rule: a parallel step fails when any of its actions fails. */
    public enum Token implements ITokenJudge<Token> {
        OK, FAIL;

        /**
         * Folds several tokens into one, and a single FAIL wins: {OK, OK} gives OK, {OK, FAIL}
         * gives FAIL, and an empty collection gives OK.
         */
        @Override
        public Token judge(Collection<Token> tokens) {
            return tokens.contains(FAIL) ? FAIL : OK;
        }

        /**
         * Only FAIL counts as failed; OK and null both give false.
         */
        @Override
        public boolean isFailed(Token token) {
            return token == FAIL;
        }

        /**
         * OK is also what judge returns when no token in the collection is FAIL.
         */
        @Override
        public Token getDefault() {
            return OK;
        }
    }

    /** The run's context. */
    public static class Context extends AContext {
    }

    /** Serial step: checks the input. */
    public static class Check implements IAction<Token, Context> {
        @Override
        public ActionRet<Token> act(Context context, String actionId) {
            System.out.println("check: input is fine");
            return new ActionRet<>(Token.OK);
        }

        @Override
        public void actFinish(Context context, String actionId, Throwable t, ActionRet<Token> ret) {
            System.out.println("check finished: " + ret.getToken());
        }
    }

    /** Parallel step: applies the configuration at once. */
    public static class ApplyLocal implements IAction<Token, Context> {
        @Override
        public ActionRet<Token> act(Context context, String actionId) {
            System.out.println("apply local: done");
            return new ActionRet<>(Token.OK);
        }

        @Override
        public void actFinish(Context context, String actionId, Throwable t, ActionRet<Token> ret) {
            System.out.println("apply local finished: " + ret.getToken());
        }
    }

    /** Parallel step: waits for a remote answer, so it blocks. */
    public static class ApplyRemote implements IAction<Token, Context> {
        @Override
        public ActionRet<Token> act(Context context, String actionId) {
            System.out.println("apply remote: waiting for the answer");
            // Records the id before returning so that main can later resume exactly this action.
            blockedActionId = actionId;
            // Returns a result with no token and the blocked flag set, unlike the other actions,
            // which return OK straight away.
            return new ActionRet<Token>().setBlocked();
        }

        @Override
        public void actFinish(Context context, String actionId, Throwable t, ActionRet<Token> ret) {
            System.out.println("apply remote finished: " + ret.getToken());
        }
    }

    /** The finish step. */
    public static class Done implements IFinishAction<Token, Context> {
        @Override
        public ActionRet<Token> finish(Context context, boolean isFinished) {
            System.out.println("finish: success=" + isFinished);
            // Maps the flag to a token: true gives OK and false gives FAIL.
            return new ActionRet<>(isFinished ? Token.OK : Token.FAIL);
        }
    }

    /** check --OK--> apply (ApplyLocal, ApplyRemote) --OK--> end. */
    public static class ApplyRule implements IRule {
        @Override
        public RuleEntity getRuleEntity() throws ats.sop.exception.SopServiceException {
            // The rule starts at "check" and ends at "end", and its transitions are keyed by Token
            // values.
            RuleEntity rule = new RuleEntity("check", "end", Token.class);
            rule.addStepEntity(new StepEntity("check", Check.class));
            // Listing two action classes in one step is what makes "apply" the parallel step.
            rule.addStepEntity(new StepEntity("apply", ApplyLocal.class, ApplyRemote.class));
            rule.addStepEntity(new StepEntity("end", Done.class));
            // Flows are declared only for OK, so no flow leaves "check" or "apply" on FAIL.
            rule.addFlowEntity(new FlowEntity<>("check", "apply", Token.OK));
            rule.addFlowEntity(new FlowEntity<>("apply", "end", Token.OK));
            return rule;
        }
    }

    public static void main(String[] args) throws Exception {
        WorkFlow workFlow = new WorkFlow("example");
        Inst inst = workFlow.createInst("example run", "inst-1");
        workFlow.saveInst(inst);
        Context context = new Context();

        // The Scheduler ties the rule class to this workflow's name and instance, and the printed
        // flag shows whether the run stopped at the blocked action.
        ActionRet<Token> ret = workFlow.start(new Scheduler<>(ApplyRule.class, workFlow.getName(), inst), context);
        System.out.println("after start: state=" + ret.getState() + ", blocked=" + ret.isBlocked());

        System.out.println("the remote answer arrives");
        // Resumes the action whose id ApplyRemote stored, hands it an OK result and passes the
        // same Context again.
        ret = workFlow.active(inst, blockedActionId, new ActionRet<>(Token.OK), context);
        System.out.println("final result: token=" + ret.getToken() + ", blocked=" + ret.isBlocked());
    }
}
