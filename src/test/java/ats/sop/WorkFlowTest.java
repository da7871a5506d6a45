/*
 * Drives the SOP engine end to end through WorkFlow. Rules are given either as a RuleEntity built
 * in code or as a RuleEntry configuration. Each run gets a new instance and its own Scheduler, and
 * workFlow.start runs steps until the end step is reached or an action blocks. Every test action
 * extends Base, which reads RESULTS and BLOCKING to decide what to return and appends to EVENTS
 * and IDS. Each test therefore fills these static tables, runs a rule and compares the event
 * order. Blocked runs are resumed with active or ended with stop, using the action id the action
 * received, and broken rules must be rejected when built or when started.
 */
package ats.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.sop.cfg.ActionEntry;
import ats.sop.cfg.FlowEntry;
import ats.sop.cfg.RuleEntry;
import ats.sop.control.Inst;
import ats.sop.control.Scheduler;
import ats.sop.control.State;
import ats.sop.exception.SopServiceException;
import ats.sop.model.Rule;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.FlowEntity;
import ats.sop.view.IAction;
import ats.sop.view.IFinishAction;
import ats.sop.view.IRule;
import ats.sop.view.ITokenJudge;
import ats.sop.view.RuleEntity;
import ats.sop.view.StepEntity;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;
import com.huawei.ncecommon.exceptionconvert.exception.common.BusinessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SOP engine run through WorkFlow, with rules given as RuleEntity and as configuration.
 */
public class WorkFlowTest {

    /** What each action returns, by class. */
    static final Map<Class<?>, Token> RESULTS = new ConcurrentHashMap<>();

    /** Classes whose action blocks. */
    static final List<Class<?>> BLOCKING = new ArrayList<>();

    /** Events seen, in order. */
    static final List<String> EVENTS = new ArrayList<>();

    /** Action ids as the actions received them. */
    static final Map<Class<?>, String> IDS = new ConcurrentHashMap<>();

    /**
     * Rebuilt before each test with the name "comp", so no instance or scheduler carries over from
     * another test.
     */
    private WorkFlow workFlow;

    private Ctx context;

    /**
     * The tables are static and shared by every action instance, so they must be cleared here;
     * otherwise tokens, blocks and events from one test would leak into the next.
     */
    @BeforeEach
    void setUp() {
        RESULTS.clear();
        BLOCKING.clear();
        EVENTS.clear();
        IDS.clear();
        workFlow = new WorkFlow("comp");
        context = new Ctx();
    }

    /** Token of the rules. */
    public enum Token implements ITokenJudge<Token> {
        OK, OTHER, FAIL;

        @Override
        public Token judge(Collection<Token> tokens) {
            // Any FAIL in the set judges to FAIL, otherwise any OTHER judges to OTHER, otherwise
            // OK. For example, B=OK and C=OTHER give OTHER for step s2, which then flows to end.
            return tokens.contains(FAIL) ? FAIL : tokens.contains(OTHER) ? OTHER : OK;
        }

        @Override
        public boolean isFailed(Token token) {
            // Only FAIL counts as failed. A failed token sends the run to the finish action with
            // isFinished false, even though no flow is defined for FAIL.
            return token == FAIL;
        }

        @Override
        public Token getDefault() {
            return OK;
        }
    }

    /** Another token class. */
    public enum Other implements ITokenJudge<Other> {
        /**
         * Used only to check that a flow whose token belongs to a different enum from the rule's
         * token class is rejected.
         */
        X;

        @Override
        public Other judge(Collection<Other> tokens) {
            return X;
        }

        @Override
        public boolean isFailed(Other token) {
            return false;
        }

        @Override
        public Other getDefault() {
            return X;
        }
    }

    /** Context of the runs. */
    public static class Ctx extends AContext {
        private static final long serialVersionUID = 1L;
    }

    /** An action that records itself and returns what RESULTS says. */
    public abstract static class Base implements IAction<Token, Ctx> {
        private static final long serialVersionUID = 1L;

