/*
 * Groups the Inst objects of one component under a job id and drives their schedulers through
 * start, active and stop. Each call resolves the scheduler, either given directly or found through
 * the RuleAction that an action id names in an Inst. It then logs with this workflow's prefix and
 * delegates to the scheduler. In start and active a BaseException is recorded on the context and
 * turned into a stop of that scheduler, while a SopServiceException goes to assertCheck, which
 * prints the Inst's local state before asserting. instMap is a concurrent map keyed by Inst id,
 * filled by saveInst and emptied by removeInst.
 */
package ats.sop;

import ats.sop.control.Inst;
import ats.sop.control.Scheduler;
import ats.sop.exception.SopServiceException;
import ats.sop.model.RuleAction;
import ats.sop.view.AContext;
import ats.sop.view.ActionRet;
import ats.sop.view.ITokenJudge;
import ats.util.debug.AssertProvider;
import ats.util.job.JobID;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;
import com.huawei.ncecommon.exceptionconvert.exception.common.BusinessException;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作流，组合多个SOP服务为一个完整的业务流程
 *
 */
public class WorkFlow implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = -1158326813175119916L;

    /**
     * 日志记录
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkFlow.class);

    /**
     * 前缀
     */
    private final String prefix;

    /**
     * WorkFLow名称
     * WF + jobId序号 + "-" + 组件ID
     */
    private final String name;

    /**
     * 组件ID
     */
    private final String componentId;

    /**
     *  流程唯一作业id
     */
    private final JobID jobId = new JobID();

    /**
     * 流程集合map
     */
    private final Map<String, Inst> instMap;

    /**
     * 构造函数
     *
     * @param componentId 组件ID
     */
    public WorkFlow(String componentId) {
        this.componentId = componentId;

        // jobId is initialised before this body runs, so its sequence is available; with sequence
        // 7 and component "c1", prefix is "[wf:7]" and name is "WF7-c1", and a null component
        // gives "WF7-unknow".
        this.prefix = "[wf:" + jobId.getSeq() + "]";
        this.name = "WF" + jobId.getSeq() + "-" + (componentId == null ? "unknow" : componentId);
        this.instMap = new ConcurrentHashMap<>();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Init workFlow {}, compId:{}", jobId.getSeq(), componentId);
        }
    }

    /**
     * 构造函数
     */
    public WorkFlow() {
        // Leaves componentId null, so the name ends in "-unknow".
        this(null);
    }

    /**
     * 创建流程
     *
     * @param desp 约束说明
     * @param id   id
     * @return Inst实例
     */
    public Inst createInst(String desp, String id) {
        // Passes this workflow to the new Inst; this method itself does not put it into instMap.
        return new Inst(desp, id, this);
    }

    /**
     * 启动流程
     *
     * @param scheduler 调度器
     * @param context   运行上下文
     * @param <E>       接口转化类
     * @param <V>       上下文转化类
     * @return 返回结果
     */
    public <E extends ITokenJudge<?>, V extends AContext> ActionRet<E> start(final Scheduler<E, V> scheduler,
            final V context) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{}{} compId:{}, start scheduler {}, rule:{}", prefix, scheduler.getPrefix(), componentId,
                scheduler.getDespId(), scheduler.getRuleName());
        }

        // Registers the scheduler with its Inst before it runs; active and stop later find
        // schedulers through the Inst by job uuid.
        scheduler.getInst().saveScheduler(scheduler);
        try {
            return scheduler.start(context);
        } catch (final SopServiceException e) {
            LOGGER.error("SopServiceException", e);
            // If the assertion returns instead of throwing, control falls through to the null
            // return below.
            assertCheck(scheduler.getInst(), false);
        } catch (final BaseException e) {
            LOGGER.error("Start scheduler occur BaseException", e);
            LOGGER.error("{}{} STOP scheduler:{}, rule:{}", prefix, scheduler.getPrefix(), scheduler.getDespId(),
                scheduler.getRuleName());
            // The exception is added to the context before stopping, so the stop call receives it
            // with the context.
            context.addException(e);
            return scheduler.stop(context);
        }
        // Reached only after the SopServiceException handler.
        return null;
    }

    /**
     * 激活流程
     *
     * @param inst     Inst
     * @param actionId actionId
     * @param result   actionResult
     * @param context  context
     * @param <E>      泛型
     * @param <V>      泛型
     * @return ActionRet<E>
     */
    public <E extends ITokenJudge<?>, V extends AContext> ActionRet<E> active(final Inst inst, final String actionId,
            final ActionRet<E> result, final V context) {
        // A null inst goes through assertCheck, which skips printLocal for null.
        assertCheck(inst, inst != null);
        @SuppressWarnings("unchecked")
        RuleAction<E, V> ruleAction = (RuleAction<E, V>) inst.getRuleAction(actionId);
        assertCheck(inst, ruleAction != null, "not found actionId " + actionId);

        @SuppressWarnings("unchecked")
        Scheduler<E, V> scheduler = (Scheduler<E, V>) inst.getScheduler(ruleAction.getScheduler().getJobId().getUuid());
        // The failure text gives the job's sequence number, not its uuid.
        assertCheck(inst, scheduler != null, "not found scheduler:" + ruleAction.getScheduler().getJobId().getSeq());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{}{} ACTIVE scheduler:{}, rule:{}, compId:{}, actionId:{}, result:{}", prefix,
                scheduler.getPrefix(), scheduler.getDespId(), scheduler.getRuleName(), componentId, actionId, result);
        }
        try {
            return scheduler.active(actionId, result, context);
        } catch (final SopServiceException e) {
            LOGGER.error("SopServiceException", e);
            assertCheck(inst, false);
        } catch (final BaseException e) {
            LOGGER.error("Active scheduler occur BaseException", e);
            LOGGER.error("{}{} STOP scheduler:{}, rule:{}", prefix, scheduler.getPrefix(), scheduler.getDespId(),
                scheduler.getRuleName());
            context.addException(e);
            // Same recovery as in start: the failure is recorded on the context and the scheduler
            // is stopped, and that stop result is returned.
            return scheduler.stop(context);
        }
        return null;
    }

    /**
     * 停止流程
     *
     * @param inst    流程
     * @param actionId actionId
     * @param context  context
     * @param <V>      泛型
     * @throws BaseException BaseException
     */
    public <V extends AContext> void stop(final Inst inst, final String actionId, final V context)
        throws BaseException {
        // inst is dereferenced here before any check, so it must not be null.
        final RuleAction<?, ?> ruleAction = inst.getRuleAction(actionId);
        assertCheck(inst, ruleAction != null);
        final UUID uuid = ruleAction.getScheduler().getJobId().getUuid();
        @SuppressWarnings("unchecked")
        Scheduler<ITokenJudge<?>, AContext> scheduler = (Scheduler<ITokenJudge<?>, AContext>) inst.getScheduler(uuid);
        assertCheck(inst, scheduler != null);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} STOP scheduler:{}, rule:{}, compId:{}, actionId:{}, result:{}", prefix,
                scheduler.getPrefix(), scheduler.getDespId(), scheduler.getRuleName(), componentId, actionId);
        }
        // scheduler.stop is expected to remove the scheduler from its Inst; the check below
        // asserts the uuid no longer resolves.
        scheduler.stop(context);

        assertCheck(inst, inst.getScheduler(uuid) == null);
    }

    /**
     * 停止流程
     *
     * @param inst    流程
     * @param uuid    uuid
     * @param context 运行上下文
     * @param <V>     上下文泛型
     * @throws BaseException 调度器不存在或停止失败
     */
    public <V extends AContext> void stop(final Inst inst, final UUID uuid, final V context) throws BaseException {
        @SuppressWarnings("unchecked")
        Scheduler<ITokenJudge<?>, AContext> scheduler = (Scheduler<ITokenJudge<?>, AContext>) inst.getScheduler(uuid);
        // Unlike the action id overload, a missing scheduler raises a BusinessException instead of
        // an assertion.
        if (scheduler == null) {
            throw new BusinessException("scheduler " + uuid.toString() + " is null");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{}{} STOP scheduler:{}, rule:{}, compId:{}, uuid:{}", prefix, scheduler.getPrefix(),
                scheduler.getDespId(), scheduler.getRuleName(), componentId, uuid);
        }
        scheduler.stop(context);
        // Requires that stop removed the scheduler from the Inst.
        assertCheck(inst, inst.getScheduler(uuid) == null);
    }

    /**
     * 保存流程
     *
     * @param inst 流程
     */
    public void saveInst(final Inst inst) {
        // An existing Inst with the same id is replaced by the put below.
        assertCheck(inst, inst != null);
        // The logged keys are those before this put.
        LOGGER.info("{} save inst {},componentId={},name={},instmap.keys={}", prefix, inst.getId(), componentId, name,
            instMap.keySet());
        this.instMap.put(inst.getId(), inst);
    }

    /**
     * 移除流程
     *
     * @param id id
     * @return inst
     */
    public Inst removeInst(final String id) {
        LOGGER.info("{} remove inst {},componentId={},name={}", prefix, id, componentId, name);
        // An unknown id returns null and logs the whole map at error level instead of failing.
        final Inst inst = this.instMap.remove(id);
        if (null == inst) {
            LOGGER.error("current instMap ={}", instMap);
        }
        return inst;
    }

    /**
     * toString
     *
     * @return toString
     */
    @Override
    public String toString() {
        // Includes instMap, so the output grows with the saved Inst entries and their own toString
        // text.
        return "WorkFlow{" + "componentId='" + componentId + "," + "prefix=" + prefix + "," + "name=" + name + ","
            + "instMap" + instMap + '}';
    }

    /**
     * 校验
     *
     * @param inst inst
     * @param isOk isOk
     */
    private void assertCheck(final Inst inst, final boolean isOk) {
        // Uses an empty message for checks that carry no detail.
        assertCheck(inst, isOk, "");
    }

    /**
     * 校验
     *
     * @param inst inst
     * @param isOk isOk
     * @param info info
     */
    private void assertCheck(final Inst inst, final boolean isOk, final String info) {
        // The Inst state is printed only on failure, before the assertion, so passing checks cost
        // only the boolean test.
        if (!isOk) {
            if (inst != null) {
                inst.printLocal();
            }
            AssertProvider.atsAssert(isOk, info);
        }
    }

    /**
     * Getter method
     *
     * @return the componentId
     */
    public String getComponentId() {
        return componentId;
    }

    /**
     * Getter method
     *
     * @return the jobId
     */
    public JobID getJobId() {
        // Created once per workflow; its sequence feeds prefix and name.
        return jobId;
    }

    /**
     * getName
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * getPrefix
     *
     * @return String
     */
    public String getPrefix() {
        return prefix;
    }
}
