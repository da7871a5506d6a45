package ats.sop.control;

/**
 * the scheduler state - scheduler.getState
 */

public enum State {
    /**
     * Start state, and the state restored by stop or finish.
     */
    INIT,
    /**
     * Steps are still being walked.
     */
    RUN,
    BLOCKED,
    FINISH,
    FAILED,
}