        @Override
        public ActionRet<Token> act(Ctx ctx, String actionId) throws BaseException {
            // Recorded before the blocking check, so a blocked action shows act: but no finish:
            // until it is resumed.
            EVENTS.add("act:" + getClass().getSimpleName());
            // The engine's action id for this action; tests pass it back to workFlow.active or
            // workFlow.stop to resume or end the blocked action.
            IDS.put(getClass(), actionId);
            if (BLOCKING.contains(getClass())) {
                return new ActionRet<Token>().setBlocked();
            }
            // Actions not listed in RESULTS return OK.
            return new ActionRet<>(RESULTS.getOrDefault(getClass(), Token.OK));
        }

        @Override
        public void actFinish(Ctx ctx, String actionId, Throwable t, ActionRet<Token> ret) {
            // ret is the action's final result. For a resumed action it is the ActionRet handed to
            // active, which is why finish:B=OTHER appears only after resumption.
            EVENTS.add("finish:" + getClass().getSimpleName() + "=" + ret.getToken());
        }
    }

    /** Action A. */
    public static class A extends Base {
        private static final long serialVersionUID = 1L;
    }

    /** Action B. */
    public static class B extends Base {
        private static final long serialVersionUID = 1L;
    }

    /** Action C. */
    public static class C extends Base {
        private static final long serialVersionUID = 1L;
    }

    /** Action D. */
    public static class D extends Base {
        private static final long serialVersionUID = 1L;
    }

