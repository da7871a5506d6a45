/*
 * Runs one instance of a rule-defined workflow as a state machine of steps, where each step holds
 * one or more actions. A caller invokes start once, then active each time a blocked action
 * completes, or stop to abandon the run. Each of these entry points takes the lock and delegates
 * to a private routine. stepsRun walks the rule's steps and runs their actions serially or in
 * parallel, picking each next step from the resulting token. When a step blocks, state becomes
 * BLOCKED and the Step is kept so active can resume it. exit maps the final state onto the rule's
 * finish action, which also removes the scheduler from its Inst.
 */
package ats.sop.control;

import static ats.util.debug.AssertProvider.atsAssert;

import ats.sop.exception.SopServiceException;
import ats.sop.model.Order;
import ats.sop.model.Rule;
import ats.sop.model.RuleAction;
import ats.sop.model.RuleStep;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.IFinishAction;
import ats.sop.view.IRule;
import ats.sop.view.ITokenJudge;
import ats.sop.view.RuleEntity;
import ats.sop.view.StepEntity;
import ats.util.job.JobID;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * E is the token type, which can both report failure of a token and combine several peer tokens
 * into one; V is the context handed to every action and to the finish action.
 */
public class Scheduler<E extends ITokenJudge<?>, V extends AContext> implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Scheduler.class);

    private static final long serialVersionUID = -1L;
    /**
     * <SOP> for sop exception and all error msg print field
     */
    private static final String SOP = "<SOP>";

    /**
     * The workflow name is used only in the creation log and its getter.
     */
    private final String workFlowName;
    private final String ruleName;
    private final String prefix;
    /**
     * Supplies both the uuid used by getId and the sequence number used in prefix and getDespId.
     */
    private final JobID jobId;
    /**
     * Built from the rule class's RuleEntity with a back reference to this scheduler; it provides
     * the start step, the result enum and the end step.
     */
    private final Rule rule;
    /**
     * Receives deleteScheduler(this) in finish, so a finished or stopped scheduler is removed from
     * it before the finish action runs.
     */
    private final Inst inst;
    private final Class<?> tokenClass;
    /**
     * Transient because a lock is not serialized; readObject recreates it, so start, active and
     * stop can always lock it after deserialization.
     */
    private transient Lock lock;
    /**
     * Only read and written through its getter and setter; the scheduling logic never consults it.
     */
    private Class<?> superTokenClass;

    /**
     * the scheduler state
     */
    private State state;

    /**
     * blocked step
     */
    private Step step;

    /**
     * Instantiates the rule class reflectively, validates its RuleEntity, and builds the Rule. It
     * then enters state INIT with no saved step, which is the only state scheStart accepts. A rule
     * class that cannot be instantiated, or whose entity fails checkValidRule, makes construction
     * throw SopServiceException.
     */
    public Scheduler(final JobID jobId,final Class<?> ruleClass, final String workFlowName, final  Inst inst) throws SopServiceException {
        this.jobId = jobId;
        this.ruleName = ruleClass.getName();
        // A JobID whose seq is 7 gives the prefix "[sche:7]", which starts most log lines of this
        // scheduler.
        this.prefix = "[sche:" + jobId.getSeq() + "]";
        this.workFlowName = workFlowName;
        this.inst = inst;
        atsAssert(inst != null);
        this.lock = new ReentrantLock();

        final RuleEntity ruleEntity = genRuleEntity(ruleClass);
        this.rule = new Rule.Builder(ruleEntity).setScheduler(this).build();
        this.tokenClass = ruleEntity.getTokenClass();

        setBlockEnv(State.INIT,null);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{}{} CREATE scheduler:{}, rule:{}", prefix, workFlowName, getDespId(), ruleClass.getName());
        }
    }

    /**
     * Same as the four-argument constructor, but with a newly created JobID.
     */
    public Scheduler(final Class<?> ruleClass, final String workFlowName, final  Inst inst) throws SopServiceException {

        this(new JobID(), ruleClass , workFlowName , inst);
    }

    /**
     * Runs the rule from its start step while holding the lock. The result is blocked if some
     * action blocked; otherwise it is whatever the finish action returned.
     */
    public ActionRet<E> start(final V context) throws BaseException, SopServiceException {

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} start scheduler:{}", prefix, getDespId());
        }

        ActionRet<E> ret = null;
        // trigger the lock
        lock.lock();
        try{
            ret = scheStart(context);
        }finally{
            lock.unlock();
        }

        return ret;
    }

    /**
     * Resumes a BLOCKED scheduler after the action whose id is blockActionId has produced ret. ret
     * must not be blocked. The lock serialises this with start and stop, so two completions of
     * parallel actions cannot interleave on the shared state and step.
     */
    public ActionRet<E> active(final String blockActionId, final ActionRet<E> ret, final V context) throws BaseException, SopServiceException {

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} active scheduler:{}, blockActionId:{}", prefix, getDespId(), blockActionId);
        }

        ActionRet<E> result = null;
        // trigger the lock
        lock.lock();
        try{
            result = scheActive(blockActionId, ret, context);
        }finally{
            lock.unlock();
        }

        return result;
    }

    /**
     * Abandons the run under the lock, whatever the current state, and returns the finish action's
     * result with isSuc false. Unlike start and active, it declares no checked exceptions.
     */
    public ActionRet<E> stop(final V context){

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} stop scheduler {}", prefix, getDespId());
        }

        ActionRet<E> ret = null;
        // trigger the lock
        lock.lock();
        try{
            ret = scheStop(context);
        }finally{
            lock.unlock();
        }

        return ret;
    }


    public String getWorkFlowName() {
        return workFlowName;
    }

    public String getId(){
        return this.jobId.getUuid().toString();
    }

    /**
     * For uuid U and seq 7 this yields "U_seq:7"; getId returns only U.
     */
    public final String getDespId(){
        return this.jobId.getUuid().toString() + "_seq:" + this.jobId.getSeq();
    }

    public String getPrefix() {
        return prefix;
    }

    public JobID getJobId(){
        return this.jobId;
    }

    public String getRuleName() {
        return ruleName;
    }


    public State getState() {
        return state;
    }

    /**
     * Both this setter and setStep replace one half of the blocking environment alone, while
     * setBlockEnv sets the two together.
     */
    public Scheduler<?,?> setState(final State inputState){
        state = inputState;
        return this;
    }

    public Step getStep(){
        return step;
    }

    public Scheduler<?,?> setStep(final Step inputStep){
        step = inputStep;
        return this;
    }

    public Inst getInst() {
        return inst;
    }

    public Class<?> getTokenClass() {
        return tokenClass;
    }

    public Class<?> getSuperTokenClass() {
        return superTokenClass;
    }

    public void setSuperTokenClass(final Class<?> superTokenClass) {
        this.superTokenClass = superTokenClass;
    }


    /**
     * The rule class needs an accessible no-argument constructor. Only InstantiationException and
     * IllegalAccessException are wrapped in SopServiceException; a class that does not implement
     * IRule fails the cast with a ClassCastException, which is not caught here.
     */
    private RuleEntity genRuleEntity(final Class<?> ruleClass) throws SopServiceException {

        RuleEntity ruleEntity = null;
        try {
            final IRule sopRule = (IRule)ruleClass.newInstance();
            ruleEntity = sopRule.getRuleEntity();

            checkValidRule(ruleEntity, ruleClass);
        } catch (InstantiationException | IllegalAccessException  ex) {
            LOGGER.error("scheduler error:", ex);
            throw new SopServiceException("workFlow inner exception.", ex);
        }

        return ruleEntity;
    }


    /**
     * Rejects a RuleEntity that lacks a begin or end step id, lacks an end StepEntity, has no step
     * whose id equals the begin id, or whose token class yields a null default token.
     */
    private void checkValidRule(final RuleEntity ruleEntity, final Class<?> ruleClass) throws SopServiceException {
        if(ruleEntity.getBeginStepId() == null || ruleEntity.getEndStepId() == null){
            throw new SopServiceException("NOT set startId or finishId, please check the RuleEntity-Constructor in class " +
                    ruleClass.getName());
        }

        if(ruleEntity.getEndStep() == null) {
            throw new SopServiceException("NOT found finish StepEntity, please check the RuleEntity-Constructor in class " +
                    ruleClass.getName());
        }

        boolean foundStartEntry = false;
        for(final StepEntity stepEntity : ruleEntity.getSteps()) {

            if(stepEntity.getId().equals(ruleEntity.getBeginStepId())){
                foundStartEntry = true;
                break;
            }
        }

        if(!foundStartEntry){
            throw new SopServiceException("NOT found start StepEntity, please check the rule class " +
                    ruleClass.getName());
        }

        // Builds a throwaway ActionRet only to obtain the token class's default token. Later code
        // casts tokens to ITokenJudge and calls isFailed on them, so a null default is refused up
        // front.
        final ActionRet<E> result = new ActionRet<E>().setDefaultToken(ruleEntity.getTokenClass());
        if(result.getToken() == null){
            throw new SopServiceException(ruleEntity.getTokenClass() + " default token can't return null " +
                    ", please check the getDefault() method");
        }
    }

    private ActionRet<E> scheStart(final V context) throws BaseException, SopServiceException {

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} run{",prefix);
        }

        // The context is pointed at this scheduler before the state check, so it is updated even
        // when the call is then rejected.
        context.setCurActiveScheduler(this);

        // Only a scheduler still in INIT may start; a BLOCKED one must be resumed through active
        // instead.
        if(this.state != State.INIT){
            throw new SopServiceException(SOP + "[" + ruleName + "] state [" + this.state + "] error!" +
                    rule.getResultEnum().getName());
        }

        // A null initRet makes stepsRun start from a fresh ActionRet rather than carrying in a
        // token.
        ActionRet<E> ret = stepsRun(rule.getStartStep(), null, context);

        ret = exit(ret, context);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("}run {}",prefix);
        }

        return ret;
    }

    private ActionRet<E> scheActive(final String actionId, final ActionRet<E> inputResult, final V context) throws BaseException, SopServiceException {

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} rule:{}, input:{}", prefix, ruleName, inputResult);
        }

        // active needs the Step saved when the run blocked; once it is cleared by finishing or
        // stopping, every later active call fails here.
        if(step == null){
            throw new SopServiceException(SOP + this.step + "step is cannot be null");
        }

        // getAction returns null when no action of the saved step has this id, which the assertion
        // below rejects.
        final Action<E,V> blockedAction = (Action<E,V>)this.step.getAction(actionId);
        atsAssert(blockedAction != null);

        context.setCurActiveScheduler(this);

        if(this.state != State.BLOCKED){
            throw new SopServiceException(SOP + ruleName + "last step is not blocked");
        }

        if(inputResult.isBlocked()){
            throw new SopServiceException(SOP + ruleName + "active inputResult is still blocked");
        }

        // Guards against an action whose Step is not the saved blocked Step.
        if(this.step != blockedAction.getStep()){
            throw new SopServiceException(SOP + ruleName + " " + this.step + "!= blockStep" + blockedAction.getStep());
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("UserAction CLEAR-BLOCK, input-token:{}. ({})", inputResult.getToken(),
                    blockedAction.getRuleAction().getUserImplClass());
        }

        // actSerial skips actFinish for an action that blocked, so the completion hook runs here
        // with the input that cleared the block, before any routing.
        blockedAction.getRuleAction().actFinish(context,null, inputResult);

        ActionRet<E> ret ;
        // The continuation depends on the kind of step that blocked: a serial step routes on this
        // input alone, while a parallel step may still wait for its other actions.
        if(blockedAction.getStep().getRuleStep().isSerial()){
            ret =  activeSerial(blockedAction, inputResult, context);
        }else{
            ret = activeParallel(blockedAction, inputResult, context);
        }

        ret = exit(ret, context);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("}active {}",prefix);
        }

        return ret;
    }

    private ActionRet<E> scheStop(final V context){

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} stop{",prefix);
        }

        context.setCurActiveScheduler(this);

        // finish asserts state INIT and a null step, so the blocking environment is cleared first.
        clrBlockEnv();

        final ActionRet<E> ret = finish(context, false);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("}stop {}",prefix);
        }

        return ret;
    }

    /**
     * Stores the input on the blocked action, then finishes unsuccessfully if its token reports
     * failure. Otherwise it looks up the next step from that token through the step's orders and
     * continues the run from there, carrying the token in.
     */
    private ActionRet<E> activeSerial(final Action<E,V> blockedAction, final ActionRet<E> result, final V context) throws BaseException, SopServiceException {

        final Step blockedStep = blockedAction.getStep();
        final RuleStep<E> blockedRuleStep = (RuleStep<E>)blockedStep.getRuleStep();

        atsAssert(blockedAction.getResult().isBlocked());
        blockedAction.setResult(result);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} activeSerial {}: result {}", prefix, blockedRuleStep.getDesp(), result);
        }

        // The token must implement ITokenJudge; the token reports on itself, so isFailed receives
        // the same object it is called on.
        if(((ITokenJudge) result.getToken()).isFailed(result.getToken())){
            if(LOGGER.isWarnEnabled()){
                LOGGER.warn("active input ret isFailed, exit to finish.");
            }
            return result.setUnBlocked().setState(State.FAILED);
        }

        final Order<E> nextOrder = blockedRuleStep.findOrder(result.getToken());
        final RuleStep<?> nextStep = nextOrder.getNextStep();

        return stepsRun(nextStep, result, context);
    }

    /**
     * the parallel state machine activate
     */
    private ActionRet<E> activeParallel(final Action<E,V> blockedAction, final ActionRet<E> result, final V context) throws BaseException, SopServiceException {

        // Stores the input on the blocked action, then waits until every action of the parallel
        // step has a result that is not blocked. Only the call that clears the last blocked action
        // combines all tokens with judge and routes on the combined token.
        final Step blockedStep = blockedAction.getStep();
        final RuleStep<E> blockedRuleStep = (RuleStep<E>)blockedStep.getRuleStep();

        atsAssert(blockedAction.getResult().isBlocked());
        blockedAction.setResult(result);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} activeParallel {}: result {}", prefix, blockedRuleStep.getDesp(), result);
        }

        // While another action of the step is still blocked, this returns BLOCKED without touching
        // state or step. They stay BLOCKED and saved from the earlier block, so the next active
        // call can still find the step.
        final Action<?,?> otherBlockedAction = getBlockedAction(blockedStep.getActions());

        if(otherBlockedAction != null){
            if(LOGGER.isWarnEnabled()){
                LOGGER.warn("{} action blocked, {}", prefix, otherBlockedAction.getId());
            }

            return new ActionRet<E>().setBlocked().setState(State.BLOCKED);
        }

        // judge after activate
        final ActionRet<E> judgeResult = judge(blockedStep.getActions());
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} judge result {}", prefix, judgeResult);
        }

        if(result.isBlocked()){
            // FILTER: the result may be block after active.
            if(LOGGER.isWarnEnabled()){
                LOGGER.warn("{} active but still block, {}", prefix, result);
            }
            return new ActionRet<E>().setBlocked().setState(State.BLOCKED);
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} active, restart from {}", prefix, blockedRuleStep.getDesp());
        }

        // A failed combined token ends the run through exit, with finish called as unsuccessful.
        if(((ITokenJudge) judgeResult.getToken()).isFailed(judgeResult.getToken())){
            return judgeResult.setState(State.FAILED);
        }

        // find the next step

        final Order<E> nextOrder = blockedRuleStep.findOrder(judgeResult.getToken());
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} nextOrder {}", prefix, nextOrder);
        }

        final RuleStep<?> nextStep = nextOrder.getNextStep();
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} nextStep {}", prefix, nextStep);
        }

        // The next step is picked from the judged token, but stepsRun receives this last input. If
        // nextStep is null the run finishes at once and carries this input's token.
        return stepsRun(nextStep, result, context);
    }

    /**
     * Walks rule steps from beginRuleStep until a step has no successor. For each step it builds
     * fresh actions, runs them, and then either stops on FAILED or BLOCKED or moves to the step
     * chosen by the resulting token. It returns FINISH when the walk runs off the end.
     */
    @SuppressWarnings("unchecked")
    private ActionRet<E> stepsRun(final RuleStep<?> beginRuleStep,
            final ActionRet<E> initRet, final V context) throws BaseException, SopServiceException {

        RuleStep<?> ruleStep = beginRuleStep;
        // One Step object serves the whole walk and is refilled for each rule step. On BLOCKED it
        // is this object that setBlockEnv saves, and the walk stops, so it is not refilled
        // afterwards.
        Step curStep = new Step(this);
        Queue<Action<?, ?>> curActions = null;
        // This initial value is returned only when beginRuleStep is null; otherwise the first act
        // call replaces it.
        ActionRet<E> result = initRet == null?
                new ActionRet<E>().setState(State.RUN) : new ActionRet<E>(initRet.getToken()).setState(State.RUN);

        // traverse all steps
        while (ruleStep != null) { // the while-loop for next step

            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("{} run step {}:", getPrefix(), ruleStep.getDesp());
            }

            // traverse all action
            curActions = newActions(curStep, ruleStep.getRuleActions());
            curStep.setRuleStep(ruleStep).setActions(curActions);

            result = act(curActions, ruleStep.isSerial(), context);
            switch (result.getState()) {

                // FILTER: tell the upside-level to handle
                case FAILED:{
                    if(LOGGER.isWarnEnabled()){
                        LOGGER.warn("{} step-failed, stepId:{}.", prefix, curStep.getId());
                    }
                    return result.setState(State.FAILED);
                }
                case BLOCKED:{
                    // Saving the step here is what lets scheActive find the blocked action by id
                    // later.
                    setBlockEnv(State.BLOCKED, curStep);
                    return result.setState(State.BLOCKED);
                }
                case RUN:{
                    // next step
                    final Order<E> nextOrder = ((RuleStep<E>)curStep.getRuleStep()).findOrder(result.getToken());
                    ruleStep = nextOrder.getNextStep();
                    continue;
                }
                default:{
                    atsAssert(false);
                    return result.setState(State.FAILED);
                }
            }
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} finish!!", prefix);
        }
        return result.setState(State.FINISH);
    }

    /**
     * Creates new Action objects each time a step is entered, so results from an earlier visit to
     * the same rule step are not reused. The queue keeps the rule's action order.
     */
    private Queue<Action<?,?>> newActions(final Step inputStep, final List<RuleAction<?,?>> ruleActions){
        final Queue<Action<?,?>> actions = new LinkedList<>();
        for(final RuleAction<?,?> ruleAction : ruleActions){
            actions.add(new Action<>(inputStep, ruleAction));
        }
        return actions;
    }

    @SuppressWarnings("unchecked")
    private ActionRet<E> act(final Queue<Action<?,?>> actions, final boolean isSerial, final V context) throws BaseException, SopServiceException {

        // A serial step runs only the head of its action queue; any further actions in the queue
        // are not run.
        if(isSerial){
            final Action<E,V> action = (Action<E,V>)actions.peek();
            atsAssert(action != null);
            return actSerial(action, context);
        }

        return  actParallel(actions, context);
    }

    /**
     * Runs one user action and stores its result on the Action, where getBlockedAction and judge
     * read it. It then checks the token against the rule's result enum and returns BLOCKED, FAILED
     * or RUN. A BaseException from the action is logged with the step and action and rethrown
     * unchanged.
     */
    private ActionRet<E> actSerial(final Action<E,V> action, final V context) throws BaseException, SopServiceException {

        final RuleAction<E, V> ruleAction = action.getRuleAction();

        try{

            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("{} action act {}, class:{}",
                        prefix, ruleAction.getActionId(),ruleAction.getUserImplClass().getName());
            }

            final ActionRet<E> result = ruleAction.act(context);

            action.setResult(result);

            // A null token skips the enum check; a token of any other class aborts the run with
            // SopServiceException.
            if((result.getToken() != null) &&
                    !rule.getResultEnum().isInstance(result.getToken())){
                throw new SopServiceException(result.getToken().getClass().toString() + "." + result.getToken() +
                        " is not in " + rule.getResultEnum().getName());
            }

            // FILTER: check the blocked-action firstly, than check failed next
            if(result.isBlocked()){
                LOGGER.debug("{} action blocked, {}",prefix, ruleAction.getActionId());
                return result.setState(State.BLOCKED);
            }

            // The completion hook runs before the failure check, so it also runs for actions whose
            // token reports failure.
            ruleAction.actFinish(context, null, result);

            // FILTER-FAILED
            if(((ITokenJudge) result.getToken()).isFailed(result.getToken())){
                return result.setState(State.FAILED);
            }

            return result.setState(State.RUN);
        }
        catch (BaseException t){

            LOGGER.error("step {} action {} throw exception.",
                    action.getStep().getRuleStep().getDesp(), action.getRuleAction().getActionDesp(), t);

            throw t;
        }
    }

    /**
     * Runs every action one after another on the calling thread. The individual results are
     * ignored here because each is stored on its Action. The step is BLOCKED if any action
     * blocked; otherwise its outcome is the judged combination of all tokens.
     */
    private ActionRet<E> actParallel(final Queue<Action<?,?>> actions, final V context) throws BaseException, SopServiceException {

        for(final Action<?,?> action : actions){
            actSerial((Action<E,V>)action, context);
        }

        Action<?,?> blockedAction = getBlockedAction(actions);
        if(blockedAction != null){
            if(LOGGER.isWarnEnabled()){
                LOGGER.warn("{} action is blocked, id:{}, class:{}",
                        prefix, blockedAction.getRuleAction().getActionId(), blockedAction.getClass().toString());
            }
            return new ActionRet<E>().setBlocked().setState(State.BLOCKED);
        }

        final ActionRet<E> paralResult = judge(actions);

        if(paralResult.isBlocked()){
            // 断言，逻辑不会进入这个分支
            atsAssert(false);
            return new ActionRet<E>().setBlocked().setState(State.BLOCKED);
        }

        if(((ITokenJudge) paralResult.getToken()).isFailed(paralResult.getToken())){
            if(LOGGER.isWarnEnabled()){
                LOGGER.warn("{} ActionRet {} is failed", prefix, paralResult);
            }
            return  paralResult.setState(State.FAILED);
        }

        return paralResult.setState(State.RUN);
    }

    /**
     * Returns the first action in queue order whose stored result is blocked, or null when none
     * is.
     */
    private Action<?,?> getBlockedAction(final Queue<Action<?,?>> actions){

        for(final Action<?,?> action : actions){
            if(action.getResult().isBlocked()){
                return action;
            }
        }

        return null;
    }

    /**
     * Collects each action's token in queue order and combines them through the first token's
     * ITokenJudge.judge. The returned result is blocked if any action was. An empty queue is
     * rejected, because tokens.get(0) would have nothing to return. For tokens [A, B], the result
     * token is A.judge([A, B]).
     */
    private ActionRet<E> judge(final Queue<Action<?,?>> actions) throws SopServiceException {

        if(actions.isEmpty()){
            throw new SopServiceException("try judge empty action collection");
        }

        boolean isBlocked = false;
        List<E>  tokens = new LinkedList<>();

        for(final Action<?,?> action : actions){
            if(action.getResult().isBlocked()){
                isBlocked = true;
            }
            tokens.add((E)action.getResult().getToken());
        }

        final ITokenJudge<E> tokenJudger = (ITokenJudge) tokens.get(0);
        final E token = tokenJudger.judge(tokens);
        if(isBlocked){
            return new ActionRet<E>().setToken(token).setBlocked();
        }

        return new ActionRet<E>().setToken(token);
    }

    /**
     * Sets state and step together. A null curStep with INIT is the cleared environment, and
     * BLOCKED with a step is the saved one. It is final, so the constructor can call it without a
     * subclass overriding it.
     */
    public final void setBlockEnv(final State curState, final Step curStep){

        if(LOGGER.isDebugEnabled() && curStep != null) {
            for (final Action<?, ?> action : curStep.getActions()) {
                LOGGER.debug("{} set BlockEnv, block-action:{}", prefix, action.getRuleAction().getActionId());
            }
        }

        state = curState;
        step = curStep;
    }

    private void clrBlockEnv(){
        setBlockEnv(State.INIT,null);
    }

    /**
     * Removes this scheduler from inst before building and calling the finish action from the
     * rule's end step. The finish action's result is returned and must not be blocked.
     */
    private ActionRet<E> finish(final V context, final boolean isSuc){

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} finish: isSuc:{}", prefix, isSuc);
        }

        atsAssert(this.state == State.INIT);
        atsAssert(this.step == null);

        inst.deleteScheduler(this);

        final IFinishAction<E, V> iFinish = (IFinishAction) rule.getEnd().buildFinish(this);
        atsAssert(iFinish != null);

        final ActionRet<E> ret = iFinish.finish(context, isSuc);
        atsAssert(ret.isBlocked() == false);

        return ret;
    }


    /**
     * Handles the state returned by the steps:
     * FAILED / FINISH -- clear the block env and call finish()
     * BLOCKED -- return a blocked result
     * RUN / INIT -- error
     */
    private ActionRet<E> exit(final ActionRet<E> ret,V context) throws SopServiceException, BaseException {

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("{} input-ret {}", prefix, ret);
        }

        // In the BLOCKED case this fresh ActionRet is returned, so the blocked action's own token
        // does not reach the caller.
        ActionRet<E> result = new ActionRet<>();

        switch (ret.getState()) {
            case FAILED:
                if(LOGGER.isWarnEnabled()){
                    LOGGER.warn("{} fail finish up call", prefix);
                }
                clrBlockEnv();
                result = finish(context, false);
                break;

            case BLOCKED:
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("{} blocked", prefix);
                }
                result.setBlocked().setState(State.BLOCKED);
                break;

            case RUN:
                atsAssert(false);
                throw new SopServiceException(SOP + ruleName + "state RUN is error.");

            case INIT:
                atsAssert(false);
                throw new SopServiceException(SOP + ruleName + "state INIT is error.");

            case FINISH:
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("{} finish up call", prefix);
                }
                clrBlockEnv();
                result = finish(context, true);
                break;
            default:
                atsAssert(false);
                break;
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("}exit {}", prefix);
        }

        return result;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {

        // All non-transient fields are written as usual; only lock is skipped, being transient.
        out.defaultWriteObject();
    }

    private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{

        in.defaultReadObject();

        // the lock is transient, recreate it after deserialization
        lock = new ReentrantLock();
    }


    /**
     * Leaves out state, step and rule. Step.toString embeds this string, so printing step here
     * would recurse.
     */
    @Override
    public String toString() {
        return "Scheduler{" +
                "ruleName='" + ruleName + '\'' +
                ", prefix='" + prefix + '\'' +
                ", jobId=" + jobId +
                ", tokenClass=" + tokenClass +
                ", superTokenClass=" + superTokenClass +
                '}';
    }
}
