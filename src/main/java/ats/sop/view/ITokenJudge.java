package ats.sop.view;

import java.io.Serializable;
import java.util.Collection;

/**
 * Implemented by token enums; ActionRet reads getDefault from the first constant.
 */
public interface ITokenJudge<E> extends Serializable {


    /**
     * 不同Token的转发逻辑
     *
     * @param tokens 产生的令牌的集合
     * @return 转发逻辑产生的令牌
     */
    E judge(Collection<E> tokens);


    /**
     * 是否出现了异常
     *
     * @param token 需要判定的令牌
     * @return 是否出现了异常
     */
    boolean isFailed(E token);


    /**
     * 默认的Token枚举
     */
    E getDefault();


}
