/*
 * Carries the outcome of one action: the token it produced, a block flag and a State. A new result
 * starts unblocked with State.INIT. Each setter returns this so calls can be chained. The default
 * token comes from the token enum itself: its first constant is asked for getDefault.
 */
package ats.sop.view;

import ats.sop.control.State;

import java.io.Serializable;

public class ActionRet<E extends ITokenJudge<?>> implements Serializable {
    private static final long serialVersionUID = -9029521003807176226L;

    private E token;

    private boolean isBlock;

    private State curState;

    public ActionRet(E tokenVal) {
        token = tokenVal;
        isBlock = false;
        curState = State.INIT;
    }

    public ActionRet() {
        this(null);
    }

    /**
     * tokenClass must be an enum whose first constant implements ITokenJudge; for a non-enum
     * getEnumConstants yields null, and for an empty enum index 0 is out of range, so both throw.
     */
    public static Object getDefaultToken(Class<?> tokenClass) {
        return ((ITokenJudge<?>) tokenClass.getEnumConstants()[0]).getDefault();
    }

    public ActionRet<E> setDefaultToken(Class<?> tokenClass) {
        // The cast to E is unchecked, so the default's real type is not compared with E here.
        this.token = (E) ((ITokenJudge<?>) tokenClass.getEnumConstants()[0]).getDefault();
        return this;
    }

    public ActionRet<E> setBlocked() {
        isBlock = true;
        return this;
    }

    public ActionRet<E> setIsBlock(boolean isBlockedVal) {
        isBlock = isBlockedVal;
        return this;
    }

    public ActionRet<E> setUnBlocked() {
        isBlock = false;
        return this;
    }

    public E getToken() {
        return token;
    }

    public ActionRet<E> setToken(E tokenVal) {
        token = tokenVal;
        return this;
    }

    public boolean isBlocked() {
        return isBlock;
    }

    public State getState() {
        return curState;
    }

    public ActionRet<E> setState(State state) {
        curState = state;
        return this;
    }

    @Override
    public String toString() {
        // A result with no token prints as an empty string, without the block flag or state.
        if (null == token) {
            return "";
        }
        // The token judges itself through the raw interface, so isFailed receives the token as its
        // own argument.
        boolean isFailed = ((ITokenJudge) token).isFailed(token);
        return "ActionRet{" +
                "token=" + token +
                ", isBlock=" + isBlock +
                ", curState=" + curState +
                ", isFailed=" + isFailed +
                '}';
    }
}