    /** An action that throws. */
    public static class Thrower extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public ActionRet<Token> act(Ctx ctx, String actionId) throws BaseException {
            // The engine records this exception in the context's exception list and sends the run
            // straight to the finish action with false; no act or finish event is logged for the
            // thrower.
            throw new BusinessException("broken");
        }
    }

    /** The finish action. */
    public static class End implements IFinishAction<Token, Ctx> {
        private static final long serialVersionUID = 1L;

        @Override
        public ActionRet<Token> finish(Ctx context, boolean isFinished) {
            EVENTS.add("end:" + isFinished);
            // The token returned here becomes the result of start: OK after a normal finish and
            // FAIL otherwise.
            return new ActionRet<>(isFinished ? Token.OK : Token.FAIL);
        }
    }

    /**
     * s1 (A, serial) --OK--> s2 (B, C parallel) --OK--> s3 (D) --OK--> end; s1 --OTHER--> end;
     * s2 --OTHER--> end.
     */
    public static class MainRule implements IRule {
        private static final long serialVersionUID = 1L;

        @Override
        public RuleEntity getRuleEntity() throws SopServiceException {
            // Arguments are the start step id, the end step id and the token class that every flow
            // token must belong to.
            RuleEntity entity = new RuleEntity("s1", "end", Token.class);
            entity.addStepEntity(new StepEntity("s1", A.class));
            // Listing two action classes makes the step parallel; their tokens are combined by
            // Token.judge before the next step is chosen.
            entity.addStepEntity(new StepEntity("s2", B.class, C.class));
            entity.addStepEntity(new StepEntity("s3", D.class));
            entity.addStepEntity(new StepEntity("end", End.class));
            entity.addFlowEntity(new FlowEntity<>("s1", "s2", Token.OK));
            entity.addFlowEntity(new FlowEntity<>("s1", "end", Token.OTHER));
            entity.addFlowEntity(new FlowEntity<>("s2", "s3", Token.OK));
            entity.addFlowEntity(new FlowEntity<>("s2", "end", Token.OTHER));
            entity.addFlowEntity(new FlowEntity<>("s3", "end", Token.OK));
            return entity;
        }
    }

    /** The configuration form: s1 (A) --OK--> s2 (D) --OK--> end. */
    static RuleEntry config() {
        // The token enum and the finish action are given by class name, and each step holds a
        // single action class, also given by name.
        RuleEntry entry = new RuleEntry("s1", "end", Token.class.getName(), End.class.getName());
        entry.addActionEntry(new ActionEntry("s1", A.class.getName()));
        entry.addActionEntry(new ActionEntry("s2", D.class.getName()));
        // Flow tokens are given by constant name; a name that is not in the enum makes the build
        // fail with IllegalArgumentException.
        entry.addFlowEntry(new FlowEntry("s1", "s2", "OK"));
        entry.addFlowEntry(new FlowEntry("s2", "end", "OK"));
        return entry;
    }

    /** A rule from configuration. */
    public static class ConfigRule implements IRule {
        private static final long serialVersionUID = 1L;

        @Override
        public RuleEntity getRuleEntity() {
            return new RuleEntity.Builder(config()).build();
        }
    }

    /** A rule whose start step throws. */
    public static class ThrowRule implements IRule {
        private static final long serialVersionUID = 1L;

        @Override
        public RuleEntity getRuleEntity() throws SopServiceException {
            RuleEntity entity = new RuleEntity("s1", "end", Token.class);
            entity.addStepEntity(new StepEntity("s1", Thrower.class));
            entity.addStepEntity(new StepEntity("end", End.class));
            entity.addFlowEntity(new FlowEntity<>("s1", "end", Token.OK));
            return entity;
        }
    }

    /** A rule whose start step is missing. */
    public static class NoStartRule implements IRule {
        private static final long serialVersionUID = 1L;

        @Override
        public RuleEntity getRuleEntity() throws SopServiceException {
            // The start id "s0" names no step. The test expects the failure only once the rule is
            // started, as a SopServiceException.
            RuleEntity entity = new RuleEntity("s0", "end", Token.class);
            entity.addStepEntity(new StepEntity("s1", A.class));
            entity.addStepEntity(new StepEntity("end", End.class));
            return entity;
        }
    }

    /** A rule whose finish step is missing. */
    public static class NoFinishRule implements IRule {
        private static final long serialVersionUID = 1L;

        @Override
        public RuleEntity getRuleEntity() throws SopServiceException {
            RuleEntity entity = new RuleEntity("s1", "end", Token.class);
            // No "end" step is added; starting the rule raises SopServiceException.
            entity.addStepEntity(new StepEntity("s1", A.class));
            return entity;
        }
    }

    private Inst newInst() {
        // Each run gets a fresh instance with a random id, saved in the workflow before use.
        Inst inst = workFlow.createInst("test", UUID.randomUUID().toString());
        workFlow.saveInst(inst);
        return inst;
    }

    private ActionRet<Token> start(Inst inst, Class<?> rule) throws SopServiceException {
        // One scheduler per run, bound to the rule class, the workflow's name and the instance.
        Scheduler<Token, Ctx> scheduler = new Scheduler<>(rule, workFlow.getName(), inst);
        return workFlow.start(scheduler, context);
    }

    @Test
    void runsSerialAndParallelStepsToTheEnd() throws Exception {
        Inst inst = newInst();
        ActionRet<Token> ret = start(inst, MainRule.class);

        assertEquals(Token.OK, ret.getToken());
        // Each action's act and finish happen before the next action starts. B and C of the
        // parallel step also run one after the other here, because neither blocks.
        assertEquals(List.of("act:A", "finish:A=OK", "act:B", "finish:B=OK", "act:C", "finish:C=OK", "act:D",
            "finish:D=OK", "end:true"), EVENTS);
        String idOfA = IDS.get(A.class);
        // When the run has ended, the instance no longer holds the scheduler that ran A.
        assertNull(inst.getScheduler(inst.getRuleAction(idOfA).getScheduler().getJobId().getUuid()));
        // The context records the token class of the rule it ran.
        assertEquals(Token.class, context.getCurActiveTokenClass());
    }

    @Test
    void routesBySerialTokenAndByJudgedParallelToken() throws Exception {
        RESULTS.put(A.class, Token.OTHER);
        start(newInst(), MainRule.class);
        // OTHER from the serial step s1 goes straight to end, skipping s2 and s3.
        assertEquals(List.of("act:A", "finish:A=OTHER", "end:true"), EVENTS);

        EVENTS.clear();
        RESULTS.clear();
        RESULTS.put(C.class, Token.OTHER);
        start(newInst(), MainRule.class);
        // B gives OK and C gives OTHER; judged together the step yields OTHER, so D never runs.
        assertEquals(List.of("act:A", "finish:A=OK", "act:B", "finish:B=OK", "act:C", "finish:C=OTHER", "end:true"),
            EVENTS);
    }

    @Test
    void failedTokenEndsInFinishWithFalse() throws Exception {
        RESULTS.put(A.class, Token.FAIL);
        ActionRet<Token> ret = start(newInst(), MainRule.class);
        assertEquals(Token.FAIL, ret.getToken());
        // FAIL at s1 goes directly to the finish action with false, and start returns FAIL.
        assertEquals(List.of("act:A", "finish:A=FAIL", "end:false"), EVENTS);

        EVENTS.clear();
        RESULTS.clear();
        RESULTS.put(B.class, Token.FAIL);
        start(newInst(), MainRule.class);
        assertEquals("end:false", EVENTS.get(EVENTS.size() - 1));
        // FAIL from one parallel action also ends the run before s3.
        assertFalse(EVENTS.contains("act:D"));
    }

    @Test
    void blockedSerialStepResumesWithActive() throws Exception {
        BLOCKING.add(A.class);
        Inst inst = newInst();
        ActionRet<Token> ret = start(inst, MainRule.class);

        // start returns at once with a blocked state, and A's finish waits until the action is
        // resumed.
        assertTrue(ret.isBlocked());
        assertEquals(State.BLOCKED, ret.getState());
        assertEquals(List.of("act:A"), EVENTS);

        // Resuming with OK finishes A with that token and runs the rest of the rule within the
        // same call.
        ret = workFlow.active(inst, IDS.get(A.class), new ActionRet<>(Token.OK), context);
        assertEquals(Token.OK, ret.getToken());
        assertEquals(List.of("act:A", "finish:A=OK", "act:B", "finish:B=OK", "act:C", "finish:C=OK", "act:D",
            "finish:D=OK", "end:true"), EVENTS);
    }

    @Test
    void blockedParallelStepWaitsForEveryActionAndJudgesAll() throws Exception {
        BLOCKING.add(B.class);
        BLOCKING.add(C.class);
        Inst inst = newInst();
        assertTrue(start(inst, MainRule.class).isBlocked());

        // Only one of the two parallel actions has been resumed, so the step stays blocked until
        // every action has a result.
        ActionRet<Token> ret = workFlow.active(inst, IDS.get(B.class), new ActionRet<>(Token.OTHER), context);
        assertTrue(ret.isBlocked());
        assertFalse(EVENTS.contains("end:true"));

        ret = workFlow.active(inst, IDS.get(C.class), new ActionRet<>(Token.OK), context);
        assertFalse(ret.isBlocked());
        // Both finish events come only after the last resume, in step order. The judged token
        // OTHER then routes s2 to end.
        assertEquals(List.of("act:A", "finish:A=OK", "act:B", "act:C", "finish:B=OTHER", "finish:C=OK", "end:true"),
            EVENTS);

        EVENTS.clear();
        Inst failing = newInst();
        start(failing, MainRule.class);
        workFlow.active(failing, IDS.get(B.class), new ActionRet<>(Token.FAIL), context);
        workFlow.active(failing, IDS.get(C.class), new ActionRet<>(Token.OK), context);
        // FAIL from one parallel action makes the judged token FAIL, so the run ends with false.
        assertEquals("end:false", EVENTS.get(EVENTS.size() - 1));
    }

    @Test
    void stopEndsBlockedRunByActionIdOrUuid() throws Exception {
        BLOCKING.add(A.class);
        Inst inst = newInst();
        start(inst, MainRule.class);
        // Stopping by action id ends the blocked run through the finish action with false, without
        // ever calling A's finish.
        workFlow.stop(inst, IDS.get(A.class), context);
        assertEquals(List.of("act:A", "end:false"), EVENTS);

        EVENTS.clear();
        inst = newInst();
        start(inst, MainRule.class);
        UUID uuid = inst.getRuleAction(IDS.get(A.class)).getScheduler().getJobId().getUuid();
        // Stopping by the scheduler's UUID has the same effect and also removes that scheduler
        // from the instance.
        workFlow.stop(inst, uuid, context);
        assertEquals(List.of("act:A", "end:false"), EVENTS);
        assertNull(inst.getScheduler(uuid));

        // A copy that the lambda can capture, since inst is reassigned above.
        Inst other = inst;
        // An unknown UUID raises BusinessException.
        assertThrows(BusinessException.class, () -> workFlow.stop(other, UUID.randomUUID(), context));
    }

    @Test
    void runsRulesFromConfiguration() throws Exception {
        Inst inst = newInst();
        assertEquals(Token.OK, start(inst, ConfigRule.class).getToken());
        assertEquals(List.of("act:A", "finish:A=OK", "act:D", "finish:D=OK", "end:true"), EVENTS);

        Scheduler<Token, Ctx> scheduler = new Scheduler<>(ConfigRule.class, workFlow.getName(), newInst());
        Rule rule = new Rule.Builder(config()).setScheduler(scheduler).build();
        assertEquals(Token.class, rule.getResultEnum());
        assertEquals("end", rule.getEnd().getId());
        assertEquals(2, rule.getSteps().size());
        // getSteps holds only s1 and s2, with the end step kept apart. The built start step's id
        // ends in "-s1", so configured ids are prefixed.
        assertTrue(rule.getStartStep().getId().endsWith("-s1"));
        // The OK order of the start step points on to the next step.
        assertNotNull(rule.getStartStep().getOrders().get(Token.OK).getNextStep());
    }

    @Test
    void actionThrowingBaseExceptionStopsTheRun() throws Exception {
        start(newInst(), ThrowRule.class);
        // Only the BusinessException thrown by Thrower is kept in the context.
        assertEquals(1, context.getExceptions().size());
        assertTrue(context.getExceptions().get(0) instanceof BusinessException);
        assertEquals(List.of("end:false"), EVENTS);
    }

    @Test
    void tokenWithoutFlowFailsTheRun() {
        RESULTS.put(D.class, Token.OTHER);
        // D returns OTHER, but no flow leaves s3 for OTHER, so start throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> start(newInst(), MainRule.class));
    }

    @Test
    void rejectsBrokenRules() throws Exception {
        RuleEntity entity = new RuleEntity("s1", "end", Token.class);
        // Each of these is rejected as the entity is built: an end step with two classes, an end
        // step whose action is not a finish action, a finish action used as an ordinary step, a
        // flow token of another enum, and a null start id.
        assertThrows(SopServiceException.class, () -> entity.addStepEntity(new StepEntity("end", End.class, End.class)));
        assertThrows(SopServiceException.class, () -> entity.addStepEntity(new StepEntity("end", A.class)));
        assertThrows(SopServiceException.class, () -> entity.addStepEntity(new StepEntity("s1", End.class)));
        assertThrows(SopServiceException.class, () -> entity.addFlowEntity(new FlowEntity<>("s1", "end", Other.X)));
        assertThrows(SopServiceException.class, () -> new RuleEntity(null, "end", Token.class));
        RuleEntry unknownToken = config();
        unknownToken.addFlowEntry(new FlowEntry("s1", "end", "MISSING"));
        assertThrows(IllegalArgumentException.class, () -> new RuleEntity.Builder(unknownToken).build());

        // These rules build without error and fail only when start is called.
        assertThrows(SopServiceException.class, () -> start(newInst(), NoStartRule.class));
        assertThrows(SopServiceException.class, () -> start(newInst(), NoFinishRule.class));
    }
}
