package ats.sop.view;

import java.io.Serializable;

/**
 * The end step's single action class must implement this.
 */
public interface IFinishAction<E extends ITokenJudge<?>, V extends AContext> extends Serializable {

    /**
     * 流程结束时调用的方法
     *
     * @param context    共享变量
     * @param isFinished 结束标志
     * @return 结束步骤的返回结果
     */
    ActionRet<E> finish(V context, boolean isFinished);
}
