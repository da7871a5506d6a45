package ats.sop.view;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

import java.io.Serializable;

/**
 * Ordinary step classes must implement this; RuleEntity.addStepEntity and StepEntity's class-name
 * constructor reject others.
 */
public interface IAction<E extends ITokenJudge<?>, V extends AContext> extends Serializable {


    /**
     * 业务逻辑Action需要Override的方法
     * 用于根据配置文件中的步骤，挨个执行Action的实现逻辑
     *
     * @param context    共享变量
     * @param actionId 执行操作的记录对象
     * @return 产生的令牌和返回结果
     */
    ActionRet<E> act(V context, String actionId) throws BaseException;


    /**
     * 流程完成后调用业务接口通知流程结束情况起的生命同期方法
     *
     * @param context  共享变量
     * @param actionId 通知操作的记录对象
     * @param t        通知异常
     * @param ret      通知结果
     */
    void actFinish(V context, String actionId, Throwable t, ActionRet<E> ret);

}
