/*
 * Describes one transition rule: the current step id, the target step id and the token that links
 * them. RuleEntity.Builder creates these from flow configuration, and RuleEntity.addFlowEntity
 * rejects any whose token is not an instance of the rule's token class.
 */
package ats.sop.view;

import java.io.Serializable;

/**
 * 流程数据由两部分组成:
 * 1.当前步骤对象
 * 2.依据Token枚举类生成的命令逻辑
 * 3.依据1和2来获得下一步骤对象
 *
 */
public class FlowEntity<E extends ITokenJudge<?>> implements Serializable {


    private static final long serialVersionUID = -8562300033346127905L;

    private final String curStep;

    private final String targetStep;

    private final E token;


    /**
     * No argument is checked here; all three fields are final and are set only in this
     * constructor.
     */
    public FlowEntity(String curStep, String targetStep, E token) {
        this.curStep = curStep;
        this.targetStep = targetStep;
        this.token = token;
    }

    public String getCurStep() {
        return curStep;
    }

    public String getTargetStep() {
        return targetStep;
    }

    public E getToken() {
        return token;
    }
}
