/*
 * Links a token to the step the flow moves to when a step's outcome matches that token; a null
 * next step means the token leads to the flow's end node. RuleStep keeps these in a map keyed by
 * token, and Rule.Builder creates one for each configured flow.
 */
package ats.sop.model;

import ats.sop.view.ITokenJudge;

import java.io.Serializable;
import java.util.Objects;

/**
 * 类或功能说明: Order表示一个关系节点(步骤)和下一个转向步骤，如果下一个步骤是空，表示流程结束
 * 符合Flow的语义
 */
//CHECKSTYLE:OFF
public class Order<E extends ITokenJudge<?>> implements Serializable {

    private static final long serialVersionUID = -1L;
    private static final int HASH_CODE = 7;
    private static final int HASH_INDEX = 53;
    private final E token;
    private final RuleStep<E> nextStep;

    public Order(final E token, final RuleStep<E> nextStep) {
        this.token = token;
        this.nextStep = nextStep;
    }

    public E getToken() {
        return this.token;
    }

    public RuleStep<?> getNextStep() {
        return this.nextStep;
    }

    @Override
    public String toString() {
    	//CHECKSTYLE:OFF
    	if (this.nextStep == null) {
    		//CHECKSTYLE:ON
            return "Order{token=" + this.token + ", end step}";
    	}
        return "Order{" +
            "token=" + this.token +
            ", nextStep=" + this.nextStep.getId() +
            '}';
        //CHECKSTYLE:ON
    }

    @Override
    public int hashCode() {
        //CHECKSTYLE:OFF
        int hash = HASH_CODE;
        // Mixes both fields with the 7/53 prime scheme. Equal orders hold the same references in
        // both fields, so their hashes agree.
        hash = HASH_INDEX * hash + Objects.hashCode(this.token);
        hash = HASH_INDEX * hash + Objects.hashCode(this.nextStep);
        //CHECKSTYLE:ON
        return hash;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Order<E> other = (Order<E>)obj;
        // Both fields are compared by reference, not by equals. Two orders match only when they
        // share the same token object and the same step object, or when both end the flow.
        if (this.token != other.token) {
            return false;
        }
        return this.nextStep == other.nextStep;
    }
}
